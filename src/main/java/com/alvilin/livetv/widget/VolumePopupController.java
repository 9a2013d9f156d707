/*
 * Shows a horizontal volume control in a popup at the top of the anchor's window and dismisses it
 * after five seconds without activity. The constructor inflates the view, scales its padding,
 * width and top offset with ViewScaler, and builds a non-focusable but touchable PopupWindow.
 * Volume changes, handled keys and touches on the control all go through showPopup, which restarts
 * the dismissal timer as Handler message 0. The handler dismisses the popup only if it is still
 * showing.
 */
package com.alvilin.livetv.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.doule.video.R;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.livevideo.widget.VolumeViewHorizontal;

public final class VolumePopupController implements VolumeViewHorizontal.OnVolumeTouchListener {

    private View mAnchor;
    
    private PopupWindow mPopup;

    /**
     * Vertical distance from the top of the window, from the scaled top-margin dimension.
     */
    private int mOffsetY;

    private VolumeViewHorizontal mVolumeView;

    public VolumePopupController(View anchor) {

        Context context = anchor.getContext();
        mVolumeView = (VolumeViewHorizontal) View.inflate(context, R.layout.volume_tv, null);
        // Touches on the control come back through onVolumeTouch, so touching it also keeps the
        // popup open.
        mVolumeView.setOnTouchCallback(this);

        Resources resource = context.getResources();
        int padding_left = ViewScaler.scaleWidthPixels((int) resource.getDimension(R.dimen.vs_paddingleft));

        int padding_top = ViewScaler.scaleHeightPixels((int) resource.getDimension(R.dimen.vs_paddingtop));

        mVolumeView.setPadding(padding_left, padding_top, padding_left, padding_top);

        int nWidth = ViewScaler.scaleWidthPixels((int) resource.getDimension(R.dimen.vs_width));

        mPopup = new PopupWindow(mVolumeView, nWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopup.setBackgroundDrawable(new BitmapDrawable());
        // Not focusable, so key events stay with the anchor's window, and the owner forwards them
        // through handleKeyDown and handleKeyUp.
        mPopup.setFocusable(false);
        mPopup.setTouchable(true);

        mOffsetY = ViewScaler.scaleHeightPixels((int) resource.getDimension(R.dimen.vs_margintop));
        
        mAnchor = anchor;
    }

    // shows the popup and hides it again after 5 seconds
    private void showPopup() {
        try {
            // If this throws, the exception is printed and the timer below is not restarted.
            mPopup.showAtLocation(mAnchor, Gravity.TOP, 0, mOffsetY);

            // Removing the pending message first leaves only one dismissal queued, so each call
            // pushes the hide back to five seconds after the latest activity.
            mHandler.removeMessages(0);
            mHandler.sendEmptyMessageDelayed(0, 5000);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void updateVolume(boolean isMedia, boolean up) {
        if (mVolumeView != null) {
            // Only up is used; isMedia is not read.
            mVolumeView.changeVolume(up, false);
            showPopup();
        }
    }

    public final boolean handleKeyDown(int keyCode, KeyEvent event) {
        // The popup appears only when the volume view consumes the key, and true tells the caller
        // the key was handled.
        if (mVolumeView != null && mVolumeView.onKeyDown(keyCode, event)) {
            showPopup();
            return true;
        }
        return false;
    }

    public final boolean handleKeyUp(int keyCode, KeyEvent event) {
        // Key-up events are forwarded but never show the popup or restart the timer.
        return mVolumeView != null ? mVolumeView.onKeyUp(keyCode, event) : false;
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    removeMessages(0);
                    try {
                        // The isShowing check skips dismissing a popup that is already closed.
                        if (mPopup != null && mPopup.isShowing()) {
                            mPopup.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    @Override
    public final void onVolumeTouch() {
        showPopup();
    }

}
