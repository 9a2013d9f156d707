/*
 * Null-safe string tests: isEmpty accepts null or zero length, and isBlank also accepts text that
 * trim reduces to nothing.
 */
package com.alvilin.common.cache.validate;

public final class StringUtils {

    public static boolean isEmpty(String value) {
        return null == value || 0 == value.length();
    }

    public static boolean isBlank(String value) {
        return null == value || isEmpty(value.trim());
    }
}
