/*
 * A translucent, untitled confirmation dialog for upgrades, with a title, a message, an OK button
 * and an optional Cancel button. The constructor inflates the layout at a scaled width, binds the
 * four views and gives OK the initial focus. Callers then fill in the text and click listeners
 * through the setters. AppSettings.upgradDialogCancelButtonConfig is read once at construction to
 * decide whether Cancel is shown, and when Cancel is hidden the OK button gets its own margins so
 * it can stand alone.
 */
package com.alvilin.launcher.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.config.AppSettings;
import com.alvilin.common.widget.ViewScaler;

public class UpgradeDialog extends Dialog{

    private TextView mTitle;

    private TextView mInfo;

    private Button mOkeyButton;

    private Button mCancelButton;

    public UpgradeDialog(Context context) {
        super(context, R.style.TranslucentNoTitle);
        init();
    }

    private void init(){
        // The dimension is truncated to whole pixels and then scaled by ViewScaler. Only the width
        // is fixed, because the height wraps the content.
        final int width = ViewScaler.scaleWidthPixels((int)(getContext().getResources()
                .getDimension(R.dimen.upgrade_dialog_with)));
        setContentView(View.inflate(getContext(), R.layout.upgrade_dialog_layout, null),
                new ViewGroup.LayoutParams(
                        width,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        mTitle = (TextView) findViewById(R.id.title);
        mInfo = (TextView) findViewById(R.id.info);
        mOkeyButton = (Button) findViewById(R.id.okey_button);
        mCancelButton = (Button) findViewById(R.id.cancel_button);

        // OK is made focusable even in touch mode and asks for focus, so it holds focus as soon as
        // the dialog opens.
        mOkeyButton.setFocusable(true);
        mOkeyButton.setFocusableInTouchMode(true);
        mOkeyButton.requestFocus();

        // Only the value 1 shows Cancel. Any other value hides it with GONE, which removes its
        // space, and then resets OK's left, right and bottom margins from dimension resources.
        if(AppSettings.upgradDialogCancelButtonConfig == 1){
            mCancelButton.setVisibility(View.VISIBLE);
        }else{
            mCancelButton.setVisibility(View.GONE);
            // This cast requires OK's parent in upgrade_dialog_layout to be a LinearLayout.
            LinearLayout.LayoutParams oldLayout =
                    (LinearLayout.LayoutParams) mOkeyButton.getLayoutParams();
            int leftMargin = (int) getContext().getResources()
                    .getDimension(R.dimen.upgrade_dialog_left_padding);
            int rightMargin = (int) getContext().getResources()
                    .getDimension(R.dimen.upgrade_dialog_right_padding);
            int bottomMargin = (int) getContext().getResources()
                    .getDimension(R.dimen.upgrade_dialog_button_bottom_margin);
            oldLayout.leftMargin = leftMargin;
            oldLayout.rightMargin = rightMargin;
            oldLayout.bottomMargin = bottomMargin;
            // Setting the params again makes the changed margins take effect in layout.
            mOkeyButton.setLayoutParams(oldLayout);
        }
    }

    public void setDialogTitle(int resid){
        mTitle.setText(resid);
    }

    public void setDialogTitle(String text){
        mTitle.setText(text);
    }

    public void setInfo(String text){
        mInfo.setText(text);
    }

    public void setInfo(int resid){
        mInfo.setText(resid);
    }

    public void setOkeyAndCancelListener(android.view.View.OnClickListener okeyListener,
            android.view.View.OnClickListener cancelListener){
        // A null listener leaves that button's current listener unchanged instead of clearing it.
        if(okeyListener != null)
            mOkeyButton.setOnClickListener(okeyListener);
        if(cancelListener != null)
            mCancelButton.setOnClickListener(cancelListener);
    }

    public void setOkeyButtonTitle(int resid){
        mOkeyButton.setText(resid);
    }

    public void setCancelButtonTitle(int resid){
        mCancelButton.setText(resid);
    }
}
