/*
 * Text view that shows a download speed in KB/s or MB/s. In automatic mode, becoming visible
 * starts a background task that measures received bytes about once a second and feeds each rate
 * through updateSpeed; in manual mode the caller supplies the rates. updateSpeed passes values to
 * a handler on the view's thread, which formats them and schedules a reset to zero three seconds
 * later unless a newer rate cancels it. setDownloadFinish replaces the speed with a finished
 * message and blocks further rates.
 */
package com.alvilin.videoplayer.widget;

import android.content.Context;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.doule.video.R;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.common.widget.ScaleTextView;

import java.text.DecimalFormat;

public class NetWorkSpeedText extends ScaleTextView {
    private static final String TAG = "NetWorkSpeedText";
    /**
     * Divisor that turns KB/s into MB/s, and the threshold at which the unit switches.
     */
    private static int KB_PER_MB = 1024;

    private static final int MSG_SET_SPEED = 1;
    private static final int MSG_RESET_SPEED = 2;
    private static final int MSG_DOWNLOAD_FINISH = 3;
    
    private Context mContext;
    private SpeedSampleTask mNetWorkSpeedTask;
    private float mSpeed = 0f;
    private boolean mIsDownloadFinish = false;
    private boolean mIsDisableLoadText = false;
    
    /**
     * True selects the self-sampling task. False makes show() redisplay the last supplied state
     * instead.
     */
    private boolean mIsCalculateDownloadSpeed = true;

    public NetWorkSpeedText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public NetWorkSpeedText(Context context, AttributeSet attrs,int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public NetWorkSpeedText(Context context) {
        super(context);
        mContext = context;
    }
    
    /**
     * Removing the pending reset before posting restarts the three-second timer from this rate, so
     * the text drops to zero only after three seconds without a new rate. Rates that arrive after
     * a finish are dropped.
     */
    public void updateSpeed(float speed) {
        if(!mIsDownloadFinish){
            mSpeed = speed;
            mHandler.removeMessages(MSG_RESET_SPEED);
            Message msg = Message.obtain(mHandler, MSG_SET_SPEED, speed);
            mHandler.sendMessage(msg);
        }
    }
    
    public void setDownloadFinish(boolean isFinish){
        mIsDownloadFinish = isFinish;
        if(mIsDownloadFinish){
            mHandler.removeMessages(MSG_RESET_SPEED);
            mHandler.sendEmptyMessage(MSG_DOWNLOAD_FINISH);
        }
    }
    
    public boolean isDownloadFinish(){
        return mIsDownloadFinish;
    }
    
    public void setCalculateMode(boolean isAuto){
        mIsCalculateDownloadSpeed = isAuto;
    }
    
    public void disableLoadText(){
        mIsDisableLoadText = true;
    }
    
    /**
     * Created without a Looper, so it runs on the thread that constructs the view. Values from the
     * sampling thread reach setText only through this handler.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SET_SPEED:
                    float speed = (Float) msg.obj;
                    setSpeed(speed);
                    mHandler.sendEmptyMessageDelayed(MSG_RESET_SPEED, 3000);
                    break;
                case MSG_RESET_SPEED:
                    if(!mIsDownloadFinish){
                        Log.v(TAG,"reset download speed");
                        setSpeed(0f);
                    }
                    break;
                case MSG_DOWNLOAD_FINISH :
                    if(mIsDisableLoadText){
                        setText("");
                    }else{
                        setText(mContext.getString(R.string.video_load_finish));
                    }
                    break;
                default:
                    break;
            }
        }
        
    };
    
    /**
     * Worked case: 1536 KB/s gives "1.5" with the MB unit, and 800.7 KB/s is truncated to "800"
     * with the KB unit.
     */
    private void setSpeed(float speed){
        String itemizeText = "";
        String unit = "";
        if (speed >= KB_PER_MB) {// 当前网速超过1024KB/s时,即为大于1M/s;网速显示单位为M/s
            float mb = speed / KB_PER_MB;
            // 保留一位小数位
            DecimalFormat df = new DecimalFormat("0.0");
            itemizeText = df.format(mb);
            unit = getResources().getString(R.string.speed_unit_mb);
        } else {// 当前网速在0KB/s-1024KB/s之间,网速显示单位为KB/s
            itemizeText = String.valueOf((int) speed);
            unit = getResources().getString(R.string.speed_unit_kb);
        }
        setText(itemizeText + unit);
    }
    
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);  
        // INVISIBLE and GONE both stop sampling.
        if (visibility == View.VISIBLE ) {  
           show();
        } else {
           hide();
        }
    }
    
    /**
     * A running task is reused. A new task starts only when none exists or the last one has
     * finished.
     */
    private void show(){
        if (mIsCalculateDownloadSpeed) {
            if (mNetWorkSpeedTask == null
                    || mNetWorkSpeedTask.getStatus() == AsyncTask.Status.FINISHED) {
                mNetWorkSpeedTask = new SpeedSampleTask();
                mNetWorkSpeedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            // In manual mode, becoming visible repeats the finish message or the last recorded
            // rate.
            if (mIsDownloadFinish) {
                setDownloadFinish(true);
            } else {
                updateSpeed(mSpeed);
            }
        }
    }
    
    private void hide(){
        onDestroy();
    }
    
    /**
     * cancel(true) interrupts the sampling sleep, and the loop then sees isCancelled and stops.
     */
    public void onDestroy() {
        if (mNetWorkSpeedTask != null) {
            mNetWorkSpeedTask.cancel(true);
            mNetWorkSpeedTask = null;
        }
    }
    
    final class SpeedSampleTask extends AsyncTask<Object, Float, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            return sampleTraffic();
        }

        /**
         * Runs on the main thread, so sampled speeds enter updateSpeed there.
         */
        @Override
        protected void onProgressUpdate(Float... values) {
            super.onProgressUpdate(values);
            updateSpeed(values[0]);
        }

        /**
         * Each pass records the received-byte counter, sleeps about a second, and divides the byte
         * change by the elapsed seconds and by 1024. Worked case: 2,097,152 bytes over 1.0 s gives
         * 2048 KB/s, which is shown as 2.0 MB/s. The loop also ends once the view is no longer
         * shown.
         */
        private Void sampleTraffic() {
            Long startTime, traffic = 0L, firstTraffic = 0L;
            while (!isCancelled()) {
                if (!isShown()) {
                    return null;
                }
                startTime = SystemUtil.getServerTimeMillis();
                firstTraffic = TrafficStats.getTotalRxBytes();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                float time = (SystemUtil.getServerTimeMillis() - startTime) / (float) 1000;
                // Skips the division when the clock did not advance, avoiding a divide by zero.
                if (time > 0) {
                    traffic = (TrafficStats.getTotalRxBytes() - firstTraffic);
                    publishProgress(traffic / time / (float) 1024);
                }
            }
            return null;
        }
    }
}
