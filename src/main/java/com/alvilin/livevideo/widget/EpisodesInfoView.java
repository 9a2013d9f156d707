/*
 * Floating caption that shows the poster and intro text of an episode, centered above an anchor
 * view. show() posts a request delayed by 300 ms and removes any earlier pending one, so only the
 * last request in a burst is displayed. The handler then positions the view from the anchor's
 * screen location, fills it through setData() and makes it visible with the show animation. hide()
 * cancels pending requests, and posters appear only after setImageFetcher() has been called.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvilin.common.api.impl.types.SourceGroup;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.widget.ScaleLayoutParamsRelativeLayout;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.livevideo.R;

public class EpisodesInfoView extends ScaleLayoutParamsRelativeLayout {

    /**
     * Debounce delay, in milliseconds, for show requests.
     */
    private final static int DELAYED = 300;
    private ImageView mImage;
    private TextView mText;
    private Animation mShowAnimation;
    private Animation mHideAnimation;
    /**
     * Vertical shift added to the top margin, scaled for the screen from a dimension resource.
     */
    private int mOffset;
    private ImageFetcher mImageFetcher;
    private ShowRequest mData; /* the latest dispatched show request */

    /*
     * Just handle the latest show request, use handler to delay dispatch show
     * messge. if some request coming in same time, handler will only dispatch
     * one message.
     */

    public EpisodesInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EpisodesInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EpisodesInfoView(Context context) {
        super(context);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        mImage = (ImageView) findViewById(R.id.episodes_image);
        mText = (TextView) findViewById(R.id.episodes_title);
        mText.setSelected(true);
        mShowAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.episodes_info_show);
        mHideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.episodes_info_hide);
        mOffset = ViewScaler.scaleHeightPixels((int)getResources().getDimension(R.dimen.episodes_info_offset));
    }

    @Override
    public void setVisibility(int visibility) {
        // Any value other than VISIBLE plays the hide animation, after the visibility has already
        // changed.
        super.setVisibility(visibility);
        if(visibility == View.VISIBLE) {
            startShowAnimation();
        } else {
            startHideAnimation();
        }
    }

    private void startHideAnimation() {
        startAnimation(mHideAnimation);
    }

    private void startShowAnimation() {
        startAnimation(mShowAnimation);
    }

    public void setImageFetcher(ImageFetcher fetcher) {
        mImageFetcher = fetcher;
    }

    private void setData(SourceGroup item) {
        // Without a fetcher the previous poster stays and only the title is updated.
        if (mImageFetcher != null) {
            String icon = item.getPosterBySite("");
            mImageFetcher.displayImageWithPlaceholder(icon, mImage, R.drawable.download_icon);
        }

        String title = item.getIntroBySite("");
        // A blank intro hides the title view entirely.
        if (StringUtil.isBlank(title)) {
            mText.setVisibility(View.GONE);
        } else {
            mText.setText(title);
            mText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the item above the anchor view after a short delay.
     */
    public void show(SourceGroup item, View anchor) {
        // A request is skipped only when the same item is already showing; mData changes when a
        // request is dispatched, not here.
        if (item != null && anchor != null
                && (mData == null || mData.program != item || getVisibility() != View.VISIBLE)) {

            mHandler.removeMessages(0); // just handle last request
            Message msg = mHandler.obtainMessage(0, new ShowRequest(item, anchor));
            mHandler.sendMessageDelayed(msg, DELAYED);
        }
    }

    public void hide() {
        if (isShown()) {
            // Any running animation is cancelled first so the hide animation starts from a clean
            // state.
            clearAnimation();
            setVisibility(View.INVISIBLE);
        }
        mHandler.removeMessages(0);
    }

    /**
     * dispatchMessage is overridden, so every message on this handler is treated as a ShowRequest.
     */
    Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            mData = (ShowRequest) msg.obj;
            int[] loc = new int[2];

            mData.anchor.getLocationOnScreen(loc);
            int width = mData.anchor.getWidth() / 2;

            // Centers the view horizontally on the anchor; for example, an anchor at x 100 with
            // width 200 and a view 300 wide gives leftMargin 50. The top margin puts the view's
            // bottom at the anchor's top, shifted by mOffset, and both margins use the size from
            // the view's last layout.
            int l = loc[0] + width;
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
            lp.leftMargin = l - (getWidth() / 2);
            lp.topMargin = loc[1] - getHeight() + mOffset;

            setLayoutParams(lp);
            setData(mData.program);
            setVisibility(View.VISIBLE);
        }
    };

    /**
     * Pairs the item with the view it should appear above.
     */
    final class ShowRequest {
        SourceGroup program;
        View anchor;

        public ShowRequest(SourceGroup p, View a) {
            program = p;
            anchor = a;
        }
    }
}
