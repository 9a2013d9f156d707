/*
 * Text view that shows APK download progress received through broadcasts. It registers a receiver
 * when attached to a window and unregisters it on detach, so updates arrive only while it is on
 * screen. A progress broadcast makes the view visible and formats the "progress" string extra into
 * the download_progress resource. A remove broadcast hides the view with GONE.
 */
package com.alvilin.livetv.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.View;

import com.doule.video.R;
import com.alvilin.common.widget.ScaleTextView;

public class DownLoadProgressView extends ScaleTextView {

    public DownLoadProgressView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public DownLoadProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DownLoadProgressView(Context context) {
        super(context);
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the unregister in onDetachedFromWindow, so the context does not keep this
        // receiver after the view leaves its window.
        registerReceiver();
    }

    @Override
    protected void onDetachedFromWindow() {
        unregisterReceiver();
        super.onDetachedFromWindow();
    }
    
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            
            if ("doule.intent.action.APK_DOWNLOAD_PROGRESS_CHANGE".equals(action)) {
                
                // The progress arrives as a string and is passed unchanged into the format
                // resource.
                String progress = intent.getStringExtra("progress");
                
                refreshPregress(progress);
                
            } else if ("doule.intent.action.REMOVE_PROGRESS_CHANGE".equals(action)) {
                
               setVisibility(View.GONE);
            }
        }
        
    };
    
    
    private void registerReceiver() {
        try {
            IntentFilter filter = new IntentFilter("doule.intent.action.APK_DOWNLOAD_PROGRESS_CHANGE");
            filter.addAction("doule.intent.action.REMOVE_PROGRESS_CHANGE");
            
            // Registered on the view's context; a failure is printed and swallowed so attaching
            // still completes.
            getContext().registerReceiver(mReceiver, filter);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void unregisterReceiver() {
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which the catch absorbs.
            getContext().unregisterReceiver(mReceiver);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void refreshPregress(String progress) {
        
        try {
            
            // Each progress update re-shows the view after a remove broadcast has hidden it.
            if (getVisibility() != View.VISIBLE) {
                setVisibility(View.VISIBLE);
            }
            
            setText(getResources().getString(R.string.download_progress, progress));
        } catch (Exception e) {
            e.printStackTrace();
            
        }
    }
}
