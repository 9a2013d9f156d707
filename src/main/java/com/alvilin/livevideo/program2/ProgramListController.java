/*
 * Loads program-list content over HTTP and from local JSON caches, and reports each result or
 * failure to one ProgramListListener under a data-type code. Each public request method creates an
 * HttpRequest2 and asks ContentRequests to set it up with this object as the ResultCallback. If
 * setup succeeds, the request is tracked in pendingRequests; if it fails, an error is reported at
 * once. onResult later drops the request from that list, checks the status and payload, parses the
 * data and dispatches by task id. Fetcher programs and labels are also written to internal cache
 * files, and the bundled assets are read when those files are blank or cannot be parsed. A Handler
 * carries delayed fetcher refreshes, the label time-out and delayed program delivery, and
 * release() clears all of it.
 */
package com.alvilin.livevideo.program2;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.alvilin.api.ContentRequests;
import com.alvilin.common.api.impl.parser.ArrayResultParser;
import com.alvilin.common.api.impl.parser.BaseParser;
import com.alvilin.common.api.impl.parser.ListParser;
import com.alvilin.common.api.impl.parser.ProgramParser;
import com.alvilin.common.api.impl.types.ItemList;
import com.alvilin.common.api.impl.types.JsonArrayResult;
import com.alvilin.common.api.impl.types.VideoInfo;
import com.alvilin.common.config.AppSettings;
import com.alvilin.common.util.FileUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.livevideo.program.label.ProgramCategoryGroup;
import com.alvilin.livevideo.program.label.ProgramInfo;
import com.alvilin.a.http.HttpRequest2;
import com.alvilin.a.http.HttpResponse2;
import com.alvilin.a.http.ResultCallback;
import com.alvilin.parse.JsonBeanParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProgramListController implements ResultCallback {
    private final String TAG = "ProgramListController";

    private static final String LABEL_FILE_NAME = "labelLists.json";
    private static final String FETCHER_FILE_NAME = "fetcher_datas.json";

    /**
     * The fetcher id travels as an Integer in msg.obj, and handleMessage casts it back before
     * calling requestFetcherPrograms.
     */
    private static final int MSG_FETCHER = 0x101;
    /**
     * A queued message of this kind also acts as a flag: onResult's label branch checks whether
     * one is still pending to decide between notifying the listener and only caching the labels.
     */
    private static final int MSG_PROGRAMLIST_LABEL_TIMEOUT = 0x102;

    // Task ids reported to onResult
    private static final int TASK_PROGRAMS = 1;
    private static final int TASK_FETCHER = 2;
    private static final int TASK_LABEL = 3;
    private static final int TASK_TITLE_COUNT = 4;
    private static final int TASK_CATEGORY = 5;
    private static final int TASK_PAGED_PATH = 6;

    // Data types reported to ProgramListListener
    private static final int DATA_PROGRAMS = 1;
    private static final int DATA_FETCHER = 2;
    private static final int DATA_TITLE_COUNT = 3;
    private static final int DATA_LABEL = 4;
    private static final int DATA_CATEGORY = 5;
    private static final int DATA_PAGED_PATH = 6;

    private ProgramListListener listener;

    public interface ProgramListListener {
        public void onNotifyDatas(int dataType, Object data);
        public void onResponseError(int dataType);
    }

    private Context context;
    /**
     * Passed into loadPrograms and compared, ignoring case, with the attachment of paged-path
     * responses; volatile so a value set on one thread is seen by the thread that handles
     * callbacks.
     */
    private volatile String requestTag;

    private int categoryId;// Category under which fetched labels are cached
    /**
     * Server time at construction; the programs branch of onResult uses it to hold back program
     * results until at least one second has passed since this moment.
     */
    private long loadStartTime = 0;

    /**
     * Requests are added only after their setup call returns true, removed in onResult and
     * cancelled in release.
     */
    private List<HttpRequest2> pendingRequests = new ArrayList<HttpRequest2>();

    /**
     * In-memory copy of the fetcher cache, one group per category id; it is filled from the cache
     * file by loadProgramsForCategory, updated after fetcher responses and serialized whole back
     * to FETCHER_FILE_NAME.
     */
    private List<ProgramCategoryGroup> programLists;
    /**
     * Array of objects shaped like {"category": id, "data": [...]}; loadLabelLists replaces it and
     * updateLabelCache edits entries in place.
     */
    private JSONArray labelCache;

    /**
     * The no-argument Handler binds to the looper of the thread that builds this controller, so
     * queued work and delayed runnables run there.
     */
    private Handler handler = new Handler() {

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FETCHER:
                    try {
                        // If obj is missing or not an Integer, the cast throws; the exception is
                        // caught and the message is dropped without any error callback.
                        int fetcherId = (Integer) msg.obj;
                        requestFetcherPrograms(fetcherId);
                    } catch (Exception e) {
                        // fethcer id is not int;
                        e.printStackTrace();
                    }
                    break;
                case MSG_PROGRAMLIST_LABEL_TIMEOUT:
                    Log.d(TAG, "the load label time out msg is received!");
                    // The message has now left the queue, so a label response that arrives later
                    // is only cached, not sent to the listener.
                    notifyError(DATA_LABEL);
                    break;
            }
        }

    };

    public ProgramListController(Context context) {
        // With a null or restricted context, context stays null and loadStartTime stays 0:
        // loadProgramsForCategory then returns at once, fetcher results are not written to file,
        // and program results are never delayed because the gap is huge.
        if (context != null && !context.isRestricted()) {
            this.context = context;
            loadStartTime = SystemUtil.getServerTimeMillis();
        }
    }

    /**
     * All the request need category Id
     */
    public ProgramListController(Context context, int categoryId) {
        if (context != null && !context.isRestricted()) {
            this.context = context;
            this.categoryId = categoryId;
            loadStartTime = SystemUtil.getServerTimeMillis();
        }
    }

    private boolean hasPendingTimeout() {
        // Synchronizes on the same handler object as the removeMessages block in onResult, so the
        // check and the removal do not interleave with each other.
        synchronized (handler) {
            return handler.hasMessages(MSG_PROGRAMLIST_LABEL_TIMEOUT);
        }
    }

    /**
     * Get default pograms detail to show in programlist.
     */
    public final void requestPrograms(
            int parentId, int listId, int catId, int labelId,
            Map<String, Object> extend, boolean mustFill) {
        try {
            HttpRequest2 request = new HttpRequest2();
            // A false return means no request went out, so the error is reported now and nothing
            // is tracked; exceptions here are only printed and give the listener no callback.
            if (!ContentRequests.loadPrograms(
                    request, this, requestTag,
                    parentId, listId, catId, labelId, extend, mustFill)) {
                notifyError(DATA_PROGRAMS);
            } else {
                trackRequest(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Access category information by category id.
     */
    public final void requestDetail(int categoryId) {
        try {
            HttpRequest2 request = new HttpRequest2();
            if (!ContentRequests.loadCategory(request, this, categoryId)) {
                notifyError(DATA_CATEGORY);
            } else {
                trackRequest(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get various program lists with a program label.
     */
    public final void requestLabelsWithTimeout(int parentId) {
        try {
            HttpRequest2 request = new HttpRequest2();
            if (!ContentRequests.loadLabel(request, this, parentId)) {
                notifyError(DATA_LABEL);
            } else {
                trackRequest(request);

                // Report a label time-out if no label response arrives within the configured delay.
                if (AppSettings.programlistLabelTimeout >= 0) {
                    // parentId is attached as obj, but handleMessage does not read it for this
                    // message.
                    Message msg = handler.obtainMessage(MSG_PROGRAMLIST_LABEL_TIMEOUT, parentId);
                    handler.sendMessageDelayed(msg, AppSettings.programlistLabelTimeout);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Load recommended Program in fetcher by fetcherId.
     */
    public final void requestFetcherPrograms(int fetcherId) {
        try {
            HttpRequest2 request = new HttpRequest2();
            if (!ContentRequests.loadTopRecommend(request, this, fetcherId)) {
                notifyError(DATA_FETCHER);
            } else {
                trackRequest(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * load Programs for every column according fetcherId.
     */
    public final void loadProgramsForCategory(int fetcherId) {
        if (context == null) {
            return;
        }

        try {
            // Re-reads the cache file on every call, replacing any programLists already held in
            // memory.
            programLists = loadFetcherData(context);
            List<ProgramInfo> datas = null;
            if (programLists != null && programLists.size() > 0) {
                for (int i = 0; i < programLists.size(); i++) {
                    if (programLists.get(i) != null
                            && programLists.get(i).category == fetcherId) {
                        datas = programLists.get(i).data;
                        break;
                    }
                }
            }
            // Fewer than three programs counts as no usable cache; the same threshold is applied
            // in updateProgramList and in the fetcher branch of onResult, so a short list is
            // neither shown nor stored.
            if (datas != null && datas.size() >= 3) {
                // Show the cached programs first
                notifyListener(DATA_FETCHER, datas);

                // postDelayed to refresh.
                Message msg = new Message();
                msg.obj = fetcherId;
                msg.what = MSG_FETCHER;
                // The cached list is shown first, and after 2000 ms MSG_FETCHER calls
                // requestFetcherPrograms to fetch fresh data, whose result is delivered again as
                // DATA_FETCHER.
                handler.sendMessageDelayed(msg, 2 * 1000);
            } else {
                // Get top datas directly according fetchId.
                Message msg = new Message();
                msg.obj = fetcherId;
                msg.what = MSG_FETCHER;
                // With no usable cache, the network request runs on the handler's next turn
                // instead of after a delay.
                handler.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request the program count for a title in a category.
     *
     * @param extend Including more information of the category
     */
    public final void requestProgramsByKey(
            String title, int categoryId, Map<String, Object> extend) {
        try {
            HttpRequest2 request = new HttpRequest2();
            if (!ContentRequests.loadCount(request, this, title, categoryId, extend)) {
                notifyError(DATA_TITLE_COUNT);
            } else {
                trackRequest(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request the paged program list for a title.
     */
    public final void requestProgramDetail(String title, int listPos) {
        try {
            HttpRequest2 request = new HttpRequest2();
            if (!ContentRequests.loadPagedPath(request, this, title, listPos)) {
                notifyError(DATA_PAGED_PATH);
            } else {
                trackRequest(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setListener(ProgramListListener listener) {
        this.listener = listener;
    }

    public final void setRequestTag(String requestTag) {
        this.requestTag = requestTag;
    }

    /**
     * Cache label data. Prepare to call at next time.
     */
    public final void cacheLabelData(Context context, int category, JSONArray labelJson) {
        // The cache is loaded from file or assets first, so entries for other categories survive
        // the rewrite below.
        if (labelCache == null) {
            loadLabelLists(context);
        }
        updateLabelCache(context, category, labelJson);
    }

    private synchronized void updateLabelCache(Context context, int category, JSONArray labelJson) {
        // A null labelJson changes nothing, but any existing cache is still written to file below.
        if (labelJson == null) {
            // nothing to record
        } else if (labelCache == null) {
            Log.e(TAG, "no label list recorded");
        } else {
            try {
                boolean hasCategoryInfo = false;
                // Linear search by "category"; the first match has its "data" replaced. If an
                // entry lacks an int "category", getInt throws and the whole update is abandoned
                // inside the catch.
                for (int i = 0; i < labelCache.length(); i++) {
                    if (labelCache.getJSONObject(i) != null
                            && labelCache.getJSONObject(i).getInt("category") == category) {
                        labelCache.getJSONObject(i).put("data", labelJson);
                        hasCategoryInfo = true;
                        break;
                    }
                }
                // No entry matched, so a new {category, data} object is appended; for category 7
                // the array gains {"category":7,"data":labelJson}.
                if (!hasCategoryInfo) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("category", category);
                    jsonObject.put("data", labelJson);
                    labelCache.put(jsonObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Offline the label list
        String printJson = labelCache == null ? null : new String(labelCache.toString());
        // Writes the whole array to LABEL_FILE_NAME, so the next loadLabelLists call reads it back
        // from the internal file.
        if (!StringUtil.isBlank(printJson)) {
            FileUtil.writeCacheFile(context, LABEL_FILE_NAME, printJson, 0);
        }
    }

    /**
     * Reads the label file on every call (which also refreshes labelCache) and returns the "data"
     * array of the first entry whose category matches, or null if nothing matches or parsing
     * fails.
     */
    public final JSONArray getCategoryData(Context context, int category) {
        JSONArray result = null;
        JSONArray lables = loadLabelLists(context);
        if (lables != null) {
            try {
                int count = lables.length();
                for (int i = 0; i < count; i++) {
                    // An entry that is not an object or lacks "category" throws here; the catch
                    // stops the search and null is returned.
                    int fId = lables.getJSONObject(i).getInt("category");
                    if (fId == category) {
                        result = lables.getJSONObject(i).getJSONArray("data");
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private synchronized JSONArray loadLabelLists(Context context) {
        // The internal cache file is tried first; a blank file or a parse exception falls through
        // to the bundled asset of the same name.
        String json = StringUtil.readInternalFile(context, LABEL_FILE_NAME);
        JsonArrayResult result = null;
        if (!StringUtil.isBlank(json)) {
            try {
                result = new ArrayResultParser().parseArray(BaseParser.parseJson(json));
                labelCache = result;
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Local data unavailable, must parse local file from assets
        try {
            Log.d(TAG, "local data is invalid. Get lable list in asset");
            InputStream is = context.getAssets().open(LABEL_FILE_NAME, AssetManager.ACCESS_STREAMING);
            String localJson = StringUtil.readLines(is);
            result = new ArrayResultParser().parseArray(BaseParser.parseJson(localJson));
            labelCache = result;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error: Get label list from local file failed!");
        }
        return result;
    }

    /**
     * load fetcher datas.
     */
    private static List<ProgramCategoryGroup> loadFetcherData(Context context) {
        // A blank cache file goes straight to the asset; a file that fails to parse or yields an
        // empty list also falls back to the asset in the branch below.
        String json = StringUtil.readInternalFile(context, FETCHER_FILE_NAME);
        List<ProgramCategoryGroup> lists = null;
        if (StringUtil.isBlank(json)) {// 本地无缓存
            try {
                InputStream is = context.getAssets().open(
                        FETCHER_FILE_NAME, AssetManager.ACCESS_STREAMING);
                String localJson = StringUtil.readLines(is);
                lists = (List<ProgramCategoryGroup>) new JsonBeanParser<ProgramCategoryGroup>(
                        ProgramCategoryGroup.class).parse(localJson);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                lists = (List<ProgramCategoryGroup>) new JsonBeanParser<ProgramCategoryGroup>(
                        ProgramCategoryGroup.class).parse(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if ((lists == null || lists.size() <= 0)) { // 解析缓存失败,读asset中的配置文件
                try {
                    InputStream is = context.getAssets().open(
                            FETCHER_FILE_NAME, AssetManager.ACCESS_STREAMING);
                    String localJson = StringUtil.readLines(is);
                    lists = (List<ProgramCategoryGroup>) new JsonBeanParser<ProgramCategoryGroup>(
                            ProgramCategoryGroup.class).parse(localJson);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return lists;
    }

    /**
     * Update program ArrayList
     */
    private void updateProgramList(int fetcherId, List<ProgramInfo> datas) {
        // Lists with fewer than three programs are ignored, so a short server response never
        // overwrites a longer cached one.
        if (datas == null || datas.size() < 3) {
            return;
        }

        // if null, first init
        if (programLists == null) {
            programLists = new ArrayList<ProgramCategoryGroup>();
        }

        boolean hasStored = false;
        // Replaces the data of the group with the same category, or appends a new group if none
        // exists.
        for (int i = 0; i < programLists.size(); i++) {
            if (programLists.get(i) != null && programLists.get(i).category == fetcherId) {
                programLists.get(i).data = datas;
                hasStored = true;
                break;
            }
        }
        if (!hasStored) {
            ProgramCategoryGroup lists = new ProgramCategoryGroup();
            lists.category = fetcherId;
            lists.data = datas;
            programLists.add(lists);
        }
    }

    @Override
    public final void onResult(HttpRequest2 request, int taskName, HttpResponse2 response) {
        // With no listener or no response, the method returns before the request is removed from
        // pendingRequests.
        if (listener == null || response == null) {
            return;
        }

        try {
            // The request is dropped before dispatching, so the pending list holds only requests
            // still awaiting a result.
            pendingRequests.remove(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

        int status = response.getCode();
        Object resultData = response.getData();
        switch (taskName) {
            case TASK_FETCHER: // Request images and so on.
                // Only status code 1 counts as success here; any other code becomes an error for
                // this data type.
                if (status != 1) {
                    notifyError(DATA_FETCHER);
                    break;
                }

                if (request == null || resultData == null) {
                    notifyError(DATA_FETCHER);
                    break;
                }

                try {
                    if (!request.hasParser()) {
                        notifyError(DATA_FETCHER);
                        break;
                    }

                    // The payload is used as an already parsed list of ProgramInfo; the checks
                    // above ensure the request has a parser before the cast.
                    List<ProgramInfo> datas = (List<ProgramInfo>) resultData;
                    if (datas != null && datas.size() >= 3) {
                        notifyListener(DATA_FETCHER, datas);

                        // The attachment is the fetcher id; without it the listener still gets the
                        // data, but nothing is cached.
                        if (request.getAttachment() != null) {
                            int fetchId = (Integer) request.getAttachment();
                            this.updateProgramList(fetchId, datas);

                            if (context != null && programLists != null && programLists.size() > 0) {
                                // offline the fetcher list
                                Gson gson = new Gson();
                                String jsons = null;
                                try {
                                    jsons = gson.toJson(programLists);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (!StringUtil.isBlank(jsons)) {
                                    FileUtil.writeCacheFile(context, FETCHER_FILE_NAME, jsons, 0);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyError(DATA_FETCHER);
                }
                break;
            case TASK_TITLE_COUNT: // Request the counts for title
                if (status != 1) {
                    notifyError(DATA_TITLE_COUNT);
                    break;
                }

                if (request == null || resultData == null) {
                    notifyError(DATA_TITLE_COUNT);
                    break;
                }

                // For example, "12" gives 12 and is notified; "0", a negative number or an
                // unparsable string leaves count at or below 0 and becomes an error.
                int count = 0;
                try {
                    String data = (String) resultData;
                    count = Integer.valueOf(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (count > 0) {
                    notifyListener(DATA_TITLE_COUNT, count);
                } else {
                    notifyError(DATA_TITLE_COUNT);
                }
                break;
            case TASK_LABEL: // Request the datas categories for the
                             // program.
                // A pending time-out message means the listener still waits for the labels.
                boolean refreshLabel = hasPendingTimeout();

                // Remove messages and messages are yet to be delivered.
                synchronized (handler) {
                    // The response has arrived, so the time-out must not fire later and report a
                    // false error.
                    handler.removeMessages(MSG_PROGRAMLIST_LABEL_TIMEOUT);
                }

                Log.d(TAG, "load and refresh label ? " + refreshLabel);

                boolean doneLabel = false;
                try {
                    JSONArray lable = null;
                    // This branch does not check the status code; any payload it can parse as a
                    // JSON array is used.
                    if (request != null && resultData != null) {
                        String data = (String) resultData;
                        lable = new ArrayResultParser().parseArray(BaseParser.parseJson(data));
                    }
                    if (lable != null) {
                        // If the listener is still waiting, it gets the labels. Otherwise, because
                        // the time-out already fired or none was set, the labels are only cached
                        // under categoryId for getCategoryData to read later.
                        if (refreshLabel) {
                            doneLabel = true;
                            notifyListener(DATA_LABEL, lable);
                        } else {// cache the label data
                            cacheLabelData(context, categoryId, lable);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // An error is sent only to a waiting listener whose labels could not be parsed or
                // were missing.
                if (!doneLabel && refreshLabel) {
                    notifyError(DATA_LABEL);
                }
                break;
            case TASK_PROGRAMS: // Request different datas by different different extend code.
                if (status != 1) {
                    notifyError(DATA_PROGRAMS);
                    break;
                }

                if (request == null || resultData == null) {
                    notifyError(DATA_PROGRAMS);
                    break;
                }

                try {
                    ItemList<VideoInfo> result = new ListParser<VideoInfo>(
                    		new ProgramParser()).parseList(
                                    BaseParser.parseJson((String) resultData));

                    if (result != null) {
                        // For example, a result parsed 300 ms after construction is posted with a
                        // 700 ms delay; at 1000 ms or later it is delivered at once.
                        long gapTime = SystemUtil.getServerTimeMillis()
                                - loadStartTime;
                        if (gapTime < 1 * 1000) {
                            Log.d(TAG,
                                    "loadDefaultPrograms  <<<<<<<<<<<<<<<<<<<"
                                            + (1 * 1000 - gapTime));
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG,
                                            "postDelayed           MSG_LOAD_PROGRAMS  ~~~~~~~~~~~");
                                    notifyListener(
                                            DATA_PROGRAMS, result);
                                }
                            }, 1 * 1000 - gapTime);
                        } else {
                            notifyListener(DATA_PROGRAMS, result);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    notifyError(DATA_PROGRAMS);
                }
                break;
            case TASK_CATEGORY: // Request category information by category id.
                if (status != 1) {
                    notifyError(DATA_CATEGORY);
                    break;
                }

                if (request == null || resultData == null) {
                    notifyError(DATA_CATEGORY);
                    break;
                }

                JSONObject cateJson = null;
                try {
                    cateJson = new JSONObject((String) resultData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (cateJson != null) {
                    notifyListener(DATA_CATEGORY, cateJson);
                } else {
                    notifyError(DATA_CATEGORY);
                }
                break;
            case TASK_PAGED_PATH:
                if (status != 1) {
                    notifyError(DATA_PAGED_PATH);
                    break;
                }

                if (request == null || resultData == null) {
                    notifyError(DATA_PAGED_PATH);
                    break;
                }

                try {
                    // For this task the attachment is expected to be a String; any other type
                    // makes the cast throw, which is reported as an error.
                    String attachment = (String) request.getAttachment();
                    // Ignore responses whose tag differs from the current request tag
                    if (attachment == null || requestTag.equalsIgnoreCase(attachment)) {
                        ItemList<VideoInfo> resultList =
                        		new ListParser<VideoInfo>(new ProgramParser()).parseList(
                                        BaseParser.parseJson((String) resultData));
                        if (resultList != null) {
                            notifyListener(DATA_PAGED_PATH, resultList);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    notifyError(DATA_PAGED_PATH);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing once release has cleared the listener, so late results are dropped quietly.
     */
    private void notifyListener(int dataType, Object data) {
        if (listener != null) {
            listener.onNotifyDatas(dataType, data);
        }
    }

    private void notifyError(int dataType) {
        if (listener != null) {
            listener.onResponseError(dataType);
        }
    }

    private void trackRequest(HttpRequest2 request) {
        // The null check is needed because release sets the list to null.
        if (pendingRequests != null) {
            pendingRequests.add(request);
        }
    }

    /**
     * Drops the listener, cancels pending requests and clears queued messages.
     */
    public final void release() {
        listener = null;
        try {
            // The list is set to null only when it held requests; after that, trackRequest stops
            // tracking new requests.
            if (!pendingRequests.isEmpty()) {
                for (HttpRequest2 request : pendingRequests) {
                    request.cancel();
                }
                pendingRequests = null;
            }

            // A null token removes every queued callback and message, including delayed program
            // deliveries, fetcher refreshes and the label time-out.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
