/*
 * A launcher tile that shows a downloaded background image and a "new" badge that follows upgrade
 * notifications. While attached it listens for the upgrade action, and onNotify reads the boolean
 * "state" extra into a flag that every instance shares, then calls refreshIcon to show or hide the
 * badge. setData stores the item, requests its background image for this view and applies the
 * current badge state. onDraw checks the background bitmap first, and if it is missing or recycled
 * it skips drawing and reloads the image from the stored item instead.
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
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.notification.NotificationDispatcher;
import com.alvilin.common.notification.NotificationListener;
import com.alvilin.common.widget.CachedBitmapDrawable;
import com.alvilin.common.widget.ScaleLayoutParamsRelativeLayout;
import com.alvilin.launcher.model.ItemData;

public class UpgradeDataView extends ScaleLayoutParamsRelativeLayout implements NotificationListener {
    private static final String TAG = "UpgradeDataView";

    /**
     * Static, so one notification sets the badge for every instance, and a tile bound later shows
     * the last received state when setData calls refreshIcon.
     */
    private static boolean mNewIconState = false;

    private ItemData mData;

    /**
     * Looked up in onFinishInflate. refreshIcon uses it without a null check, so the inflated
     * layout needs R.id.icon_new before setData or onNotify run.
     */
    private ImageView mNewIcon;

    public UpgradeDataView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public UpgradeDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UpgradeDataView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mNewIcon = (ImageView) findViewById(R.id.icon_new);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with removeListener in onDetachedFromWindow under the same action string, so the
        // view only listens while it is attached.
        NotificationDispatcher.addListener("doule.intent.action.UPGRADE_NOTIFICATION",
                this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        NotificationDispatcher.removeListener(
                "doule.intent.action.UPGRADE_NOTIFICATION", this);
    }

    public void setData(ItemData data) {
        // Null input is ignored, leaving any earlier item and background in place.
        if (data == null) {
            return;
        }
        mData = data;

        // 背景图片通过下载加载
        ImageFetcher.getMetro(getContext()).displayImageFull(data.background, data.defBackground, this,
                    R.drawable.launcher_bg_blue, false, false);
        refreshIcon();
        NotificationDispatcher.addListener("doule.intent.action.UPGRADE_NOTIFICATION",
                this);
    }

    private void createNotification() {
        NotificationDispatcher.addListener("doule.intent.action.UPGRADE_NOTIFICATION",
                this);
    }

    private void destroyNotification() {
        NotificationDispatcher.removeListener("doule.intent.action.UPGRADE_NOTIFICATION",
                this);
    }

    @Override
    public void onNotify(String name, Bundle extra) {
        if (extra == null) {
            extra = new Bundle();
        }
        // A null extra becomes an empty Bundle, so a missing extra or a missing "state" key reads
        // as false and hides the badge.
        boolean upgrade = extra.getBoolean("state", false);
        LogUtil.verbose(TAG, "&&&&&&&&&&& onNotify: " + name + "  " + upgrade);
        mNewIconState = upgrade;
        refreshIcon();
    }

    public void refreshIcon(){
        if (mNewIconState) {
            mNewIcon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the badge's space in the layout, so hiding it does
            // not shift sibling views.
            mNewIcon.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable bg = getBackground();
        // A released cached bitmap would crash when drawn, so a null or recycled bitmap, or no
        // background at all, triggers a reload instead of drawing.
        if(bg != null){
            //当作为背景图片的CachedBitmapDrawable被释放时绘制会导致异常FC
            //所以对于这种情况捕捉背景图片处理
            if(bg instanceof CachedBitmapDrawable || bg instanceof BitmapDrawable){
                Bitmap bit = ((BitmapDrawable)bg).getBitmap();
                if(bit == null || bit.isRecycled()){
                    retryDrawBackground();
                    return;
                }
            }
            super.onDraw(canvas);
        }else{
            retryDrawBackground();
        }
    }

    private void retryDrawBackground(){
        // The local placeholder is set first so the next draw has a valid background while the
        // cached image is requested again. Without stored data, only the placeholder remains.
        setBackgroundResource(R.drawable.metro_page_background);
        //直接读下载缓存的图片
        if(mData != null){
            ImageFetcher.getMetro(getContext()).displayImageFull(mData.background, mData.defBackground, this,
                    R.drawable.launcher_bg_blue, false, false);
        }
    }
}
