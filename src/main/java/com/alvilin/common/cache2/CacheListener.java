package com.alvilin.common.cache2;

import android.util.Log;
import android.view.View;

/**
 * The listener of a DiskCache that no view draws from (the layout loaders): a downloaded file is
 * only logged; the cache has already kept it.
 */
public class CacheListener implements DiskCache.DiskCacheListener {

    @Override
    public void onFileLoaded(String url, String path, View view) {
        Log.v("CacheListener", "file loaded: " + url + " -> " + path);
    }
}
