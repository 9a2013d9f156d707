/*
 * Keeps cached strings per user in one SharedPreferences file and a per-user cleared flag in a
 * second file, behind a lazily created single instance. Writers remove older matching entries
 * before storing. Every change is committed synchronously, with one commit for each removed key.
 * getUploadItems returns the stored values whose key contains uid_cacheKey, parsed as JSON
 * objects, and the remove methods delete by the same kind of substring match.
 */
package com.alvilin.datacenter.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-user cache in SharedPreferences. Keys are built as uid_cacheKey_object. Lookups and removals
 * match any stored key that contains the given string, not only keys starting with it; only the
 * entries replaced by putCache and saveDiscardItems are matched from the start of the key.
 */
public final class CloudCacheStore {
    
    private static final String CACHE_FILE_PREF = "local_cache_pref";
    
    private static final String CACHE_FILE_INDEX_PREF = "local_cache_index_pref";
    
    private static final String TAG = "CloudStore";
    
    public static final ArrayList<String> localCacheKeys = new ArrayList<String>();
    
    static {
    	localCacheKeys.add("video_chase_drama");
    	localCacheKeys.add("video_favorite");
    	localCacheKeys.add("video_history");
    	localCacheKeys.add("tv_favorite");
    	localCacheKeys.add("tv_decode");
        localCacheKeys.add("tv_common_use");
        localCacheKeys.add("active");
    }
    
    public static final ArrayList<String> uploadActions = new ArrayList<String>();
    
    static {
    	uploadActions.add("add");
    	uploadActions.add("discard");
    }
    
    private SharedPreferences mCachePref;
    
    private SharedPreferences mIndexPref;
    
    /**
     * Created on the first getInstance call from the application context; later calls ignore their
     * context and return the same store.
     */
    private static CloudCacheStore mInstance = null;
    
    private CloudCacheStore(Context context) {
        mCachePref = context.getSharedPreferences(CACHE_FILE_PREF, Context.MODE_PRIVATE);
        mIndexPref = context.getSharedPreferences(CACHE_FILE_INDEX_PREF, Context.MODE_PRIVATE);
    }
    
    public static final CloudCacheStore getInstance(Context context) {
        if(mInstance == null) {
            mInstance = new CloudCacheStore(context.getApplicationContext());
        }
        return mInstance;
    }
    
    /**
     * Returns null when the cache file is empty and an empty array when no key matches. Example:
     * uid 42 with cacheKey video_favorite searches for 42_video_favorite, which also appears
     * inside 142_video_favorite_9. Values that are not valid JSON objects are skipped after their
     * stack trace is printed.
     */
    public final JSONArray getUploadItems(String uid, String cacheKey) {
        String key = uid + "_" + cacheKey;
        LogUtil.launchVerbose(TAG, "getUploadItemCacheData key -- " + key);
        Map<String, ?> result = mCachePref.getAll();
        JSONArray array = null;
        if(result != null && !result.isEmpty()) {
            array = new JSONArray();
            Set<String> keys = result.keySet();
            for(String k : keys) {
                if(k.contains(key)) {
                    String value = (String) result.get(k);
                    try {
                        array.put(new JSONObject(value));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    LogUtil.launchVerbose(TAG, "contains key -- " + key);
                }
            }
        }
        
        return array;
    }
    
    /**
     * For each map key, drops every entry whose key starts with it and "_", then stores the value
     * as key_uid_discard. Here uid comes second, unlike in putCache.
     */
    public final void saveDiscardItems(String uid, HashMap<String, String> map) {
    	// The key set is read once before the loop, so entries written by earlier iterations of
    	// this call are not removed by later ones. Example: uid 42 with the map entry
    	// video_history deletes every video_history_ key and then writes video_history_42_discard.
    	Map<String, ?> result = mCachePref.getAll();
    	Set<String> keys = result.keySet();
    	Iterator<String> iter = map.keySet().iterator();
    	while(iter.hasNext()) {
    		String key = iter.next();
    		if(result != null && !result.isEmpty()) {
	            for(String k : keys) {
	                if(k.startsWith(key + "_")) {
	                	mCachePref.edit().remove(k).commit();
	                }
	            }
	        }
    		LogUtil.launchVerbose(TAG, "put " + map.get(key) + " to cache");
    		mCachePref.edit().putString((key + "_" + uid + "_discard"), map.get(key)).commit();
    	}
    }
    
    /**
     * Returns false without touching the store when any argument is blank; otherwise it returns
     * the result of the final put commit, and the removal commits are not checked.
     */
    public final boolean putCache(String uid, String cacheKey, String object, String cacheValue) {
        if(StringUtil.isBlank(uid)
                || StringUtil.isBlank(cacheKey)
                || StringUtil.isBlank(object)
                || StringUtil.isBlank(cacheValue)) {
            Log.e(TAG, "params not valid!!");
            return false;
        }
        LogUtil.launchVerbose(TAG, "put cache --- " + cacheValue);
        String key = uid + "_" + cacheKey + "_" + object;
        Map<String, ?> result = mCachePref.getAll();
        if(result != null && !result.isEmpty()) {
            Set<String> keys = result.keySet();
            for(String k : keys) {
                // After the put, only one key with this prefix remains, but the prefix is matched
                // as plain text: for uid 42 and cacheKey tv, 42_tv_ also matches 42_tv_favorite_7.
                if(k.startsWith(uid + "_" + cacheKey + "_")) {
                    mCachePref.edit().remove(k).commit();
                }
            }
        }
        return mCachePref.edit().putString(key, cacheValue).commit();
    }
    
    /**
     * Returns at once for blank input; otherwise it deletes every key that contains childKey
     * anywhere.
     */
    public final void removeCacheByKey(String childKey) {
        if(StringUtil.isBlank(childKey))
            return;
        Map<String, ?> result = mCachePref.getAll();
        if(result != null && !result.isEmpty()) {
            Set<String> keys = result.keySet();
            for(String k : keys) {
                if(k.contains(childKey)) {
                    mCachePref.edit().remove(k).commit();
                }
            }
        }
    }
    
    /**
     * Unlike removeCacheByKey, there is no blank check here; the built key uid_cacheKey is matched
     * anywhere inside each stored key, as in getUploadItems.
     */
    public final void removeCacheItem(String uid, String cacheKey) {
        String key = uid + "_" + cacheKey;
        Map<String, ?> result = mCachePref.getAll();
        if(result != null && !result.isEmpty()) {
            Set<String> keys = result.keySet();
            for(String k : keys) {
                if(k.contains(key)) {
                    mCachePref.edit().remove(k).commit();
                }
            }
        }
    }
    
    /**
     * Reads uid_clear from the index file and gives false when it was never set; setCleared writes
     * the same key and returns the commit result.
     */
    public final boolean isCleared(String uid) {
        return mIndexPref.getBoolean(uid + "_clear", false);
    }
    
    public final boolean setCleared(String uid, boolean isCleared) {
        return mIndexPref.edit().putBoolean(uid + "_clear", isCleared).commit();
    }
}
