/*
 * Before each draw, narrows the progress drawable to a fixed scaled thickness centred across the
 * view: width for vertical bars, height for horizontal ones, chosen through setOrientation.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.alvilin.common.widget.ViewScaler;
import com.alvilin.livevideo.R;

public class VolumeProgressBar extends ProgressBar {

    private int mBarWidth;
    private int mBarHeight;
    private boolean mHorizontal = false;

    public VolumeProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public VolumeProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VolumeProgressBar(Context context) {
        this(context, null);
    }

    private void init() {
        mBarWidth = getContext().getResources().getDimensionPixelSize(R.dimen.volume_vertical_progress_width);
        mBarWidth = ViewScaler.scaleWidthPixels(mBarWidth);

        mBarHeight = getContext().getResources().getDimensionPixelSize(R.dimen.vs_progressbar_height);
        mBarHeight = ViewScaler.scaleHeightPixels(mBarHeight);
    }

    /**
     * true selects horizontal; the default, false, is vertical.
     */
    public void setOrientation(boolean flag) {
        mHorizontal = flag;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        try {
            Rect r = getProgressDrawable().getBounds();
            if (!mHorizontal) {
                // Centres only when the view is wider than the bar. For example, a width of 100
                // and a bar of 20 give bounds from 40 to 60.
                if (getWidth() > mBarWidth) {
                    r.left = (getWidth() - mBarWidth) / 2;
                    getProgressDrawable().setBounds(r.left, r.top, r.left + mBarWidth, r.bottom);
                }
            } else {
                if (getHeight() > mBarHeight) {
                    r.top = (getHeight() - mBarHeight) / 2;
                    getProgressDrawable().setBounds(r.left, r.top, r.right, r.top + mBarHeight);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDraw(canvas);
    }

}
