/*
 * Tile view that places an icon-and-label panel on one side of itself and shows, in a hint text,
 * how many apps belong to one package group. setData chooses the panel layout from data.gravity,
 * loads the images and stores pkgId. The view registers with the AppsManager singleton under that
 * id when attached and unregisters when detached. Callbacks whose id matches keep a local app list
 * in step, and the new count is posted to the hint through the handler.
 */
package com.alvilin.launcher.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.util.LogUtil;
import com.alvilin.launcher.model.AppInfo;
import com.alvilin.launcher.model.AppsData;
import com.alvilin.launcher.model.AppsManager;

import java.util.ArrayList;

public class AppsDataView extends LinearLayout implements AppsManager.AppsListener {
    private static final String TAG = "AppsDataView";
    
    private LinearLayout mPanel;
    private ImageView mIcon;
    private TextView mLabel;
    private TextView mHint;
    
    /**
     * Package-group id this view listens for. It is null until setData runs; after that it is
     * never null, becoming "" when data.pkgId is null.
     */
    private String mPkgsId;
    
    /**
     * Handler bound to the thread that constructs the view; changeHint posts through it, so hint
     * text is set on that thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Local copy of the group's apps: rebuilt by onUpdateAllApps, edited by onUpdateApps, and its
     * size is shown as the hint.
     */
    private ArrayList<AppInfo> mTempAllApps = new ArrayList<AppInfo>(16);
    
    public AppsDataView(Context context) {
        this(context, null);
    }

    public AppsDataView(Context context, AttributeSet attr) {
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
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        
        // Registration uses mPkgsId as it stands at attach time, so the key is whatever setData
        // stored before attachment. removeListener uses the id held at detach.
        AppsManager.getInstance(getContext()).addListener(mPkgsId, this);
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        
        AppsManager.getInstance(getContext()).removeListener(mPkgsId, this);
    }

    /**
     * Each branch resets the panel's size, orientation and background and this view's gravity, so
     * a reused view keeps nothing from earlier data. For example, left makes the panel wrap its
     * width, fill the height and stack vertically, centred vertically at the left edge.
     */
    public void setData(AppsData data) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mPanel.getLayoutParams();
        LinearLayout panel = mPanel;
        switch (data.gravity) {
            case left:
                params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                params.height = LinearLayout.LayoutParams.MATCH_PARENT;
                
                panel.setLayoutParams(params);
                panel.setOrientation(LinearLayout.VERTICAL);
                panel.setBackgroundDrawable(null);
                setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                break;
            case right:
                params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                params.height = LinearLayout.LayoutParams.MATCH_PARENT;
                
                panel.setLayoutParams(params);
                panel.setOrientation(LinearLayout.VERTICAL);
                panel.setBackgroundDrawable(null);
                setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                break;
            case top:
                params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                
                panel.setLayoutParams(params);
                panel.setOrientation(LinearLayout.HORIZONTAL);
                panel.setBackgroundDrawable(null);
                setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                break;
            case bottom:
                params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                
                panel.setLayoutParams(params);
                panel.setOrientation(LinearLayout.HORIZONTAL);
                // Only the bottom placement gets a background drawable; every other branch clears
                // it.
                panel.setBackgroundResource(R.drawable.launcher_comb_view_bottom);
                setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                break;
            default:
                params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                params.height = LinearLayout.LayoutParams.MATCH_PARENT;
                
                panel.setLayoutParams(params);
                panel.setOrientation(LinearLayout.VERTICAL);
                panel.setBackgroundDrawable(null);
                setGravity(Gravity.CENTER);
                break;
        
        }
        ImageFetcher.getMetro(getContext()).displayImageWithPlaceholder(
                data.background, this, R.drawable.launcher_bg_blue);
        ImageFetcher.getMetro(getContext()).displayImage(data.icon, mIcon);
        mLabel.setText(data.label);
        
        // INVISIBLE keeps the panel's space in the layout; the panel shows only when both icon and
        // label are non-empty.
        if (!isEmpty(data.icon) && !isEmpty(data.label)) {
            panel.setVisibility(View.VISIBLE);
        } else {
            panel.setVisibility(View.INVISIBLE);
        }

        mPkgsId = (data.pkgId != null) ? data.pkgId : "";
        LogUtil.verbose(TAG, this + " pkg id: " + mPkgsId);
    }
    
    private boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    @Override
    public void onAttached() {
    }

    @Override
    public void onUpdateAllApps(String id, ArrayList<AppInfo> apps) {
        // Updates for any other group are ignored, as are all updates before setData sets an id.
        if (mPkgsId == null || !mPkgsId.equals(id)) {
            return;
        }
        
        final ArrayList<AppInfo> tempApps = mTempAllApps;
        tempApps.clear();
        // addAll copies the elements into this view's own list, so the count reflects this
        // snapshot.
        tempApps.addAll(apps);
        changeHint(tempApps.size());
    }

    @Override
    public void onUpdateApps(String id, ArrayList<AppInfo> removedApps,
            ArrayList<AppInfo> addedApps) {
        if (mPkgsId == null || !mPkgsId.equals(id)) {
            return;
        }
        
        final ArrayList<AppInfo> tempApps = mTempAllApps;
        // removeAll drops every element equal to one in removedApps. For example, 5 apps with 1
        // removed and 2 added gives a hint of "(6)".
        tempApps.removeAll(removedApps);
        tempApps.addAll(addedApps);
        changeHint(tempApps.size());
    }

    @Override
    public void onDetached() {
        // Emptied on detach, so the list starts from nothing until the next full update.
        mTempAllApps.clear();
    }
    
    private void changeHint(final int count) {
        // A delay of 0 still queues the work, so the text is set later on the handler's thread
        // rather than inside the callback. Each Runnable captures the count at the time of its
        // call.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mHint.setText("(" + count + ")");
            }
        }, 0);
    }
}
