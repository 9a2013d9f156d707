/*
 * Loads the prevue list over HTTP, with itself as the ResultCallback, and turns the JSON reply
 * into a PrevueListResult. It then copies each item's source fields from the raw JSON and hands
 * the result, or an error code, to the registered PrevueListener. Requests in flight are kept in
 * pendingRequests so release can cancel them. setListener must come before replies arrive, because
 * onResult drops any reply while no listener is set.
 */
package com.alvilin.prevue.controller;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.alvilin.api.ProgramsApi;
import com.alvilin.a.http.HttpRequest2;
import com.alvilin.a.http.HttpResponse2;
import com.alvilin.a.http.ResultCallback;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.parse.JsonBeanParser;
import com.alvilin.prevue.PrevueVideoActivity;
import com.alvilin.prevue.model.PrevueItem;
import com.alvilin.prevue.model.PrevueListResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 内容列表控制类
 */
public final class PrevueListController implements ResultCallback {
    
    /**
     * type is 1 with a PrevueListResult for data. Errors report 2 when no network is seen or there
     * is no activity, and 3 when the network is up or parsing fails.
     */
    public interface PrevueListener {
        void onNotifyData(int type, Object items);
        
        void onNotifyError(int type);
    }

    private PrevueListener listener;

    private Activity activity;

    private List<HttpRequest2> pendingRequests = new ArrayList<HttpRequest2>();

    private PrevueListResult prevueList;

    public PrevueListController(Activity activity) {
        this.activity = activity;
    }

    public void setListener(PrevueListener l) {
        this.listener = l;
    }

    public void loadData() {
        HttpRequest2 request = new HttpRequest2();
        // A false return means the request was not started: the error is reported at once and the
        // request is not tracked.
        boolean ok = ProgramsApi.requestPrograms(request, this);
        if (!ok) {
            reportNetworkError();
        } else if (pendingRequests != null) {
            pendingRequests.add(request);
        }
    }

    private void reportNetworkError() {
        if (activity != null && (SystemUtil.isNetworkConnected(activity))) {
            notifyError(3);
        } else {
            notifyError(2);
        }
    }

    /**
     * 响应内容item点击事件
     */
    public void playItem(int position) {
        // A position outside the list, or a missing list, makes the call do nothing.
        if (prevueList != null && position >= 0 && position < prevueList.getCount()
                && prevueList.getItems() != null) {
            PrevueItem item = prevueList.getItems().get(position);
            if (item != null) {
                Intent intent = new Intent(activity, PrevueVideoActivity.class);
                Gson g = new Gson();
                // Gson writes every non-transient field, so primarySource and backupSource are
                // sent too, under their field names.
                intent.putExtra("intent.extra.EXTRA_PREVUE", g.toJson(item));
                activity.startActivity(intent);
            }
        }
    }

    /**
     * 提供列表中的指定项
     */
    public PrevueItem getPrevueAt(int position) {
        return prevueList != null && position >= 0 && position < prevueList.getCount() ?
                prevueList.getItems().get(position) : null;
    }

    /**
     * 网络回调接口
     */
    @Override
    public void onResult(HttpRequest2 request, int identify, HttpResponse2 response) {
        LogUtil.info("test", "response result: " + response.getData());
        // With no listener the reply is dropped entirely: prevueList keeps its old value and the
        // request stays in the list.
        if (listener != null) {
            try {
                pendingRequests.remove(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
            switch (identify) {
            case 1:
                parseResponseData(request, response);
                break;
            default:
                break;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void parseResponseData(HttpRequest2 request, HttpResponse2 response) {
        // Any other code or a null body goes down the network-error path.
        if (request != null && response != null && response.getCode() == 1
                && response.getData() != null) {
            String jsonData = (String) response.getData();
            prevueList = (PrevueListResult) new JsonBeanParser(PrevueListResult.class).parse(jsonData);
            
            try {
                // Second pass over the raw JSON, matching items by index; optString gives "" for a
                // missing key. A missing items array, or more array entries than parsed items,
                // throws. That reports error 3 and skips the data notice, though prevueList
                // already holds the new result.
                JSONObject jb = new JSONObject(jsonData);
                JSONArray jar = jb.optJSONArray("items");
                for(int i = 0; i < jar.length(); i++) {
                    prevueList.getItems().get(i).setPrimarySource(jar.optJSONObject(i).optString("primary_source"));
                    prevueList.getItems().get(i).setBackupSource(jar.optJSONObject(i).optString("backup_source"));
                }
            } catch(Exception e) {
                e.printStackTrace();
                notifyError(3);
                return;
            }
            notifyData(1, prevueList);
        } else {
            reportNetworkError();
        }
    }

    public void release() {
        // Cleared first so replies arriving after release are ignored by onResult.
        this.listener = null;
        try {
            if (!pendingRequests.isEmpty()) {
                for (HttpRequest2 request : pendingRequests) {
                    request.cancel();
                }
                // Nulled only when requests were pending; after that, loadData stops tracking new
                // requests.
                pendingRequests = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notifyData(int type, Object items) {
        LogUtil.info("PrevueListController",
                "notifyData, type = " + type + ", data not null: " + (items == null));
        if (listener != null) {
            listener.onNotifyData(type, items);
        }
    }

    private void notifyError(int type) {
        LogUtil.info("PrevueListController", "notifyData, type = " + type);
        if (listener != null) {
            listener.onNotifyError(type);
        }
    }
}
