/*
 * A small key-to-object cache. Entries expire when read, based on their age in server time, and
 * the two oldest insertions are dropped whenever four keys are held. The entry map is static,
 * while the key queue belongs to the singleton, so the static get can run before any instance
 * exists.
 */
package com.alvilin.livevideo.support;

import com.alvilin.common.util.SystemUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public final class TimedObjectCache {
    private static TimedObjectCache instance;
    private static Map<String, Entry> entries = new HashMap<String, Entry>();
    private Queue<String> keyQueue = new LinkedList<String>();
    final class Entry{
        public long timestamp;
        public Object value;
    }

    private TimedObjectCache(){ }

    public static synchronized TimedObjectCache getInstance() {
        if(instance == null) {
            instance = new TimedObjectCache();
        }
        return instance;
    }

    public static Object get(String key){
        Entry entry = entries.get(key);
        if(entry != null){
            long age = SystemUtil.getServerTimeMillis() - entry.timestamp;
            // 216000000 ms is 60 hours. An older entry is removed, and null is returned.
            if(age < 216000000L){
                return entry.value;
            }else{
                entries.remove(key);
                // The queue exists only once getInstance has run.
                if(instance != null){
                    instance.keyQueue.remove(key);
                }
            }
        }

        return null;
    }

    public final void put(String key, Object value){
        // Putting an existing key moves it to the tail, so it counts as the newest.
        if(entries.containsKey(key)){
            keyQueue.remove(key);
        }

        Entry entry = new Entry();
        entry.timestamp = SystemUtil.getServerTimeMillis();
        entry.value = value;
        entries.put(key, entry);
        keyQueue.offer(key);

        // Reaching four keys drops the two oldest. Example: putting a, b, c and d removes a and b
        // and keeps c and d.
        if(keyQueue.size() >= 4){
            for (int i = 0; i < 2; i++) {
                String tmpKey = keyQueue.poll();
                entries.remove(tmpKey);
            }
        }
    }

    public final void remove(String key){
        // Keys that are not present are ignored.
        if(entries.containsKey(key)){
            keyQueue.remove(key);
            entries.remove(key);
        }
    }
}
