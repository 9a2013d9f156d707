/*
 * Text view that can draw an update icon in its top-right corner on top of the normal text. The
 * drawable and its scaled size are static, loaded on the first construction and shared by every
 * instance. setHasNotification only sets the flag read in onDraw, so the change shows on the next
 * draw.
 */
package com.alvilin.launcher.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.doule.video.R;
import com.alvilin.common.Launcher;
import com.alvilin.common.widget.ScaleTextView;
import com.alvilin.common.widget.ViewScaler;

/**
 * 显示新icon的textview
 */
public class NewIconTextView extends ScaleTextView {
    private static final String TAG = "SlideTabView";

    private boolean mHasNotification;
    /**
     * Shared by all instances; drawUpdateIcon sets its bounds before each draw, so one view's
     * bounds never carry over to another.
     */
    private static Drawable sUpdateIcon;
    private static int sIconWidth;
    private static int sIconHeight;

    public boolean hasNotification() {
        return mHasNotification;
    }

    public void setHasNotification(boolean hasNotification) {
        mHasNotification = hasNotification;
    }

    public NewIconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public NewIconTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewIconTextView(Context context) {
        this(context, null, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawUpdateIcon(canvas);
    }
    
    private void init() {
        if (sUpdateIcon == null) {
            sUpdateIcon = getResources().getDrawable(R.drawable.update_icon);
            
            // Scales along the axis whose screen ratio against 1280x720 is smaller and derives the
            // other side from the icon's aspect ratio. A 1920x1080 screen gives 1.5 against 1.5
            // and takes the height branch; 1920x1200 gives 1.5 against about 1.67 and scales the
            // width.
            if (Launcher.longSide / 1280f >= Launcher.shortSide / 720f) {
                sIconHeight = ViewScaler.scaleHeightPixels(sUpdateIcon
                        .getIntrinsicHeight());
                sIconWidth = Math.round(1f * sIconHeight
                        * sUpdateIcon.getIntrinsicWidth()
                        / sUpdateIcon.getIntrinsicHeight());
            } else {
                sIconWidth = ViewScaler.scaleWidthPixels(sUpdateIcon
                        .getIntrinsicWidth());
                sIconHeight = Math.round(1f * sIconWidth
                        * sUpdateIcon.getIntrinsicHeight()
                        / sUpdateIcon.getIntrinsicWidth());
            }
        }
    }
    
    private void drawUpdateIcon(Canvas canvas) {
        if (mHasNotification) {
            int w = getWidth();
            // The bounds put the icon flush with the right edge and the top.
            sUpdateIcon.setBounds(w - sIconWidth, 0, w, sIconHeight);
            sUpdateIcon.draw(canvas);
        }
    }
}
