/*
 * Loading component that finds its info text and progress bar by id after inflation and shows them
 * with an optional message, or hides the whole view, the message and the bar. hide uses both
 * children without null checks, so it expects them to exist in the layout.
 */
package com.alvilin.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.doule.video.R;

/**
 * A loading component with a progress bar and an info text.
 * 
 */
public class LoadingIcon extends ScaleLayoutParamsRelativeLayout {

    private TextView mText;
    private ProgressBar mProgressBar;

    public LoadingIcon(Context context) {
        super(context);
    }

    public LoadingIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        mText = (TextView) findViewById(R.id.loadding_text);
        mProgressBar = (ProgressBar) findViewById(R.id.loading_progressbar);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    public void show(String info) {
        setInfo(mText, info);
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setInfo(mText, null);
        // The bar goes GONE here and the next show sets it back to VISIBLE.
        setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
    }

    private void setInfo(TextView view, String info) {
        // Trimming means a message of only spaces counts as empty, so the text is cleared and
        // collapsed with GONE.
        if (info != null && info.trim().length() > 0) {
            view.setText(info);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setText("");
            view.setVisibility(View.GONE);
        }
    }

}
