/*
 * Loading indicator built from a progress bar, a speed text and an info text, which it finds by id
 * once inflation finishes. Callers show it with an optional message, feed it download speeds in
 * KB/s to format, and hide it again, which also clears the message and the speed. The child fields
 * stay null until onFinishInflate has run, so updateSpeed and hideLoading check them, while show,
 * hide and hideSpeed expect inflation to be complete.
 */
package com.alvilin.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.doule.video.R;

import java.text.DecimalFormat;

/**
 * A load icon with a progress bar, a speed text and an info text.
 * 
 */
public class LoadIcon extends ScaleLayoutParamsRelativeLayout {
    /*
     * KB in 1MB
     */
    private static int KB_PER_MB = 1024;

    private TextView mSpeedText;
    private TextView mInfoText;
    private ProgressBar mProgressBar;

    public LoadIcon(Context context) {
        super(context);
    }

    public LoadIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        mSpeedText = (TextView) findViewById(R.id.speed_text);
        mInfoText = (TextView) findViewById(R.id.info_text);
        mProgressBar = (ProgressBar) findViewById(R.id.loading);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    public void hideSpeed() {
        mSpeedText.setVisibility(View.INVISIBLE);
    }

    /**
     * 
     * @param kSpeed
     * unit: KB/s
     */
    public void updateSpeed(float kSpeed) {
        if (mSpeedText != null) {
            String speed;
            // At 1024 KB/s and above the value is shown in MB with one decimal: 1536 KB/s becomes
            // 1.5 followed by the MB unit string.
            if (kSpeed >= KB_PER_MB) {
                float mSpeed = kSpeed / KB_PER_MB;
                speed = new DecimalFormat("0.0").format(mSpeed)
                        + getResources().getString(R.string.speed_unit_mb);
            } else { // kbytes
                // The cast truncates toward zero, so 512.9 KB/s shows as 512 with the KB unit.
                speed = String.valueOf((int) kSpeed) + getResources().getString(R.string.speed_unit_kb);
            }
            mSpeedText.setText(speed);
            // Any speed update undoes an earlier hideSpeed or hide.
            if (mSpeedText.getVisibility() != View.VISIBLE) {
                mSpeedText.setVisibility(View.VISIBLE);
            }
        }
    }

    public void hideLoading() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    public void show(String info) {
        setInfo(mInfoText, info);
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        setVisibility(VISIBLE);
    }

    public void hide() {
        // Clearing the info here means the next show without a message starts blank; the progress
        // bar visibility is left as it was.
        setInfo(mInfoText, null);
        hideSpeed();
        setVisibility(GONE);
    }

    private void setInfo(TextView view, String info) {
        // Null and empty info both clear the text and collapse it with GONE; text made only of
        // spaces is still shown.
        if (info != null && info.length() > 0) {
            view.setText(info);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setText("");
            view.setVisibility(GONE);
        }
    }

}
