/*
 * Drives a launcher tile for a scheduled TV broadcast. getInnerView inflates the tile, keeps its
 * progress bar and tag text, and creates a handler on the main looper; it must run before setData,
 * which uses all three. setData parses the start and end times, labels the tile as upcoming, live
 * or ended, and sets the bar's maximum to the length of the broadcast in minutes. The handler then
 * moves the bar forward. When the times parse to zero or the broadcast is over, the tile hands
 * backupData to the change listener. mStartTime and mEndTime hold the schedule that was last
 * applied and are shared with the handler.
 */
package com.alvilin.launcher.model;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.Launcher;
import com.alvilin.common.util.DateUtils;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.launcher.widget.TvRecommendDataView;

import java.util.Map;

public class TvRecommendData extends ImageData {
	

	private static final long serialVersionUID = 1L;
	/**
	 * Both times are in milliseconds. They are reset to 0 whenever the tile switches to its backup
	 * data, so the next setData call treats the schedule as new.
	 */
	private long mStartTime;
	private long mEndTime;
	private final int MSG_SEEK_TIME_BAR = 1;
	private ProgressBar mTimeBar;
	private TextView mTagView;
	private Handler mHandler;
	
	public TvRecommendData(String link, String background, String defBackground, String label, String url, String landLabel, String event) {
        super(link, background, defBackground, label, url, landLabel, event);
    }
	
	public TvRecommendData(Map<String, String> params, String subjectForeground) {
		super(params, subjectForeground);
	}
	
	public TvRecommendData(Parcel in){
		super(in);
	}
	
	
	@Override
	protected View getInnerView(Context ctx){
		// The handler is created only once and reused when the view is inflated again, so ticks
		// already queued keep going to the same handler.
		if(mHandler == null){
			mHandler = new TimeBarHandler(Looper.getMainLooper());
		}
	    LayoutInflater infalter = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    TvRecommendDataView dv = (TvRecommendDataView)infalter.inflate(R.layout.launcher_item_content_tv_recommend, null, false);
	    mTimeBar = (ProgressBar) dv.findViewById(R.id.tv_recommend_processbar);
	    mTagView = (TextView) dv.findViewById(R.id.tv_tag);
	    return dv;
	}
	
	@Override
	protected void setData(){
		try {
			if(mView != null){
				if(!StringUtil.isBlank(startTime) && !StringUtil.isBlank(endTime)) {
					long start = DateUtils.parseHttpDate(startTime).getTime();
					long end = DateUtils.parseHttpDate(endTime).getTime();
					// If either time parses to 0 and a listener and backup exist, the tile
					// switches to the backup and stops here, before binding the view.
					if((start == 0 || end == 0) && mNotifyChangeListener != null && backupData != null){
						mStartTime = 0;
						mEndTime = 0;
						mNotifyChangeListener.onChangeData(backupData);
						return ;
					}
					// The schedule has not changed, so this only makes sure one tick is queued,
					// which avoids running two update loops at once.
					if(mStartTime == start && mEndTime == end) {
						if(!mHandler.hasMessages(MSG_SEEK_TIME_BAR)) {
							mHandler.sendEmptyMessage(MSG_SEEK_TIME_BAR);
						}
					}else {
						// The schedule has changed, so pending ticks are dropped before the new
						// times are applied and a new tick is queued.
						mHandler.removeMessages(MSG_SEEK_TIME_BAR);
						mStartTime = start;
				        mEndTime = end;
						long now = SystemUtil.getServerTimeMillis();
						// Minutes between start and end; for example, a 90-minute slot is
						// 5,400,000 ms / 60000 = 90. Under one minute the bar keeps its earlier
						// maximum.
						int max = (int) ((mEndTime - mStartTime)/60000);
						if(max > 0) {
							mTimeBar.setMax(max);
						}
						if(now < mStartTime) {
							mTagView.setText(R.string.ready_start_live_tv);
							mTimeBar.setProgress(0);
							// The first tick is delayed until the start time, when the handler
							// switches the tag to live.
							long delay = mStartTime - now;
							mHandler.sendEmptyMessageDelayed(MSG_SEEK_TIME_BAR, delay);
						}else if(now > mEndTime) {
							if(mNotifyChangeListener != null && backupData != null){
								mStartTime = 0;
								mEndTime = 0;
								mNotifyChangeListener.onChangeData(backupData);
								return;
							}
							// The broadcast has ended and there is no backup, so the tile shows a
							// full bar and queues no more ticks.
							mTimeBar.setProgress(mTimeBar.getMax());
					        mTagView.setText(R.string.end_live_tv);
						}else if (max > 0){
							mTagView.setText(R.string.start_live_tv);
							mHandler.sendEmptyMessage(MSG_SEEK_TIME_BAR);
						}
					}
				}
				// The view is bound on every call, even when either time is blank.
				TvRecommendDataView dv = (TvRecommendDataView)mView.getContentView();
				dv.setData(this);
			}
		} catch (Exception e) {
			// Any exception is printed and ignored, which can leave the tile partly updated.
			e.printStackTrace();
		}
		
	}
	
	@Override
	public boolean equals(Object o) {
		boolean isEquals = false;
		if (o instanceof TvRecommendData) {
			TvRecommendData oi = (TvRecommendData) o;
			if (width == oi.width
					&& height == oi.height
					&& StringUtil.isEqual(link, oi.link)
					&& StringUtil.isEqual(background, oi.background)
					&& StringUtil.isEqual(defBackground, oi.defBackground)
					&& StringUtil.isEqual(label, oi.label)
					&& StringUtil.isEqual(apiUrl, oi.apiUrl)
					&& StringUtil.isEqual(showLabel, oi.showLabel)
					&& StringUtil.isEqual(clickEvent, oi.clickEvent)
					&& StringUtil.isEqual(startTime, oi.startTime)
					&& StringUtil.isEqual(endTime, oi.endTime)
					&& StringUtil.isEqual(backupId, oi.backupId)) {
				isEquals = true;
			}
		}
		return isEquals;
	}
	
	@Override
    public void writeToParcel(Parcel out, int flags) {
        // Only the fields of ImageData are written, so mStartTime and mEndTime are not kept;
        // setData recomputes them after the object is restored.
        super.writeToParcel(out, flags);
    }

	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<TvRecommendData> CREATOR = new Parcelable.Creator(){
	         public TvRecommendData createFromParcel(Parcel in) {
	             return new TvRecommendData(in);
	         }
	         public TvRecommendData[] newArray(int size) {
	             return new TvRecommendData[size];
	         }
	     };
	     
	     private final class TimeBarHandler extends Handler {

         	public TimeBarHandler(Looper looper) {
         		super(looper);
         	}
         	@Override
         	public final void handleMessage(Message msg) {
         		super.handleMessage(msg);
         	    switch(msg.what){
         	    case MSG_SEEK_TIME_BAR:
         	    	// Ticks are ignored until getInnerView has found the bar and the tag.
         	    	if(mTagView == null || mTimeBar == null){
         	    		return;
         	    	}
         	    	long now = SystemUtil.getServerTimeMillis();
         	        // While live, progress is the number of whole minutes since the start (for
         	        // example, 45 after 45 minutes), refreshed every 30 seconds. When now equals
         	        // either bound exactly, none of the branches runs and no further tick is
         	        // queued.
         	        if(now > mStartTime && now < mEndTime) {
                         mTagView.setText(R.string.start_live_tv);
                         mTimeBar.setProgress((int) ((now - mStartTime)/60000));
                         sendEmptyMessageDelayed(MSG_SEEK_TIME_BAR, 30000);
                     }else if(now < mStartTime) {
                         mTagView.setText(R.string.ready_start_live_tv);
                         mTimeBar.setProgress(0);
                         long delay = mStartTime - now;
                         sendEmptyMessageDelayed(MSG_SEEK_TIME_BAR, delay);
                     }else if(now > mEndTime) {
                         // Unlike setData, this switch to the backup leaves the cached times as
                         // they are.
                         if(mNotifyChangeListener != null && backupData != null){
                             mNotifyChangeListener.onChangeData(backupData);
                             return;
                         }
                         mTimeBar.setProgress(mTimeBar.getMax());
                         mTagView.setText(R.string.end_live_tv);
                         // Sent once when the broadcast ends with no backup, since no more ticks
                         // are queued after this.
                         sendUpdateMetroBroadcast();
                     }
         	    }
         	}
     	}

		private void sendUpdateMetroBroadcast() {
			// Broadcasts the action "intent.update.metro" through the application-wide context
			// held by Launcher.
			Intent intent = new Intent("intent.update.metro");
			Launcher.appContext.sendBroadcast(intent);
		}
	     
}
