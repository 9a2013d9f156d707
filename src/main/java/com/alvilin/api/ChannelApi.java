/*
 * Builds and submits HTTP requests for live-TV channel categories, default and custom channel
 * lists and sequence data, then turns the returned JSON strings into ChannelCategory, ChannelCache
 * and ChannelRequest objects. Each request* method configures an HttpRequest2, hands it to
 * HttpConnectManager and returns at once, and the matching build* method is given the response
 * body later. requestDefaultCategories and buildCategoryResult share one cache file, named by
 * URL-encoding the category URL. The first writes that file, and the second reads its modification
 * time as an If-Modified-Since value. Local sources are also read: a bundled category asset, a raw
 * logo resource, ".tv" and tvlist.txt files on mounted storage, and "time|title" programme-guide
 * files.
 */
package com.alvilin.api;

import android.content.Context;
import android.util.Log;

import com.doule.video.R;
import com.alvilin.a.http.HttpConnectManager;
import com.alvilin.a.http.HttpRequest2;
import com.alvilin.a.http.ResultCallback;
import com.alvilin.http.HttpUtil;
import com.alvilin.common.api.AccountApi;
import com.alvilin.common.config.HttpSettings;
import com.alvilin.common.entity.livetv.Channel;
import com.alvilin.common.entity.livetv.ChannelCache;
import com.alvilin.common.entity.livetv.ChannelCategory;
import com.alvilin.common.entity.livetv.ChannelRequest;
import com.alvilin.common.entity.livetv.EpgEntry;
import com.alvilin.common.util.DateUtils;
import com.alvilin.common.util.FileUtil;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.launcher.util.LauncherSettings;
import com.alvilin.mediacenter.player.AbsMediaPlayer;
import com.alvilin.plugincenter.misc.urlfilter.LivetvUrlFilter;
import com.alvilin.plugincenter.misc.urlfilter.UrlFilterFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChannelApi {

    private static final String tag = "TvChannelApi";

    /**
     * Parses the bundled channel_categories.json asset into a list whose first entry is a
     * placeholder. Returns null if the asset cannot be opened or parsed.
     */
    public static List<ChannelCategory> loadLocalCategories(Context context) {
        Log.w(tag, "channel category database is null, load from local file!");
        List<ChannelCategory> list = null;
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open("channel_categories.json");
            list = parseCategoryJson(StringUtil.readLines(inputStream));
            // Prepend a placeholder category and renumber the rest by position.
            ChannelCategory placeholder = new ChannelCategory();
            placeholder.ordinal = 0;
            placeholder.category = -1;
            list.add(0, placeholder);
            // With three parsed categories the list becomes the placeholder at ordinal 0, then
            // ordinals 1, 2 and 3, so any "order" values read from the JSON are overwritten by
            // list position.
            int i = 1;
            for (int size = list.size(); i < size; i++) {
                list.get(i).ordinal = i;
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }  finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /**
     * Submits the account's category request with the stored custom sequence as an ETag. Returns
     * the result of submit, or false if building or submitting the request throws; the response
     * arrives through the callback.
     */
    public static boolean requestCustomCategories(Context context,
            HttpRequest2 request, ResultCallback callback) {
        boolean flag = false;
        if (request == null) {
            request = new HttpRequest2();
        }
        try {
            request.setUrl(AccountApi.getCategoryUrl(context));
            request.setTaskName(2);
            request.setCallback(callback);
            request.setEncodeUrl(true);
            request.enableCache();
            request.setHeaders(HttpUtil.getDefaultHeaders());
            request.setParams(HttpUtil.buildCommonParams(false, false));
            String sequence = SystemUtil.getSystemSetting(context,
                    "doule_custom_category_sequence");
            // A blank or missing stored sequence sends no ETag, so the server has nothing to
            // compare against.
            if (!StringUtil.isBlank(sequence)) {
                request.addExtraParam(new BasicNameValuePair("ETag", sequence));
            }
            request.setAttachment(1);
            flag = HttpConnectManager.getInstance().submit(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Submits the default category request. When a cached copy of an earlier response exists, its
     * file modification time is sent as If-Modified-Since and also set as the request tag.
     */
    public static boolean requestDefaultCategories(Context context,
            HttpRequest2 request, ResultCallback callback) {
        boolean flag = false;
        if (request == null) {
            request = new HttpRequest2();
        }
        try {
            String url = HttpSettings.liveTvCategory;
            request.setUrl(url);
            request.setTaskName(2);
            request.setCallback(callback);
            request.setEncodeUrl(true);
            request.enableCache();
            request.setHeaders(HttpUtil.getDefaultHeaders());
            request.setAttachment(0);
            request.setParams(HttpUtil.buildCommonParams(true, false));
            // The file name is derived exactly as in buildCategoryResult for the default URL, so
            // this finds the file that method wrote.
            String cacheFileName = URLEncoder.encode(url);
            File categoryFile = new File(FileUtil.getLiveTvCacheDir(context), cacheFileName);
            if (categoryFile.exists()) {
                String lastModified = DateUtils.formatHttpDate(categoryFile.lastModified());
                request.setTag(lastModified);
                request.addExtraParam(new BasicNameValuePair("If-Modified-Since", lastModified));
            }
            flag = HttpConnectManager.getInstance().submit(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Builds a ChannelCache from a category response body. For a non-blank body the JSON is
     * parsed, and the raw body is then written to the cache file. With useLocal set, an empty
     * outcome falls back to the bundled asset. Returns null only if something outside the inner
     * try throws, such as the asset read.
     */
    public static ChannelCache buildCategoryResult(Context context, String data,
            String attachment, int category, boolean useLocal) {
        List<ChannelCategory> list = new ArrayList<ChannelCategory>();
        // Category 1 selects the account's category URL; any other value selects the default one,
        // and that URL also names the cache file.
        String categoryUrl = category == 1 ? AccountApi
                .getCategoryUrl(context) : HttpSettings.liveTvCategory;
        String cacheFileName = URLEncoder.encode(categoryUrl);
        File categoryFile = new File(FileUtil.getLiveTvCacheDir(context), cacheFileName);
        ChannelCache result = null;
        try {
            if (!StringUtil.isBlank(data)) {
                LogUtil.verbose(tag, (new StringBuilder()).append("get remote channel categories from network success, category: ")
                        .append(category).append(",")
                        .append("str:").append(data).toString());
                try {
                    // Parsing comes before the write, so a body that fails to parse leaves the
                    // list empty and writes nothing to disk.
                    list = parseCategoryJson(data);
                    FileUtil.inputStreamToFile(new ByteArrayInputStream(data.getBytes()), categoryFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // An empty list here covers a blank body, an unparsable body and a body whose models
            // were all unsupported.
            if (list.size() <= 0 && useLocal) {
                Log.w(tag, "get remote channel categories failed, load channel categories from local file!");
                list = parseCategoryJson(StringUtil.readLines(context.getAssets().open("channel_categories.json")));
            }
            result = new ChannelCache(category, categoryFile, attachment, list);
        }  catch (Exception e) {
            e.printStackTrace();
        } finally {
            // For category 1 the file just written is deleted even on success, so the returned
            // ChannelCache still refers to a file that no longer exists. Only the default category
            // copy stays on disk for the If-Modified-Since check.
            if (category == 1) {
                categoryFile.delete();
            }
        }
        return result;
    }

    /**
     * Parses the raw logo resource with the same channel parser used for network lists. Returns an
     * empty list on any failure rather than null.
     */
    public static synchronized List<Channel> loadLogoChannels(Context context) {
        List<Channel> list = new ArrayList();
        try {
            String s = StringUtil.readLines(context.getResources().openRawResource(R.raw.logo));
            list = parseChannelJson(context, s);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Submits the default channel list request. It sends an isbinding flag of 1 or 0 from the
     * account's binding state, and an ETag from the stored default sequence when one exists.
     */
    public static synchronized boolean requestDefaultChannels(Context context,
            HttpRequest2 request, ResultCallback callback) {
        boolean flag = false;
        if (request == null) {
            request = new HttpRequest2();
        }
        try {
            request.setUrl(HttpSettings.channelsUrl);
            request.setTaskName(1);
            request.setCallback(callback);
            request.setEncodeUrl(true);
            request.enableCache();
            request.setHeaders(HttpUtil.getDefaultHeaders());
            BasicNameValuePair ext = new BasicNameValuePair
                    ("isbinding", (new StringBuilder())
                    .append(AccountApi.isBoundWithServer(context) ? 1 : 0).toString());
            request.setParams(HttpUtil.buildCommonParams(true, false, ext));
            String etag = SystemUtil.getSystemSetting(context,
                    "doule_default_channel_sequence");
            if (!StringUtil.isBlank(etag)) {
                request.addExtraParam(new BasicNameValuePair("ETag", etag));
            }
            request.setAttachment(0);
            flag = HttpConnectManager.getInstance().submit(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Wraps a default channel list response in a ChannelRequest with the given etag, where a null
     * etag becomes "". Any parse failure is caught, and null is returned instead of a
     * ChannelRequest.
     */
    public static synchronized ChannelRequest buildDefaultChannelList(Context context,
            String requestData, String etag) {
        List<Channel> listChannels = new ArrayList();
        if (etag == null) {
            etag = "";
        }
        ChannelRequest result = null;
        try {
            LogUtil.launchVerbose(tag, (new StringBuilder())
                    .append("get channel list from: ")
                    .append(HttpSettings.channelsUrl).toString());
            listChannels = parseChannelJson(context, requestData);
            // The passed etag is cleared when a response was given but yielded no channels. That
            // way an empty result does not keep it.
            if (listChannels.size() <= 0 && requestData != null) {
                etag = "";
            }
            result = new ChannelRequest(0, etag, listChannels, null);
            Log.v(tag, (new StringBuilder())
                    .append("get ")
                    .append(listChannels.size())
                    .append(" channels").toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Submits the account's custom channel request. Unlike the other requests, its URL is not
     * encoded. It also sends the isbinding flag and the stored custom sequence as an ETag.
     */
    public static synchronized boolean requestCustomChannels(Context context,
            HttpRequest2 request, ResultCallback callback) {
        boolean flag = false;
        if (request == null) {
            request = new HttpRequest2();
        }
        try {
            request.setUrl(AccountApi.getChannelsUrl(context));
            request.setTaskName(1);
            request.setCallback(callback);
            request.setEncodeUrl(false);
            request.enableCache();
            request.setHeaders(HttpUtil.getDefaultHeaders());
            BasicNameValuePair nameValuePair = new BasicNameValuePair
                    ("isbinding", (new StringBuilder()).append(AccountApi.isBoundWithServer(context)
                            ? 1 : 0).toString());
            request.setParams(HttpUtil.buildCommonParams(false, false, nameValuePair));
            String etag = SystemUtil.getSystemSetting(context,
                    "doule_custom_channel_sequence");
            if (!StringUtil.isBlank(etag)) {
                request.addExtraParam(new BasicNameValuePair("ETag", etag));
            }
            request.setAttachment(5);
            flag = HttpConnectManager.getInstance().submit(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Returns null without looking at the data when the account is not bound with the server.
     * Otherwise it returns a ChannelRequest holding either parsed channels or one marker channel.
     */
    public static synchronized ChannelRequest buildCustomChannelList(Context context,
            String data, String etag) {
        ChannelRequest result = null;
        List<Channel> channels = new ArrayList();
        if (etag == null) {
            etag = "";
        }
        if (AccountApi.isBoundWithServer(context)) {
            try {
                // Marker entries tell the caller why no list was parsed.
                if (data == null) {
                    Log.w(tag, "remote custom channel not changed!");
                    Channel channel = new Channel();
                    channel.num = -100;
                    channels.add(channel);
                } else if (StringUtil.isBlank(data)) {
                    Log.w(tag, "get remote custom channel list failed!");
                    Channel channel = new Channel();
                    channel.num = -101;
                    channels.add(channel);
                } else {
                    channels = parseCustomChannelJson(context, data);
                }
                // This is true only when a non-blank response parsed to no channels. Marker
                // entries make the list non-empty, so the passed etag is kept for them.
                if (channels.size() <= 0 && data != null) {
                    etag = "";
                }
                result = new ChannelRequest(5, etag, channels, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Scans the root of each mounted storage path for channel list files and merges their lines
     * into the channels already held by the request. It returns the request with its channel list
     * replaced by the newly created channels only. It returns null when no file is found or the
     * request is null.
     */
    public static ChannelRequest importCustomChannelFiles(ChannelRequest request) {
        List<String> list = FileUtil.getMountedStoragePaths();
        List<File> fileList = new ArrayList();
        for (String path : list) {
            File file = new File(path);
            if (file.exists()) {
                // A name ending in ".tv" is matched case-sensitively, while tvlist.txt matches in
                // any case. Only the top level of each root is listed, not subdirectories.
                File[] fileArray = file.listFiles(new FileFilter() {

                    @Override
                    public final boolean accept(File file) {
                        return file.getName().endsWith(".tv") ||
                                file.getName().equalsIgnoreCase("tvlist.txt");
                    }
                });
                if (fileArray != null) {
                    fileList.addAll(Arrays.asList(fileArray));
                }
            }
        }
        if (fileList.size() == 0 || request == null) {
            Log.v(tag, "can't find custom channel files");
            return null;
        }
        BufferedReader reader = null;
        // Channels are keyed by name, so every later line with the same name merges into one
        // channel. If two existing channels share a name, the later one holds the key.
        LinkedHashMap<String, Channel> channelLinkedHashMap = new LinkedHashMap();
        Channel channel ;
        List<Channel> existsList = request.channels;
        // Imported channels are numbered upward from 1000, skipping numbers already used at the
        // head of the existing list.
        int sourceId = 1000;
        int i = 0;
        for (int k = existsList.size(); i < k; i++) {
            channel = existsList.get(i);
            channelLinkedHashMap.put(channel.name, channel);
        }
        List<Channel> newChannels = new ArrayList();
        Iterator<File> iterator = fileList.iterator();
        while (iterator.hasNext()) {
            File channelFile = iterator.next();
            String charset = null;
            try {
                charset = StringUtil.detectCharset(channelFile);
                Log.d(tag, "custom channel encode:" + charset);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(tag, "custom channel encode error!");
            }
            try {
                // If charset detection failed, charset is null and this constructor throws. The outer
                // catch then skips the whole file.
                reader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(channelFile), charset));
                while (true) {
                    String text = reader.readLine();
                    if (text == null) {
                        break;
                    }
                    try {
                        // A line is cut at its first run of whitespace or its first comma,
                        // whichever comes first, into at most two parts. For example, "News addr"
                        // gives name "News" and address "addr". A line with no separator, or with
                        // an empty side, is ignored.
                        String[] split = text.split("\\s{1,}|\\,", 2);
                        if (split.length == 2
                                && !("").equals(split[0].trim())
                                && !("").equals(split[1].trim())) {
                            channel = channelLinkedHashMap.get(split[0].trim());
                            if (channel != null) {
                                // A known name only gains the address if that exact string is not
                                // already among its urls.
                                if (!StringUtil.containsString(channel.urls, split[1].trim())) {
                                    channel.urls.add(split[1].trim());
                                }
                            } else {
                                // Skip source ids already taken by existing channels.
                                while (existsList.size() > 0 &&
                                        existsList.get(0).num == sourceId) {
                                    existsList.remove(0);
                                    sourceId++;
                                }
                                Channel newChannel = new Channel();
                                // The random UUID gives each imported channel a non-blank
                                // channelId, so isChannelEmpty returns false for it.
                                newChannel.channelId = UUID.randomUUID().toString();
                                newChannel.oid = 1;
                                newChannel.name = split[0].trim();
                                newChannel.remark = split[1].trim();
                                newChannel.favorite = false;
                                newChannel.enabled = true;
                                newChannel.province = "";
                                newChannel.num = sourceId;
                                sourceId++;
                                newChannel.categories = new ArrayList();
                                // The new channel's categories holds only "5", the same value that
                                // parseCustomChannelJson appends as a category. The real address
                                // is kept in remark and urls.
                                newChannel.categories.add(String.valueOf(5));
                                newChannel.urls = new ArrayList();
                                newChannel.urls.add(newChannel.remark);
                                channelLinkedHashMap.put(newChannel.name, newChannel);
                                newChannels.add(newChannel);
                            }
                        }
                    }
                    catch (Exception e) {
                        Log.e(tag, "importCustomChannel error!", e);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (reader != null) {
                    try {
                        reader.close();
                        reader = null;
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                        reader = null;
                    }
                }
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                        reader = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                        reader = null;
                    }
                }
            }
        }
        Log.v(tag, (new StringBuilder()).append("find ").append(newChannels.size()).append(" new custom channels").toString());
        // Existing channels that gained addresses were changed in place but are not in the
        // returned list. The list that request.channels held before has also lost any head entries
        // removed while numbers were skipped.
        request.channels = newChannels;
        return request;
    }

    /**
     * Submits a sequence request using only the URL already set on the passed request, because no
     * URL is set here. Returns the result of submit, or false on an exception.
     */
    public static boolean requestSequenceList(HttpRequest2 request, ResultCallback callback) {
        boolean result = false;
        if (request == null) {
            request = new HttpRequest2();
        }
        try {
            request.setTaskName(1);
            request.setCallback(callback);
            request.setEncodeUrl(true);
            request.enableCache();
            request.setHeaders(HttpUtil.getDefaultHeaders());
            request.setParams(HttpUtil.buildCommonParams(true, false));
            result = HttpConnectManager.getInstance().submit(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads "time|title" programme-guide lines from a file. A null or missing file, or a failure
     * opening it, gives an empty list that cannot be modified.
     */
    public static List<EpgEntry> readEpgFile(File file) {
        List<EpgEntry> list = null;
        if (file != null && file.exists()) {
            try {
                list = parseEpgLines(new BufferedReader(new FileReader(file)));
            } catch (Exception e) {
                e.printStackTrace();
                list = Collections.emptyList();
            }
        } else {
            Log.w(tag, "get channel epg failed!");
            list = Collections.emptyList();
        }
        return list;
    }

    /**
     * Reads lines until end of input and builds one EpgEntry for each non-blank line that contains
     * a '|'. An IOException stops reading, and the entries read so far are returned.
     */
    public static List<EpgEntry> parseEpgLines(BufferedReader bufferedReader) {
        EpgEntry entry;
        List<EpgEntry> list = new ArrayList();
        try {
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                if (!StringUtil.isBlank(line)) {
                    // Each line is "time|title", split at the first '|' only, so the title may itself
                    // contain '|'. The time part is read later by findCurrentEpgIndex as "H:M".
                    // Lines without a '|' are dropped.
                    String[] split = line.split("\\|", 2);
                    if (split != null && split.length == 2) {
                        entry = new EpgEntry();
                        entry.time = split[0];
                        entry.title = split[1];
                        list.add(entry);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The passed reader is always closed here, so callers must not read from it afterwards.
        if (bufferedReader != null) {
            try {
                bufferedReader.close();
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Returns the index of the last entry whose start time is not after the given date, or -1 if
     * the list is empty or the first entry is already later. The entries must be in broadcast
     * order, because the scan stops at the first entry that is later. A time that is not "H:M"
     * throws inside the try, and the index found so far is returned.
     */
    public static int findCurrentEpgIndex(List<EpgEntry> list, Date date) throws NumberFormatException {
        int epgIndex = -1;
        Calendar calendar = Calendar.getInstance();
        try {
            int i = 0;
            int count = list.size();
            while (i < count) {
                EpgEntry entry = list.get(i);
                String[] split = entry.time.split(":");
                int hour = Integer.parseInt(split[0]);
                int minute = Integer.parseInt(split[1]);
                // The calendar is reset from the date on every pass, so the day shifts below never
                // add up across entries. Seconds and milliseconds come from the date, so an entry starting
                // in the same minute as the date counts as started.
                calendar.setTime(date);
                // The guide day runs from 04:00 to 04:00. For example, at 01:30 the calendar moves
                // to the previous day, so an entry at "23:00" falls on that day and counts as
                // started. An entry at "02:00" has an hour below 4 and moves forward one day, to
                // 02:00 after the date, so the scan stops there.
                if (calendar.get(Calendar.HOUR_OF_DAY) < 4) {
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                }
                if (hour < 4) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                if (!date.before(calendar.getTime())) {
                    epgIndex = i;
                    i++;
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return epgIndex;
    }

    /**
     * A channel counts as empty when it is null or has a blank channelId. Marker channels created
     * in buildCustomChannelList never set an id, so they count as empty.
     */
    public static boolean isChannelEmpty(Channel channel) {
        return channel == null || StringUtil.isBlank(channel.channelId);
    }

    /**
     * Builds one category for each array element whose model ChannelCategory.isSupported accepts.
     * An element that is not a JSON object, or a body that is not an array, throws JSONException
     * to the caller.
     */
    private static List<ChannelCategory> parseCategoryJson(String requestData) throws JSONException {
        List<ChannelCategory> list = new ArrayList();
        JSONArray array = new JSONArray(requestData);
        int i = 0;
        int len = array.length();
        while (i < len) {
            JSONObject obj = array.getJSONObject(i);
            if (!ChannelCategory.isSupported(obj.optString("model"))) {
                Log.v(tag, "channel category model: model is not support");
            } else {
                ChannelCategory category = new ChannelCategory(obj.optInt("order"),
                        obj.optInt("category"), obj.optString("title"),
                        obj.optString("model"));
                list.add(category);
            }
            i++;
        }
        return list;
    }

    /**
     * Converts a channel JSON array into Channel objects with filtered address lists.
     */
    private static List<Channel> parseChannelJson(Context context, String requestData) throws JSONException {
        List<Channel> list = new ArrayList();
        JSONArray jsonArray = new JSONArray(requestData);
        // P2P addresses are considered only on ARM or x86 players with P2P mode 0, and only then
        // is a URL filter created.
        boolean isSupportCdn = (AbsMediaPlayer.isArmPlatform() || AbsMediaPlayer.isX86Platform())
                && LauncherSettings.getP2pMode(context) == 0;
        LivetvUrlFilter urlFilter = null;
        if (isSupportCdn) {
            urlFilter = UrlFilterFactory.create(context);
        }
        int countJson = jsonArray.length();
        for (int i = 0; i < countJson; i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            List<String> listCategory = new ArrayList();
            List<String> listUrl = new ArrayList();
            if (!jsonObject.isNull("category")) {
                JSONArray catJsonArray = jsonObject.getJSONArray("category");
                int catCount = catJsonArray.length();
                for (int j = 0; j < catCount; j++) {
                    listCategory.add(catJsonArray.optString(j));
                }
            }
            // P2P addresses are added before regular ones, so they come first in each channel's
            // urls.
            if (isSupportCdn && !jsonObject.isNull("urls_p2p")) {
                JSONArray p2pArray = jsonObject.getJSONArray("urls_p2p");
                int p2pCount = p2pArray.length();
                for (int k = 0; k < p2pCount; k++) {
                    String p2pUrl = p2pArray.optString(k).trim();
                    // With a filter, a P2P address is kept only if the filter accepts it. Without
                    // one, isSupportedUrl decides.
                    if (urlFilter != null) {
                        JSONObject urlProperty = new JSONObject();
                        urlProperty.put("context", context);
                        urlProperty.put("url", p2pUrl);
                        if (urlFilter.isValidP2pUrl(urlProperty)) {
                            listUrl.add(p2pUrl);
                        }
                    } else if (isSupportedUrl(p2pUrl)) {
                        listUrl.add(p2pUrl);
                    }
                }
            }
            if (!jsonObject.isNull("urls")) {
                JSONArray urlJsonArray = jsonObject.getJSONArray("urls");
                int urlCount = urlJsonArray.length();
                for (int m = 0;  m < urlCount; m++) {
                    String regularUrl = urlJsonArray.optString(m).trim();
                    // Blank regular addresses, and any already collected from the P2P list, are
                    // skipped. Each address therefore appears once.
                    if (!StringUtil.isBlank(regularUrl) && !listUrl.contains(regularUrl)) {
                        if (urlFilter != null) {
                            JSONObject urlParam = new JSONObject();
                            urlParam.put("context", context);
                            urlParam.put("url", regularUrl);
                            try {
                                if (urlFilter.isValidUrl(urlParam)) {
                                    listUrl.add(regularUrl);
                                }
                            } catch (Exception e) {
                                listUrl.add(regularUrl);
                            } catch (Error e) {
                                listUrl.add(regularUrl);
                            }
                        } else {
                            listUrl.add(regularUrl);
                        }
                    }
                }
            }
            // Missing fields take the org.json opt defaults: "" for strings, 0 for numbers and
            // false for status.
            Channel channel = new Channel(jsonObject.optString("_id"),
                    jsonObject.optInt("oid"), jsonObject.optInt("num"),
                    jsonObject.optString("title"), jsonObject.optString("icon"),
                    jsonObject.optString("resolution"), listCategory, listUrl,
                    jsonObject.optString("province"), jsonObject.optBoolean("status"));
            list.add(channel);
        }
        return list;
    }

    /**
     * Parses custom channel JSON like parseChannelJson, with four differences. Category "5" is
     * always appended, duplicate P2P addresses are skipped, every channel is enabled, and remark
     * is set to the first kept address.
     */
    private static List<Channel> parseCustomChannelJson(Context context,
            String requestData) throws JSONException {
        List<Channel> list = new ArrayList();
        JSONArray jsonArray = new JSONArray(requestData);
        boolean isSupportCdn = (AbsMediaPlayer.isArmPlatform()
                || AbsMediaPlayer.isX86Platform())
                && LauncherSettings.getP2pMode(context) == 0;
        LivetvUrlFilter livetvUrlFilter = null;
        if (isSupportCdn) {
            livetvUrlFilter = UrlFilterFactory.create(context);
        }
        int countJson = jsonArray.length();
        for (int i = 0; i < countJson; i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            List<String> listCategory = new ArrayList();
            List<String> listUrl = new ArrayList();
            if (!jsonObject.isNull("category")) {
                JSONArray catJsonArray = jsonObject.getJSONArray("category");
                int catCount = catJsonArray.length();
                for (int j = 0; j < catCount; j++) {
                    listCategory.add(catJsonArray.optString(j));
                }
            }
           // This is added even when the JSON already lists category 5, so the value can appear
           // twice.
           listCategory.add(String.valueOf(5));
            if (isSupportCdn && !jsonObject.isNull("urls_p2p")) {
                JSONArray p2pArray = jsonObject.getJSONArray("urls_p2p");
                int p2pCount = p2pArray.length();
                for (int k = 0; k < p2pCount; k++) {
                    String p2pUrl = p2pArray.optString(k).trim();
                    if (!listUrl.contains(p2pUrl)) {
                        if (livetvUrlFilter != null) {
                            JSONObject urlProperty = new JSONObject();
                            urlProperty.put("context", context);
                            urlProperty.put("url", p2pUrl);
                            if (livetvUrlFilter.isValidP2pUrl(urlProperty)) {
                                listUrl.add(p2pUrl);
                            }
                        } else if (isSupportedUrl(p2pUrl)) {
                            listUrl.add(p2pUrl);
                        }
                    }
                }
            }
            if (!jsonObject.isNull("urls")) {
                JSONArray urlJsonArray = jsonObject.getJSONArray("urls");
                int urlCount = urlJsonArray.length();
                for (int m = 0; m < urlCount; m++) {
                    String regularUrl = urlJsonArray.optString(m).trim();
                    if (!StringUtil.isBlank(regularUrl) && !listUrl.contains(regularUrl)) {
                        if (livetvUrlFilter != null) {
                            JSONObject urlParam = new JSONObject();
                            urlParam.put("context", context);
                            urlParam.put("url", regularUrl);
                            try {
                                if (livetvUrlFilter.isValidUrl(urlParam)) {
                                    listUrl.add(regularUrl);
                                }
                            } catch (Exception e) {
                                listUrl.add(regularUrl);
                            } catch (Error e) {
                                listUrl.add(regularUrl);
                            }
                        } else {
                            listUrl.add(regularUrl);
                        }
                    }
                }
            }
            Channel channel = new Channel(jsonObject.optString("_id"),
                    jsonObject.optInt("oid"), jsonObject.optInt("num"),
                    jsonObject.optString("title"), jsonObject.optString("icon"),
                    jsonObject.optString("resolution"), listCategory, listUrl,
                    jsonObject.optString("province"), true);
            // Because P2P addresses come first, remark is a P2P address whenever one passed the
            // filter.
            if (listUrl.size() > 0) {
                channel.remark = listUrl.get(0);
            }
            list.add(channel);
        }
        return list;
    }

    /**
     * Used only when no URL filter exists. It accepts one fixed live-stream address prefix on any
     * platform, and a second custom scheme prefix only on ARM when isShieldP2P is false.
     */
    private static final boolean isSupportedUrl(String url) {
        return url.startsWith("http://live.streamhost.example/live")
                || (AbsMediaPlayer.isArmPlatform()
                        && !AbsMediaPlayer.isShieldP2P()
                        && url.startsWith("letv2://"));
    }

}
