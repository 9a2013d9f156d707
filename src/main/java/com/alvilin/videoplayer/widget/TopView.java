/*
 * A top bar overlay for the video player shows a title, an extra info line and a clickable source
 * link, sliding in and out with animations as its visibility changes. onFinishInflate must have
 * run before any setter is used, because it binds the child views and loads both animations.
 * Hiding plays the out-animation only if the bar is currently shown, and showing plays the
 * in-animation. A click on the source text first tries ItemLinkUtil.openUri with the stored URL,
 * and falls back to opening WebActivity with that URL as an extra.
 */
package com.alvilin.videoplayer.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.common.widget.ScaleLayoutParamsRelativeLayout;
import com.alvilin.launcher.util.ItemLinkUtil;
import com.alvilin.livevideo.WebActivity;

public class TopView extends ScaleLayoutParamsRelativeLayout implements View.OnClickListener{

    private TextView mVideoName;
    private TextView mViewSize;
    private ImageView mMenu;
    private Animation mAnimIn;
    private Animation mAnimOut;

    private TextView mSourceUrl;
    private String mUrl;

    public TopView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initAnimation();

        mVideoName = (TextView) findViewById(R.id.textview_videoname);
        mViewSize = (TextView) findViewById(R.id.textview_videosize);
        mMenu = (ImageView) findViewById(R.id.button_menu);

        // The name and info text views are required, so a layout missing either one fails
        // inflation with InflateException; the menu and source views are not checked here.
        if (mVideoName == null || mViewSize == null) {
            throw new InflateException("do you miss a child ?");
        }

        mSourceUrl = (TextView) findViewById(R.id.textview_source);
        mSourceUrl.setOnClickListener(this);
    }

    @Override
    public void setVisibility(int visibility) {
        // The out-animation starts before super.setVisibility, while the bar is still on screen;
        // the isShown check skips animating a bar that is already hidden.
        if (isShown() && (visibility == View.GONE || visibility == View.INVISIBLE)) {
            startOutAnimation();
        }
        super.setVisibility(visibility);

        // The in-animation starts after the view is made visible, so it plays on a drawn view.
        if (visibility == View.VISIBLE) {
            startInAnimation();
        }
    }

    /**
     * Menu button clicks go to the caller's listener; mMenu is null until onFinishInflate has run.
     */
    public void setListener(OnClickListener listener) {
        mMenu.setOnClickListener(listener);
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

    public void setTitleName(String videoName) {
        mVideoName.setText(videoName);
    }

    public void setExtInfo(String ExtInfo) {
        mViewSize.setText(ExtInfo);
    }

    public void setSource(String source) {
        // A null source keeps the previous URL and text; otherwise the URL is formatted into the
        // R.string.source_url template for display.
        if (source != null) {
            mUrl = source;
            mSourceUrl.setText(getResources().getString(R.string.source_url, source));
        }
    }

    @Override
    public void onClick(View view) {
        // With no URL set, or a blank one, a click does nothing.
        if (!StringUtil.isBlank(mUrl)) {
            // A false result means openUri did not handle the link, so the URL is passed to
            // WebActivity under "intent.extra.source_url".
            if (!ItemLinkUtil.openUri(getContext(), mUrl)) {
                Intent intent = new Intent(getContext(), WebActivity.class);
                intent.putExtra("intent.extra.source_url", mUrl);
                SystemUtil.startActivitySafely(getContext(), intent);
            }
        }
    }

}
