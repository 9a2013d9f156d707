/*
 * Image view that, on ARM ABIs, blurs bitmap drawables on its own background thread before showing
 * them. It also draws a dark translucent layer over any bitmap that is not recycled.
 * setImageDrawable records the latest drawable in mTempDrawable and posts it to the blur thread.
 * The thread blurs it with BlurUtil and, if it is still the latest, hands the result to a
 * main-looper handler that sets it. release stops both handlers and has the blur thread recycle
 * the shown bitmap and quit its looper.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alvilin.common.cache.validate.BlurUtil;
import com.alvilin.common.widget.RecycleSafeImageView;

/**
 * 
 *@desc 高斯模糊的View
 */
public class ImageBlurView extends RecycleSafeImageView {
    private Handler mHandler;
    private Handler mBlurHandler;
    /**
     * The latest drawable asked for. The blur thread checks it before and after blurring to drop
     * outdated requests. The main thread writes it, and the blur thread reads it.
     */
    private Drawable mTempDrawable;
    
    private static final int MSG_BLUR_BITMAP = 0x00001;
    private static final int MSG_RECYCLE_BITMAP = 0x00002;
    private static final int ACTION_SET_IMAGE_DRAWABLE = 4097;

    public ImageBlurView(Context context) {
        super(context);
        initEnv();
    }

    public ImageBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initEnv();
    }

    public ImageBlurView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initEnv();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //画一层透明蒙版
        Drawable dra = getDrawable();
        if(dra instanceof BitmapDrawable){
            Bitmap bitmap = ((BitmapDrawable)dra).getBitmap();
            if(bitmap != null && !bitmap.isRecycled()){
                canvas.drawColor(0xCC000000);
            }
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        boolean armBitmap = false;
        if(drawable instanceof BitmapDrawable){
            String cpuabi = Build.CPU_ABI;
            String cpuabi2 = Build.CPU_ABI2;
            armBitmap = cpuabi.contains("armeabi") || cpuabi2.contains("armeabi");
        }
        if(armBitmap){
            mTempDrawable = drawable;
            sendTaskMessage(MSG_BLUR_BITMAP, drawable);
        }else{
            // Clearing it makes any blur still in progress fail its equals check, so a stale
            // result cannot replace this drawable.
            mTempDrawable = null;
            super.setImageDrawable(drawable);
        }
    }
    
    /**
     * 释放 内部资源
     */
    public void release(){
        try{
            if(mHandler != null){
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
            }
            if(mBlurHandler != null){
                mBlurHandler.sendEmptyMessage(MSG_RECYCLE_BITMAP);
                mBlurHandler = null;
            }
        }catch(Throwable e){
            e.printStackTrace();
        }
    }
    
    private void setDrawable(Drawable drawable){
        if(drawable != null){
            super.setImageDrawable(drawable);
        }
    }
    
    private void recycleDrawable(Drawable dra){
        try {
            if(dra instanceof BitmapDrawable){
                Bitmap bitmap = ((BitmapDrawable)dra).getBitmap();
                if(bitmap != null && !bitmap.isRecycled()){
                    bitmap.recycle();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Each constructor calls this, so each view starts its own blur thread.
     */
    private void initEnv(){
        setScaleType(ImageView.ScaleType.CENTER_CROP);
        createUiHandler();
        createTaskHandler();
    }
    
    private void createUiHandler() {
            mHandler = new Handler(Looper.getMainLooper()) {
                public void handleMessage(Message msg) {
                    try {
                        switch (msg.what) {
                            case ACTION_SET_IMAGE_DRAWABLE: {
                                if(msg.obj instanceof Drawable){
                                    Drawable dra = (Drawable) msg.obj;
                                    setDrawable(dra);
                                }
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            };
    }

    private void createTaskHandler() {
        HandlerThread thread = new HandlerThread("blur_thread");
        thread.start();
        mBlurHandler = new Handler(thread.getLooper()) {
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case MSG_BLUR_BITMAP:{
                            //执行 高斯模糊
                            if(msg.obj instanceof BitmapDrawable){
                                BitmapDrawable dra = (BitmapDrawable)msg.obj;
                                // Skips work if a newer drawable has arrived. The check repeats
                                // after the blur because the drawable may change while it runs.
                                if(dra.equals(mTempDrawable)){
                                    BitmapDrawable ndra = null;
                                    Bitmap bitmap = dra.getBitmap();
                                    bitmap = BlurUtil.blur(getContext(), bitmap);
                                    if(bitmap != null && !bitmap.isRecycled() && dra.equals(mTempDrawable)){
                                        ndra = new BitmapDrawable(bitmap);
                                        sendUiMessage(ACTION_SET_IMAGE_DRAWABLE, ndra);
                                    }
                                } 
                            }
                            break;
                        }
                        case MSG_RECYCLE_BITMAP:{
                            // Runs on the blur thread after any messages already queued. It
                            // recycles the bitmap currently shown, clears pending work and quits
                            // the looper, ending the thread.
                            recycleDrawable(getDrawable());
                            mTempDrawable = null;
                            removeCallbacksAndMessages(null);
                            this.getLooper().quit();
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }
    
    private void sendUiMessage(int what, Object object) {
        if(mHandler != null){
            // Only the newest pending message of this kind is kept.
            mHandler.removeMessages(what);
            Message msg = mHandler.obtainMessage(what, object);
            mHandler.sendMessage(msg);
        }
    }
    
    private void sendTaskMessage(int what, Object object){
        if(mBlurHandler != null){
            // A queued blur not yet started is replaced by the newer request.
            mBlurHandler.removeMessages(what);
            Message msg = mBlurHandler.obtainMessage(what, object);
            mBlurHandler.sendMessage(msg);
        }
    }
}
