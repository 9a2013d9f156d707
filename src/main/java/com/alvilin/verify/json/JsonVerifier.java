/*
 * Accepts a response only if the base check passes and it parses as a JSON object or array.
 */
package com.alvilin.verify.json;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonVerifier extends DefaultVerifier {
    /** 校验json的开头{*/
    private final String openBrace = "{";

    /** 校验json的开头[*/
    private final String openBracket = "[";

    /**
     * 验证字符串合不合法
     */
    @Override
    public final boolean validate(String result) {

        if (super.validate(result)) {
            // Strings of two characters or fewer fail, so "{}" and "[]" are rejected while "{ }"
            // passes.
            if (result.length() > 2) {
                // Only the first character chooses the parser; leading whitespace is not trimmed
                // and fails.
                String value = result.substring(0, 1);
                if (openBrace.equalsIgnoreCase(value)) {
                    try {
                        new JSONObject(result);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (openBracket.equalsIgnoreCase(value)) {
                    try {
                        new JSONArray(result);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Every rejected value, null included, is logged before returning false.
        Log.d(tag, "JsonVerify  error " + " value = " + result);
        return false;

    }

}
