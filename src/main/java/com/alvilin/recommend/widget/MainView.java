/*
 * Displays a recommend section: the top title, one tab per key of section.items, a horizontal list
 * of the chosen tab's programs through RecommendAdapter, a loading icon, an empty-state image and
 * a "position of count" selection label. mProgram stays null until the first setData, and
 * showLoadingInfo and showEmptyView act only while it is null, so later failures or empty results
 * leave shown data in place. setData records the focused item and sets mAutoSelection, so the
 * following onTabChange restores focus and selection in the list. Clicking a live program stores
 * its channel and opens TvUiActivity.
 */
package com.alvilin.recommend.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.doule.video.R;
import com.alvilin.common.api.impl.types.RecommendSection;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.common.widget.HorizontalScrollView;
import com.alvilin.common.widget.LoadIcon;
import com.alvilin.common.widget.ScaleLayoutParamsRelativeLayout;
import com.alvilin.common.widget.ScaleTextView;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.launcher.util.ItemLinkUtil;
import com.alvilin.launcher.util.LauncherSettings;
import com.alvilin.livetv.TvUiActivity;
import com.alvilin.livevideo.widget.TabLayout;
import com.alvilin.recommend.data.RecommendProgram;

import java.util.ArrayList;

public class MainView extends ScaleLayoutParamsRelativeLayout implements
        View.OnFocusChangeListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener,
        TabLayout.OnTabChangeListener {

    private static final String TAG = "MainView";

    private TextView mTopTitleView;
    private TextView mSelectInfoView;
    private LoadIcon mLoadingView;
    private HorizontalScrollView mListView;
    private TabLayout mTabView;
    private RecommendAdapter mAdapter;
    private ImageView mEmptyView;

    /**
     * The last section passed to setData; non-null means data is on screen.
     */
    private RecommendSection mProgram;
    private RecommendProgram mCurrSelectItemData;
    /**
     * Key of the current tab, reused by setData to keep the same tab after a refresh.
     */
    private String mCurrTag;
    private Toast mToast = null;
    private int mSpacing;
    /**
     * True for the first tab change and after a refresh made while the list had focus; onTabChange
     * then focuses the list and clears the flag.
     */
    private boolean mAutoSelection = true;

    public MainView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MainView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainView(Context context) {
        super(context);
    }

    public void setTitle(String title) {
        mTopTitleView.setText(title);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTopTitleView = (TextView) findViewById(R.id.top_title);
        mSelectInfoView = (TextView) findViewById(R.id.select_view);
        mLoadingView = (LoadIcon) findViewById(R.id.load_view);
        mListView = (HorizontalScrollView) findViewById(R.id.recommend_list_view);
        mTabView = (TabLayout) findViewById(R.id.tab);

        // The dimension is scaled with ViewScaler so the list spacing matches the scaled layout.
        mSpacing = ViewScaler.scaleWidthPixels(getResources()
                .getDimensionPixelSize(R.dimen.hlv_spacing));
        mListView.setDividerWidth(mSpacing);
        mEmptyView = (ImageView) findViewById(R.id.recommend_empty);

        mListView.setOnItemClickListener(this);
        mListView.setOnItemSelectedListener(this);
        mListView.setOnFocusChangeListener(this);
        mTabView.setOnTabChangedListener(this);
        mAdapter = new RecommendAdapter(getContext());
        mListView.setAdapter(mAdapter);
    }

    /**
     * Returns true when the loading text was shown, and false when data is already displayed and
     * nothing changed.
     */
    public boolean showLoadingInfo(String text) {
        if (mProgram == null) {
            mLoadingView.show(text);
            mEmptyView.setVisibility(View.GONE);
            return true;
        }

        return false;
    }

    public void showEmptyView() {
        mLoadingView.hide();
        if (mProgram == null) {
            mEmptyView.setVisibility(View.VISIBLE);
            // A bitmap is decoded on each call; recycle releases the drawable set here.
            mEmptyView
                    .setImageDrawable(new BitmapDrawable(BitmapFactory
                            .decodeResource(getResources(),
                                    R.drawable.recommend_empty)));
        }
    }

    public void recycle() {
        // The drawable is taken off the view before it is passed to recycleDrawable, so the view
        // no longer holds it.
        final Drawable emptyViewDrawable = mEmptyView.getDrawable();
        mEmptyView.setImageDrawable(null);
        ItemLinkUtil.recycleDrawable(emptyViewDrawable);
        System.gc();
    }

    public void setData(RecommendSection program) {
        mTopTitleView.setText(program.title);
        mLoadingView.hide();
        mEmptyView.setVisibility(View.GONE);
        // A selected item is saved only on a refresh made while the list has focus, so the new
        // list can select the same program again.
        if (mProgram != null && mListView.hasFocus()) {
            mCurrSelectItemData = (RecommendProgram) mListView
                    .getItemAtPosition(mListView.getSelectedItemPosition());
            mAutoSelection = true;
        }
        mProgram = program;
        
        ArrayList<String> tabs = new ArrayList<String>(program.items.keySet());
        // If the saved tab key still exists, its index is reused: tabs [A, B, C] with mCurrTag B
        // select index 1. Otherwise the first tab is chosen.
        if (!StringUtil.isBlank(mCurrTag)) {
            int tabSize = tabs.size();
            for (int i = 0; i < tabSize; i++) {
                if (StringUtil.isEqual(tabs.get(i), mCurrTag)) {
                    mTabView.setTabs(tabs);
                    mTabView.setCurrentTab(i);
                    return;
                }
            }
        }
        
        mTabView.setTabs(tabs);
        mTabView.setCurrentTab(0);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // The label is 1-based: selected position 2 in a list of 5 passes 3 and 5 to the
            // format.
            mSelectInfoView.setText(getResources().getString(
                    R.string.worldCup_select_text,
                    mListView.getSelectedItemPosition() + 1,
                    mAdapter.getCount()));
        } else {
            mSelectInfoView.setText("");
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
        // In touch mode there is no key selection to report, so the label is cleared.
        if (!mListView.isInTouchMode()) {
            mSelectInfoView.setText(getResources().getString(
                    R.string.worldCup_select_text, position + 1,
                    mAdapter.getCount()));
        } else {
            mSelectInfoView.setText("");
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        try {
            final RecommendProgram item = (RecommendProgram) mAdapter
                    .getItem(position);
            // only a live program can be played
            if (item.type == 100
                    && !StringUtil.isBlank(item.channelId)) {
                // The channel is stored in LauncherSettings and announced with a sticky broadcast
                // before TvUiActivity starts; a sticky broadcast stays available to receivers
                // registered later.
                LauncherSettings.setLastChannelId(getContext(), item.channelId);
                Intent updateIntent = new Intent(
                        "intent.action.tv.UPDATE_LAST_CHANNEL");
                getContext().sendStickyBroadcast(updateIntent);

                LogUtil.info(TAG, "channel id === " + item.channelId);
                final Intent intent = new Intent(getContext(),
                        TvUiActivity.class);
                intent.putExtra("intent.extra.is_entrance_actvitiy", false);
                SystemUtil.startActivitySafely(getContext(), intent);
            } else {
                showToast(R.string.program_not_begin);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTabChange(TabLayout tabLayout, View view, int index) {
        // The tag on the tab view is the key into mProgram.items.
        mCurrTag = (String) view.getTag();
        if (mProgram != null && mProgram.items.containsKey(mCurrTag)) {
            mAdapter.setItems(mProgram.items.get(mCurrTag));
            // With auto selection the list takes focus and selects the saved item, or index 0 when
            // none was saved; otherwise focus goes to the tab, so a user switching tabs is not
            // moved into the list.
            if (mAutoSelection) {
                mListView.requestFocus();
                if (mCurrSelectItemData != null) {
                    int selection = mAdapter.indexOf(mCurrSelectItemData);
                    mListView.setSelection(selection);
                } else {
                    mListView.setSelection(0);
                }
            } else {
                view.requestFocus();
            }
        }
        // Cleared on every call, so only the first tab change, or the one right after a refresh
        // that saved a selection, auto-selects.
        mAutoSelection = false;
    }

    private void showToast(int resId) {
        try {
        // One Toast with a custom text view is built on first use and then reused, so later calls
        // only change its text and show it again.
        if (mToast == null) {
            ScaleTextView textView = new ScaleTextView(getContext());
            textView.setBackgroundResource(R.drawable.bg_toast);
            textView.setTextSize(getResources().getDimensionPixelSize(
                    R.dimen.toast_text_size));
            textView.setTextColor(getResources().getColor(R.color.toast));
            mToast = new Toast(getContext());
            mToast.setView(textView);
            // The bottom offset is scaled like the other layout sizes.
            int offsect = ViewScaler.scaleHeightPixels(getResources()
                    .getDimensionPixelSize(R.dimen.toast_bottom_offsect));
            mToast.setGravity(Gravity.BOTTOM, 0, offsect);
        }

        TextView textView = (TextView) mToast.getView();
        textView.setText(resId);

        mToast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
