/*
 * Converts bookmarks to and from JSON. Writing goes through toJsonObject, which turns millisecond
 * times into seconds and adds a create_time taken from the server clock. Reading goes through the
 * two private parsers: each looks up the item's program id in the BookmarkDb, updates that stored
 * record in place or creates a new one, multiplies seconds back into milliseconds and finishes
 * with normalizeBookmark. The two list parsers differ in which parser they use and in what they
 * return for null, empty or malformed input.
 */
package com.alvilin.common.util;

import com.alvilin.backend.cloudrecovery.BookmarkDb;
import com.alvilin.common.entity.livevideo.Bookmark;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BookmarkJson {
    /**
     * Every element is written with has_position false, so each one carries the descriptive field
     * set. A null list gives an empty array rather than null.
     */
    public static JSONArray toJsonArray(List<? extends Bookmark> bookmarks, boolean important) {
        JSONArray array = new JSONArray();
        if (bookmarks != null) {
            for (Bookmark bm : bookmarks) {
                array.put(toJsonObject(bm, false, important));
            }
        }
        return array;
    }
    
    /**
     * With has_position true, only the id and create_time are written. Otherwise the descriptive
     * fields are written, plus the playback fields when important is true. A failing put is
     * printed, and the object built so far is returned.
     */
    public static JSONObject toJsonObject(Bookmark bookmark, boolean has_position, boolean important) {
        JSONObject bookmarkJson = new JSONObject();
        try {
            bookmarkJson.put("", bookmark.programId);
            // create_time comes from the server clock in seconds, not from the bookmark, so it
            // differs between calls.
            bookmarkJson.put("create_time", SystemUtil.getServerTimeMillis()/ 1000L);
            if (!has_position) {
                bookmarkJson.put("title", bookmark.title);
                bookmarkJson.put("category", bookmark.categoryId);
                bookmarkJson.put("decription", bookmark.description);
                bookmarkJson.put("img_url", bookmark.imageUrl);
                bookmarkJson.put("update_time", bookmark.updateTime/ 1000L);
                bookmarkJson.put("pos_weight", bookmark.posWeight);
                bookmarkJson.put("type", bookmark.type);
                bookmarkJson.put("type_id", bookmark.typeId);
                bookmarkJson.put("name", bookmark.name);
                bookmarkJson.put("avatar_url", bookmark.avatarUrl);
                bookmarkJson.put("episodes_update_num", bookmark.episodesUpdateNum);
                bookmarkJson.put("wx_openid", bookmark.wxOpenId);
                if(important){
                    bookmarkJson.put("episodes_index", bookmark.episodeIndex);
                    // Times are sent in whole seconds. A lastPosition of 90500 ms is written as 90
                    // and read back by parseBookmarkFull as 90000, so sub-second parts are lost on
                    // a round trip.
                    bookmarkJson.put("lastposition", bookmark.lastPosition/ 1000L);
                    bookmarkJson.put("provider", bookmark.provider);
                    bookmarkJson.put("duration", bookmark.duration/ 1000L);
                    bookmarkJson.put("ratio", bookmark.ratio);
                    bookmarkJson.put("episode_title", bookmark.episodeTitle);
                    bookmarkJson.put("episode_num", bookmark.episodeCount);
                    bookmarkJson.put("cumulative_player_time", bookmark.cumulativePlayTime/ 1000L);
                    // favorite is written under clear_last_position, which is the key
                    // parseBookmarkFull reads it back from.
                    bookmarkJson.put("clear_last_position", bookmark.favorite);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return bookmarkJson;
    }

    /**
     * 拆分coverUrl中用分号分隔的状态文字，并在pageNo未设置时从episodeName里取出更新的集数。
     */
    private static void normalizeBookmark(Bookmark bookmark) {
        if (bookmark == null) return;

        // 封面地址中可能包含状态文字，这时分离出真正的封面地址和状态文字
        if (!StringUtil.isBlank(bookmark.title) && bookmark.title.contains(";")) {
            // String.split drops trailing empty parts. "A;" therefore yields one field and takes
            // the else branch with title A, while "A;B;C" keeps only A and discards the rest.
            String[] fields = bookmark.title.split(";");

            // With exactly two parts, as in "Drama;Updated to 12", title becomes Drama. A
            // non-blank second part becomes episodeTitle, and episodeCount is derived from it by
            // StringUtil.parseLastInt.
            if (fields.length == 2) {
                bookmark.title = fields[0];
                if (!StringUtil.isBlank(fields[1])) {
                    bookmark.episodeTitle = fields[1];
                    bookmark.episodeCount = StringUtil.parseLastInt(bookmark.episodeTitle);
                }
            } else {
                // 除了封面地址，还有别的用分号分隔的内容，当封面地址采用
                bookmark.title = fields[0];
            }
        }

        // pageNo未设置但有更新文字时，从更新文字里取出更新的集数
        if (bookmark.episodesUpdateNum <= 0 && !StringUtil.isBlank(bookmark.description)) {
            bookmark.episodesUpdateNum = StringUtil.parseLastInt(bookmark.description);
        }
    }

    /**
     * Updates the given bookmarks in place; null elements are ignored by normalizeBookmark.
     */
    public static void normalizeBookmarks(List<? extends Bookmark> bookmarks) {
        if (bookmarks != null && !bookmarks.isEmpty()) {
            for (Bookmark bookmark : bookmarks) {
                normalizeBookmark(bookmark);
            }
        }
    }

    /**
     * Uses the full parser and skips items whose id is blank. A null array or an element that is
     * not an object ends parsing; whatever was added before is returned, so the result is never
     * null.
     */
    public static List<Bookmark> parseBookmarkList(JSONArray array, BookmarkDb db) {
        List<Bookmark> bookmarks = new ArrayList<Bookmark>();

        try {
            int length = array.length();
            for (int i = 0; i < length; i++) {
                JSONObject item = array.getJSONObject(i);
                Bookmark bm = parseBookmarkFull(item, db);
                if (bm != null) {
                    bookmarks.add(bm);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bookmarks;
    }

    /**
     * Unlike parseBookmarkList, this returns null for a null or empty array. It uses
     * parseBookmark, which leaves the playback fields of stored records untouched. The first
     * element that is not an object stops the loop, and the items read before it are returned.
     */
    public static List<Bookmark> parseBookmarkListUntilError(JSONArray array, BookmarkDb db) {
        List<Bookmark> bookmarks = null;
        // -1 makes the loop run zero times when array is null, so bookmarks is only used after it
        // has been created.
        int length = -1;
        if(array != null){
            length = array.length();
            if(length > 0){
                bookmarks = new ArrayList<Bookmark>();
            }
        }
        try {
            for (int i = 0; i < length; i++) {
                JSONObject item = array.getJSONObject(i);
                Bookmark bm = parseBookmark(item, db);
                if (bm != null) {
                    bookmarks.add(bm);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bookmarks;
    }
    
    /**
     * 解析收藏项，不含播放进度相关字段
     */
    private static Bookmark parseBookmark(JSONObject item, BookmarkDb db) throws JSONException {
        try {
            if(item != null){
                String programId = item.optString("");
                if(!StringUtil.isBlank(programId)){
                    // Reusing the stored record keeps local fields this parser does not set, such
                    // as lastPosition and duration, while the assignments below overwrite the
                    // rest.
                    Bookmark bookmark = db.getBookmark(programId);
                    if (bookmark == null) {
                        bookmark = new Bookmark();
                        bookmark.programId = programId;
                    }
                    
                    bookmark.title = item.optString("title");
                    bookmark.categoryId = item.optInt("category");
                    bookmark.description = item.optString("decription"); //后台接口拼写有误
                    bookmark.imageUrl = item.optString("img_url");
                    // Server times are in seconds, and multiplying by 1000 gives milliseconds. A
                    // missing key gives 0.
                    bookmark.updateTime = item.optLong("update_time") * 1000;
                    bookmark.posWeight = item.optLong("pos_weight", 0); 
                    // type, typeId, name and avatarUrl are overwritten only when the item has a
                    // type key; otherwise a stored record keeps its earlier values.
                    if(item.has("type")){
                        bookmark.type = item.optInt("type");
                        bookmark.typeId = item.optString("type_id");
                        bookmark.name = item.optString("name");
                        bookmark.avatarUrl = item.optString("avatar_url");
                    }
                    // Every bookmark parsed here is marked as collected.
                    bookmark.collected = 1;
                    bookmark.episodeIndex = item.optInt("episodes_index");
                    bookmark.episodesUpdateNum = item.optInt("episodes_update_num");
                    bookmark.wxOpenId = item.optString("wx_openid");
                    normalizeBookmark(bookmark);
                    
                    return bookmark;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Null means a null item, a blank id or a caught exception, and both list parsers skip it.
        return null;
    }

    /**
     * Does the same lookup and update as parseBookmark, but also takes playback progress, episode
     * data and cumulative play time from the item, so the server's values replace a stored
     * record's local progress. It does not set collected or the type fields.
     */
    private static Bookmark parseBookmarkFull(JSONObject item, BookmarkDb db) throws JSONException {
        try {
            if(item != null){
                String programId = item.optString("");
                if(!StringUtil.isBlank(programId)){
                    Bookmark bookmark = db.getBookmark(programId);
                    if (bookmark == null) {
                        bookmark = new Bookmark();
                        bookmark.programId = programId;
                    }
                    
                    bookmark.title = item.optString("title");
                    bookmark.categoryId = item.optInt("category");
                    bookmark.description = item.optString("decription"); //后台接口拼写有误
                    bookmark.imageUrl = item.optString("img_url");
                    bookmark.updateTime = item.optLong("update_time") * 1000;
                    bookmark.posWeight = item.optLong("pos_weight", 0); 
                    bookmark.episodeIndex = item.optInt("episodes_index");
                    bookmark.lastPosition = item.optLong("lastposition") * 1000;
                    bookmark.provider = item.optString("provider");
                    bookmark.duration = item.optLong("duration") * 1000;
                    bookmark.ratio = item.optInt("ratio");
                    bookmark.episodesUpdateNum = item.optInt("episodes_update_num");
                    
                    bookmark.episodeCount = item.optInt("episode_num");
                    bookmark.episodeTitle = item.optString("episode_title");
                    bookmark.cumulativePlayTime = item.optLong("cumulative_player_time") * 1000;//保存累计播放时间
                    // Defaults to 0 when the key is missing.
                    bookmark.favorite = item.optInt("clear_last_position", 0);
                    bookmark.wxOpenId = item.optString("wx_openid");
                    normalizeBookmark(bookmark);
                    
                    return bookmark;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return null;
    }

}
