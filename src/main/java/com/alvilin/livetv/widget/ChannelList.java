/*
 * Header bar of the channel list that turns touches, clicks and D-pad keys on its left and right
 * arrows into ArrowListener callbacks and pressed-state visuals. onFinishInflate must run before
 * any input, because it looks up both arrow views and the top layout and attaches the click and
 * touch handlers. Touches on the top layout are split at half of this view's width, keys only
 * toggle pressed state, and clicks on the arrow views fire the listener. With no listener set,
 * only the visuals change.
 */
package com.alvilin.livetv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.doule.video.R;
import com.alvilin.common.widget.ScaleLayoutParamsLinearLayout;

/**
 * 频道列表
 *
 */
public class ChannelList extends ScaleLayoutParamsLinearLayout implements View.OnClickListener {
    /**
     * The inflated layout must contain arrow_left and arrow_right; both are dereferenced right
     * after lookup.
     */
    private View mArrowLeft,  mArrowRight;
    private RelativeLayout mTopLayout;
    private ArrowListener mArrowListener;
    
    public ChannelList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public ChannelList(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mArrowLeft = findViewById(R.id.arrow_left);
        mArrowRight = findViewById(R.id.arrow_right);
        
        mArrowLeft.setOnClickListener(this);
        mArrowRight.setOnClickListener(this);
        
        mTopLayout = (RelativeLayout) findViewById(R.id.channel_top_layout);
        // The split uses this ChannelList's width, not the top layout's: with width 300, x=100 is
        // left and x=150 or more is right.
        mTopLayout.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float eventX = event.getX();
                int action = event.getAction();
                int width = getWidth();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // width / 2 is integer division, so width 301 splits at 150.
                        if (eventX >= 0 && eventX < width / 2) {
                            mArrowLeft.setPressed(true);
                            mArrowRight.setPressed(false);
                            if (mArrowListener != null) {
                                mArrowListener.onLeftArrowClick();
                            }
                            
                            // Returning true for the DOWN keeps the top layout receiving the rest
                            // of this gesture.
                            return true;
                        } else if (eventX >= width / 2 && eventX < width) {
                            mArrowLeft.setPressed(false);
                            mArrowRight.setPressed(true);
                            if (mArrowListener != null) {
                                mArrowListener.onRightArrowClick();
                            }
                            
                            return true;
                        }

                        // A touch with negative x or at or beyond the width is not consumed and
                        // fires no callback.
                        return false;

                    case MotionEvent.ACTION_UP:
                    // Any move clears both highlights, so a pressed arrow stays lit only until the
                    // finger moves or lifts.
                    case MotionEvent.ACTION_MOVE:
                        mArrowLeft.setPressed(false);
                        mArrowRight.setPressed(false);
                        return false;
                    default:
                        return false;
                }

            }
        });
    }
    
    /**
     * Clears only the arrow matching the released key; the event still reaches the superclass.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                mArrowLeft.setPressed(false);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                mArrowRight.setPressed(false);
                break;
            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }
    
    /**
     * Only changes visuals; these keys fire no ArrowListener callback here.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                mArrowLeft.setPressed(true);
                mArrowRight.setPressed(false);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                mArrowLeft.setPressed(false);
                mArrowRight.setPressed(true);
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    public void onClick(View v) {
        // Dispatches by view id, so only the two arrow views registered in onFinishInflate trigger
        // callbacks.
        switch (v.getId()) {
            case R.id.arrow_left:
                if (mArrowListener != null) {
                    mArrowListener.onLeftArrowClick();
                }
                break;
            case R.id.arrow_right:
                if (mArrowListener != null) {
                    mArrowListener.onRightArrowClick();
                }
                break;
            default:
                break;
        }
    }
    
    
    public interface ArrowListener {
        public void onLeftArrowClick();
        public void onRightArrowClick();
    }
    
    /**
     * Takes effect from the next touch or click; passing null silences callbacks.
     */
    public void setArrowListener(ArrowListener listener) {
        mArrowListener = listener;
    }
}
