/*
 * Loads the hot-program list off the main thread and shows it, with a loading indicator until
 * then. initView starts a HandlerThread and sends MSG_LOAD_HOTLIST to HotListLoadHandler. That
 * handler calls getHotPrograms and posts either success with the list or failure to mHandler on
 * the main thread. mHandler then builds the adapter once and hides the loader, or shows
 * connection-failed text. mDestroyed and the message removal in onDestroy keep late results away
 * from destroyed views. Key events go to the list view before default handling.
 */
package com.alvilin.livevideo;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;

import com.alvilin.common.activity.AlvilinActivity;
import com.alvilin.common.api.VideoHttpApi;
import com.alvilin.common.api.impl.types.ItemList;
import com.alvilin.common.api.impl.types.Section;
import com.alvilin.common.widget.LoadIcon;
import com.alvilin.livevideo.adapter.HotListAdapter;
import com.alvilin.livevideo.widget.HotListView;

public class HotListActivity extends AlvilinActivity {
    /**
     * MSG_LOAD_HOTLIST goes to the worker handler; SUCCESS and FAIL come back to mHandler.
     */
    private final int MSG_LOAD_HOTLIST = 1;
    private final int MSG_LOAD_HOTLIST_SUCCESS = 2;
    private final int MSG_LOAD_HOTLIST_FAIL = 3;
    private HandlerThread mWorkThread;
    private HotListLoadHandler mWorkHandler;//热播列表获取服务请求的handler

    private HotListView mContentView;

    private LoadIcon mLoadingView;

    private HotListAdapter mHotListAdapter = null;

    /**
     * Set in onDestroy and checked first in mHandler, so a result that arrives after destruction
     * touches no views.
     */
    private boolean mDestroyed = false;

    /**
     * Created while the activity is constructed on the main thread, so its messages run there and
     * may update views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mDestroyed) {
                return;
            }
            switch (msg.what) {
                case MSG_LOAD_HOTLIST_SUCCESS:
                    if (msg.obj != null) {
                        mLoadingView.hide();
                        // The adapter is built only on the first success; a later success message
                        // leaves the shown list unchanged.
                        if (mHotListAdapter == null) {
                            mHotListAdapter = new HotListAdapter(HotListActivity.this);
                            mHotListAdapter.setData((ItemList<Section>) msg.obj);
                            mContentView.setAdapter(mHotListAdapter);
                            mContentView.setOnScrollStateChangedListener(mHotListAdapter);
                        }
                    }
                    break;
                case MSG_LOAD_HOTLIST_FAIL:
                    notifyLoadFailed();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotlist);
        initView();
    }

    private void initView() {
        mLoadingView = (LoadIcon) findViewById(R.id.loading_view);
        mContentView = (HotListView) findViewById(R.id.listview_group);
        mLoadingView.show(getResources().getString(R.string.other_info));

        // The thread must be started before getLooper so the worker handler can be built on its
        // looper; this keeps the network call off the main thread.
        mWorkThread = new HandlerThread("HotListDataThread");
        mWorkThread.start();

        mWorkHandler = new HotListLoadHandler(mWorkThread.getLooper());
        mWorkHandler.sendEmptyMessage(MSG_LOAD_HOTLIST);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
        // Passing null removes every pending message and callback.
        mHandler.removeCallbacksAndMessages(null);
        if (mWorkHandler != null) {
            // Drops a pending load request before the thread quits. A result sent to
            // mHandler after this point is ignored.
            mWorkHandler.removeCallbacksAndMessages(null);
        }
        if (mWorkThread != null) {
            // quit stops the looper without running queued messages; a load already running still
            // finishes, and mDestroyed makes mHandler drop its result.
            mWorkThread.quit();
        }
        mContentView.destory();
        System.gc();
    }

    /**
     * 加载失败时显示连接失败提示
     */
    public void notifyLoadFailed() {
        if (mLoadingView != null) {
            mLoadingView.show(getResources().getString(R.string.conn_failed));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The list view's return value is ignored; the result comes from the default key handling.
        mContentView.onKeyDown(keyCode, event);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        mContentView.onKeyUp(keyCode, event);
        return super.onKeyUp(keyCode, event);
    }

    /**
     * 获取列表的handler
     *
     */
    private final class HotListLoadHandler extends Handler {

        public HotListLoadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_LOAD_HOTLIST:

                    try {
                        ItemList<Section> dataList = VideoHttpApi
                                .getInstance().getHotPrograms();
                        // A null or empty list is treated like a network error and shows the
                        // connection-failed text.
                        if (dataList == null || dataList.size() <= 0) {
                            mHandler.sendEmptyMessage(MSG_LOAD_HOTLIST_FAIL);
                        } else {
                            Message message = new Message();
                            message.what = MSG_LOAD_HOTLIST_SUCCESS;
                            message.obj = dataList;
                            mHandler.sendMessage(message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(MSG_LOAD_HOTLIST_FAIL);
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
