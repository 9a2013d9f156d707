/*
 * Shows a two-column grid of locally stored data kinds, each with a count from mBackendService,
 * and clears one kind when its cell is tapped. udpateData rebuilds mDataList through one getter
 * per kind and hands it to DataClearAdapter. It runs on resume, on each "DATABASE_CHANGE"
 * broadcast received between onResume and onPause, and once the backend service binds. A click
 * reads the item type from the clicked view and dispatches through clearDataForType to a clear
 * method. That method calls the backend, zeroes the count at that grid position, refreshes the
 * grid, then deletes the matching cloud data; for Weixin pictures it cancels a notification
 * instead. Each cell's row picks its left icon from BG_RES_ID.
 */
package com.alvilin.livevideo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.alvilin.common.activity.AlvilinActivity;
import com.alvilin.common.entity.livevideo.PlaySourceInfo;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.livevideo.widget.DataClearItemView;
import com.alvilin.weixin.WeixinManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataClearActivity extends AlvilinActivity implements AdapterView.OnItemClickListener {
	
	/**
	 * Sets both the grid's column count and the divisor in getCurrentRowNumber, so changing it
	 * also changes which icon each cell gets.
	 */
	private static final int NUM_COLUMNS        = 2;
	
	private static final int ROW_1 = 1;
	private static final int ROW_2 = 2;
	private static final int ROW_3 = 3;
	/**
	 * Maps each row constant to the drawable used as a cell's left icon; every ROW_ value has an
	 * entry, so the lookup in getCurrentItemBgId never unboxes null.
	 */
	private static Map<Integer, Integer> BG_RES_ID = new HashMap<Integer, Integer>();
	static {
		BG_RES_ID.put(ROW_1, R.drawable.line_green);
		BG_RES_ID.put(ROW_2, R.drawable.line_blue);
		BG_RES_ID.put(ROW_3, R.drawable.like_tag_icon);
	}
	
	/**
	 * These codes are stored in each item's type and matched in clearDataForType, so they
	 * must stay distinct.
	 */
	private static final int DATA_TYPE_TV_FAV     = 1;
	private static final int DATA_TYPE_TV_COMMON  = 2;
	private static final int DATA_TYPE_PLAY_HISTORY = 3;
	private static final int DATA_TYPE_FAV          = 4;
	private static final int DATA_TYPE_CHASE_DRAMA  = 5;
	private static final int DATA_TYPE_WEIXIN_PIC   = 6;
	
	private GridView mGridView;
	private DataClearAdapter mAdapter;
	
	private BroadcastReceiver mReceiver;
	private IntentFilter mFilter;
	
	private TextView mTitleView;
	
	/**
	 * Holds one entry per grid cell in display order; the clear methods index it by grid position,
	 * which lines up because the adapter holds the same item objects in the same order.
	 */
	private List<PlaySourceInfo> mDataList = new ArrayList<PlaySourceInfo>();
	
	private String mTvFavTitle;
	private String mTvCommonTitle;
	private String mPlayHistoryTitle;
	private String mFavTitle;
	private String mChaseDramaTitle;
	private String mWeixinPicTitle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_data_clear);
		
		// initData must run before init because init hands mAdapter to the grid; in the other
		// order the grid would get a null adapter.
		initData();
		init();
		
		initReceiver();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Before the backend service binds, each getter's catch absorbs the failure and the item
		// keeps PlaySourceInfo's default count; onBindBackendService refreshes again once binding
		// completes.
		udpateData();
		
		// Registered only while resumed and unregistered in onPause, so database-change broadcasts
		// refresh counts only while the screen is in the foreground.
		registerReceiver(mReceiver,mFilter);
	}
	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(mReceiver);
	}
	
	private void initReceiver() {
		mFilter = new IntentFilter();
		mFilter.addAction("doule.intent.action.DATABASE_CHANGE");
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				handleEvent(context, intent);
			}
		};
	}
	
	protected void handleEvent(Context context, Intent intent){
		udpateData();
	}
	
	private void init() {
		mGridView = (GridView) findViewById(R.id.gridview);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);	
		mGridView.setNumColumns(NUM_COLUMNS);
		mTitleView = (TextView)findViewById(R.id.top_title);
		mTitleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initData() {
		mTvFavTitle = getString(R.string.dc_tv_fav);
		mTvCommonTitle = getString(R.string.dc_tv_common);
		mPlayHistoryTitle = getString(R.string.dc_play_history);
		mFavTitle = getString(R.string.dc_fav);
		mChaseDramaTitle = getString(R.string.dc_chase_drama);
		mWeixinPicTitle = getString(R.string.dc_weixin_pic);
		mAdapter = new DataClearAdapter(this);
	}

	/**
	 * The order of adds fixes grid positions: TV favourites 0, common TV 1, play history 2,
	 * favourites 3, chase drama 4, and Weixin pictures 5 only when WeixinManager.enabled.
	 */
	private void udpateData() {
		mDataList.clear();
		mDataList.add(getTvFavData());
		mDataList.add(getTvCommonData());
		mDataList.add(getPlayHistoryData());
		mDataList.add(getFavData());
		mDataList.add(getChaseDramaData());
		
		if (WeixinManager.enabled) {
			mDataList.add(getWeixinPicData());
		}
		
		mAdapter.setItems(mDataList);
	}
	
	private PlaySourceInfo getChaseDramaData() {
		PlaySourceInfo info = new PlaySourceInfo();
		info.title = mChaseDramaTitle;
		// Any exception here is swallowed, so the cell is still shown with the default count.
		try {
			info.count = mBackendService.getChaseDramaCount();
		} catch (Exception e) {
		}
		info.infoFormat = ROW_1;
		info.type = DATA_TYPE_CHASE_DRAMA;
		return info;
	}

	private PlaySourceInfo getFavData() {
		PlaySourceInfo info = new PlaySourceInfo();
		info.title = mFavTitle;
		try {
			info.count = mBackendService.getFavouriteCount();
		} catch (Exception e) {
		}
		info.infoFormat = ROW_1;
		info.type = DATA_TYPE_FAV;
		return info;
	}

	private PlaySourceInfo getPlayHistoryData() {
		PlaySourceInfo info = new PlaySourceInfo();
		info.title = mPlayHistoryTitle;
		try {
			info.count = mBackendService.getHistoryCount();
		} catch (Exception e) {
		}
		info.infoFormat = ROW_1;
		info.type = DATA_TYPE_PLAY_HISTORY;
		return info;
	}

	private PlaySourceInfo getTvCommonData() {
		PlaySourceInfo info = new PlaySourceInfo();
		info.title = mTvCommonTitle;
		try {
			info.count = mBackendService.getTvCommonCount();
		} catch (Exception e) {
		}
		info.infoFormat = 0;
		info.type = DATA_TYPE_TV_COMMON;
		return info;
	}

	private PlaySourceInfo getTvFavData() {
		PlaySourceInfo info = new PlaySourceInfo();
		info.title = mTvFavTitle;
		try {
			info.count = mBackendService.getTvFavouriteCount();
		} catch (Exception e) {
		}
		info.infoFormat = ROW_1;
		info.type = DATA_TYPE_TV_FAV;
		return info;
	}
	
	private PlaySourceInfo getWeixinPicData() {
		PlaySourceInfo info = new PlaySourceInfo();
		info.title = mWeixinPicTitle;
		try {
			info.count = mBackendService.getWeixinPicCount();
		} catch (Exception e) {
		}
		info.infoFormat = 2;
		info.type = DATA_TYPE_WEIXIN_PIC;
		return info;
	}

	final class DataClearAdapter extends BaseAdapter {

		private Context mContext;
		private List<PlaySourceInfo> mItems = new ArrayList<PlaySourceInfo>();
		
		public DataClearAdapter(Context context) {
			mContext = context;
		}


		@Override
		public final int getCount(){
			return mItems.size();
		}

		@Override
		public final Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates and scales only when no recycled view is passed in, so a reused view is not
		 * scaled twice; every view then gets the item data and a row-based icon.
		 */
		@Override
		public final View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = View.inflate(mContext, R.layout.data_clear_item, null);
				ViewScaler.scaleLayoutIndependently(view);
			}
			
			((DataClearItemView)view).setData(mItems.get(position));
			((DataClearItemView)view).setLeftIcon(getCurrentItemBgId(position));
			
			return view;
		}
		
		/**
		 * addAll copies references, not items, so zeroing count on an entry of mDataList also
		 * changes what this adapter shows.
		 */
		public final void setItems(List<PlaySourceInfo> items){
			mItems.clear();

			if(items != null) {
				mItems.addAll(items);
				notifyDataSetChanged();
			}
		}
		
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The type comes from the clicked view rather than from mDataList; position is still used
		// to zero the matching count.
		int type = ((DataClearItemView)view).getType();
		clearDataForType(type, position);
	}
	
	/**
	 * Example: position 3 / 2 = row 1 gives ROW_2; position 4 gives row 2 and ROW_3; a row past 2
	 * matches no case and keeps the ROW_1 default.
	 */
	private int getCurrentRowNumber(int position) {
		int row = position/NUM_COLUMNS;
		int rowNumber = ROW_1;
		switch (row) {
		case 0:
			rowNumber = ROW_1;
			break;
		case 1:
			rowNumber = ROW_2;
			break;
		case 2:
			rowNumber = ROW_3;
			break;
		}
		return rowNumber;
	}
	
	private int getCurrentItemBgId(int position) {
		int row = getCurrentRowNumber(position);
		return BG_RES_ID.get(row);
	}
	
	/**
	 * A type code that matches no case does nothing.
	 */
	private void clearDataForType(int type, int position) {
		switch (type) {
			case DATA_TYPE_TV_FAV:
				clearTvFavData(position);
				break;
			case DATA_TYPE_TV_COMMON:
				clearTvCommonData(position);
				break;
			case DATA_TYPE_PLAY_HISTORY:
				clearPlayHistoryData(position);
				break;
			case DATA_TYPE_FAV:
				clearFavData(position);
				break;
			case DATA_TYPE_CHASE_DRAMA:
				clearChaseDramaData(position);
				break;
			case DATA_TYPE_WEIXIN_PIC:
				clearWeixinPicData(position);
				break;
		}
	}

	/**
	 * The steps run in order inside one try: if the backend clear throws, the count is not zeroed
	 * and the cloud data is not deleted.
	 */
	private void clearTvFavData(int position) {
		try {
			mBackendService.clearTvFavourites();
			mDataList.get(position).count = 0;
			mAdapter.notifyDataSetChanged();
			deleteDataInCloud("tv_favorite");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void clearTvCommonData(int position) {
		try {
			mBackendService.clearTvCommon();
			mDataList.get(position).count = 0;
			mAdapter.notifyDataSetChanged();
			deleteDataInCloud("tv_common_use");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void clearPlayHistoryData(int position) {
		try {
			mBackendService.clearPlayHistory();
			mDataList.get(position).count = 0;
			mAdapter.notifyDataSetChanged();
			deleteDataInCloud("video_history");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void clearFavData(int position) {
		try {
			mBackendService.clearFavourites();
			mDataList.get(position).count = 0;
			mAdapter.notifyDataSetChanged();
			deleteDataInCloud("video_favorite");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void clearChaseDramaData(int position) {
		try {
			mBackendService.clearChaseDrama();
			mDataList.get(position).count = 0;
			mAdapter.notifyDataSetChanged();
			deleteDataInCloud("video_chase_drama");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes no cloud data; instead it asks the backend to cancel notifications for the
	 * new-Weixin-picture action after clearing.
	 */
	private void clearWeixinPicData(int position) {
		try {
			mBackendService.clearWeixinPics();
			mDataList.get(position).count = 0;
			mAdapter.notifyDataSetChanged();
			List<String> actions = new ArrayList<String>();
			actions.add("doule.intent.action.NEW_WEIXIN_PIC_NOTIFICATION");
			mBackendService.cancelNotifications(actions);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Does nothing when the service is unbound; only RemoteException is caught here, and other
	 * exceptions reach the calling clear method's catch.
	 */
	public void deleteDataInCloud(String type) {
		if (mBackendService != null) {
			try {
				mBackendService.deleteCloudData(type);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Asks the backend to upload data when the service is bound, printing any RemoteException.
	 */
	public void uploadDataSync() {
		if (mBackendService != null) {
			try {
				mBackendService.uploadData();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * runOnUiThread keeps the adapter and view updates on the main thread, whichever thread
	 * delivers the binding callback.
	 */
	@Override
	protected void onBindBackendService() {
		runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				udpateData();
			}
		});
	}
	
}
