/*
 * Runs a tip dialog layout in which a check box gates a pair of yes/no buttons. The buttons stay
 * unclickable, unfocusable and disabled until the box is checked. After inflation the check box
 * takes focus, and a shadow image follows that focus. The background bitmap is decoded here and
 * later freed by recycle. Clicks from all three children go to one caller-supplied listener, which
 * must call onCheckTextViewClick itself for the box to toggle.
 */
package com.alvilin.launcher.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.doule.video.R;
import com.alvilin.common.widget.ScaleCheckedTextView;
import com.alvilin.common.widget.ScaleLayoutParamsRelativeLayout;
import com.alvilin.launcher.util.ItemLinkUtil;

public class SplashTipView extends ScaleLayoutParamsRelativeLayout implements View.OnFocusChangeListener {

    private Button mYesButton;
    private Button mNoButton;
    private ScaleCheckedTextView mCheckTextView;
    private ImageView mShadowView;
    private ImageView mBackgroundView;

    public SplashTipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SplashTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SplashTipView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mYesButton = (Button) findViewById(R.id.read_tip_yes);
        mNoButton = (Button) findViewById(R.id.read_tip_no);
        mCheckTextView = (ScaleCheckedTextView) findViewById(R.id.checkbox);
        mShadowView = (ImageView) findViewById(R.id.check_buttom_shadow);
        
        // The shadow under the check box tracks its focus through onFocusChange below.
        mCheckTextView.setOnFocusChangeListener(this);
        mCheckTextView.requestFocus();
        
        mBackgroundView = (ImageView) findViewById(R.id.background);
        mBackgroundView.setImageDrawable(new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.splash_tip_bg)));
        
        // Buttons start disabled, then the toggle below flips the box. If the layout inflates it
        // unchecked, it ends checked, the buttons are enabled and focus moves to Yes.
        disableButtons(true);

        onCheckTextViewClick();
    }

    public void setOnClickListenerForChilds(View.OnClickListener l) {
        mYesButton.setOnClickListener(l);
        mNoButton.setOnClickListener(l);
        mCheckTextView.setOnClickListener(l);
    }
    
    /**
     * Toggles the box and derives the button state from the new value: checked enables both
     * buttons, unchecked disables them.
     */
    public void onCheckTextViewClick() {
        mCheckTextView.toggle();
        boolean checked = mCheckTextView.isChecked();
        disableButtons(!checked);
    }

    private void disableButtons(boolean disable) {
        if (disable) {
            mYesButton.setClickable(false);
            mYesButton.setFocusable(false);
            mYesButton.setEnabled(false);
            mNoButton.setClickable(false);
            mNoButton.setFocusable(false);
            mNoButton.setEnabled(false);
        } else {
            mYesButton.setClickable(true);
            mYesButton.setFocusable(true);
            mYesButton.setEnabled(true);
            mNoButton.setClickable(true);
            mNoButton.setFocusable(true);
            mNoButton.setEnabled(true);

            // Moves focus onto Yes whenever the buttons are enabled, so the check box loses focus
            // and its shadow hides.
            mYesButton.requestFocus();
        }
    }

    public void recycle() {
        Drawable drawable = mBackgroundView.getDrawable();
        // The image is detached before its bitmap is freed, so the view never draws a recycled
        // bitmap. The background stays empty after this call.
        mBackgroundView.setImageDrawable(null);
        ItemLinkUtil.recycleDrawable(drawable);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            mShadowView.setVisibility(View.VISIBLE);
        } else {
            mShadowView.setVisibility(View.GONE);
        }
    }

}
