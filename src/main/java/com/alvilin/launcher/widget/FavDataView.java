/*
 * Tile that loads its background image from ItemData and shows a "new" badge driven by chase-drama
 * notifications. It listens for that NotificationDispatcher action while attached, and also
 * registers from setData. onNotify reads the boolean "state" from the bundle and updates the
 * badge. The badge flag is static, so all instances share it. onDraw reloads the background when
 * its bitmap is missing or recycled.
 */
package com.alvilin.launcher.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.doule.video.R;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.notification.NotificationDispatcher;
import com.alvilin.common.notification.NotificationListener;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.widget.CachedBitmapDrawable;
import com.alvilin.common.widget.ScaleLayoutParamsRelativeLayout;
import com.alvilin.launcher.model.ItemData;

public class FavDataView extends ScaleLayoutParamsRelativeLayout implements NotificationListener {
    private static final String TAG = "FavDataView";

    private ImageView mNewIcon;
    private ItemData mData;

    /**
     * Because the flag is static, one notification changes it for every instance, and a tile
     * created later shows the last state received.
     */
    private static boolean mNewIconState = false;
    
    public FavDataView(Context context) {
        super(context);
    }

    public FavDataView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public FavDataView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mNewIcon = (ImageView) findViewById(R.id.icon_new);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removal in onDetachedFromWindow must use this same action string.
        NotificationDispatcher.addListener("doule.intent.action.CHASE_DRAMA_NOTIFICATION", this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        NotificationDispatcher.removeListener("doule.intent.action.CHASE_DRAMA_NOTIFICATION", this);
    }

    public void setData(ItemData data) {
        if (data != null) {
            mData = data;
            ImageFetcher.getMetro(getContext()).displayImageFull(
                    data.background, data.defBackground,
                    this, R.drawable.launcher_bg_blue, false, false);
            refreshIcon();
            // This registers again with the same action string as onAttachedToWindow.
            createNotification();
        }
    }

    private void createNotification() {
        NotificationDispatcher.addListener("doule.intent.action.CHASE_DRAMA_NOTIFICATION", this);
    }

    private void destroyNotification() {
        NotificationDispatcher.removeListener("doule.intent.action.CHASE_DRAMA_NOTIFICATION", this);
    }

    @Override
    public void onNotify(String action, Bundle data) {
        // A missing bundle counts as state false.
        data = (data == null) ? new Bundle() : data;
        boolean state = data.getBoolean("state", false);
        LogUtil.verbose(TAG, "&&&&&&&&&&& onNotify: " + action + "  " + state);
        // The badge refreshes when the state changes or when this badge's visibility disagrees
        // with the shared flag. For example, if another instance already set the flag to true and
        // this badge is still hidden, a true notification shows it.
        if (state != mNewIconState || mNewIcon == null
                || ((mNewIcon.getVisibility() == View.VISIBLE) != mNewIconState)) {
            mNewIconState = state;
            refreshIcon();
        }
    }

    public void refreshIcon() {
        // INVISIBLE keeps the badge's space in the layout.
        if (mNewIconState) {//show new icon
            mNewIcon.setVisibility(View.VISIBLE);
        } else {
            mNewIcon.setVisibility(View.INVISIBLE);
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas){
        final Drawable background = getBackground();
        if (background != null) {
            if (background instanceof CachedBitmapDrawable || background instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) background).getBitmap();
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
        // The placeholder goes in first so the view has a usable background while the image
        // reloads. When mData is null, only the placeholder remains.
        setBackgroundResource(R.drawable.metro_page_background);
        if (mData != null) {
            ImageFetcher.getMetro(getContext()).displayImageFull(
                    mData.background, mData.defBackground,
                    this, R.drawable.launcher_bg_blue, false, false);
        }
    }
}
