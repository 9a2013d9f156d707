/*
 * Shows a list of small subjects whose data is fetched on a dedicated HandlerThread and passed to
 * the main-thread mHandler through message codes. onCreate starts the thread and sends
 * MSG_LOAD_DATA, which loads the list, fills in details for up to the first two entries and posts
 * success or failure. Each selection then queues detail requests for the selected item and up to
 * three after it that lack details. Each result is applied by index through updateItemDetail, and
 * the thread is quit in onDestroy.
 */
package com.alvilin.livevideo;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.alvilin.common.activity.AlvilinActivity;
import com.alvilin.common.api.VideoHttpApi;
import com.alvilin.common.api.impl.types.ChannelData;
import com.alvilin.common.api.impl.types.ItemList;
import com.alvilin.common.widget.LoadIcon;
import com.alvilin.livevideo.adapter.SubjectAdapter;
import com.alvilin.livevideo.widget.SmallSubjectListView;

public class SmallSubjectActivity extends AlvilinActivity implements AdapterView.OnItemSelectedListener {
	
	private SmallSubjectListView mListView;
	private SubjectAdapter mAdapter;
	private LoadIcon mLoadingView;
	
	private HandlerThread mWorkThread;
	private WorkHandler mWorkHandler;
	private View mSelectedView;
	
	private static final int PRELOAD_ITEM_COUNT = 4;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_small_subject);
		mListView = (com.alvilin.livevideo.widget.SmallSubjectListView) findViewById(R.id.listview_group);
		mLoadingView = (LoadIcon) findViewById(R.id.loading_view);
		mLoadingView.show(getResources().getString(R.string.other_info));
		
		mAdapter = new SubjectAdapter(this);
		// An empty list is set first so the adapter has items to report while the loading icon
		// shows.
		mAdapter.setItems(new ItemList<ChannelData>());
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollStateChangedListener(mAdapter);
		mListView.setOnItemSelectedListener(this);

		mWorkThread = new HandlerThread("SmallSubjectDataThread");
		mWorkThread.start();
		// The handler runs on the work thread's looper, so its network calls stay off the main
		// thread.
		mWorkHandler = new WorkHandler(mWorkThread.getLooper());
		mWorkHandler.sendEmptyMessage(MSG_LOAD_DATA);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// Quitting the looper discards messages still queued, so no further loads run after
		// destroy.
		mWorkThread.quit();
		super.onDestroy();
	}
	
	private final class WorkHandler extends Handler {
		
		public WorkHandler(final Looper looper) {
			super(looper);
		}

		@Override
		public final void handleMessage(final Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_LOAD_DATA: {
				try {
					final VideoHttpApi api = VideoHttpApi.getInstance();
					final ItemList<ChannelData> channelList = api
							.getSmallSubjects();
					// At most two details are fetched here, min(2, size), so a one-entry list gets
					// one fetch. An entry counts as loaded only when it has items and selected is
					// true, which is why the fetched detail is marked selected before it replaces
					// the list entry.
					int preloadCount = 2;
					preloadCount = channelList.size() > preloadCount ? preloadCount : channelList.size();
					for (int i = 0; i < preloadCount; i++) { //预加载前两个item，加快显示
						ChannelData subject = channelList.get(i);
						if (subject.items == null || !subject.selected) {
							final ChannelData detail = api.getSmallSubjectDetail(subject.id);
							if (detail != null) {
								detail.selected = true;
								channelList.set(i, detail);
							}
						}
					}
					if (channelList == null || channelList.size() <= 0) {
						mHandler.sendEmptyMessage(MSG_LOAD_DATA_FAIL);
					} else {
						final Message m = new Message();
						m.what = MSG_LOAD_DATA_SUCCESS;
						m.obj = channelList;
						mHandler.sendMessage(m);
					}
				} catch (final Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(MSG_LOAD_DATA_FAIL);
				}
				break;
			}
				
			// The subject id arrives in obj and the list index in arg1. The index is copied into
			// the reply so the main thread updates the same position.
			case MSG_LOAD_DATA_DETAIL : {
				if (msg.obj != null) {
					try {
						final VideoHttpApi api = VideoHttpApi.getInstance();
						final ChannelData subjectDetail = api.getSmallSubjectDetail((String)msg.obj);
						if (subjectDetail != null) {
							final Message m = new Message();
							m.what = MSG_LOAD_DATA_DETAIL_SUCCESS;
							m.obj = subjectDetail;
							m.arg1 = msg.arg1;
							mHandler.sendMessage(m);
						}
						
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			default: break;
			}
		}
	}
	
	
	private final int MSG_LOAD_DATA = 1;
	private final int MSG_LOAD_DATA_SUCCESS = 2;
	private final int MSG_LOAD_DATA_FAIL = 3;
	private final int MSG_LOAD_DATA_DETAIL = 4;
	private final int MSG_LOAD_DATA_DETAIL_SUCCESS = 5;
	
	/**
	 * Created without a looper argument, so it is bound to the thread constructing the activity,
	 * and all adapter changes happen there.
	 */
	@SuppressWarnings("unchecked")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case MSG_LOAD_DATA_SUCCESS: {
				if (msg.obj != null) {
					mLoadingView.hide();
					mAdapter.setItems((ItemList<ChannelData>) msg.obj);
				}
				break;
			}
			
			case MSG_LOAD_DATA_FAIL: {
				notifyLoadFailed();
				break;
			}
			
			case MSG_LOAD_DATA_DETAIL_SUCCESS: {
				if (msg.obj != null) {
					mAdapter.updateItemDetail((ChannelData) msg.obj, msg.arg1);
				}
				break;
			}
			default:
				break;
			}
		}

	};
	
	

	public void notifyLoadFailed() {
		if (mLoadingView != null) {
			mLoadingView.show(getResources().getString(R.string.conn_failed));
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// Outside touch mode on API 11 and above, the previous selection is dimmed to 0.6 alpha
		// and the new one is shown at full alpha.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (!parent.isInTouchMode()) {
				if (mSelectedView != null){
					mSelectedView.setAlpha(0.6f);
				}
				view.setAlpha(1.0f);
				mSelectedView = view;
			}
		}
		mAdapter.setSelectedPosition(pos);
		
		preloadItemData(pos);
	}
	
	/**
	 * Example: pos 5 with 7 items gives end = min(9, 7) = 7, so items 5 and 6 are checked, and
	 * each missing detail is queued as its own message.
	 */
	private void preloadItemData(int pos) {
		//预加载后面PRELOAD_ITEM_COUNT个item的数据
		int end =  pos + PRELOAD_ITEM_COUNT;
		int count = mAdapter.getCount();
		end = count > end ? end : count;
		for(int i=pos; i<end; i++) {
			ChannelData subject =(ChannelData) mAdapter.getItem(i);
			if (subject != null && (subject.items == null||!subject.selected)) { //未预加载详情数据
				Message msg = mWorkHandler.obtainMessage(MSG_LOAD_DATA_DETAIL,subject.id);
				msg.arg1 = i;
				mWorkHandler.sendMessage(msg);
			}
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		mListView.onKeyDown(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		mListView.onKeyUp(keyCode, event);
		return super.onKeyUp(keyCode, event);
	}
}
