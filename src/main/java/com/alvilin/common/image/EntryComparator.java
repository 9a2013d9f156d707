/*
 * Serializable ordering contract for two entries of one value type.
 */
package com.alvilin.common.image;

import java.io.Serializable;

public abstract interface EntryComparator<V> extends Serializable {
	/**
	 * 比较器
	 */
	abstract int compare(CacheEntry<V> lhs, CacheEntry<V> rhs);
}
