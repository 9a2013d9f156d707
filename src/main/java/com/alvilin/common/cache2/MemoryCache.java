package com.alvilin.common.cache2;

import android.graphics.Bitmap;

import com.alvilin.common.image.CacheEntry;
import com.alvilin.common.util.FileUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A cache held in memory, bounded by a number of entries and a number of bytes. When either bound
 * is passed, the least recently used entries go first. A miss can be filled through an
 * EntryLoader.
 */
public class MemoryCache<K, V> implements Serializable {

    /** Least recently used entries are evicted first. */
    public static final int DEFAULT_POLICY = 0;

    /**
     * Loads the entry of a key that the cache misses; null when it can't be loaded.
     */
    public interface EntryLoader extends Serializable {
        CacheEntry load(Object key);
    }

    /** The entries, least recently used first. */
    protected final Map<K, CacheEntry<V>> entries = new LinkedHashMap<K, CacheEntry<V>>();

    /** The bytes that the entries hold. */
    protected final AtomicLong currentSize = new AtomicLong();

    private final int maximumElements;
    private final long maximumSize;
    private transient EntryLoader entryLoader;
    private int verifyType;
    private final Map<String, List<K>> groups = new HashMap<String, List<K>>();

    public MemoryCache(int maximumElements, long maximumSize, int policy) {
        this.maximumElements = maximumElements;
        this.maximumSize = maximumSize;
    }

    public void setEntryLoader(EntryLoader loader) {
        this.entryLoader = loader;
    }

    /** Nothing to set up for memory; subclasses that work in the background start here. */
    public void start() {
    }

    /**
     * With a non-zero type, an entry whose value can no longer be used (a recycled bitmap) is
     * dropped when it is read.
     */
    public void setVerifyType(int type) {
        this.verifyType = type;
    }

    public void setCheckType(int type) {
        setVerifyType(type);
    }

    /**
     * The keys of one group (the images of one screen) are used together: reading one of them
     * keeps the others as recent, so they leave the cache together. A group of the same name is
     * replaced.
     */
    public synchronized void setGroup(String name, List<K> keys) {
        groups.put(name, new ArrayList<K>(keys));
    }

    /** The entry of key, without marking it as used. */
    public synchronized CacheEntry<V> getCached(K key) {
        return entries.get(key);
    }

    public synchronized boolean contains(K key) {
        return entries.containsKey(key);
    }

    /** The entry of key, marked as the most recently used; null on a miss. */
    public synchronized CacheEntry<V> get(K key) {
        CacheEntry<V> entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (verifyType != 0 && !isUsable(entry.getValue())) {
            remove(key);
            return null;
        }
        touch(key);
        for (List<K> group : groups.values()) {
            if (group.contains(key)) {
                for (K other : group) {
                    touch(other);
                }
            }
        }
        return entry;
    }

    /**
     * The entry of key; a miss is loaded through loader, or the cache's own loader when it is
     * null, and kept.
     */
    public CacheEntry<V> get(K key, EntryLoader loader) {
        CacheEntry<V> entry = get(key);
        if (entry != null) {
            return entry;
        }
        EntryLoader l = loader != null ? loader : entryLoader;
        if (l == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        CacheEntry<V> loaded = l.load(key);
        if (loaded != null) {
            put(key, loaded);
        }
        return loaded;
    }

    public void put(K key, V value) {
        put(key, new CacheEntry<V>(value));
    }

    public synchronized void put(K key, CacheEntry<V> entry) {
        entry.setWeight((int) sizeOf(entry.getValue()));
        CacheEntry<V> old = entries.remove(key);
        entries.put(key, entry);
        currentSize.addAndGet(entry.getWeight());
        if (old != null) {
            currentSize.addAndGet(-old.getWeight());
            onRemoved(key, old);
        }
        trim();
    }

    public synchronized CacheEntry<V> remove(K key) {
        CacheEntry<V> old = entries.remove(key);
        if (old != null) {
            currentSize.addAndGet(-old.getWeight());
            onRemoved(key, old);
        }
        return old;
    }

    public synchronized void clear() {
        for (K key : new ArrayList<K>(entries.keySet())) {
            remove(key);
        }
    }

    public synchronized int size() {
        return entries.size();
    }

    /** A copy of the keys and values, least recently used first. */
    public synchronized Map<K, V> snapshot() {
        Map<K, V> copy = new LinkedHashMap<K, V>();
        for (Map.Entry<K, CacheEntry<V>> e : entries.entrySet()) {
            copy.put(e.getKey(), e.getValue().getValue());
        }
        return copy;
    }

    /** Evicts the least recently used entries until both bounds hold. */
    protected synchronized void trim() {
        Iterator<K> keys = entries.keySet().iterator();
        while ((entries.size() > maximumElements || currentSize.get() > maximumSize)
                && keys.hasNext()) {
            K key = keys.next();
            CacheEntry<V> old = entries.get(key);
            keys.remove();
            currentSize.addAndGet(-old.getWeight());
            onRemoved(key, old);
        }
    }

    /** The bytes that value takes when it goes in; a bitmap its pixels, anything else nothing. */
    protected long sizeOf(V value) {
        return value instanceof Bitmap ? FileUtil.getBitmapSize((Bitmap) value) : 0;
    }

    /** Whether value can still be used; a recycled bitmap can't. */
    protected boolean isUsable(V value) {
        return !(value instanceof Bitmap) || !((Bitmap) value).isRecycled();
    }

    /** Called when an entry leaves the cache (removed, replaced or evicted). */
    protected void onRemoved(K key, CacheEntry<V> entry) {
    }

    private void touch(K key) {
        CacheEntry<V> entry = entries.remove(key);
        if (entry != null) {
            entries.put(key, entry);
        }
    }
}
