/*
 * Singleton holding the parsed SitesConfig plus three numeric settings, which keep their defaults
 * until a file load succeeds. loadFromFile fills all four fields from the internal
 * configurations.json, or from the bundled asset when that file is blank. fetchFromNet replaces
 * only the SitesConfig and writes it under the same file name, so the numeric settings follow the
 * server only after a later loadFromFile. getConfiguration loads from file lazily while nothing is
 * held.
 */
package com.alvilin.common.cache;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.alvilin.common.api.VideoHttpApi;
import com.alvilin.common.api.impl.error.EmptyResponseException;
import com.alvilin.common.api.impl.error.ParseException;
import com.alvilin.common.api.impl.parser.CacheConfigParser;
import com.alvilin.common.api.impl.types.SitesConfig;
import com.alvilin.common.util.FileUtil;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static in-memory holder for server configuration parameters.
 */
public class ConfigurationsCache {

    private static final String TAG = "ConfigurationsCache";
    /**
     * Serializes fetchFromNet calls only; loadFromFile and the getters do not take this lock.
     */
    private static final Object LOCK = new Object();
    private static ConfigurationsCache sInstance;

    /**
     * Null until loadFromFile or fetchFromNet succeeds.
     */
    private SitesConfig mConfiguration;
    /**
     * Only loadFromFile changes these three values; fetchFromNet does not.
     */
    private int mUpgradeFrom = 1;

    // Default value used when configuration file is not found
    private int mPreferredDefinition = 3;
    private int mEpisodesPerPage = 100;

    private ConfigurationsCache() {
    }

    public static ConfigurationsCache getInstance() {
        synchronized (ConfigurationsCache.class) {
            if (sInstance == null) {
                sInstance = new ConfigurationsCache();
            }
            return sInstance;
        }
    }

    /**
     * Reads the internal file, or the bundled asset if it is blank. On error, previous values are
     * kept.
     */
    public void loadFromFile(Context context) {
        LogUtil.info(TAG, "getConfigurationsFromFile ============");
        JSONObject object;
        try {
            String cache = StringUtil.readInternalFile(context, "configurations.json");
            // The asset is read only when the internal file is blank. An internal file that exists
            // but is malformed is not replaced by the asset; the parse error is just logged.
            if (StringUtil.isBlank(cache)) {
                final String assetFileName = "configurations.json";
                cache = StringUtil.readLines(context.getAssets().open(assetFileName, AssetManager.ACCESS_STREAMING));
            }

            object = new JSONObject(cache);

            CacheConfigParser cacheConfigParser = new CacheConfigParser();

            SitesConfig config = cacheConfigParser.parseConfig(object);

            // The four fields are assigned together, only after parsing has fully succeeded.
            mUpgradeFrom = config.upgradeFrom;
            mPreferredDefinition = config.preferredDefinition;
            mConfiguration = config;
            mEpisodesPerPage = config.episodesPerPage;

        } catch (IOException e) {
            LogUtil.info(TAG, "can't read asset file: configurations.json");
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

    public void fetchFromNet(Context context) {
        synchronized (LOCK) {
            Log.i(TAG, "getConfigurationsFromNet ---");
            VideoHttpApi httpApi = VideoHttpApi.getInstance();
            try {
                SitesConfig config = httpApi.getConfigurations();
                if (config != null) {
                    // Only mConfiguration is replaced, so the other fields keep their file-loaded
                    // values until the next loadFromFile. A null result changes nothing.
                    mConfiguration = config;

                    // Saved under the same file name loadFromFile reads first, so the fetched
                    // numeric values take effect at the next loadFromFile.
                    final String configJson = SitesConfig.toJsonString(config);
                    FileUtil.writeCacheFileWithTime(context, "configurations.json", configJson, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Returns 3 until a file load succeeds; fetchFromNet alone does not change it.
     */
    public int getPreferredDefinition() {
        return mPreferredDefinition;
    }

    /**
     * Returns 100 until a file load succeeds.
     */
    public int getEpisodesPerPage() {
        return mEpisodesPerPage;
    }

    /**
     * Reads the file only while no configuration is held. It can still return null when the
     * context is null or the load fails.
     */
    public SitesConfig getConfiguration(Context context) {
        if (mConfiguration == null) {
            if (context != null) {
                loadFromFile(context);
            }
        }

        return mConfiguration;
    }
}
