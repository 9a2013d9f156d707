/*
 * Overlay that shows a text notice and hides itself after a delay. Each show call sets the text,
 * makes the view visible and schedules a hide message on its handler. Any earlier hide is
 * cancelled first, so the newest notice always gets its full delay.
 */
package com.alvilin.videoplayer.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.View;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.widget.ScaleLayoutParamsLinearLayout;

public class NoticeView extends ScaleLayoutParamsLinearLayout{
    private TextView mNotice;
    public NoticeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mNotice = (TextView) findViewById(R.id.text_notice);
        // The layout must contain a text_notice child; otherwise inflation fails here rather than
        // at the first notice.
        if (mNotice == null) {
            throw new InflateException("do you miss a child ?");
        }
    }
    
    /**
     * Changes the text only and leaves visibility and any scheduled hide alone.
     */
    public void setNoticeText(String text){
        mNotice.setText(text);
    }
    
    /**
     * The default display time is 1500 ms.
     */
    public void showNoticeText(int res) {
        showNoticeText(res, 1500);
    }
    
    public void showNoticeText(String text) {
        showNoticeText(text, 1500);
    }
    
    public void showNoticeText(String text, long delay) {
        mNotice.setText(text);
        this.setVisibility(VISIBLE);
        mHandler.removeMessages(HIDE_NOTICE);
        // A negative delay, or a text child that is not itself visible, leaves the notice up until
        // something else hides it.
        if (mNotice.getVisibility() == View.VISIBLE && delay >= 0) {
            mHandler.sendEmptyMessageDelayed(HIDE_NOTICE, delay);
        }
    }
    
    public void showNoticeText(int res, long delay) {
        showNoticeText(getContext().getString(res), delay);
    }
    
    private static final int HIDE_NOTICE = 0x200;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case HIDE_NOTICE:
                setVisibility(View.GONE);
                break;
            default:
                break;
            }
        };
    };
}
