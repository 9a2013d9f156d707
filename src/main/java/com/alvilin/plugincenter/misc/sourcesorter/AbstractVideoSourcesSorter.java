/*
 * Holds one shared video source sorter, built on first request by the factory, which may supply a
 * plugin class or the bundled default. Before that first build, the minimum play-log threshold is
 * read from the app settings JSON, so subclasses see the configured value whenever they sort.
 * Subclasses implement sort and read play history through the protected query helpers, which all
 * go to the bookmark database through mContext.
 */
package com.alvilin.plugincenter.misc.sourcesorter;

import android.content.Context;

import com.alvilin.backend.cloudrecovery.BookmarkDb;
import com.alvilin.common.api.impl.types.Sources;
import com.alvilin.common.config.AppSettings;
import com.alvilin.common.util.LogUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractVideoSourcesSorter {
    private static final String TAG = "AbstractSourcesSorter";

    /**
     * Stays at 300 when the settings JSON is malformed or lacks min_video_play_log_number.
     */
    protected static int MIN_PLAY_LOG_NUMBER = 300; // 记录的最小播放条数

    public static final String DEFAULT_SOURCES_SORTER_NAME = "com.alvilin.plugincenter.livevideo.SourcesSorter";
    public static final String MISC_CONFIG_FILE_NAME = "misc_config.json";

    private static AbstractVideoSourcesSorter instance;

    protected Context mContext;

    public static AbstractVideoSourcesSorter getInstance(Context context) {
        // If the factory returns null, instance stays null, and the next call reloads the
        // parameters and tries again.
        if (instance == null) {
            loadParameters();
            instance = VideoSourcesSorterFactory.create(
                    context.getApplicationContext());
        }
        return instance;
    }
    
    private static void loadParameters() {
    	try {
			JSONObject json = new JSONObject(AppSettings.videoPlayLogNumber);
			MIN_PLAY_LOG_NUMBER = json.optInt("min_video_play_log_number", MIN_PLAY_LOG_NUMBER);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		} finally {
			LogUtil.debug(TAG, "VIDEO_PLAY_LOG_NUMBER_JSON = " + AppSettings.videoPlayLogNumber);
			LogUtil.debug(TAG, "MIN_PLAY_LOG_NUMBER = " + MIN_PLAY_LOG_NUMBER);
		}
	}

    /*
     * 排序方法
     */
    public abstract void sort(List<Sources> list, List<String> names, 
            String category);

    /*
     * 查询当前总共记录的视频播放条数
     */
	protected int queryVideoPlayLogsTotalNumber() {
		return BookmarkDb.getInstance(mContext)
				.getPlayLogCount();
	}
    /*
     * 查询各来源对应的播放次数
     */
    protected Map<String, Integer> queryVideoPlayLogsByFrequency() {
    	return BookmarkDb.getInstance(mContext)
				.getSitePlayCounts();
    }
    /*
     * 查询各来源对应的播放总时间
     */
	protected Map<String, Integer> queryVideoPlayLogsByTotalTime() {
		return BookmarkDb.getInstance(mContext)
				.getSiteDurations();
	}
    
    protected void printLog(String tag, String message) {
        LogUtil.debug(tag, message);
    }
    
}
