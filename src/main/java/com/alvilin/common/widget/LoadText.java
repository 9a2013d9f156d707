/*
 * Text view that can animate loading dots: while animation is on, a handler appends a dot every
 * 400 ms up to three, then removes them and starts over. setText with a flag resets the cycle,
 * hide stops it, and show restarts it if the last setText enabled animation. The handler is
 * created in onFinishInflate, so setText, hide and show need inflation to have finished.
 */
package com.alvilin.common.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class LoadText extends ScaleTextView {

    private final String CHAR = ".";
    private final int DELAYED = 400;
    private final int MAX_LENGTH = 3;

    private int mCurrentLength;

    private Handler mHandler;
    private boolean isAnimation = true;

    public LoadText(Context context) {
        super(context);
    }

    public LoadText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    private void init() {
        // A Handler built without a looper uses the looper of the thread running onFinishInflate,
        // so ticks and text changes stay on that thread.
        mHandler = new Handler() {
            @Override
            public final void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Clearing pending ticks first keeps a single tick chain alive even if show or
                // setText queued another one.
                removeMessages(0);
                // Once the view or an ancestor is not shown the chain ends without rescheduling;
                // show starts it again.
                if (isShown()) {
                    update();
                    sendEmptyMessageDelayed(0, DELAYED);
                }
            }
        };
    }

    public void setText(String text, boolean animation) {
        super.setText(text);
        // The new text carries no dots, and update relies on this count to know how many trailing
        // characters to strip.
        mCurrentLength = 0;
        mHandler.removeMessages(0);
        if (animation) {
            mHandler.sendEmptyMessageDelayed(0, DELAYED);
        }
        // Remembered so a later show knows whether to restart the ticks.
        isAnimation = animation;
    }

    public void hide() {
        mHandler.removeMessages(0);
        setVisibility(GONE);
    }

    public void show() {
        setVisibility(View.VISIBLE);
        if (isAnimation) {
            mHandler.sendEmptyMessageDelayed(0, DELAYED);
        }
    }

    // appends one dot per tick, then strips the dots again after MAX_LENGTH
    private void update() {
        CharSequence result = getText();
        int length = result.length();
        if (mCurrentLength < MAX_LENGTH) {
            result = result + CHAR;
            mCurrentLength++;
        } else {
            // With "Loading", ticks give "Loading.", "Loading.." and "Loading...", and the fourth
            // tick cuts the last three characters to get "Loading" back.
            result = result.subSequence(0, length - MAX_LENGTH);
            mCurrentLength = 0;
        }
        super.setText(result);
        ((ViewGroup) getParent()).requestLayout();
    }

}
