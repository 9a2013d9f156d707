/*
 * Wraps a cached value with bookkeeping: creation and last-access times taken from server time, a
 * per-entry sequence counter, a weight, and locked and dirty flags. Entries sort by the natural
 * order of their values, with a null entry or a null value sorting first. Equality compares the
 * value, creation time, weight and both flags, but not last-access time or sequence.
 */
package com.alvilin.common.image;

import com.alvilin.common.cache.validate.ObjectUtils;
import com.alvilin.common.util.SystemUtil;

import java.io.Serializable;

public final class CacheEntry<V> implements Serializable, Comparable<CacheEntry> {
	
	protected long createdTime;
	protected long lastAccessTime;
	protected long sequence;
	
	protected int weight;
	
	protected boolean locked;
	protected boolean dirty;
	
	protected V value;
	
	public CacheEntry() {
		createdTime = SystemUtil.getServerTimeMillis();
		// This is a second clock read, so it can differ slightly from createdTime.
		lastAccessTime = SystemUtil.getServerTimeMillis();
		sequence = weight = 0;
		locked = dirty = false;
	}
	
	public CacheEntry(V value) {
		this();
		this.value = value;
	}
	
	public long getCreatedTime() {
		return createdTime;
	}
	
	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}
	
	public long getLastAccessTime() {
		return lastAccessTime;
	}
	
	public void setLastAccessTime(long lastAccessTime) {
		this.lastAccessTime = lastAccessTime;
	}
	
	public long getSequence() {
		return sequence;
	}
	
	public synchronized long nextSequence() {
		// Post-increment returns the old value, so the first call on a new entry gives 0, then 1.
		// Synchronized so that two concurrent callers never get the same number.
		return sequence++;
	}
	
	/** The bytes the value takes, as the cache counted it when the entry went in. */
	public int getWeight() {
		return weight;
	}
	
	public void setWeight(int weight) {
		this.weight = weight;
	}
	
	public boolean isLocked() {
		return locked;
	}
	
	public boolean isDirty() {
		return dirty;
	}
	
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
	
	@SuppressWarnings("unchecked")
	public int compareTo(CacheEntry o) {
		if (o == null) {
			return 1;
		} else {
			if (this.value == null) {
				// A null value sorts before any non-null value, and two null values compare equal.
				return (o.value == null ? 0 : -1);
			} else {
				// Unchecked cast, so a non-null value that is not Comparable throws
				// ClassCastException here.
				return (o.value == null ? 1 : ((Comparable<? super V>) value)
						.compareTo((V) o.value));
			}
		}
	}
	
	public V getValue() {
		return value;
	}
	
	public void setValue(V value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object o) {
		if (o != null) {
			CacheEntry other = (CacheEntry)o;
			if (ObjectUtils.equal(value, other.value)) {
				if (createdTime == other.createdTime 
						&& weight == other.weight 
						&& locked == other.locked 
						&& dirty == other.dirty) {
					return true;
				}
			}
		}
		return false;
	}

}
