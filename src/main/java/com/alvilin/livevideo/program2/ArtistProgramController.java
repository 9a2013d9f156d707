/*
 * Loads the programs of a list of artists passed in an Intent and reports them through a
 * ProgramListener: message 1 carries the artist ID list, and message 2 a program list or its
 * error. loadDefault announces the artists and requests the selected one. Each successful response
 * marks that artist loaded and starts a request for the first artist still unloaded, so requests
 * run one after another through the list. Requests carry their artist position as an attachment,
 * and notifications made before setListener are dropped.
 */
package com.alvilin.livevideo.program2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alvilin.api.ProgramRequests;
import com.alvilin.a.http.HttpRequest2;
import com.alvilin.a.http.HttpResponse2;
import com.alvilin.a.http.ResultCallback;
import com.alvilin.common.api.impl.parser.BaseParser;
import com.alvilin.common.api.impl.parser.ListParser;
import com.alvilin.common.api.impl.parser.ProgramParser;
import com.alvilin.common.api.impl.types.ItemList;
import com.alvilin.common.api.impl.types.VideoInfo;
import com.alvilin.common.api.impl.types.VideoItem;
import com.alvilin.common.util.CollectionUtils;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.SystemUtil;

import java.util.ArrayList;
import java.util.List;

public final class ArtistProgramController implements ResultCallback {
    private Context context;
    private ProgramListener listener;
    private VideoItem params;
    /** 艺术家类型 */
    private String artistType;
    /** 请求艺术家id列表 */
    private List<String> artistIds;
    /** 选中艺术家是否加载节目 */
    private boolean[] loadedFlags;
    /** 当前选中的艺术家 */
    private int selectedPosition = 0;
    /** 待完成的请求列表 */
    private List<HttpRequest2> pendingRequests = new ArrayList<HttpRequest2>();
    
    /**
     * 数据监听器
     */
    public static interface ProgramListener {
        void onNotifyData(int msg, Object datas);
        void onResponseError(int msg);
    }
    
    /**
     * 构造函数
     * @param context
     * @param intent
     */
    public ArtistProgramController(Context context, Intent intent) {
        this.context = context;
        params = new VideoItem();
        params.url = intent.getStringExtra("intent.extra.PROGRAM_ID");
        // The category ID is kept in episodeIndex and is later sent both as the request's category
        // and to the detail screen.
        params.episodeIndex = intent.getIntExtra("intent.extra.CATEGORY_ID", 1);
        selectedPosition = intent.getIntExtra("intent.extra.POSITION", 0);
        artistType = intent.getStringExtra("intent.extra.ARTIST_TYPE");
        artistIds = intent.getStringArrayListExtra("intent.extra.ARTIST_LIST");
    }    

    /**
     * 加载数据
     */
    public final void loadDefault() { 
        LogUtil.debug("ArtistProgramController", "loadDefault(), begin >>>>>> ");
        // With no artists, nothing is announced or requested, not even an error.
        if(CollectionUtils.isEmpty(artistIds)) {
            LogUtil.debug("ArtistProgramController", "mArtistList is empty");
            return;
        }
        if(artistIds != null && artistIds.size() > 0) {
            notifySuccess(1, artistIds);
        } else {
            notifyError(1);
        }
        
        loadArtistProgram(selectedPosition); 
        
    }
    
    /**
     * 选中位置改变时加载数据
     * @param position
     */
    public final void selectPosition(int position) {
        // Only positions below the list size are accepted; the selection is updated before loading
        // so that the matching response passes the check in onResult.
        if(artistIds != null && artistIds.size() > position) {
            selectedPosition = position;
            loadArtistProgram(position);
        }
    }
    
    /**
     * 打开节目详情
     * @param program
     */
    public final void openProgram(VideoInfo program) {
        // Opens the detail screen for the program under this screen's category, with a bundle that
        // marks the open as coming from the artist program list.
        if(program != null && params != null) {
	        Bundle bundle = new Bundle();
	        bundle.putInt("created_type", 1);
	        bundle.putBoolean("intent.extra.OPEN_FROM_ARTIST_PROGRAM", true);
	        SystemUtil.startDetailActivity(context, params.episodeIndex, program.id, program.getPosterUrl(), program.title, bundle);
        }
    }
    /**
     * 设置监听器
     * @param listener
     */
    public final void setListener(ProgramListener listener) {
        this.listener = listener;
    }
    
    /**
     * 加载艺术家节目数据
     */
    private void loadArtistProgram(int position) {
        LogUtil.debug("ArtistProgramController", "loadArtistProgram() called, position : " + position);
        if(params == null || artistIds == null 
                || artistIds.size() == 0 || position < 0 || position >= artistIds.size()) {
            return;
        }
        
        try {
            // The request carries its artist's position, so that onResult credits its response to it.
            HttpRequest2 request = new HttpRequest2();
            request.setAttachment(position);
	        // A false dispatch result or any exception reports message 2 as an error; only
	        // dispatched requests are tracked in pendingRequests.
	        boolean dispatchResult = ProgramRequests.loadProgramsOrdered(request, 
	                this, params.episodeIndex, artistType, artistIds.get(position));
	        LogUtil.debug("ArtistProgramController", "loadArtistProgram network request dispatch result : " + dispatchResult);
	        if(!dispatchResult) {
	            notifyError(2);
	        } else if(pendingRequests != null) {
	            pendingRequests.add(request);
	        }
        } catch(Exception e) {
            notifyError(2);
            e.printStackTrace();
        }
    }

    /**
     * 通知更新界面
     * @param msg
     * @param data
     */
    private void notifySuccess(int msg, Object data) {
        LogUtil.debug("ArtistProgramController", "responseSucess, msg : " + msg + ", datas : " + data + ", mListener : " + listener);
        if (listener != null) {
            listener.onNotifyData(msg, data);
        }
    }

    /**
     * 通知错误
     * @param msg
     */
    private void notifyError(int msg) {
        LogUtil.debug("ArtistProgramController", "responserError, msg : " + msg + " mListener : " + listener);
        if (listener != null) {
            listener.onResponseError(msg);
        }
    }

    @Override
    public final void onResult(HttpRequest2 request, int msgId, HttpResponse2 response) {
        LogUtil.debug("ArtistProgramController", "onResponse, request : " + request + ", type" + msgId + ", response : " + response);
        // Without a listener or a response the callback returns early, and the request stays in
        // pendingRequests.
        if(listener == null || response == null) {
            return;
        }
        try {
            pendingRequests.remove(request);
        } catch(Exception e) {
            e.printStackTrace();
        }
        int code = response.getCode();
        Object object = response.getData();
        // The position of the artist whose request this answers.
        int position = (Integer) request.getAttachment();
        
        switch (msgId) {
            case 6:
                // A code other than 1 reports an error and leaves the artist unmarked, so the
                // chain of requests stops here.
                if (code != 1) {
                    notifyError(2);
                } else {
                    try {
                        if(request != null && object != null) {
                            ListParser<VideoInfo> parser = new ListParser<VideoInfo>(new ProgramParser());
	                        ItemList<VideoInfo> items = parser.parseList(BaseParser.parseJson((String) object));
	                        // A response for an artist that is no longer selected is parsed and
	                        // then dropped, so switching artists while a request runs cannot
	                        // overwrite the newer list.
	                        if(items != null && selectedPosition == position) {
	                            notifySuccess(2, items);
	                        }
                        } else {
                            notifyError(2);
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                        notifyError(2);
                    }
                    // The artist is marked loaded even when parsing failed, so one bad response
                    // does not stall the chain.
                    if(artistIds != null && position >= 0 && position < artistIds.size()) {
                        // The flags are allocated on the first successful response, sized to the
                        // artist list.
                        if(loadedFlags == null) {
                            loadedFlags = new boolean[artistIds.size()];
                        }
                        loadedFlags[position] = true;
                    }
                    
                    // 继续加载下一个尚未加载的艺术家
                    for(int i=0; i<artistIds.size(); i++) {
                        // The first unmarked artist in list order is requested next: with three
                        // artists and position 1 selected, the order is 1, 0, 2, after which every
                        // flag is true and no request follows.
                        if(!loadedFlags[i]) {
                            loadArtistProgram(i);
                            break;
                        }
                    }
                }
                break;
            default:
                break;
        }
        
    }
}
