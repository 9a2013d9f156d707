/*
 * Null-safe equality: two nulls are equal, null against non-null is not, and otherwise obj1's
 * equals decides.
 */
package com.alvilin.common.cache.validate;

public final class ObjectUtils {

    public static boolean equal(Object obj1, Object obj2) {
        if (null == obj1) {
            return (null == obj2);
        } else {
            return obj1.equals(obj2);
        }
    }
}
