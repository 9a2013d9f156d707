/*
 * Shows the current song's title with its artist, and its source, and slides in or out with
 * animations when its visibility changes. onFinishInflate loads both animations and finds the two
 * text views. setSongInfo and setVisibility therefore depend on inflation having finished first.
 */
package com.alvilin.music.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.widget.ScaleLayoutParamsRelativeLayout;
import com.alvilin.music.model.Song;

public class MusicTopView extends ScaleLayoutParamsRelativeLayout {

    private TextView mMusicName;
    private TextView mMusicSource;
    private Animation mAnimIn;
    private Animation mAnimOut;

    public MusicTopView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MusicTopView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MusicTopView(Context context) {
        super(context);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initAnimation();
        mMusicName = (TextView) findViewById(R.id.music_name);
        mMusicSource = (TextView) findViewById(R.id.music_source);
    }
    
    @Override
    public void setVisibility(int visibility) {
    	// The out animation starts only when the view is on screen and being hidden, and it starts
    	// before super.setVisibility. The in animation starts after the view is made visible, and
    	// it runs on every VISIBLE call, even when the view was already visible.
    	if (isShown() && (visibility == GONE || visibility == INVISIBLE)) {
    		// 退出动画。
    		startOutAnimation();
    	}
    	super.setVisibility(visibility);
    	if (visibility == VISIBLE) {
    		// 进入动画。
    		startInAnimation();
    	}
    }
    
    public void setSongInfo(Song s) {
        if (s != null) {
            mMusicName.setText(s.songTitle + "  " + s.artist);
            // When there is no source, the source text view keeps whatever it showed before.
            if (!TextUtils.isEmpty(s.source)) {
                mMusicSource.setText(getResources().getString(R.string.source_url, s.source));
            }
        }
    }
    
    private void initAnimation() {
    	mAnimIn = AnimationUtils.loadAnimation(getContext(), R.anim.top_inwindow);
    	mAnimOut = AnimationUtils.loadAnimation(getContext(), R.anim.top_outwindow);
    }
    
    private void startInAnimation() {
    	startAnimation(mAnimIn);
    }
    
    private void startOutAnimation() {
        startAnimation(mAnimOut);
    }
    
}
