/*
 * A text view that cycles through display names, each paired with a stored value, when the D-pad
 * left/right keys are pressed or the left/right half of the view is touched. setNamesAndValues
 * installs the arrays and clears the selection. setCurrentValue, onPressed and onClick all route
 * through the private setCurrentValue, which shows the matching name and notifies the
 * ValueChangeListener. The press flags and the single-value flag feed getBGDrawableState, which
 * drawableStateChanged applies to the background as custom state attributes.
 */
package com.alvilin.launcher.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import com.doule.video.R;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.widget.ScaleTextView;

public class MultiValueText extends ScaleTextView implements View.OnClickListener, 
        View.OnFocusChangeListener {
    private static final String TAG = "MultiValueText";
    
    private static final int[] STATE_EDITABLE_LEFT = 
            {R.attr.editable, R.attr.pressed_left};
    private static final int[] STATE_EDITABLE_RIGHT = 
            {R.attr.editable, R.attr.pressed_right};
    private static final int[] STATE_EDITABLE = {R.attr.editable};
    private static final int[] STATE_SINGLE_VALUE = {R.attr.single_value};
    private static final int[] STATE_NORMAL = {};
    
    private static final int INVALID_INDEX = -1;

    /**
     * Index into mNames/mValues of the entry shown; it stays -1 until a value is selected.
     */
    private int mCurrValIndex = INVALID_INDEX;
    private String[] mNames;
    private String[] mValues;
    private boolean mEditable = true;
    private boolean mPressedLeft = false;
    private boolean mPressedRight = false;
    private ValueChangeListener mValueChangeListener;
    private String mCurrVal;
    private boolean mSingleValue = false;
    
    // 触摸按下后只处理一次，直到ACTION_UP或ACTION_CANCEL到达
    private boolean mKeyDown = false;

    public MultiValueText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnClickListener(this);
        setOnFocusChangeListener(this);
    }
    
    public MultiValueText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Sets the background's state from getBGDrawableState instead of the view's standard states,
     * so the background selector reacts to the editable, pressed_left, pressed_right and
     * single_value attributes.
     */
    @Override
    protected void drawableStateChanged() {
        Drawable bgDrawable = getBackground();
        if (bgDrawable != null && bgDrawable.isStateful()) {
            bgDrawable.setState(getBGDrawableState());
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mEditable) {
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Every action other than ACTION_UP counts as a press, so each key repeat steps
                // one more entry. Returning true consumes the key, so left and right do not move
                // focus away from this view.
                return onPressed(true, event.getAction() != KeyEvent.ACTION_UP);
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return onPressed(false, event.getAction() != KeyEvent.ACTION_UP);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // super.onTouchEvent keeps normal click handling, so onClick runs on a tap; only touches
        // it accepts are turned into value steps.
        if (super.onTouchEvent(event)) {
            if (mEditable) {
                int action = event.getAction();
                switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // ACTION_MOVE also lands here, but the flag lets only the first event of a
                    // gesture step the value.
                    if (mKeyDown) return true;
                    mKeyDown = true;
                    int x = (int) event.getX();
                    // The left half steps backward and the right half steps forward, with the
                    // midpoint going left: with width 200, x = 100 takes the left branch.
                    if (x >= 0 && x <= getWidth() / 2) {
                        onPressed(true, true);
                    } else if (x >= getWidth() / 2 && x <= getWidth()) {
                        onPressed(false, true);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mKeyDown = false;
                    // Release clears both press highlights; because pressed is false, no value
                    // changes.
                    onPressed(false, false);
                    break;
                }
            }
            return true;
        }
        return false;
    }
    
    public void setOnValueChangeListener(ValueChangeListener l) {
        mValueChangeListener = l;
    }
    
    public void setNamesAndValues(String[] names, String[] values) {
        mNames = names;
        mValues = values;
        mCurrVal = null;
        mCurrValIndex = INVALID_INDEX;

        // Zero or one name leaves nothing to cycle, so the view is marked single-valued, its text
        // fades and onPressed ignores presses.
        if (mNames == null || mNames.length <= 1) {
            mSingleValue = true;
        } else {
            mSingleValue = false;
        }
        setSingleValue(mSingleValue);
        
        refreshDrawableState();
    }
    
    public void setCurrentValue(String val) {
        setCurrentValue(true, false, val);
    }
    
    /**
     * With no selection the index is -1, so the out-of-bounds exception is swallowed and null is
     * returned.
     */
    public String getCurrentValue() {
        String currVal = null;
        try {
            currVal = mValues[mCurrValIndex];
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        return currVal;
    }
    
    /**
     * check turns on array validation; forceRefresh notifies the listener even when val equals the
     * current value.
     */
    private void setCurrentValue(boolean check, boolean forceRefresh, String val) {
        if (val == null) {
            val = "";
        }
        
        String[] names = mNames;
        String[] values = mValues;
        
        if (check && !check(names, values)) {
            throw new IllegalArgumentException("Invalid names and values in MultiValueText.");
        }
        
        int index = INVALID_INDEX;
        // Because the search runs from the end, the last matching entry wins when values are
        // duplicated; a null val is matched as the empty string.
        for (int i = values.length - 1; i>=0; i--) {
            if (values[i].equals(val)) {
                index = i;
                break;
            }
        }
        
        if (index >= 0) {
            setText(names[index]);
            // 如果该属性动态刷新，则强行刷新
            if (forceRefresh || !val.equals(mCurrVal)) {
                if (mValueChangeListener != null) {
                    // The listener is called before mCurrVal is updated, so it receives the
                    // previous value (null on the first selection) and the new one; parent is
                    // always null here.
                    mValueChangeListener.onValueChange(null, this, mCurrVal, val);
                }
            }
            mCurrVal = val;
            mCurrValIndex = index;
        } else {
            // values中没有找到此值，则设定为第一个值
            LogUtil.warn(TAG, "MultiValueText can't find val: " + val);
            String defVal = values[0];
            // The fallback recurses with forceRefresh true, so the listener is told about the
            // first value even if it already equals mCurrVal.
            setCurrentValue(false, true, defVal);
        }
    }
    
    /**
     * Single-value takes priority over everything, then a held left press, then a held right
     * press, then plain editable.
     */
    private int[] getBGDrawableState() {
        if (mSingleValue) {
            return STATE_SINGLE_VALUE;
        } else if (mEditable) {
            if (mPressedLeft) {
                return STATE_EDITABLE_LEFT;
            } else if (mPressedRight) {
                return STATE_EDITABLE_RIGHT;
            }
            return STATE_EDITABLE;
        }
        return STATE_NORMAL;
    }
    
    private void setSingleValue(boolean singleValue) {
        if (singleValue) {
            setTextColor(getResources().getColor(R.color.settings_font_color_fade));
        } else {
            setTextColor(getResources().getColor(R.color.settings_font_color));
        }
    }
    
    private boolean onPressed(boolean left, boolean pressed) {
        if (!mSingleValue) {
            String[] names = mNames;
            String[] values = mValues;
            int len = names.length;
            int index = mCurrValIndex;
            
            // Steps wrap around: with 3 entries, left from index 0 (or from -1, no selection) goes
            // to 2, and right from 2 goes to 0 while right from -1 goes to 0.
            if (pressed && len > 1) {
                if (left) {
                    int nextIndex = index <=0 ? len - 1 : index - 1;
                    setCurrentValue(false, false, values[nextIndex]);
                } else {
                    int nextIndex = (index + 1) >= len ? 0 : index + 1;
                    setCurrentValue(false, false,  values[nextIndex]);
                }
            }
            
            // Only one side can show as pressed, so pressing one clears the other.
            if (left) {
                mPressedLeft = pressed;
                mPressedRight = false;
            } else {
                mPressedLeft = false;
                mPressedRight = pressed;
            }
            
            if (pressed) {
                playSoundEffect(SoundEffectConstants.CLICK);
            }
            
            refreshDrawableState();
        }
        return true;
    }
    
    /**
     * Returns true only when both arrays exist, have equal length and are non-empty.
     */
    private boolean check(String[] names, String[] values) {
        return (names != null && values != null
                && names.length == values.length && names.length > 0);
    }

    @Override
    public void onClick(View v) {
        // A click before any value is set selects the first entry and notifies the listener.
        if (mCurrValIndex == INVALID_INDEX && check(mNames, mValues)) {
            LogUtil.warn(TAG, "MultiValueText has not set default value.");
            setCurrentValue(false, true, mValues[0]);
        }
        refreshDrawableState();
    }

    public static interface ValueChangeListener {
        void onValueChange(View parent, View view, String oldVal, String newVal);
    }

    // 失去焦点时刷新背景状态
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus && mEditable) {
            refreshDrawableState();
        }
    }
}
