/*
 * Contract for accepting or rejecting a response string; true means acceptable.
 */
package com.alvilin.verify.json;

public interface Validator {
    /** 验证方法*/
    boolean validate(String result);

}
