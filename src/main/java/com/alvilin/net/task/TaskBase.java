package com.alvilin.net.task;

/**
 * A unit of work run on a ThreadPoolManager executor.
 */
public abstract class TaskBase implements Runnable {
}
