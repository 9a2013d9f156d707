/*
 * Shows one non-focusable, non-touchable text popup over an anchor view's window and dismisses it
 * 3 seconds after the latest show. A static instance is reused while it exists: each show call
 * swaps the anchor and text, shows the popup and restarts the dismiss timer. When the dismiss
 * message runs, it clears the static instance if that instance is still this popup, so the next
 * show builds a fresh one. cancel posts an immediate dismiss and drops the static reference.
 */
package com.alvilin.common.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.doule.video.R;

public final class ToastPopup {

    private PopupWindow mPopup;
    private View mAnchorView;
    private int mYOffset;
    
    private static ToastPopup sInstance;
    private TextView mToastText;
    
    /**
     * A Handler built with no arguments binds to the Looper of the constructing thread, so a popup
     * has to be created on a thread that has one, and dismissal runs on that thread.
     */
    private Handler mDismissHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
            case 0:
                removeMessages(0);
                // The static slot is cleared only if it still holds this popup. After cancel() and
                // a new show() have made a different instance, a late message from the old popup
                // leaves the new one in place.
                if (sInstance == ToastPopup.this) {
                    sInstance = null;
                }
                
                // Exceptions from dismissing are printed and swallowed, so the handler still
                // completes.
                try {
                    if (null != mPopup && mPopup.isShowing()) {
                        mPopup.dismiss();
                    }
                } catch (Exception e) {
                	e.printStackTrace();
                }
                
                break;
                
            default: break;
            }
        }
    };
    
    private ToastPopup(View anchor, String text) {
        Context context = anchor.getContext();
        // The root of the toast layout must be a TextView or this cast fails. Padding and layout
        // scaling are applied once, here, and never again for this instance.
        mToastText = (TextView) View.inflate(context, R.layout.alvilin_toast, null);
        ViewScaler.scalePadding(mToastText);
        ViewScaler.scaleLayoutIndependently(mToastText);
        
        mPopup = new PopupWindow(mToastText,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopup.setBackgroundDrawable(new BitmapDrawable());
        // With focus and touch turned off, key and touch input keep going to the window under the
        // toast.
        mPopup.setFocusable(false);
        mPopup.setTouchable(false);
        // The offset is read in device pixels and then rescaled by scaleHeightPixels, which
        // converts it to dp and multiplies by the short-side factor.
        mYOffset = (int)context.getResources().getDimension(R.dimen.toast_y_offset);
        mYOffset = ViewScaler.scaleHeightPixels(mYOffset);
        
        updateContent(anchor, text);
    }
    
    private void scheduleDismiss(int delay) {
        // Removing the pending message first means only the most recent delay counts, so repeated
        // shows extend the time on screen.
        mDismissHandler.removeMessages(0);
        mDismissHandler.sendEmptyMessageDelayed(0, delay);
    }

    private PopupWindow showPopup() {
        try {
            // The anchor only supplies the window. The popup is centered in that window and then
            // moved mYOffset pixels down.
            mPopup.showAtLocation(mAnchorView,
                    Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL,
                    0, mYOffset);
            scheduleDismiss(3000);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return mPopup;
    }

    private void updateContent(View anchor, String text) {
        mAnchorView = anchor;

        mToastText.setText(text);
    }

    /**
     * Calls made before it is dismissed reuse the popup and only swap anchor and text; the view stays inflated from the
     * first anchor's context.
     */
    public static PopupWindow show(View anchor, String text) {
        if (null == sInstance) {
            sInstance = new ToastPopup(anchor, text);
        } else {
            // A live instance keeps the view inflated from the first anchor's context.
            sInstance.updateContent(anchor, text);
        }
        return sInstance.showPopup();
    }
    
    public static void cancel() {
        if (null != sInstance) {
            // A zero delay still posts the dismiss to the handler's queue rather than running it
            // now. Because the reference is nulled here, the handler's identity check finds no
            // match, and a show() made before the message runs creates a new instance.
            sInstance.scheduleDismiss(0);
            sInstance = null;
        }
    }

    public static PopupWindow show(View anchor, int resourceId) {
        // The resource id is resolved through the anchor's context.
        String text = anchor.getContext().getString(resourceId);
        return show(anchor, text);
    }
}
