/*
 * Modal dialog that fills a progress bar one step at a time and then reports that the wait has
 * ended, with a cancel button. initData must run before show: it sets the title, the listener and
 * the delay between steps, which is the total time divided by the bar's max. For example, 10000 ms
 * with a max of 100 gives 100 ms per step. show starts a Handler loop that adds one step and
 * schedules the next until the bar is full, then calls onWaitingEnd, or dismisses itself if there
 * is no listener. dismiss removes the pending step, which stops the loop.
 */
package com.alvilin.livetv.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.doule.video.R;

public class WaitingDialog extends Dialog implements android.view.View.OnClickListener {

    private static final int MSG_UPDATE_PROGRESS = 1;

    private static final int PROGRESS_EVERY_INCREMENT = 1;
    private ProgressBar mProgress;
    private TextView mTitle;

    /**
     * Integer division, so a total time smaller than the bar's max gives 0, and then each step is
     * sent without delay.
     */
    private int mMsgDelayTime;
    private Button mCancel;
    private OnWaitingEndListener mOnWaitingEndListener;
    
    public WaitingDialog(Context context) {
        super(context, R.style.TranslucentNoTitle);
        setContentView(R.layout.clear_custom_channel_dialog);
        initView();
    }
    
    private void initView(){
        mTitle = (TextView)findViewById(R.id.text);
        mProgress = (ProgressBar)findViewById(R.id.progress);
        mCancel = (Button)findViewById(R.id.cancel);
        mCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dismissing first stops the progress loop before the listener is told about the cancel.
        this.dismiss();
        if(mOnWaitingEndListener  != null){
            mOnWaitingEndListener.onCancel();
        }
    }
    
    public void initData(String titleStr, int spaceTime, OnWaitingEndListener listener){
        mTitle.setText(titleStr);
        // The division uses the max set in the layout; the total time is spread over max steps of
        // one.
        mMsgDelayTime = spaceTime/mProgress.getMax();
        mOnWaitingEndListener = listener;
        // Focus goes to the cancel button, so a single confirm key press cancels.
        mCancel.requestFocus();
    }
    
    @Override
    public void show() {
        super.show();
        startProgress();
    }
    
    @Override
    public void dismiss() {
        try {
            super.dismiss();
            // Pending steps are removed, so no step runs on a dismissed dialog.
            mHandler.removeMessages(MSG_UPDATE_PROGRESS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void startProgress(){
        // With a max of 0 or less there is nothing to fill, so the dialog closes at once without
        // calling either listener method.
        if(mProgress.getMax() <= 0){
            dismiss();
        }else{
            mHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
        }
    }
    
    public interface OnWaitingEndListener{
        public void onWaitingEnd();
        public void onCancel();
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_PROGRESS:
                    mProgress.incrementProgressBy(PROGRESS_EVERY_INCREMENT);
                    if (mProgress.getProgress() < mProgress.getMax()) {
                        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, mMsgDelayTime);
                    }else{
                        if (mOnWaitingEndListener != null) {
                            // When a listener is present the dialog stays open; closing it is left
                            // to the listener.
                            mOnWaitingEndListener.onWaitingEnd();
                        }else{
                            dismiss();
                        } 
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
