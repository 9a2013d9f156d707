/*
 * Baseline check that accepts any non-null string, including an empty one.
 */
package com.alvilin.verify.json;

public class DefaultVerifier implements Validator {
    /** 消息log_title*/
    protected final String tag = "Verify";

    @Override
    public boolean validate(String value) {
        return value != null;
    }

}
