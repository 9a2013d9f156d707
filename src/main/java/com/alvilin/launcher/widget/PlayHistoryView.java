/*
 * Shows a combined-data tile with a "new" icon whose visibility follows the boolean state carried
 * by one fixed notification action. The view registers with NotificationDispatcher when attached
 * and again when data is set, and unregisters on detach. The state lives in a static field, so the
 * last reported value is shared across instances and applied whenever data is set.
 */
package com.alvilin.launcher.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.doule.video.R;
import com.alvilin.common.notification.NotificationDispatcher;
import com.alvilin.common.notification.NotificationListener;
import com.alvilin.common.util.LogUtil;
import com.alvilin.launcher.model.CombData;

public class PlayHistoryView extends CombDataView implements NotificationListener {

    private final static String TAG = "PlayHistoryView";

    /**
     * Static, so every instance reads the same last reported state, and it outlives any single
     * view.
     */
    private static boolean mNewIconState = false;
    private ImageView mNewIcon;
    
    public PlayHistoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayHistoryView(Context context) {
        super(context);
        
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mNewIcon = (ImageView)findViewById(R.id.icon_new);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration follows attach and detach; setData also registers, which covers data bound
        // before attachment.
        NotificationDispatcher.addListener("doule.intent.action.CHASE_DRAMA_NOTIFICATION", this);
    };
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        NotificationDispatcher.removeListener("doule.intent.action.CHASE_DRAMA_NOTIFICATION", this);
    };
    
    @Override
    public void setData(CombData data) {
        super.setData(data);
        refreshIcon();
        createNotification();
    }
    
    private void createNotification() {
        NotificationDispatcher.addListener("doule.intent.action.CHASE_DRAMA_NOTIFICATION", this);
    }
    
    private void destroyNotification() {
        NotificationDispatcher.removeListener("doule.intent.action.CHASE_DRAMA_NOTIFICATION", this);
    }

    @Override
    public void onNotify(String action, Bundle args) {
        // Missing args are read as state false, which hides the icon.
        if (args == null) {
            args = new Bundle();
        }
        final boolean state = args.getBoolean("state", false);
        LogUtil.verbose(TAG, "&&&&&&&&&&& onNotify: " + action + "  " + state);
        // Only a change of state triggers a visibility update.
        if (state != mNewIconState) {
            mNewIconState = state;
            refreshIcon();
        }
    }
    
    public void refreshIcon() {
        // INVISIBLE keeps the icon's space in the layout; mNewIcon is looked up in
        // onFinishInflate, so this relies on a view inflated from XML.
        if (mNewIconState) {
            mNewIcon.setVisibility(View.VISIBLE);
        } else {
            mNewIcon.setVisibility(View.INVISIBLE);
        }
        
    }
}
