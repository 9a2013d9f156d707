/*
 * A frame layout whose background is a default image loaded through ItemLinkUtil once it is
 * inflated. A caller can call resume to reload that image when the background bitmap is missing or
 * has been recycled.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.alvilin.launcher.util.ItemLinkUtil;

public class BackgroundView extends FrameLayout {
    private final String TAG = "BackgroundView";
    
    public BackgroundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public BackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public BackgroundView(Context context) {
        super(context);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ItemLinkUtil.loadDefaultImage(getContext(), this);
    }
    
    public void resume(){
        // Only BitmapDrawable backgrounds are checked; a null or other kind of background is left
        // alone.
        if (getBackground() != null &&getBackground() instanceof BitmapDrawable){
            BitmapDrawable bd = (BitmapDrawable) getBackground();
            Bitmap b = bd.getBitmap();
            if(b == null || b.isRecycled()){
                Log.d(TAG, " getBackground()  =======null"
                        +"                  refreshBackground");
                // Cancels any pending load for this view before starting a new default load.
                ItemLinkUtil.cancelImage(getContext(), this);
                ItemLinkUtil.loadDefaultImage(getContext(), this);
            }
        }
    }
}
