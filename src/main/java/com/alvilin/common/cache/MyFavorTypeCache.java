/*
 * Singleton map of ActionItem by id, exposed as a list through getAll. getAll fills it from the
 * internal my_favor_type.json, or the bundled asset, while it is empty. fetchFromNet replaces it
 * with the server's list and writes that list under the same file name. Both paths clear the map
 * before filling it, so it holds items from one source.
 */
package com.alvilin.common.cache;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.alvilin.common.api.VideoHttpApi;
import com.alvilin.common.api.impl.error.EmptyResponseException;
import com.alvilin.common.api.impl.error.ParseException;
import com.alvilin.common.api.impl.parser.ActionParser;
import com.alvilin.common.api.impl.types.ActionItem;
import com.alvilin.common.util.FileUtil;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class MyFavorTypeCache {

    private static final String TAG = "MyFavorTypeCache";
    private static MyFavorTypeCache sInstance;

    /**
     * Keyed by ActionItem.id; items sharing an id collapse to the last one, so getAll can return
     * fewer items than the source array has.
     */
    private final Map<String, ActionItem> mFavorTypes = new HashMap<String, ActionItem>();

    private MyFavorTypeCache() {
    }

    public static MyFavorTypeCache getInstance() {
        synchronized (MyFavorTypeCache.class) {
            if (sInstance == null) {
                sInstance = new MyFavorTypeCache();
            }
            return sInstance;
        }
    }

    /**
     * Loads only while the map is empty and the context is non-null. A blank internal file falls
     * back to the asset, while a malformed one is only logged. Returns a new list in HashMap
     * order, which is unspecified and not the source array's order.
     */
    public List<ActionItem> getAll(Context context) {
        if (mFavorTypes.isEmpty() && context != null) {
            Log.v(TAG, "cache map is empty");
            JSONArray jsonFavorTypes;
            try {
                String cache = StringUtil.readInternalFile(context, "my_favor_type.json");
                if (StringUtil.isBlank(cache)) {
                    final String assetFileName = "my_favor_type.json";
                    cache = StringUtil.readLines(context.getAssets().open(assetFileName, AssetManager.ACCESS_STREAMING));
                }
                jsonFavorTypes = new JSONArray(cache);
                parseJson(jsonFavorTypes);
            } catch (IOException e) {
                LogUtil.info(TAG, "can't read asset file: my_favor_type.json");
                e.printStackTrace();
            } catch (JSONException e) {
                LogUtil.info(TAG, "Categorys parse error");
                e.printStackTrace();
            } catch (EmptyResponseException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
        return new ArrayList<ActionItem>(mFavorTypes.values());

    }

    /**
     * favorType must be non-null; a null id is stored under the HashMap's null key.
     */
    private void put(ActionItem favorType) {
        final String id = favorType.id;
        Log.i(TAG, "put = " + favorType.title);
        mFavorTypes.put(id, favorType);
    }

    /**
     * Clear cache map, then populate it with data from ActionParser
     */
    private void parseJson(JSONArray jsonFavorTypes) throws EmptyResponseException, ParseException, JSONException {
        if (jsonFavorTypes == null) {
            return;
        }
        final ActionParser actionParser = new ActionParser();
        final int count = jsonFavorTypes.length();
        // Cleared before the loop, so a parse error partway through leaves only the items read
        // before it.
        mFavorTypes.clear();
        for (int i = 0; i < count; i++) {
            // Parse JSON data and assign it to bean
            final ActionItem favorType = actionParser.parseAction(jsonFavorTypes.get(i));
            put(favorType);
        }

    }

    /**
     * Download favor types from network
     */
    public void fetchFromNet(Context context) {
        List<ActionItem> favorTypes;
        String jsonCache;
        VideoHttpApi httpApi = VideoHttpApi.getInstance();

        try {
            favorTypes = httpApi.getActions();
            // If favorTypes is empty, abort writing cache file
            if (favorTypes == null || favorTypes.isEmpty())
                return;

            Log.v(TAG, "putAll");
            // Reached only with a non-empty list, so an empty server answer never wipes the cached
            // items.
            mFavorTypes.clear();
            for (final ActionItem favorType : favorTypes) {
                put(favorType);
            }

            if (favorTypes != null && favorTypes.size() > 0) {
                final int count = favorTypes.size();
                final JSONArray jsonActions = new JSONArray();

                for (int j = 0; j < count; j++) {
                    jsonActions.put(favorTypes.get(j).toJson());
                }

                jsonCache = jsonActions.toString();

            } else {
                jsonCache = "";
            }

            // Saved under the file name getAll reads first, so a later load into an empty map uses
            // the fetched items instead of the asset.
            FileUtil.writeCacheFileWithTime(context, "my_favor_type.json", jsonCache, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
