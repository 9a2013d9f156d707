/*
 * A text view that shows the app's version name and switches to a download-progress display when
 * broadcasts arrive. While attached, it registers one receiver for two actions. A progress
 * broadcast applies the green icon styling once and then rewrites the text with the progress
 * value. A remove broadcast restores the plain white version text. Margins from XML are scaled
 * once on the first attach, after onFinishInflate marks them as pending.
 */
package com.alvilin.launcher.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.doule.video.R;
import com.alvilin.common.Launcher;
import com.alvilin.common.widget.ScaleTextView;
import com.alvilin.common.widget.ViewScaler;

public class VersionText extends ScaleTextView {
    /**
     * True while the icon and green colour are applied, so repeated progress broadcasts only
     * change the text and do not reapply the styling.
     */
    private boolean mDownloadState = false;
    /**
     * Set in onFinishInflate and cleared on the first attach, so a detach and reattach never
     * scales the margins twice.
     */
    private boolean mScaleMarginsPending = false;
    /**
     * Static, so the icon is loaded and its bounds are scaled only once, then shared by all
     * instances. setCompoundDrawables draws with the drawable's existing bounds.
     */
    private static Drawable sLeftIcon;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("doule.intent.action.REMOVE_PROGRESS_CHANGE".equals(action)) {
                changeToDefaultState();
            } else if ("doule.intent.action.APK_DOWNLOAD_PROGRESS_CHANGE".equals(action)) {
                // The "progress" extra is passed as-is into the R.string.download_progress format.
                refreshPregress(intent.getStringExtra("progress"));
            }
        }
    };

    public VersionText(Context context) {
        super(context);
    }

    public VersionText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VersionText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mScaleMarginsPending) {
            mScaleMarginsPending = false;
            final ViewGroup.LayoutParams params = getLayoutParams();
            // Only RelativeLayout params are adjusted. The bottom margin is scaled by height and
            // the right margin by width, and the other margins are left as they are.
            if (params instanceof RelativeLayout.LayoutParams) {
                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) params;
                layoutParams.bottomMargin = ViewScaler
                        .scaleHeightPixels(layoutParams.bottomMargin);
                layoutParams.rightMargin = ViewScaler
                        .scaleWidthPixels(layoutParams.rightMargin);
                setLayoutParams(layoutParams);
            }
        }
        // Every attach resets the text to the version name and registers the receiver again,
        // balancing the unregister done on detach.
        setText(Launcher.versionName);
        registerReceiver();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering happens before super, and any exception, such as one for a receiver that
        // was never registered, is printed and swallowed.
        unregisterReceiver();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Layout params are not set yet; the XML margins are scaled on the first attach.
        mScaleMarginsPending = true;
    }

    public void changeToDefaultState() {
        // Clears the icon and its padding, then restores the white colour and the version text. If
        // an exception is swallowed partway, the view may keep some of the download styling.
        try {
            setCompoundDrawables(null, null, null, null);
            setTextColor(getResources().getColor(R.color.white_1));
            setCompoundDrawablePadding(0);
            setText(Launcher.versionName);
            mDownloadState = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void changeToDownloadState() {
        if(!mDownloadState){
            if (sLeftIcon == null) {
                sLeftIcon = getResources().getDrawable(R.drawable.download_icon);
                ViewScaler.scaleDrawableBounds(sLeftIcon);
            }
            setCompoundDrawables(sLeftIcon, null, null, null);
            setTextColor(getResources().getColor(R.color.green_download));
            // The padding dimension is truncated to whole pixels and then scaled by width,
            // matching the icon's scaled bounds.
            int padding = (int) getResources().getDimension(
                    R.dimen.upgrade_download_icon_padding);
            padding = ViewScaler.scaleWidthPixels(padding);
            setCompoundDrawablePadding(padding);
            mDownloadState = true;
        }
    }

    private void refreshPregress(String downloadPregress){
        try {
            // The styling is applied only on the first progress broadcast after the default state.
            // Every call replaces the text.
            changeToDownloadState();
            setText(getResources().getString(R.string.download_progress, downloadPregress));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void registerReceiver() {
        try {
            // Both actions share one filter, so the single receiver handles both. It is registered
            // on the view's context.
            IntentFilter filter = new IntentFilter(
                    "doule.intent.action.APK_DOWNLOAD_PROGRESS_CHANGE");
            filter.addAction("doule.intent.action.REMOVE_PROGRESS_CHANGE");
            getContext().registerReceiver(mReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unregisterReceiver() {
        try {
            getContext().unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
