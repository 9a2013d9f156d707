/*
 * Concrete service that uses IService's parse-task binder unchanged.
 */
package com.alvilin.livetv.service;

public class LiveService extends IService {
}
