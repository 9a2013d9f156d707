/*
 * Shows the video sources as a horizontal strip of items inside a HorizontalScrollView.
 * setVideoSource widens the grid to fit every source, fills the adapter and stores a pending start
 * position, and onLayout applies that position once child views exist. Grid selection and clicks
 * pass through updateSelected, which scrolls the strip so the chosen item stays on screen and
 * records mSelectedPos, and are then forwarded to OnItemMoveListener. showInfo, show and hide post
 * their work to a Handler, so they take effect later. InfoDisplayer reads mSelectedPos to find the
 * item that should show a message.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvilin.common.Launcher;
import com.alvilin.common.api.impl.types.Sources;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.widget.ScaleLayoutParamsRelativeLayout;
import com.alvilin.common.widget.VideoSourceItem;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.livevideo.R;

import java.util.ArrayList;
import java.util.List;

public class VideoSourceLayout extends ScaleLayoutParamsRelativeLayout implements AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener {

    private HorizontalScrollView mHorizontalScrollView;
    private SlideGridView mSlideGridView;
    private SourceAdapter mVideoSourceAdapter;
    private LayoutInflater mLayoutInflater;

    private TextView mTitleText;
    private TextView mTipText;

    private ImageFetcher mImageFetcher;
    /**
     * Item size in pixels, set once in init and used for the column width, each item view's layout
     * params and the scroll limits.
     */
    private int mItemWidth;
    private int mItemHeight;
    private int mSpacing;
    private int mPaddingLeft;
    private int mPaddingRight;
    private int mTotalWidth;
    /**
     * Visible strip width, taken from Launcher.longSide; updateSelected uses it for the right-hand
     * scroll limit.
     */
    private int mDisplayWidth;

    /**
     * Written only inside the runnables posted by show and hide, so a showInfo call made right
     * after hide() still sees false until the hide runnable has run.
     */
    private boolean isHide = false;

    private OnItemMoveListener mOnMoveItemSelectedListener;

    private Handler mHandler = new Handler();

    private InfoDisplayer mShowInfo = new InfoDisplayer();

    /**
     * -1 means no start position is waiting; setVideoSource sets it and onLayout uses it once,
     * then resets it.
     */
    private int mInitPos = -1;
    /**
     * Selected index, or -1 for none; updateSelected only scrolls and reports true when the new
     * position differs from this value.
     */
    private int mSelectedPos = -1;

    /**
     * 播源列表移动监听
     */
    public interface OnItemMoveListener {
        void onItemClicked(int position);

        void onItemSelected(int position);
    }

    /**
     * Keeps at most one item showing a message: the previous item's message is hidden before a new
     * one is shown.
     */
    final class InfoDisplayer {

        private String pendingInfo;
        private boolean pendingFlag;
        private VideoSourceItem currentItem;

        /**
         * 在当前选中的播源项上显示提示信息，选中项尚不存在时按需暂存
         */
        final void show(String info, boolean flag, boolean trackLastInfo) {
            // mSelectedPos is used directly as a child index, so the result is null until that
            // child has been laid out.
            View currSelectedView = mSlideGridView.getChildAt(mSelectedPos);
            if (currSelectedView != null) {
                if (currentItem != null) {
                    currentItem.hideInfo();
                }
                currentItem = (VideoSourceItem)currSelectedView;
                currentItem.showInfo(info, flag);
                // Cleared so a later showPendingInfo does not show an older message again.
                pendingInfo = null;
            } else if (trackLastInfo) {
                pendingInfo = info;
                pendingFlag = flag;
            }
        }

        final void showPendingInfo() {
            if (pendingInfo != null) {
                show(pendingInfo, pendingFlag, false);
            }
        }
    }

    public VideoSourceLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public VideoSourceLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoSourceLayout(Context context) {
        this(context, null, 0);
    }

    /**
     * Scales the item height, then scales the width by the same factor to keep the aspect ratio.
     * For example, a height of 100 scaled to 150 and a width of 200 give 200*150/100 = 300.
     * Multiplying before dividing keeps integer precision.
     */
    private void init(Context context) {
        mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDisplayWidth = (int) Launcher.longSide;
        int h = getResources().getDimensionPixelSize(R.dimen.video_source_height);
        mItemHeight = ViewScaler.scaleHeightPixels(h);
        int w = getResources().getDimensionPixelSize(R.dimen.video_source_width) * mItemHeight / h;
        mItemWidth = Math.round(w);
        mSpacing = context.getResources().getDimensionPixelSize(R.dimen.video_source_margin_horizontal);
        mSpacing = ViewScaler.scaleWidthPixels(mSpacing);
        mImageFetcher = ImageFetcher.getProvider(context);
    }

    /**
     * Needs the inflated layout to contain the source_panel, scroll_view, null_source_text and
     * title_tv views. The grid paddings are read here for the width formula and the scroll limits.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSlideGridView = (SlideGridView)findViewById(R.id.source_panel);
        mHorizontalScrollView = (HorizontalScrollView)findViewById(R.id.scroll_view);
        mTipText = (TextView)findViewById(R.id.null_source_text);
        mTitleText = (TextView)findViewById(R.id.title_tv);
        mSlideGridView.setColumnWidth(mItemWidth);
        mSlideGridView.setHorizontalSpacing(mSpacing);
        mSlideGridView.setOnItemClickListener(this);
        mSlideGridView.setOnItemSelectedListener(this);
        mPaddingLeft = mSlideGridView.getPaddingLeft();
        mPaddingRight = mSlideGridView.getPaddingRight();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The start position can only be applied after children exist, because updateSelected and
        // InfoDisplayer look the view up with getChildAt. updateSelected must run first so that
        // showPendingInfo finds the new mSelectedPos. Resetting mInitPos to -1 stops later layouts
        // from applying it again.
        if (mInitPos >= 0 && mSlideGridView.getChildCount() > 0) {
            updateSelected(mInitPos);
            mShowInfo.showPendingInfo();
            mSlideGridView.setSelection(mInitPos);
            mInitPos = -1;
            if (!mSlideGridView.isFocused()) {
                mSlideGridView.requestFocus();
            }
        }
    }
    
    /**
     * Returns false at once if hidden, otherwise true before the posted work has run. A null or
     * empty message skips the text but still makes the strip visible.
     */
    public boolean showInfo(final String info, final boolean flag) {
        if (isHide)  {
            return false;
        }
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (info != null && info.length() > 0) {
                    mShowInfo.show(info, flag, true);
                }
                if (!VideoSourceLayout.this.isShown()) {
                    VideoSourceLayout.this.setVisibility(VISIBLE);
                    mSlideGridView.setVisibility(VISIBLE);
                }
            }
        });
        return true;
    }

    public void show() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                VideoSourceLayout.this.setVisibility(VISIBLE);
                mSlideGridView.setVisibility(VISIBLE);
                isHide = false;
            }
        });
    }

    public void hide() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                VideoSourceLayout.this.setVisibility(GONE);
                mSlideGridView.setVisibility(GONE);
                isHide = true;
            }
        });
    }

    /**
     * Reuses the adapter after the first call. The tip text is reset to the parse-failed message
     * on every call.
     */
    public void setVideoSource(List<Sources> sources, int initPos) {
        mTipText.setText(R.string.parse_failed_switch_no_decode);

        if (mVideoSourceAdapter == null) {
            mVideoSourceAdapter = new SourceAdapter(getContext());
            mSlideGridView.setAdapter(mVideoSourceAdapter);
        }

        // Width of n items plus n-1 gaps plus both paddings. For example, 3 items of 300 with
        // spacing 20 and paddings 10+10 give 3*320 + 20 - 20 = 960.
        mTotalWidth = (sources.size()) * (mItemWidth + mSpacing) + mPaddingLeft + mPaddingRight - mSpacing;
        mSlideGridView.setLayoutParams(new LinearLayout.LayoutParams(mTotalWidth, LayoutParams.WRAP_CONTENT));
        // Lays the grid out at the new width now, instead of waiting for the next layout pass.
        mSlideGridView.layout(mSlideGridView.getLeft(), mSlideGridView.getTop(), mSlideGridView.getLeft() + mTotalWidth,
                mSlideGridView.getBottom());
        mVideoSourceAdapter.setSources(sources);
        // Resetting mSelectedPos makes the onLayout call to updateSelected count as a change, even
        // if initPos equals the old selection.
        initIndex();
        mInitPos = initPos;
        mSlideGridView.setSelection(initPos);
        // Triggers onLayout, which applies mInitPos.
        requestLayout();
    }

    public void setTitle(String title) {
        mTitleText.setText(title);
    }

    /**
     * Because updateSelected sets mSelectedPos first, any onItemSelected that setSelection causes
     * for this position finds no change and does not notify the listener.
     */
    public void syncSourceLocation(int position) {
        updateSelected(position);
        mSlideGridView.setSelection(position);
    }

    public void setOnMoveItemSelectedListener(OnItemMoveListener listener) {
        mOnMoveItemSelectedListener = listener;
    }

    /**
     * Holds its own copy of the list passed to setSources; item ids are simply positions.
     */
    private final class SourceAdapter extends ArrayAdapter {

        List<Sources> sources = new ArrayList<Sources>();

        @Override
        public final Object getItem(int position) {
            return sources.get(position);
        }

        public SourceAdapter(Context context) {
            super(context, 0);
        }

        final void setSources(List<Sources> s) {
            sources.clear();
            sources.addAll(s);
            notifyDataSetChanged();
        }

        @Override
        public final int getCount() {
            return sources.size();
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                // Inflated without a parent, so the item size is set explicitly as AbsListView
                // params.
                view = mLayoutInflater.inflate(R.layout.video_source_item, null);
                view.setLayoutParams(new AbsListView.LayoutParams(mItemWidth, mItemHeight));
            }
            // Binds source data only when the position equals the current child count, that is,
            // when the view is about to become the next child. A view requested again for an
            // existing position is returned without being rebound.
            if (position == mSlideGridView.getChildCount()) {
                ((VideoSourceItem)view).setData(sources.get(position), mImageFetcher);
            }
            return view;
        }
    }

    private void initIndex() {
        mSelectedPos = -1;
    }

    /**
     * Returns true only when the position changes. Scrolling happens only if the child view
     * exists, but mSelectedPos is updated either way.
     */
    private boolean updateSelected(int position) {
        requestLayout();
        if (mSelectedPos != position) {
            View view = mSlideGridView.getChildAt(position);
            if (view != null) {
                int right = view.getRight();
                int scrollX = mHorizontalScrollView.getScrollX();
                int offset = 0;
                // Item too far left: the offset is negative. For example, scrollX 600, width 300,
                // paddingLeft 10 and right 800 give 910 > 800, so the offset is -110.
                if (scrollX + mItemWidth + mPaddingLeft > right) {
                    offset = right - scrollX - mItemWidth - mPaddingLeft; // left
                                                                          // corner
                } else if (scrollX + mDisplayWidth - mPaddingRight < right) {
                    offset = right - scrollX - mDisplayWidth + mPaddingRight; // right
                                                                             // corner
                }
                mHorizontalScrollView.smoothScrollBy(offset, 0);
            }
            mSelectedPos = position;
            return true;
        }
        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (view != null) {
            if (updateSelected(position) && mOnMoveItemSelectedListener != null) {
                mOnMoveItemSelectedListener.onItemSelected(position);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mOnMoveItemSelectedListener != null) {
            mOnMoveItemSelectedListener.onItemClicked(position);
        }
        updateSelected(position);
    }

    public void showNotSourceTip() {
        mTipText.setText(R.string.source_providers_message);
    }
}
