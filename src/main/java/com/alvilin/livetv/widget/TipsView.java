/*
 * Tip text view that hides itself again three seconds after being made visible. setVisibility
 * turns each request into Handler messages whose what codes are the View visibility constants. The
 * handler applies them through super.setVisibility, so a timed hide never re-enters the override
 * or starts a new timer. onFinishInflate requires a child with id text and throws if it is absent.
 */
package com.alvilin.livetv.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.View;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.widget.ScaleLayoutParamsLinearLayout;

public class TipsView extends ScaleLayoutParamsLinearLayout{
    public static final String TAG = "TipsView";
    /**
     * Looked up only to check that the layout includes it; it is not written anywhere else.
     */
    private TextView mText = null;

    public TipsView(Context context) {
        super(context);
    }

    public TipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        mText = (TextView)findViewById(R.id.text);
        // Failing here points out a broken layout while inflating, instead of later at runtime.
        if (mText == null) {
            throw new InflateException(
                    "do you miss some widgets in a ChannelLoading?");
        }
    }

    @Override
    public void setVisibility(int visibility) {
        switch(visibility){
            case View.VISIBLE:
                // show now and hide again after 3 seconds
                mHandler.sendEmptyMessage(View.VISIBLE);
                // Dropping an earlier pending hide restarts the timer, so repeated shows always
                // get a full three seconds.
                mHandler.removeMessages(View.INVISIBLE);
                mHandler.sendEmptyMessageDelayed(View.INVISIBLE, 3000L);
                break;
            case View.INVISIBLE:
                mHandler.sendEmptyMessage(View.INVISIBLE);
                break;
            case View.GONE:
                mHandler.removeMessages(View.INVISIBLE);
                break;
            default:
                break;
        }
        // Super is also set immediately. GONE cancels a pending hide so it is not later
        // replaced by INVISIBLE.
        super.setVisibility(visibility);
    }

    /**
     * Created with the view, so it runs on the looper of the thread that built the view, usually
     * the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case View.VISIBLE:
                    // Calls the superclass directly; going through the override would schedule
                    // another hide.
                    TipsView.super.setVisibility(View.VISIBLE);
                    break;
                case View.INVISIBLE:
                    TipsView.super.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
            }
        }
    };
}
