/*
 * Renders a live-TV tile. setData applies a label, background, icon and a loading strip placed by
 * the item's gravity. A VideoView plays a channel only while the tile's page is shown and the
 * window is focused. Page and focus callbacks each update one flag and feed their conjunction to
 * onStateChanged, which acts only on a change. Starting shows the loading strip, picks the URL (a
 * saved system setting wins over the item's own) and reveals the video. onPrepared then starts
 * playback and hides the strip.
 */
package com.alvilin.launcher.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.widget.CachedBitmapDrawable;
import com.alvilin.common.widget.ScaleLayoutParamsRelativeLayout;
import com.alvilin.launcher.model.ItemData;
import com.alvilin.launcher.model.TvData;
import com.alvilin.launcher.util.ItemLinkUtil;

public class TvDataView extends ScaleLayoutParamsRelativeLayout implements
        MediaPlayer.OnErrorListener, 
        MediaPlayer.OnPreparedListener, 
        PageView.PageStateListener {
    @SuppressWarnings("unused")
    private static final String TAG = "TvDataView";
    private VideoView mTv;
    private LinearLayout mLoading;
    private TextView mLabel;
    private View mIcon;

    /**
     * Posts loading-strip visibility changes; showOrHideLoading clears everything queued on it
     * before each post.
     */
    private Handler mHandler = new Handler();
    private boolean mShowing = false;
    private boolean mFocused = false;
    /**
     * Last value passed to onStateChanged. It starts false, so the first true combination triggers
     * a start.
     */
    private boolean mPlaying = false;

    private ItemData mData;
    private String mUrl;
    
    public TvDataView(Context context) {
        this(context, null);
    }
    
    public TvDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTv = (VideoView) findViewById(R.id.tv);
        mLoading = (LinearLayout) findViewById(R.id.loading);
        mLabel = (TextView) findViewById(R.id.label);
        mIcon = findViewById(R.id.icon);

        // The video view is detached from this layout, but the reference is kept, so its listeners
        // and visibility are still driven from this class.
        removeView(mTv);
        mTv.setOnPreparedListener(this);
        mTv.setOnErrorListener(this);

        // Lets the loading LinearLayout run onDraw, which a layout skips by default.
        mLoading.setWillNotDraw(false);
        
        mTv.setVisibility(View.INVISIBLE);
    }

    public void setData(TvData data) {
        // A null item is ignored and leaves the previous data, URL and images in place.
        if (data != null) {
            mData = data;
            mUrl = data.url;
            updateLayoutGravity(data);
            mLabel.setText(data.label);
            ImageFetcher.getMetro(getContext()).displayImageWithFallback(data.background, data.defBackground, this, false);
            ImageFetcher.getMetro(getContext()).displayImageWithFallback(data.icon, data.defIcon, mIcon, false);
        }
    }

    private void updateLayoutGravity(TvData data) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLoading.getLayoutParams();
        LinearLayout loading = mLoading;
        // Left and right gravity make the strip a full-height vertical column, while top and
        // bottom make it a full-width horizontal row. Any other value fills the tile. Only bottom
        // gets a background drawable, and setGravity places this layout's children at the same
        // edge.
        switch(data.gravity) {
            case left:
                params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                loading.setLayoutParams(params);
                loading.setOrientation(LinearLayout.VERTICAL);
                loading.setBackgroundDrawable(null);
                setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
                break;
            case right:
                params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                loading.setLayoutParams(params);
                loading.setOrientation(LinearLayout.VERTICAL);
                loading.setBackgroundDrawable(null);
                setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
                break;
            case top:
                params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                loading.setLayoutParams(params);
                loading.setOrientation(LinearLayout.HORIZONTAL);
                loading.setBackgroundDrawable(null);
                setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
                break;
            case bottom:
                params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                loading.setLayoutParams(params);
                loading.setOrientation(LinearLayout.HORIZONTAL);
                loading.setBackgroundResource(R.drawable.launcher_comb_view_bottom);
                setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
                break;
            default:
                params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                loading.setLayoutParams(params);
                loading.setOrientation(LinearLayout.VERTICAL);
                loading.setBackgroundDrawable(null);
                setGravity(Gravity.CENTER);
                break;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        // The strip is hidden only once the player is prepared and started, so it covers the tile
        // while the stream loads.
        showOrHideLoading(false);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true reports the error as handled; nothing here hides the loading strip
        // afterward.
        return true;
    }

    @Override
    public void onPageStateChanged(boolean showing) {
        mShowing = showing;
        // Example: the page is shown while the window lacks focus, giving true && false, so
        // nothing starts. A later focus gain makes it true and playback begins.
        onStateChanged(mShowing && mFocused);
    }

    public void onFocusChanged(boolean hasWindowFocus) {
        mFocused = hasWindowFocus;
        onStateChanged(mShowing && mFocused);
    }

    private void onStateChanged(boolean playing) {
        // Repeated calls with the same value do nothing, so playback is not restarted on each
        // callback.
        if (mPlaying != playing) {
            mPlaying = playing;

            // The strip is shown on both start and stop; only onPrepared hides it again.
            showOrHideLoading(true);
            if (playing) {
                readPreference();
                if (!StringUtil.isBlank(mUrl)) {
                    // With a blank URL the loading strip is shown but the video stays hidden.
                    mTv.setVisibility(View.VISIBLE);
                }
            } else {
                mTv.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * before play tv, should read current channel from preference, if the
     * preference is not exist, play default channel instead
     */
    private void readPreference() {
        String last_tv_url = Settings.System.getString(getContext()
                .getContentResolver(), "doule_last_channel_url");
        // A blank setting leaves the current URL, which is the item's own URL or a value read
        // earlier. A saved value replaces mUrl until the next setData.
        if (!StringUtil.isBlank(last_tv_url)) {
            mUrl = last_tv_url;
        }
    }

    private void showOrHideLoading(final boolean showing) {
        // Dropping queued posts makes the latest request win: a show followed quickly by a hide
        // runs only the hide.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                mLoading.setVisibility(showing ? View.VISIBLE : View.INVISIBLE);
            }
        }, 0);
    }

    @SuppressWarnings("unused")
    private Drawable createBackground(String color) {
        if (ItemLinkUtil.isColorValue(color)) {
            return ItemLinkUtil.createColorDrawable(getContext(), color);
        } else {
            return getContext().getResources().getDrawable(R.drawable.launcher_bg_tv);
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getBackground();
        if (drawable != null) {
            // A bitmap background that is missing or recycled, or no background at all, is
            // replaced with a placeholder and reloaded instead of drawn.
            if (drawable instanceof CachedBitmapDrawable || drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap == null || bitmap.isRecycled()) {
                    retryDrawBackground();
                    return;
                }
            }
            super.onDraw(canvas);
        } else {
            retryDrawBackground();
        }
    }

    private void retryDrawBackground() {
        // The placeholder resource is set first so the tile has a background while the item's
        // image is requested again with a blue fallback.
        setBackgroundResource(R.drawable.metro_page_background);
        if (mData != null) {
            ImageFetcher.getMetro(getContext()).displayImageFull(mData.background, mData.defBackground, this, R.drawable.launcher_bg_blue, false, false);
        }
    }
}
