/*
 * A focusable popup hosts an inflated LiveVideoMenuLayout, and its size comes from dimension
 * resources scaled by ViewScaler. Each public method after the constructor forwards to that
 * layout: data, listeners, teardown and the provider-switch query. show centers the popup on the
 * given parent and then moves focus into the menu, so key input reaches the menu rather than the
 * player behind it.
 */
package com.alvilin.videoplayer.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.doule.video.R;
import com.alvilin.common.entity.livevideo.VideoQueryParams;
import com.alvilin.common.widget.ViewScaler;

public final class VideoMenuPopupWindow extends PopupWindow {
    
    private LiveVideoMenuLayout mMenuLayout;
    private Context mContext;
    
    public VideoMenuPopupWindow(Context context) {
        super(context);
        
        mContext = context;
        
        // Dimensions are read in pixels, truncated to int, and then scaled for the current screen
        // before being applied as width and height.
        int mTempWidth = (int) mContext.getResources().getDimension(R.dimen.video_menu_width);
        int mTempHeight = (int) mContext.getResources().getDimension(R.dimen.video_menu_height);
        
        LayoutInflater inflater = LayoutInflater.from(mContext);
        mMenuLayout = (LiveVideoMenuLayout) inflater.inflate(R.layout.video_menu_layout, null);
        setContentView(mMenuLayout);
        
        int w =  ViewScaler.scaleWidthPixels(mTempWidth);
        int h =  ViewScaler.scaleHeightPixels(mTempHeight);
        setWidth(w);
        setHeight(h);
        
        // PopupWindow dismisses on outside touch only when a background drawable is set, so an
        // empty one is used together with the focusable and outside-touchable flags below.
        setBackgroundDrawable(new BitmapDrawable());
        
        this.setFocusable(true);
        this.setOutsideTouchable(true);
    }
    
    public final void show(View parent) {
        this.showAtLocation(parent, Gravity.CENTER, 0, 0);
        // Focus is requested after showAtLocation because the layout cannot take focus before it
        // is attached to the popup's window.
        mMenuLayout.requestFocus();
    }

    public final void setDataChangeListener(LiveVideoMenuLayout.MenuChangeListener listener) {
        mMenuLayout.setOptionMenuDataChangeListener(listener);
    }
    
    public final void setOnKeyListener(View.OnKeyListener keyListener) {
        mMenuLayout.setOnKeyListener(keyListener);
    }
    
    public final void setData(VideoQueryParams params) {
        mMenuLayout.setData(params);
    }
    
    public final void destroy() {
        mMenuLayout.onDestory();
    }
    
    /**
     * The answer comes from the menu layout, which tracks whether the provider was changed by the
     * user.
     */
    public final boolean isProviderSwitchedByUser() {
        return mMenuLayout.isProviderSwitchByUser();
    }
}
