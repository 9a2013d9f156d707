package com.alvilin.common.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu row that shows one item of a list; the left and right keys step through the items,
 * wrapping at either end, and report the new position. With notify policy 1 the report waits
 * until the keys have rested for NOTIFY_DELAY ms, so stepping over several items reports only
 * the last one.
 */
public class ArrowView extends ScaleTextView {

    public interface OnItemSelectedListener {
        void onItemSelected(ArrowView view, int position);
    }

    /** Report each step at once. */
    public static final int NOTIFY_AT_ONCE = 0;
    /** Report once the keys have rested. */
    public static final int NOTIFY_DELAYED = 1;

    private static final long NOTIFY_DELAY = 500;

    private List<String> mItems = new ArrayList<String>();
    private int mPosition;
    private int mNotifyPolicy = NOTIFY_AT_ONCE;
    private boolean mContentSwitch;
    private OnItemSelectedListener mListener;
    private final Handler mHandler = new Handler();
    private final Runnable mNotifyTask = new Runnable() {
        @Override
        public void run() {
            notifySelected();
        }
    };

    public ArrowView(Context context) {
        this(context, null);
    }

    public ArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
    }

    public void setData(List<String> items, int position) {
        mHandler.removeCallbacks(mNotifyTask);
        mItems = items != null ? items : new ArrayList<String>();
        mPosition = position >= 0 && position < mItems.size() ? position : 0;
        mContentSwitch = false;
        setText(mItems.isEmpty() ? "" : mItems.get(mPosition));
    }

    public int getCount() {
        return mItems.size();
    }

    /** Whether the user has stepped to another item since setData. */
    public boolean isContentSwitch() {
        return mContentSwitch;
    }

    public void setNotifyPolicy(int policy) {
        mNotifyPolicy = policy;
    }

    public void setOnItemSelectedLinstener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            step(-1);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            step(1);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void step(int delta) {
        int count = mItems.size();
        if (count == 0) {
            return;
        }
        mPosition = (mPosition + delta + count) % count;
        mContentSwitch = true;
        setText(mItems.get(mPosition));
        mHandler.removeCallbacks(mNotifyTask);
        if (mNotifyPolicy == NOTIFY_DELAYED) {
            mHandler.postDelayed(mNotifyTask, NOTIFY_DELAY);
        } else {
            notifySelected();
        }
    }

    private void notifySelected() {
        if (mListener != null) {
            mListener.onItemSelected(this, mPosition);
        }
    }

    /** Drops a report still waiting, so nothing reaches a menu that is gone. */
    public void onDestory() {
        mHandler.removeCallbacks(mNotifyTask);
    }
}
