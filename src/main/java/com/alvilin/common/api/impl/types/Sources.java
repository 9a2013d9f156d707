/*
 * Describes one playable source of an episode and is a base type open to subclassing, picked by
 * episode_parse_method. parseArgs fills the fields from JSON, onPrepare registers a VideoActivity
 * or a ParseListener, and the protected callbacks forward header and tailer values and parse
 * results to whichever is registered. getVideoSource builds the play arguments, with optArgs as
 * the hook that adds more keys.
 */
package com.alvilin.common.api.impl.types;

import android.content.Context;

import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.livevideo.VideoActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Sources implements ApiData, Comparable<Sources> {

	public static final int DEFAULT_PARSE_METHOD = 0;
	public static final int QQ_PARSE_METHOD = 200;
	public static final int QQ_PARSE_METHOD_DOULE = 201;

	private static final String TAG = "Sources";
	/**
	 * Per-instance store for extra values; putArg is protected, so only this class, its subclasses
	 * and its package can add entries, while getArg returns null for an unknown key.
	 */
	private Map<String, Object> extraArgs = new HashMap<String, Object>();

	public Object getArg(String key) {
		return extraArgs.get(key);
	}

	protected void putArg(String key, Object value) {
		extraArgs.put(key, value);
	}

    public int episode;
    public String poster;
    public String site;
    public int alvilin_definition;
    public String alvilin_definition_str;
    public int sortNumber;
    public String intro;
    public String source;

    /**
     * parseArgs never sets cachePath or cacheUrl; they stay null until assigned directly, and
     * optArgs skips them while blank.
     */
    public String cachePath = null;
    public String cacheUrl = null;
	public boolean isPromptCache = false;

	public int episode_parse_method;

    @Override
    public int compareTo(Sources another) {
		// Blank-site sources sort first. Otherwise higher alvilin_definition sorts first, and
		// equal definitions go by ascending sortNumber: definitions 2 and 4 put the 4 first, and
		// sortNumbers 3 and 1 at equal definition put the 1 first.
		if (StringUtil.isBlank(another.site)) {
			return 1;
		} else if (StringUtil.isBlank(this.site)) {
			return -1;
		}

		if (alvilin_definition == another.alvilin_definition) {
			return sortNumber - another.sortNumber;
		} else {
			return another.alvilin_definition - alvilin_definition;
		}
    }

	public void parseArgs(JSONObject json) {
		// Every key is optional: missing ints read as 0 and missing strings as the empty string,
		// so values from an earlier call are overwritten.
		episode = json.optInt("episode");
		poster = json.optString("poster");
		alvilin_definition = json.optInt("alvilin_definition");
		site = json.optString("site");
		source = json.optString("source");
		intro = json.optString("intro");
		episode_parse_method = json.optInt("episode_parse_method");
		alvilin_definition_str = json.optString("alvilin_definition_str");
	}

	private VideoActivity mVideoActivity;
	private ParseListener mParseListener;

	/**
	 * The two onPrepare overloads set separate fields, so both targets can be registered at once
	 * and each callback below reaches both.
	 */
	public void onPrepare(VideoActivity playActivity) {
		mVideoActivity = playActivity;
	}

	public void onPrepare(ParseListener playListener) {
		mParseListener = playListener;
	}

	/**
	 * Builds the JSON play arguments for the player.
	 */
	public JSONObject getVideoSource(String parseResult, int playbackflag) {
		JSONObject out = new JSONObject();
		try {
			// play_url is added only for a non-blank parse result; parse_method is always written.
			if(!StringUtil.isBlank(parseResult)) {
				out.put("play_url", parseResult);
			}
			out.put("parse_method", this.episode_parse_method);
			optArgs(out, playbackflag);
		} catch (Exception e) {
            e.printStackTrace();
        }
		return out;
	}

	/**
	 * is_check_cache carries playbackflag unchanged; the three url keys are skipped when blank,
	 * e.g. a null cachePath leaves cache_path out.
	 */
	protected void optArgs(JSONObject out, int playbackflag) throws JSONException {
		if(!StringUtil.isBlank(cachePath)) {
			out.put("cache_path", cachePath);
		}
		if(!StringUtil.isBlank(cacheUrl)) {
			out.put("cache_url", cacheUrl);
		}
		if(!StringUtil.isBlank(source)) {
			out.put("origin_url", source);
		}
		out.put("is_check_cache", playbackflag);
	}

	public static interface ParseListener {
		public void sendSdkParseResult(List<String> sdkParseResult,
									   String sdkParseErrorMsg, int sdkParseErrorCode);
		public void setVideoHeaderAndTailer(int videoHeader, int videoTailer);
	}

	public static interface StatisticsListener {
		void onSetDataSource(String source);
		void onPrepared();
		void onBufferingBegin();
		void onBufferingEnd();
		void onPlayStart();
		void onPlayStop();
		void onSeekTo();
		void onRelease();
	}

	/**
	 * Base defaults: onParseUrl does nothing, parsing is needed, no ad, hardware decoding and
	 * precache are supported, the default player is used and no player class name is given.
	 */
	public void onParseUrl(Context context) {}

	public boolean needParseUrl() {
		return true;
	}

	public boolean haveAd() {
        return false;
    }

	public boolean supportHardDecoder() {
		return true;
	}

	public boolean supportPrecache() {
		return true;
	}

	public boolean useDefPlayer() {
		return true;
	}

	public String getPlayerClassName() {
		return null;
	}

	public void printLog(String tag, String logMsg) {
		LogUtil.debug(tag, logMsg);
	}

	protected void setVideoHeaderAndTailer(int videoHeader, int videoTailer) {
		if (mVideoActivity != null) {
            mVideoActivity.setVideoHeaderAndTailer(videoHeader, videoTailer);
		}
        if(mParseListener != null) {
            mParseListener.setVideoHeaderAndTailer(videoHeader, videoTailer);
        }
	}

	protected void sendSdkParseResult(List<String> sdkParseResult,
			String sdkParseErrorMsg, int sdkParseErrorCode) {
		if (mVideoActivity != null) {
            mVideoActivity.sendSdkParseResult(sdkParseResult, sdkParseErrorMsg, sdkParseErrorCode);
		}
        if(mParseListener != null) {
            mParseListener.sendSdkParseResult(sdkParseResult, sdkParseErrorMsg, sdkParseErrorCode);
        }
	}

	/**
	 * Only the VideoActivity receives the statistics listener; a ParseListener registration has no
	 * effect here.
	 */
	protected void setStatisticsListener(StatisticsListener listener) {
		if (mVideoActivity != null) {
            mVideoActivity.setStatisticsListener(listener);
		}
	}

	public static final boolean isEmptyString(String src) {
		// Whitespace-only text counts as empty, so "  " gives true.
		return null == src || src.trim().length() == 0;
	}

	public static String getDefaultSourcesName(int parse_method) {
		String sources_name = "";

		// Maps a parse method to a class name; 201 has a constant but no case, so it gives the
		// empty string like any unlisted value.
		switch (parse_method) {
			case DEFAULT_PARSE_METHOD:
				sources_name = "com.alvilin.common.api.impl.types.Sources";
				break;
			case 100:
				sources_name = "com.alvilin.plugincenter.livevideo.videoplayer.SohuSources";
				break;
			case QQ_PARSE_METHOD:
				sources_name = "com.alvilin.plugincenter.livevideo.videoplayer.QQSources";
				break;
			case 300:
				sources_name = "com.alvilin.plugincenter.livevideo.videoplayer.PptvSources";
				break;
			default:
		}

		return sources_name;
	}
}
