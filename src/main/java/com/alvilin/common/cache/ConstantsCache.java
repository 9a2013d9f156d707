/*
 * Singleton map from site string to SiteInfo, filled from the internal constants.json, the bundled
 * asset, or the network. Both fill paths clear the map before refilling, so entries from an
 * earlier source do not linger. get falls back to loadFromFile on a miss. fetchFromNet keeps the
 * old map and file when the server returns no sites; otherwise it saves the new list under the
 * same file name.
 */
package com.alvilin.common.cache;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.alvilin.common.api.VideoHttpApi;
import com.alvilin.common.api.impl.error.EmptyResponseException;
import com.alvilin.common.api.impl.error.ParseException;
import com.alvilin.common.api.impl.parser.SiteListParser;
import com.alvilin.common.api.impl.types.SiteInfo;
import com.alvilin.common.api.impl.types.SitesMap;
import com.alvilin.common.util.FileUtil;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CP site information, keyed by site.
 */
public class ConstantsCache {

    private static final String TAG = "ConstantsCache";
    private static ConstantsCache sInstance;

    /**
     * Keyed by SiteInfo.site; when two entries share a site, the last one put wins.
     */
    private final Map<String, SiteInfo> mConstantsBySite = new HashMap<String, SiteInfo>();

    private boolean mLoaded = false;

    private ConstantsCache() {
    }

    public static ConstantsCache getInstance() {
        synchronized (ConstantsCache.class) {
            if (sInstance == null) {
                sInstance = new ConstantsCache();
            }
            return sInstance;
        }
    }

    /**
     * Falls back to loading data from file if the site is not in the map.
     */
    public SiteInfo get(Context context, final String site) {
        // Because loadFromFile clears the map first, a miss can replace sites fetched from the
        // network with the file's contents. A site that no source has costs a file read on every
        // call.
        SiteInfo constants = mConstantsBySite.get(site);
        if (constants == null && context != null) {
            loadFromFile(context);
            constants = mConstantsBySite.get(site);
        }
        return constants;
    }

    /**
     * Add a SiteInfo to site map
     */
    private void put(SiteInfo constants) {
        final String site = constants.site;
        LogUtil.launchVerbose(TAG, "put site = " + site + "; title = " + constants.title);
        mConstantsBySite.put(site, constants);
    }

    /**
     * Clear site map, and populate it with data from SiteListParser
     */
    private void parseJson(JSONObject object) throws EmptyResponseException, ParseException, JSONException {
        if (object != null) {
            final SiteListParser siteListParser = new SiteListParser();
            // The map is cleared before parsing, so if parseSiteList throws, the map is left empty
            // rather than keeping its old contents.
            mConstantsBySite.clear();
            SitesMap sites = siteListParser.parseSiteList(object);
            if (sites.sites != null) {
                for (SiteInfo i : sites.sites) {
                    put(i);
                }
            }

        }
    }

    /**
     * The asset is used only when the internal file is blank. Every exception is logged with the
     * same message, and a failure before parseJson leaves the map untouched.
     */
    public void loadFromFile(Context context) {
        JSONObject object;
        try {
            String cache = StringUtil.readInternalFile(context, "constants.json");
            if (StringUtil.isBlank(cache)) {
                final String assetFileName = "constants.json";
                cache = StringUtil.readLines(context.getAssets().open(assetFileName, AssetManager.ACCESS_STREAMING));
                object = new JSONObject(cache);
            } else {
                object = new JSONObject(cache);
            }

            LogUtil.info(TAG, "object == " + object.toString());
            parseJson(object);
        } catch (Exception e) {
            LogUtil.info(TAG, "can't read asset file: constants.json");
            e.printStackTrace();
        }

    }

    public void fetchFromNet(Context context) {
        Log.i(TAG, "getConstantsFromNet ---");

        boolean isUpdate = false;
        if (mLoaded) {
            mLoaded = true;
        }
        VideoHttpApi httpApi = VideoHttpApi.getInstance();
        try {
            SitesMap constants = httpApi.getConstants();

            // A null response, a null sites list or an empty one leaves both the map and the saved
            // file as they were.
            if (constants != null && constants.sites != null && constants.sites.size() > 0) {
                isUpdate = true;
                mConstantsBySite.clear();
                for (SiteInfo i : constants.sites) {
                    put(i);
                }
            }

            // Save server response to local file
            if (isUpdate) {
                // Saved under the file name loadFromFile reads first, so a later fallback load
                // sees the fetched sites.
                final String configJson = SitesMap.toJsonString(constants);
                FileUtil.writeCacheFileWithTime(context, "constants.json", configJson, null);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
