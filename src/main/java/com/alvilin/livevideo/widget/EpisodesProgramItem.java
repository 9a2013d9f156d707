package com.alvilin.livevideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.alvilin.common.api.impl.types.SourceGroup;
import com.alvilin.livevideo.R;

/**
 * 剧集格子里的一集：海报、集名和简介，正在播放的一集显示播放标记。
 * 快速翻页（预览模式不为0）时只记下海报地址，不取图。
 */
public class EpisodesProgramItem extends VarietyProgramItem {

    private View mPlayingView;

    private String mPosterUrl;

    public EpisodesProgramItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mPlayingView = findViewById(R.id.play);
    }

    public void setItemData(SourceGroup episode, int previewMode) {
        mPosterUrl = episode.getPosterBySite(null);
        if (previewMode == 0) {
            setItemData(episode);
        } else {
            setTitle(episode.name);
        }
    }

    @Override
    public String getImageUrl() {
        return mPosterUrl;
    }

    public void showPlaying(boolean playing) {
        if (mPlayingView != null) {
            mPlayingView.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }
}
