/*
 * A two-column, sports-specific variant of the program list. It swaps in the sports adapter and
 * applies scaled spacing and padding after the base view setup. A click on an item with a non-zero
 * category becomes a playback launch plus a play-count statistic.
 */
package com.alvilin.livevideo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.alvilin.common.api.impl.types.VideoInfo;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.datacenter.statistic.umeng.DataStatistics;
import com.alvilin.livevideo.widget.ProgramListAdapter;
import com.alvilin.livevideo.widget.SportsListAdapter;

public class SportsListActivity extends ProgramListActivity {
    
    private static final int NUM_COLUMNS = 2;
    private static final int IS_FAV = 1;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected ProgramListAdapter getAdapter(boolean isInRow) {
        // The isInRow flag is ignored, so every list gets a SportsListAdapter, which shares the
        // base class's mImageFetcher.
        return new SportsListAdapter(this, mImageFetcher);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VideoInfo programInfo = (VideoInfo) parent.getItemAtPosition(position);
        // Items whose categoryId is 0 are skipped, so clicking them does nothing.
        if (programInfo.categoryId != 0) {
            play(programInfo);
        }
    }
    
    @Override
    protected boolean isShieldSearch() {
        return true;
    }
    
    private void play(VideoInfo programInfo) {
        final Intent intent = new Intent(this, PlayLoadActivity.class);// 组装打开显示界面
        intent.putExtra("intent.extra.CATEGORY_ID", programInfo.categoryId);
        intent.putExtra("intent.extra.PROGRAM_ID", programInfo.id);
        // IS_FAV is fixed at 1, so every launch from this screen sends the same is_fav value.
        intent.putExtra("intent.extra.is_fav", IS_FAV);
        SystemUtil.startActivitySafely(this, intent);// 并开始播放
        // The statistic is recorded after the launch call and is keyed by the same categoryId that
        // was sent in the intent.
        DataStatistics.playTimesStatistics(this, programInfo.categoryId);
    }
    
    @Override
    protected void initView() {
        // The base setup runs first, so the column count, spacing and padding set below override
        // whatever it applied.
        super.initView();
        mProgramList.setNumColumns(NUM_COLUMNS);
        // Each dimension resource is passed through ViewScaler: horizontal values are scaled by
        // width and vertical values by height.
        int hSpacing = ViewScaler.scaleWidthPixels(getResources().getDimensionPixelSize(
                R.dimen.sports_h_spacing));
        int vSpacing = ViewScaler.scaleHeightPixels(getResources().getDimensionPixelSize(
                R.dimen.sports_v_spacing));
        mProgramList.setVerticalSpacing(vSpacing);
        mProgramList.setHorizontalSpacing(hSpacing);
        
        int paddingLeftRight = ViewScaler.scaleWidthPixels(getResources().getDimensionPixelSize(
                R.dimen.sports_padding_left_right));
        int paddingTopBottom = ViewScaler.scaleHeightPixels(getResources().getDimensionPixelSize(
                R.dimen.sports_padding_top_bottom));
        mProgramList.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom);
        
        int topLinearPaddingLeft = ViewScaler.scaleWidthPixels(getResources().getDimensionPixelSize(R.dimen.sports_top_layout_left_padding));
        // Only the left padding of the top layout is replaced; the other three sides keep their
        // current values.
        mTopLinear.setPadding(topLinearPaddingLeft, mTopLinear.getPaddingTop(), mTopLinear.getPaddingRight(), mTopLinear.getPaddingBottom());
    }

    @Override
    protected boolean isSports() {
        return true;
    }
}
