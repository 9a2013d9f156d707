/*
 * Holds every parsed attribute of one program, with identity defined by id alone. Static helpers
 * turn a definition level into a tag drawable, and getPosterUrl picks the big poster when one is
 * set.
 */
package com.alvilin.common.api.impl.types;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.doule.video.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class VideoInfo implements ApiData {
    public String id;
    public String title;
    public String poster;
    public String bigPoster;
    public String intro;
    public String year;
    public long createdAt;
    public long updatedAt;
    public List<String> actors;
    public List<String> directors;
    public List<String> areas;
    public List<String> types;
    public List<SourceGroup> sourceGroups;
    public List<String> mergedIds;
    public ArrayList<List<String>> details;
    public ArrayList<TagData> subtitleV2;
    public List<String> presenters;
    public String infoText;

    /* 是否热门 */
    public boolean isHot;
    /* 是否最新 */
    public boolean isNew;
    /* 是否推荐 */
    public boolean isRecommended;

    public int curEpisode;

    public int categoryId;

    public float rating;

    public int sourcesLength;

    public String subtitle;

    public String cornerTagType;

    public String cornerTagText;

    public int definition;

    public int assignCacheEpisode = -1;

	public int status = 1;

    public JSONArray pinyin;
    public JSONArray fullPinyin;

    public List<Integer> allParseMethods;

	public String durations;

    public int startPosition;
    public int endPosition;
    public String mark;

    public int preferredDefinition;
    public String preferredProvider;

    @Override
    public final boolean equals(Object obj) {
        // Two VideoInfo objects are equal when their ids match; the other object's id must be
        // non-null or this throws NullPointerException.
        return obj instanceof VideoInfo && ((VideoInfo) obj).id.equals(this.id);
    }

    @Override
    public final int hashCode() {
        // Matches equals by hashing only id; a null id hashes to 0.
        return id == null ? 0 : id.hashCode();
    }

	public static Drawable getDefinitionDrawable(Context context, int definition) {
		// Checks run from the highest threshold down, so 4 or more gives the blue-ray tag, 3 the
		// super tag, 2 the high tag and anything lower null; definition 3 fails the first check
		// and matches the second.
		return isBlueRayDefinition(definition) ? context.getResources().getDrawable(R.drawable.blue_ray_tag) :
				isSuperDefinition(definition) ? context.getResources().getDrawable(R.drawable.super_definition_tag) :
						isHighDefinition(definition) ? context.getResources().getDrawable(R.drawable.high_definition_tag) : null;
	}

	public static boolean isBlueRayDefinition(int def) {
		return def >= 4;
	}

	public static boolean isSuperDefinition(int def) {
		return def >= 3;
	}

	public static boolean isHighDefinition(int def) {
		return def >= 2;
	}

	public final String getPosterUrl() {
        // An empty or null bigPoster falls back to poster, which may itself be null.
        return bigPoster != null && bigPoster.length() != 0 ? bigPoster : poster;
    }
}
