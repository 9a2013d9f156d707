/*
 * ImageView that moves a small icon around a circle over its image and parks it at a fixed spot
 * when stopped. startAnimation posts a draw message; each time it is handled, the icon moves 9
 * degrees clockwise, the view redraws and the message is posted again after 50 ms. stopAnimation
 * posts a stop message 50 ms later, which moves the icon to its resting point and clears all
 * pending messages. destory clears them without moving the icon.
 */
package com.alvilin.launcher.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.doule.video.R;

public class FaultCheckLogoView extends ImageView {
    private static final int MSG_DRAW_ANIMATION = 0x01;
    private static final int MSG_STOP_ANIMATION = MSG_DRAW_ANIMATION + 1;
    private static final int START_ANGLE = 315;
    private static final int MAX_ANGLE = 360;
    private static final int ANGLE_INCREMENT = 9;

    private Paint mPaint;
    private Bitmap mAnimationIcon;
    // coordinate(left, top) of mAnimationIcon
    private Point mLoc;
    // coordinate(x,y) of animation circle
    private Point mCenter;
    /**
     * -1 means the circle is not yet computed. It is derived from the view width on the first
     * frame. If the width is still 0, the radius stays 0, it is recomputed on the next frame, and
     * onDraw skips the icon.
     */
    private double mRadius = -1;
    // angle for calculate mLoc
    private int mCurrAngle = START_ANGLE; // start angle of animation
    
    private Handler mHandler;
    
    public FaultCheckLogoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    public FaultCheckLogoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FaultCheckLogoView(Context context) {
        this(context, null);
    }
    
    private void initialize(){
        mAnimationIcon = BitmapFactory.decodeResource(getResources(), R.drawable.fault_check_ani_icon);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mLoc = new Point(0, 0);
        mHandler = new Handler(){

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_DRAW_ANIMATION:
                        calculateAnimationLocation();
                        break;
                    case MSG_STOP_ANIMATION:
                        calculateStopLocation();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mRadius > 0) {// mLoc is only valid once the animation has been initialised
            canvas.drawBitmap(mAnimationIcon, mLoc.x, mLoc.y, mPaint);
        }
    }
    
    private void calculateStopLocation(){
        int width = getWidth(), height = getHeight();
        // The resting point is 12/23 of the width and height. For example, a 230x230 view puts the
        // icon's top-left corner at (120, 120).
        mLoc.x = width * 12 / 23;
        mLoc.y = height * 12 / 23;
        invalidate();
        // Clearing all messages after the redraw cancels the pending draw loop, so the icon stays
        // here.
        mHandler.removeCallbacksAndMessages(null);
    }
    
    public void stopAnimation(){
        handleMessage(MSG_STOP_ANIMATION, 50);
    }
    
    public void startAnimation(){
        handleMessage(MSG_DRAW_ANIMATION, 0);
    }
    
    private void handleMessage(int msgId, long delay){
        // An earlier pending message with the same id is dropped, so repeated start calls do not
        // run two loops.
        mHandler.removeMessages(msgId);
        mHandler.sendEmptyMessageDelayed(msgId, delay);
    }

    private void calculateAnimationLocation() {
        if (mRadius <= 0) {// init animation data
            int width = getWidth();
            // Example: width 240 gives radius 240·√2/12 ≈ 28.3 and centre (100, 100).
            mRadius = width * Math.sqrt(2) / 12;
            int xy = width * 5 / 12;
            mCenter = new Point(xy, xy);
        }
        
        // Degrees are converted to radians. y subtracts the sine because screen y grows downward.
        // At 315° with width 240 the icon sits at (120, 120).
        double currRadian = Math.PI * 2 * mCurrAngle / MAX_ANGLE;
        mLoc.x = (int) (mCenter.x + mRadius * Math.cos(currRadian));
        mLoc.y = (int) (mCenter.y - mRadius * Math.sin(currRadian));
        calculateAngle();
        invalidate();
        handleMessage(MSG_DRAW_ANIMATION, 50);
    }

    private void calculateAngle() {
        // The angle runs 315, 306, … 9, 0, then -9, which wraps to 351. That makes 40 steps per
        // turn, or 2 s at 50 ms a step.
        mCurrAngle -= ANGLE_INCREMENT;
        if (mCurrAngle < 0) {
            mCurrAngle += MAX_ANGLE;
        }
    }
    
    public void destory(){
        mHandler.removeCallbacksAndMessages(null);
    }
}
