/*
 * Centre overlay holding a play-state button, a network speed indicator and a text for load
 * progress or seek position. The current PlayState picks the button background and resets the
 * overlay's clickability. While seeking forward or back, load-progress updates are ignored so the
 * seek position text stays. Two flags blank the load text: one set by setDownloadFinish, one by
 * disableLoadText, and reset clears both. Visibility changes are copied to the speed indicator.
 */
package com.alvilin.videoplayer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.widget.ScaleLayoutParamsRelativeLayout;

public class CenterView extends ScaleLayoutParamsRelativeLayout {
	public enum PlayState {
		PAUSING(R.drawable.video_play_start),
		PLAYING(R.drawable.icon_video_player_pause),
		SEEK_FORWARD(R.drawable.icon_video_player_seek_forward), 
		SEEK_BACK(R.drawable.icon_video_player_seek_back);
		
		/**
		 * Only ever set to false in the constructor, so applying any state makes the overlay
		 * non-clickable.
		 */
		private boolean clickable;
		private String label;
		private int iconRes;
		
		private PlayState(int iconRes) {
			this.iconRes = iconRes;
			clickable = false;
		}
		
		public final String getLabel() {
			return this.label; 
		}
	};
	
	private ImageButton mMiddlePlay;
	private NetWorkSpeedText mSpeedText;
	private TextView mLoadText; 

	/**
	 * True once the download is marked finished. It blanks the load text and keeps the speed
	 * view's finished flag when the overlay is shown or hidden.
	 */
	private boolean mIsClearLoadText;
	private boolean mIsDisableLoadText;
	
	private PlayState mIcon;

	public CenterView(Context context) {
		super(context);
		mIsClearLoadText = false;
		mIsDisableLoadText = false;
		// Starts in PLAYING, but its icon is applied only after the children are found in
		// onFinishInflate.
		mIcon = PlayState.PLAYING;
	}

	public CenterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mIsClearLoadText = false;
		mIsDisableLoadText = false;
		mIcon = PlayState.PLAYING;
	}
	

	public CenterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mIsClearLoadText = false;
		mIsDisableLoadText = false;
		mIcon = PlayState.PLAYING;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mMiddlePlay = (ImageButton) findViewById(R.id.middle_play);
		mSpeedText = (NetWorkSpeedText) findViewById(R.id.speed_text);
		mLoadText = (TextView) findViewById(R.id.load_text);
		mMiddlePlay.setFocusable(false);
		
		if (mMiddlePlay == null) {
		    throw new InflateException("do you miss a child ?"); 
		}
		// Applies the starting state's icon and clickability.
		initPlayStateIcon();
	}
	
	public void reset() {
		mIsClearLoadText = false;
		mIsDisableLoadText = false;
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		
		// Unless this overlay has marked the download finished, showing or hiding it clears the
		// speed view's finished flag; the speed view then takes the same visibility.
		if (!mIsClearLoadText && mSpeedText.isDownloadFinish()) {
			mSpeedText.setDownloadFinish(false);
		}
		
		mSpeedText.setVisibility(visibility);
	}
	
	public void setListener(View.OnClickListener listener) {
		mMiddlePlay.setOnClickListener(listener);
	}
	
	public void setLoadProgress(int progress) {
	    // During a seek the text holds the position set by setSeekPosition, so load progress must
	    // not overwrite it.
	    if (mIcon == PlayState.SEEK_BACK || mIcon == PlayState.SEEK_FORWARD) {
	        return;
	    }
		// The text is blank if the download is finished, load text is disabled, or progress is
		// zero. Otherwise the progress is formatted into the video_load_progress string.
		if (mIsClearLoadText || mIsDisableLoadText || progress == 0) {
			mLoadText.setText("");
		} else {
			mLoadText.setText(getResources().getString(R.string.video_load_progress, String.valueOf(progress)));
		}
	}
	
	public void setSeekPosition(String position) {
		// Null is ignored, leaving the previous text.
		if (position != null) {
			mLoadText.setText(position);
		}
	}
	
	public void disableLoadText() {
		mIsDisableLoadText = true;
		mSpeedText.disableLoadText();
	}
	
	public void setSpeed(float kVs) {
		mSpeedText.updateSpeed(kVs);
	}
	
	public void setDownloadFinish(boolean finish) {
		// Kept here as well as on the speed view so setLoadProgress and setVisibility can check
		// it.
		mIsClearLoadText = finish;
		mSpeedText.setDownloadFinish(finish);
	}
	
	public void setCalculateMode(boolean caculate) {
		mSpeedText.setCalculateMode(caculate);
	}
	
	private void initPlayStateIcon() {
	    if (mMiddlePlay != null) {
	        mMiddlePlay.setBackgroundResource(mIcon.iconRes);
	        setClickable(mIcon.clickable);
	        mMiddlePlay.setFocusable(false);
	    }
	}
	
	public void setCurrentPlayState(PlayState icon) {
	    // Null keeps the current state.
	    if (icon != null) {
	        mIcon = icon;
	        initPlayStateIcon();
	    }
	}
	
	public void showCurrentPlayState(PlayState icon) {
        setCurrentPlayState(icon);
        // Calls setVisibility only when not already visible, so the speed-indicator sync runs only
        // on an actual show.
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
        }
	}
}
