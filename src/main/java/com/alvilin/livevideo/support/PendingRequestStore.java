/*
 * Parks int, object and string parameter maps under a request code until they are taken back. Each
 * take removes its map, so a second take for the same code returns null. The three maps are
 * removed independently of one another.
 */
package com.alvilin.livevideo.support;

import java.util.HashMap;

public final class PendingRequestStore {
    private static PendingRequestStore instance;
    private HashMap<Integer, HashMap<String, Integer>> intParams = new HashMap<Integer, HashMap<String,Integer>>();
    private HashMap<Integer, HashMap<String, Object>> objectParams = new HashMap<Integer, HashMap<String,Object>>();
    private HashMap<Integer, HashMap<String, String>> stringParams = new HashMap<Integer, HashMap<String,String>>();

    private PendingRequestStore() {}

    public final void save(Integer code, HashMap<String, Integer> intValues, HashMap<String, Object> objectValues, HashMap<String, String> stringValues) {
        // A second save under the same code replaces the earlier maps. The given map references
        // are stored, not copied.
        intParams.put(code, intValues);
        objectParams.put(code, objectValues);
        stringParams.put(code, stringValues);
    }

    public final HashMap<String, Integer> takeIntParams(Integer requestCode) {
        return intParams.remove(requestCode);
    }

    public final HashMap<String, Object> takeObjectParams(Integer requestCode) {
        return objectParams.remove(requestCode);
    }

    public final HashMap<String, String> takeStringParams(Integer requestCode) {
        return stringParams.remove(requestCode);
    }

    public static PendingRequestStore getInstance() {
        // The single instance is created on the first call.
        if (instance == null) {
            instance = new PendingRequestStore();
        }
        return instance;
    }

}
