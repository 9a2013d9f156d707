/*
 * A handler message sent in onCreate finishes the activity after the delay, and onDestroy drops
 * any message still pending. finish is overridden so every exit path sets RESULT_OK with the
 * play-next flag; back clears the flag before finishing.
 */
package com.alvilin.livevideo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alvilin.common.activity.AlvilinActivity;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.widget.LoadText;
import com.alvilin.common.widget.ScaleTextView;

/**
 * Shows a parse-failure or timeout tip, then closes itself after COUNT_DOWN_MILLIS. It reports
 * through EXTRA_PLAY_NEXT whether the caller should play the next episode.
 */
public class VideoPlayFailActivity extends AlvilinActivity {

    public static final String TAG = "VideoPlayFailActivity";
    
    public static final String EPISODE_CURRENT_INDEX = "episodeCurrentIndex";
    public static final String EPISODE_NEXT_INDEX = "episodeNextIndex";
    public static final String EPISODE_TOTAL_COUNT = "episodeTotalCount";
    
    private final int COUNT_DOWN_MILLIS = 3000;   //3 seconds
    private boolean mPlayNextEpisode = true;
    private LoadText mTipsTail;
    /**
     * Any message finishes the activity; only the delayed one from onCreate is sent.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            finish();
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_play_timeout_layout);
        ScaleTextView tipsTextView = (ScaleTextView)findViewById(R.id.network_tips_textview);
        mTipsTail = (LoadText) findViewById(R.id.network_tips_textview_tail);

        String episodeCurrentIndex = getIntent().getExtras().getString(EPISODE_CURRENT_INDEX);
        String episodeNextIndex = getIntent().getExtras().getString(EPISODE_NEXT_INDEX);
        int episodeTotalCount = getIntent().getExtras().getInt(EPISODE_TOTAL_COUNT);
        
        LogUtil.verbose(TAG, "episodeNextIndex = " + episodeNextIndex + " episodeTotalCount = "
                + episodeTotalCount);
        // A tip naming the next episode is shown only when the next index is non-blank and differs
        // from the current one: current "3" and next "4" give parse_failed with "4", while a blank
        // next or next "3" gives the timeout text.
        if (!StringUtil.isBlank(episodeNextIndex) && !episodeNextIndex.equals(episodeCurrentIndex)) {
            tipsTextView.setText(getString(R.string.parse_failed, episodeNextIndex));
        } else {
            tipsTextView.setText(getString(R.string.play_timeout_text));            
        }
        
        mHandler.sendEmptyMessageDelayed(0, COUNT_DOWN_MILLIS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The tip tail is restarted on every resume.
        mTipsTail.show();
    }
    
    @Override
    public void onBackPressed() {
        // The flag must be cleared before finish so the result reports false. super.onBackPressed
        // then calls finish again, which rewrites the same result while the isFinishing check
        // keeps super.finish from running twice.
        mPlayNextEpisode = false;
        finish();
        super.onBackPressed();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }
    
    @Override
    public void finish() {
        // The result is set on every call, even when the activity is already finishing.
        Intent intent = new Intent();
        intent.putExtra(VideoActivity.EXTRA_PLAY_NEXT, mPlayNextEpisode);
        setResult(RESULT_OK, intent);
        if (!isFinishing()) {
            super.finish();
        }
    }
}
