package com.alvilin.common.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public final class CollectionUtils {

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    /**
     * Joins the items into an SQL list such as "(1,2,3)".
     */
    public static String join(Collection<?> c) {
        StringBuilder sb = new StringBuilder("(");
        if (c != null) {
            Iterator<?> it = c.iterator();
            while (it.hasNext()) {
                sb.append(it.next());
                if (it.hasNext()) {
                    sb.append(',');
                }
            }
        }
        return sb.append(')').toString();
    }
}
