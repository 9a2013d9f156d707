/*
 * Tile view that places an icon-and-label panel by data.gravity, loads background and icon images
 * with fallbacks, and shows the label and hint only when they are non-empty. As a page-state
 * listener, when its page is shown and its data is PlayHistoryData, it asks the hosting
 * EntranceActivity's backend service for the history count and shows it as the hint. Before each
 * draw, onDraw checks the background bitmap and reloads it from mData when it is missing or
 * recycled.
 */
package com.alvilin.launcher.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.activity.EntranceActivity;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.widget.CachedBitmapDrawable;
import com.alvilin.common.widget.ScaleLayoutParamsRelativeLayout;
import com.alvilin.launcher.model.CombData;
import com.alvilin.launcher.model.PlayHistoryData;

public class CombDataView extends ScaleLayoutParamsRelativeLayout implements
        PageView.PageStateListener {
    protected LinearLayout mPanel;
    protected ImageView mIcon;
    protected TextView mLabel;
    protected TextView mHint;
    
    /**
     * Last non-null data given to setData. onPageStateChanged reads it to decide on the history
     * count, and retryDrawBackground reads it to reload the image.
     */
    protected CombData mData;
    
    public CombDataView(Context context) {
        this(context, null);
    }

    public CombDataView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        mPanel = (LinearLayout) findViewById(R.id.panel);
        mIcon = (ImageView) findViewById(R.id.icon);
        mLabel = (TextView) findViewById(R.id.label);
        mHint = (TextView) findViewById(R.id.hint);
    }

    public void setData(CombData data) {
        // A null argument leaves the current data and layout unchanged.
        if (data == null) {
            return;
        }
        
        mData = data;
        
        // The cast requires the panel's layout params to be RelativeLayout.LayoutParams.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPanel.getLayoutParams();
        LinearLayout panel = mPanel;
        switch (data.gravity) {
            case left:
                params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                
                panel.setLayoutParams(params);
                panel.setOrientation(LinearLayout.VERTICAL);
                panel.setBackgroundDrawable(null);
                setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                break;
            case right:
                params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                
                panel.setLayoutParams(params);
                panel.setOrientation(LinearLayout.VERTICAL);
                panel.setBackgroundDrawable(null);
                setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                break;
            case top:
                params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                
                panel.setLayoutParams(params);
                panel.setOrientation(LinearLayout.HORIZONTAL);
                panel.setBackgroundDrawable(null);
                setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                break;
            case bottom:
                params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                
                panel.setLayoutParams(params);
                panel.setOrientation(LinearLayout.HORIZONTAL);
                // Only the bottom placement gets a background drawable; the other branches clear
                // it.
                panel.setBackgroundResource(R.drawable.launcher_comb_view_bottom);
                setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                break;
            default:
                params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                
                panel.setLayoutParams(params);
                panel.setOrientation(LinearLayout.VERTICAL);
                panel.setBackgroundDrawable(null);
                setGravity(Gravity.CENTER);
                break;
        
        }
        // The background falls back to defBackground, with launcher_bg_blue as the placeholder
        // resource.
        ImageFetcher.getMetro(getContext()).displayImageFull(
                data.background, data.defBackground,
                this, R.drawable.launcher_bg_blue, false, false);
        
        // The icon falls back to defIcon when data.icon cannot be shown.
        ImageFetcher.getMetro(getContext()).displayImageWithFallback(
                data.icon, data.defIcon,
                mIcon, false);
        
        autoShow(mLabel, data.label);
        autoShow(mHint, data.hint);
    }
    
    /**
     * Null and empty text are treated alike: the view is hidden with GONE, so it takes no space,
     * and its text is cleared. For example, an empty hint removes the hint line from the panel.
     */
    private void autoShow(TextView view, String text) {
        if (text == null || text.length() == 0) {
            view.setVisibility(View.GONE);
            view.setText("");
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        }
    }

    @Override
    public void onPageStateChanged(boolean show) {
        // When the page is hidden or the data is not play history, the hint stays as setData left
        // it.
        if (!show || !(mData instanceof PlayHistoryData)) return;

        int count = 0;
        // This requires the context to be an EntranceActivity. Any exception, including a failed
        // cast or a failed service call, is swallowed and count stays 0, so the hint shows "(0)".
        try {
            count = ((EntranceActivity) getContext()).getBackendService().getHistoryCount();
        } catch (Exception e) {
        }

        autoShow(mHint, "(" + count + ")");
    }

    // Reloads the background when it is missing or its bitmap has been recycled.
    @Override
    protected void onDraw(Canvas canvas){
        final Drawable background = getBackground();
        if (background != null) {
            if (background instanceof CachedBitmapDrawable || background instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) background).getBitmap();
                if (bitmap == null || bitmap.isRecycled()) {
                    // This frame is skipped; the placeholder set by retryDrawBackground replaces
                    // the background and causes a redraw.
                    retryDrawBackground();
                    return;
                }
            }
            // Backgrounds that are not bitmap drawables are drawn without any check.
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
