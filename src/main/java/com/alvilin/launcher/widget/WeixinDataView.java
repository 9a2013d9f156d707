/*
 * Relative-layout tile that shows an item's background image and toggles a "new" badge when a
 * notification arrives. It registers with NotificationDispatcher for one action when attached or
 * given data and unregisters when detached. Each notification stores the badge flag in a static
 * field shared by every instance, then refreshes this view's badge. onDraw checks whether the
 * background bitmap is missing or recycled and, if so, sets a placeholder and reloads the image
 * from the cached item data.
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

public class WeixinDataView extends ScaleLayoutParamsRelativeLayout implements NotificationListener {

    private static final String TAG = "WeixinDataView";

    private ImageView mNewIcon;
    private ItemData mData;
    /**
     * Static, so one notification's state applies to every instance, including ones created later,
     * which show it when refreshIcon runs.
     */
    private static boolean mNewIconState = false;

    public WeixinDataView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WeixinDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WeixinDataView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // mNewIcon is only found here, so refreshIcon depends on inflation having finished.
        mNewIcon = (ImageView) findViewById(R.id.icon_new);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        createNotification();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        destroyNotification();
    }

    /**
     * 设置WeixinDataView的数据结构信息
     *
     * @param data 具体显示的数据
     */
    public void setData(ItemData data) {
        if (data != null) {
            // 缓存下来以做切换背景保护
            mData = data;

            ImageFetcher.getMetro(getContext()).displayImageFull(data.background,
                    data.defBackground, this, R.drawable.launcher_bg_blue, false, false);
            refreshIcon();

            createNotification();
        }
    }

    private void createNotification() {
        NotificationDispatcher.addListener(
            "doule.intent.action.NEW_WEIXIN_PIC_NOTIFICATION", this);
    }

    private void destroyNotification() {
        NotificationDispatcher.removeListener(
            "doule.intent.action.NEW_WEIXIN_PIC_NOTIFICATION", this);
    }

    @Override
    public void onNotify(String action, Bundle msg) {
        // A missing bundle is read as state false, which hides the badge.
        if (msg == null) {
            msg = new Bundle();
        }
        boolean state = msg.getBoolean("state", false);
        LogUtil.verbose(TAG, "&&&&&&&&&&& onNotify: " + action + "  " + state);
        mNewIconState = state;
        refreshIcon();
    }

    /**
     * 刷新NewIcon的显示状态
     */
    public void refreshIcon() {
        if (mNewIconState) {
            mNewIcon.setVisibility(View.VISIBLE);
        } else {
            mNewIcon.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 此处增加绘制保护
        // 背景图如果为空或者已经使recycle，则要重新显示，重新做下加载动作
        // 取到背景
        Drawable draw = getBackground();
        // 判断其有效性
        if (draw != null) {
            if (draw instanceof CachedBitmapDrawable || draw instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable) draw;
                Bitmap bmp = bd.getBitmap();
                // 需要重新显示
                if (bmp == null || bmp.isRecycled()) {
                    // This frame is not drawn; setting the placeholder background invalidates the
                    // view, so a fresh draw follows.
                    retryDrawBackground();
                } else {
                    super.onDraw(canvas);
                }
            } else {
                super.onDraw(canvas);
            }
        } else {    // 需要重新显示
            retryDrawBackground();
        }
    }

    // 重新为背景View设置背景
    private void retryDrawBackground() {
        // The placeholder replaces the dead bitmap first, so the next draw has a valid background
        // even while the reload is pending or when mData is null.
        setBackgroundResource(R.drawable.metro_page_background);
        if (mData != null) {
            ImageFetcher.getMetro(getContext()).displayImageFull(mData.background,
                    mData.defBackground, this, R.drawable.launcher_bg_blue, false, false);
        }
    }
}
