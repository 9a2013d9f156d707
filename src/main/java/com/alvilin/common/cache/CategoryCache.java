/*
 * Keeps Category objects in memory, keyed by categoryId. It is filled lazily from the internal
 * categorys.json or the bundled asset, or from the network through fetchFromNet. Each fill path
 * calls put for each category and then rebuildIdLists, which derives the visible and regular id
 * lists from the map. Getters take a Context only so that a miss can trigger loadCategories; with
 * a null Context they return what is cached. No path clears the map, so categories missing from a
 * newer source stay until the process ends.
 */
package com.alvilin.common.cache;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.alvilin.common.api.VideoHttpApi;
import com.alvilin.common.api.impl.error.EmptyResponseException;
import com.alvilin.common.api.impl.error.ParseException;
import com.alvilin.common.api.impl.parser.AlbumParser;
import com.alvilin.common.api.impl.types.Category;
import com.alvilin.common.util.CollectionUtils;
import com.alvilin.common.util.FileUtil;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.livevideo.support.LiveVideoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class CategoryCache {

    private static final String TAG = "CategoryCache";
    private static CategoryCache sInstance;

    private final Map<Integer, Category> mCategories = new HashMap<Integer, Category>();
    /**
     * Derived from mCategories by rebuildIdLists and null before the first rebuild. Each rebuild
     * makes new lists, so a list handed out earlier keeps its old contents.
     */
    private List<Integer> mVisibleIds, mRegularIds;

    private CategoryCache() {
    }

    public static CategoryCache getInstance() {
        synchronized (CategoryCache.class) {
            if (sInstance == null) {
                sInstance = new CategoryCache();
            }
            return sInstance;
        }
    }

    /**
     * Returns a new list whose order follows HashMap iteration and is unspecified. A non-empty map
     * is returned as is, without looking at the file.
     */
    public List<Category> getAll(Context context) {
        if (mCategories.isEmpty() && context != null) {
            Log.v(TAG, "mCache map is empty");
            loadCategories(context);
        }
        return new ArrayList<Category>(mCategories.values());
    }

    /**
     * A miss rereads and reparses the whole file, so repeatedly asking for an id that no source
     * contains costs a file read on every call. With a null context, a miss returns null.
     */
    public Category get(Context context, final int categoryId) {
        Category category = mCategories.get(categoryId);
        if (category == null && context != null) {
            loadCategories(context);
            category = mCategories.get(categoryId);
        }
        return category;
    }

    private void put(Category category) {
        if (category == null)
            return;

        final int id = category.categoryId;
        LogUtil.info(TAG, "put : " + id + "; programListSidebar = " + category.programListSidebar);
        mCategories.put(id, category);
    }

    /**
     * Rebuilds from the map first, since the lists can be null while the map is already filled;
     * only a list that is still empty triggers a file load. With a null context and nothing
     * cached, this returns null.
     */
    public List<Integer> getVisibleIds(Context context) {
        if (CollectionUtils.isEmpty(mVisibleIds)) {
            if (!mCategories.isEmpty()) {
                rebuildIdLists();
            }

            if (CollectionUtils.isEmpty(mVisibleIds) && context != null) {
                loadCategories(context);
                rebuildIdLists();
            }
        }

        return mVisibleIds;
    }

    /**
     * Same lazy path as getVisibleIds, applied to the regular list.
     */
    public List<Integer> getRegularIds(Context context) {
        if (CollectionUtils.isEmpty(mRegularIds)) {
            if (!mCategories.isEmpty()) {
                rebuildIdLists();
            }

            if (CollectionUtils.isEmpty(mRegularIds) && context != null) {
                loadCategories(context);
                rebuildIdLists();
            }
        }

        return mRegularIds;
    }

    private void rebuildIdLists() {
        mVisibleIds = new ArrayList<Integer>();
        mRegularIds = new ArrayList<Integer>();

        Category category;
        for (Map.Entry<Integer, Category> entry : mCategories.entrySet()) {
            category = entry.getValue();
            if (category == null)
                continue;

            if (LiveVideoUtils.isSingleSource(category.isFav)) {
                mVisibleIds.add(category.categoryId);
            }
            // Only a showDetail of exactly 1 keeps a category out of the regular list. So a
            // category with showDetail 0 whose isFav passes isSingleSource lands in both lists.
            final boolean usePortrait = category.showDetail == 1;
            if (!usePortrait) {
                mRegularIds.add(category.categoryId);
            }
        }
    }

    /**
     * The internal file is used only when it is non-blank and accepted by isCacheValid; otherwise
     * the asset of the same name is parsed. Any failure is swallowed, so an error midway leaves
     * the categories parsed before it in the map, and the id lists are not rebuilt.
     */
    public void loadCategories(Context context) {
        try {
            String cache = StringUtil.readInternalFile(context, "categorys.json");
            if (StringUtil.isBlank(cache) || !isCacheValid(cache)) {
                final String assetFileName = "categorys.json";
                cache = StringUtil.readLines(context.getAssets().open(assetFileName, AssetManager.ACCESS_STREAMING));
            }

            JSONArray jsonCategories = new JSONArray(cache);
            fillFromJson(jsonCategories);

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * The cache is valid only if it contains category 101 with non-zero
     * sidebar and page size settings.
     */
    private static boolean isCacheValid(String cache) {
        // Example: an array where 101 has sidebar 2 and page size 50, plus a 102, is valid. An
        // array where 101 has page size 0, or with 102 alone, is not. Unparseable JSON or a parser
        // exception also gives false.
        boolean cacheIsValid = false;
        try {
            if (!StringUtil.isBlank(cache)) {
                JSONArray jsonCategories = new JSONArray(cache);
                AlbumParser albumParser = new AlbumParser();
                boolean has101Cache = false;
                Category collection;
                final int count = jsonCategories.length();
                for (int i = 0; i < count; i++) {
                    collection = albumParser.parseAlbum(jsonCategories.get(i));
                    if(collection.categoryId==101){
                        has101Cache=true;
                        }
                    if ((collection.programListSidebar == 0 && collection.categoryId == 101)
                            || (collection.episodesPerPageForClient == 0) && collection.categoryId == 101) {
                        return false;
                    }

                }
                cacheIsValid = has101Cache;
            }
        } catch (Throwable t) {
            cacheIsValid = false;
            t.printStackTrace();
        }

        return cacheIsValid;
    }

    /**
     * Adds to the existing map without clearing it. The id lists are rebuilt once, after every
     * category has been put.
     */
    private void fillFromJson(JSONArray jsonCategories) throws EmptyResponseException, ParseException, JSONException {
        if (jsonCategories == null) {
            return;
        }
        final AlbumParser albumParser = new AlbumParser();
        final int count = jsonCategories.length();
        for (int i = 0; i < count; i++) {
            // Parse JSON data and assign it to bean
            final Category collection = albumParser.parseAlbum(jsonCategories.get(i));

            put(collection);
        }
        rebuildIdLists();
    }

    /**
     * Merges the fetched categories into the map and writes only the fetched list, built with each
     * category's toJson, under the file name loadCategories reads. A null or empty result leaves
     * both the map and the file untouched; errors are printed and swallowed.
     */
    public void fetchFromNet(Context context) {
        LogUtil.info(TAG, "getCategorysFromNet ------");
        List<Category> categories;
        String jsonCache;
        try {
            VideoHttpApi httpApi = VideoHttpApi.getInstance();
            categories = httpApi.getCategories();
            if (categories != null && categories.size() > 0) {
                if (categories != null && !categories.isEmpty()) {
                    for (final Category category : categories) {
                        put(category);
                    }
                    rebuildIdLists();
                }
                if (categories != null && categories.size() > 0) {
                    final int count = categories.size();
                    final JSONArray jsonCategories = new JSONArray();

                    for (int j = 0; j < count; j++) {
                        jsonCategories.put(categories.get(j).toJson());
                    }

                    jsonCache = jsonCategories.toString();

                } else {
                    jsonCache = "";
                }

                FileUtil.writeCacheFileWithTime(context, "categorys.json", jsonCache, null);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
