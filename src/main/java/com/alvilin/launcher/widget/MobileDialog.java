/*
 * Shows a fixed-width message dialog with a title, an info text and a single confirm button, which
 * the back key cannot close. The constructor inflates the layout and finds the three views, so the
 * setters work right after construction and before show().
 */
package com.alvilin.launcher.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.widget.ViewScaler;

public class MobileDialog extends Dialog {
    private TextView mTitle;
    private TextView mInfo;
    private Button mOkeyButton;

    public MobileDialog(Context context) {
        super(context, R.style.TranslucentNoTitle);
        init();
    }
    
    private void init() {
        // The width comes from a dimension resource scaled by ViewScaler for the current screen;
        // the height wraps the content.
        int width = ViewScaler.scaleWidthPixels(
                (int)getContext().getResources().getDimension(R.dimen.mobile_dialog_width));
        setContentView(View.inflate(getContext(), R.layout.mobile_dialog_layout, null), 
                new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        
        mTitle = (TextView)findViewById(R.id.title);
        mInfo = (TextView)findViewById(R.id.info);
        mOkeyButton = (Button)findViewById(R.id.okey_button);
        // Making the button focusable in both key and touch mode and requesting focus puts a D-pad
        // or remote OK press on it as soon as the dialog shows.
        mOkeyButton.setFocusable(true);
        mOkeyButton.setFocusableInTouchMode(true);
        mOkeyButton.requestFocus();
        mOkeyButton.requestFocusFromTouch();
        
        setCancelable(false);
    }
    
    public void setDialogTitle(int resId) {
        mTitle.setText(resId);
    }
    
    public void setDialogTitle(String title) {
        mTitle.setText(title);
    }
    
    public void setInfo(int resId) {
        mInfo.setText(resId);
    }
    
    public void setInfo(String info) {
        mInfo.setText(info);
    }
    
    public void setOkeyButtonTitle(int resId) {
        mOkeyButton.setText(resId);
    }
    
    public void setOkeyButtonTitle(String title) {
        mOkeyButton.setText(title);
    }
    
    /**
     * A null listener is ignored, so an earlier listener stays attached. The button does not
     * dismiss the dialog by itself, so the listener has to do that if it is wanted.
     */
    public void setOkeyListener(View.OnClickListener l) {
        if (l != null) {
            mOkeyButton.setOnClickListener(l);
        }
    }
}
