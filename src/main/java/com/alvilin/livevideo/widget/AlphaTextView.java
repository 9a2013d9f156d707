/*
 * A text view that fades its alpha with AlphaAnimation as focus and selection change, using a
 * duration, alphas and colours read from XML attributes. mCurrentAlpha holds the alpha the last
 * animation ended on, so each new animation starts from there. Focus outranks selection: on focus
 * change, a focused view goes to the focus alpha, a selected one to the select alpha, otherwise
 * the default alpha. mIsShieldFocus makes focus changes do nothing until the view is selected
 * again.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.doule.video.R;
import com.alvilin.common.widget.ScaleTextView;

public class AlphaTextView extends ScaleTextView {
    private boolean mIsShieldFocus;
    private int mDuration = 100;
    private float mDefaultAlpha = 0.27f;
    private float mSelectAlpha = 1.0f;
    private float mFocusAlpha = 1.0f;
    /**
     * -1 means no animation has run yet; the first focus or selection change replaces it with
     * mDefaultAlpha as the start value.
     */
    private float mCurrentAlpha = -1.0f;
    private int mDefaultColor = 0xFF000000;
    private int mFocusColor = 0xFFFFFFFF;

    public AlphaTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlphaTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    public AlphaTextView(Context context) {
        this(context, null, 0);
    }

    private void initView(Context context, AttributeSet attrs) {
        if(attrs != null) {
            TypedArray typedArray = null;
            try {
                // Each attribute that is absent keeps the field's initializer value, for example a
                // 100 ms duration and a default alpha of 0.27.
                typedArray = context.obtainStyledAttributes(attrs, R.styleable.AlphaTextView);
                mDuration = typedArray.getInt(R.styleable.AlphaTextView_alphaDuration, mDuration);
                mDefaultAlpha = typedArray.getFloat(R.styleable.AlphaTextView_defaultAlpha, mDefaultAlpha);
                mSelectAlpha = typedArray.getFloat(R.styleable.AlphaTextView_selectAlpha, mSelectAlpha);
                mFocusAlpha = typedArray.getFloat(R.styleable.AlphaTextView_focusAlpha, mFocusAlpha);
                mDefaultColor = typedArray.getColor(R.styleable.AlphaTextView_defaultColor, mDefaultColor);
                mFocusColor = typedArray.getColor(R.styleable.AlphaTextView_focusColor, mFocusColor);
            } finally {
                if (typedArray != null) {
                    typedArray.recycle();
                }
            }
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Starts with the default colour; once focus or selection is first handled, the text turns
        // white and alpha does the dimming.
        setTextColor(mDefaultColor);
    }

    @Override
    public void onFocusChanged(boolean focused, int direction,
            Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!mIsShieldFocus) {
            setTextColor(0xFFFFFFFF);
            
            // With default values, the first focus animates from 0.27 to 1.0.
            if(mCurrentAlpha == -1.0f)
                mCurrentAlpha = mDefaultAlpha;
            
            Animation alpha;
            if (focused) {
                alpha = new AlphaAnimation(mCurrentAlpha, mFocusAlpha);
                mCurrentAlpha = mFocusAlpha;
            } else if (isSelected()) {
                alpha = new AlphaAnimation(mCurrentAlpha, mSelectAlpha);
                mCurrentAlpha = mSelectAlpha;
            } else {
                alpha = new AlphaAnimation(mCurrentAlpha, mDefaultAlpha);
                mCurrentAlpha = mDefaultAlpha;
            }
            alpha.setDuration(mDuration);
            // fillAfter together with fillEnabled keeps the view at the end alpha after the
            // animation stops; without them it would jump back to full opacity.
            alpha.setFillAfter(true);
            alpha.setFillEnabled(true);
            startAnimation(alpha);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if(mCurrentAlpha == -1.0f) {
            setTextColor(0xFFFFFFFF);
            mCurrentAlpha = mDefaultAlpha;
        }
        // While focused, a selection change does not animate and mCurrentAlpha is left alone, so
        // the focus alpha stays.
        if(!isFocused()){
            Animation alpha;
            if (selected) {
                alpha = new AlphaAnimation(mCurrentAlpha, mSelectAlpha);
                mCurrentAlpha = mSelectAlpha;
            } else {
                alpha = new AlphaAnimation(mCurrentAlpha, mDefaultAlpha);
                mCurrentAlpha = mDefaultAlpha;
            }
            alpha.setDuration(mDuration);
            alpha.setFillAfter(true);
            alpha.setFillEnabled(true);
            startAnimation(alpha);
        }
        
        // Selecting the view lifts the focus shield; deselecting leaves it as it was.
        if(selected) {
            mIsShieldFocus = false;
        }
    }
    
    public void setIsShieldFocus(boolean isShield){
        mIsShieldFocus = isShield;
    }
    
    public boolean isShieldFocus(){
        return mIsShieldFocus;
    }
}
