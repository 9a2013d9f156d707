/*
 * Shows a hideable grid of episodes driven by remote keys, and preloads poster images for the rows
 * the user is moving toward. init() installs an EpisodesAdapter, and setEpisodes() fills it unless
 * the content is a movie; for a movie, key handling passes straight through to GridView. Each
 * selection change posts a range to a worker thread shared by all instances. That thread collects
 * poster URLs from the adapter under the adapter's lock, which keeps it apart from setEpisodes(),
 * and hands them to the ImageFetcher. The main-thread handler hides the grid after a quiet period
 * and ends the long-press preview mode, after which the visible items redisplay their images.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.alvilin.common.api.impl.types.ItemList;
import com.alvilin.common.api.impl.types.SourceGroup;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.util.LogUtil;
import com.alvilin.livevideo.R;
import com.alvilin.livevideo.support.PreloadRange;

import java.util.ArrayList;
import java.util.List;

public class EpisodesGridView extends GridView implements AdapterView.OnItemSelectedListener {

    private static final String TAG = "EpisodesGridView";

    /**
     * Number of items past the visible edge whose posters are preloaded on each selection change.
     */
    private static final int PRELOAD_NUM = 6;

    /**
     * delay before the episode bar hides itself
     */
    private static final int DELAY = 5000;
    /**
     * minimum interval between two reschedules of the hide message
     */
    private static final int HANDLER_DELAY = 500;
    /**
     * Posted 300 ms after each repeated Up/Down key; if it fires before a key-up, preview mode
     * ends and the visible images are redrawn.
     */
    private static final int MSG_REFRESH_ALL_GRIDVIEW = 0x01;

    private static final int MSG_HIDE_VIEW = 0x02;
    /**
     * Shared by all instances and started once in the static block below, so the preload work of
     * every grid runs in order on one background thread.
     */
    private static HandlerThread mPreloadThread = new HandlerThread("PreloadImageThread");
    private static final int MSG_PRELOAD_IMAGE = 0x201;
    /**
     * Time of the last accepted hideDelayed() call, used to throttle rescheduling.
     */
    private long mPreviousTime = 0;

    protected ImageFetcher mImageFetcher;
    protected EpisodesAdapter mEpisodesAdapter;
    private boolean mIsMovie = true;
    private Animation mAnimIn;
    private Animation mAnimOut;

    /**
     * Built without an explicit looper, so it runs on the thread that creates the view and can
     * touch the view hierarchy directly.
     */
    @SuppressWarnings("rawtypes")
    private Handler mHandler = new Handler() {

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_REFRESH_ALL_GRIDVIEW:
                endFastForwardMode();
                break;
            case MSG_HIDE_VIEW:
                setVisibility(View.GONE);
                break;
            default:
                break;

            }
        }
    };

    static {
        mPreloadThread.start();
    };

    /**
     * Initialized after the static block has started the thread, and getLooper() waits until that
     * thread's looper exists; messages carry a PreloadRange and are handled off the UI thread.
     */
    @SuppressWarnings("rawtypes")
    private Handler mWorkHandler = new Handler(mPreloadThread.getLooper()) {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_PRELOAD_IMAGE:
                PreloadRange range = (PreloadRange) msg.obj;
                ListAdapter adapter = getAdapter();
                if (adapter instanceof EpisodesAdapter) {
                    // collectImageUrls() is synchronized on the adapter, the same monitor
                    // setEpisodes() holds while replacing the items.
                    List<String> imageUrls = ((EpisodesAdapter) adapter).collectImageUrls(range.start, range.end,
                            range.direction);
                    if ((imageUrls != null) && (imageUrls.size() > 0)) {
                        // The first URL of the group is passed as its key along with the full
                        // list.
                        mImageFetcher.addUrlGroup(imageUrls.get(0), imageUrls);
                    }
                }
                Log.v(TAG, "handle MSG_PRELOAD message");
                break;
            default:
                Log.w(TAG, "unknown message: " + msg.what);
                break;
            }
        }
    };

    /**
     * 1 while an Up/Down key is held with repeats, 0 otherwise; it is passed to each item in
     * getView() and suppresses preloading in onItemSelected().
     */
    private int mPreviewMode = 0;
    /**
     * Last selected position, compared with the new one to choose the preload direction.
     */
    private int mPreviousSelectPosition = 0;
    private int mPreloadDirection = 0; // 0: forward, 1: backward

    /**
     * Item marked as playing; stays -1 until setCurrentPlayIndex() accepts a position.
     */
    private int mCurrentPlayIndex = -1;

    public EpisodesGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public EpisodesGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EpisodesGridView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Setup runs here rather than in the constructors, so it happens only after the view has
        // been inflated.
        init();
    }

    private void init() {
        initAnimation();
        mImageFetcher = ImageFetcher.getImage(getContext());
        mEpisodesAdapter = new EpisodesAdapter(getContext());
        // The grid starts with an empty list, so the adapter has items to report before
        // setEpisodes() is called.
        ItemList<SourceGroup> items = new ItemList<SourceGroup>();
        mEpisodesAdapter.setItems(items);
        this.setAdapter(mEpisodesAdapter);
        setOnItemSelectedListener(this);
    }

    private void initAnimation() {
        mAnimIn = AnimationUtils.loadAnimation(getContext(), R.anim.right_inwindow);
        mAnimOut = AnimationUtils.loadAnimation(getContext(), R.anim.right_outwindow);
    }

    private void startInAnimation() {
        this.startAnimation(mAnimIn);
    }

    private void startOutAnimation() {
        this.startAnimation(mAnimOut);
    }

    public void setEpisodes(ItemList<SourceGroup> episodes, int currIndex, boolean isMovie) {
        if (episodes == null) {
            return;
        }

        // For movies the adapter keeps its previous items and the play index is left unchanged.
        mIsMovie = isMovie;
        if (!mIsMovie) {
            // Same monitor as the synchronized collectImageUrls(), so the worker thread does not
            // read the list while it is being replaced.
            synchronized (mEpisodesAdapter) {
                mEpisodesAdapter.setItems(episodes);
            }
            setCurrentPlayIndex(currIndex);

        }

    }

    public void setCurrentPlayIndex(int position) {
        // Rejects indexes outside the current items; for example, with 20 episodes a position of
        // 20 or -1 is ignored and the previous index is kept.
        if ((position < 0 || position >= this.mEpisodesAdapter.getCount())) {
            return;
        }
        LogUtil.info(TAG, "setCurrentIndex mCurrentIndex ==  position == " + position);
        mCurrentPlayIndex = position;
        // Rebinding the visible items lets getView() move the playing marker.
        mEpisodesAdapter.notifyDataSetChanged();
    }

    @Override
    public void setVisibility(int visibility) {
        // The out animation plays only when the grid is on screen and going away; the pending
        // auto-hide is dropped because the grid is hiding now.
        if (isShown() && (visibility == View.GONE || visibility == View.INVISIBLE)) {
            startOutAnimation();
            mHandler.removeMessages(MSG_HIDE_VIEW);
            LogUtil.info(TAG, "episode bar hide");
        }

        super.setVisibility(visibility);

        // Each show focuses the grid, restarts the auto-hide timer and moves the selection to the
        // playing episode.
        if (visibility == View.VISIBLE) {
            startInAnimation();
            requestFocus();
            hideDelayed();
            setSelection(mCurrentPlayIndex);
            LogUtil.info(TAG, "episode bar show");
        }
    }

    private void hideDelayed() {
        long time = System.currentTimeMillis();
        // A call less than 500 ms after the last accepted one leaves the timer alone; for example,
        // presses at 0 ms and 300 ms hide the grid at 5000 ms, and a press at 600 ms moves the
        // hide to 5600 ms.
        if (mPreviousTime > (time - HANDLER_DELAY)) {
            return;
        }

        mHandler.removeMessages(MSG_HIDE_VIEW);
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_VIEW, DELAY);
        mPreviousTime = time;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = true;
        if (mIsMovie) {
            ret = super.dispatchKeyEvent(event);
            return ret;
        }

        // For episodes, Up and Down drive the grid while Left and Right are swallowed.
        int code = event.getKeyCode();
        switch (code) {
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Each repeat pushes the refresh message 300 ms further out, so images are
                // reloaded only once the repeats pause or the key is released.
                if (event.getRepeatCount() > 0) {// if long pressed, enter
                                                 // preview mode
                    mPreviewMode = 1;
                    mHandler.removeMessages(MSG_REFRESH_ALL_GRIDVIEW);
                    mHandler.sendEmptyMessageDelayed(MSG_REFRESH_ALL_GRIDVIEW, 300);
                } else {
                    mPreviewMode = 0;
                }
                hideDelayed();

                // When the grid is hidden, the first press only shows it and is consumed without
                // moving the selection.
                if (!isShown()) {
                    setVisibility(View.VISIBLE);
                    return ret;
                }

            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                if (mPreviewMode == 1) {
                    endFastForwardMode();
                }

            }
            break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            // Returning true without calling super stops horizontal keys from moving the selection
            // or the focus.
            return ret;
        default:
            break;
        }

        ret = super.dispatchKeyEvent(event);
        return ret;
    }

    /**
     * Called both by the delayed message and on key-up; removing the message stops the refresh
     * from running a second time.
     */
    private void endFastForwardMode() {
        mHandler.removeMessages(MSG_REFRESH_ALL_GRIDVIEW);
        mPreviewMode = 0;
        refreshImageForAllChildView();
    }

    /**
     * Each child is cast to EpisodesProgramItem, the type getView() inflates; only children
     * currently attached are refreshed.
     */
    private void refreshImageForAllChildView() {
        EpisodesProgramItem item;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            item = (EpisodesProgramItem) getChildAt(i);
            if (item != null) {
                mImageFetcher.displayImage(item.getImageUrl(), item.getImageView());
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In movie mode no key is handled here; otherwise only Up, Down, Enter and Center reach
        // GridView, and every other key is reported as unhandled.
        boolean ret = false;
        if (mIsMovie) {
            return ret;
        }

        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_DPAD_CENTER:
            try {
                ret = super.onKeyDown(keyCode, event);
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        default:
            break;
        }
        return ret;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Mirrors onKeyDown() so key-up events pass through the same filter.
        boolean ret = false;
        if (mIsMovie) {
            return ret;
        }

        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_DPAD_CENTER:
            try {
                ret = super.onKeyUp(keyCode, event);
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        default:
            break;
        }
        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A touch restarts the auto-hide timer, subject to the same 500 ms throttle.
        hideDelayed();
        return super.onTouchEvent(ev);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        LogUtil.info(TAG, "on intem selection mCurrentIndex --  position == " + position);
        // Preloading is skipped while keys repeat, because endFastForwardMode() reloads the
        // visible images instead. Moving down preloads forward from the last visible item and
        // moving up preloads backward from the first; for example, with items 10 to 17 visible,
        // moving down gives the range 17 to 23 and moving up gives 4 to 10.
        if (mPreviewMode == 0) {
            int start = this.getFirstVisiblePosition();
            int end = this.getLastVisiblePosition();

            if (position >= this.mPreviousSelectPosition) {

                mPreloadDirection = 0;
                start = end;
                end += PRELOAD_NUM;
            } else {
                mPreloadDirection = 1;
                end = start;
                start -= PRELOAD_NUM;
            }
            this.mPreviousSelectPosition = position;

            Message msg = this.mWorkHandler.obtainMessage(MSG_PRELOAD_IMAGE,
                    new PreloadRange(start, end, this.mPreloadDirection));

            // Only the newest range matters, so any range the worker has not yet handled is
            // discarded.
            this.mWorkHandler.removeMessages(MSG_PRELOAD_IMAGE);
            this.mWorkHandler.sendMessage(msg);
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    public final class EpisodesAdapter extends ItemListAdapter<SourceGroup> {

        private LayoutInflater inflater;

        public EpisodesAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @SuppressWarnings("unchecked")
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {

            try {
                if (convertView == null) {
                    // The image fetcher is attached once, when a view is inflated, and recycled
                    // views keep it.
                    convertView = inflater.inflate(R.layout.episodes_gridview_item, null);
                    ((EpisodesProgramItem) convertView).setImageFetcher(mImageFetcher);
                }
                // Each bind passes the current preview mode and whether this position is the
                // playing one.
                SourceGroup item = (SourceGroup) getItem(position);
                ((EpisodesProgramItem) convertView).setItemData(item, mPreviewMode);
                ((EpisodesProgramItem) convertView).showPlaying(mCurrentPlayIndex == position);

            } catch (Exception e) {
            }

            return convertView;
        }

        /**
         * Clamps the range to the list and returns one poster URL per item, in the direction of
         * movement: ascending for direction 0, descending otherwise. For example, start 4 and end
         * 10 with direction 1 gives items 9 down to 4; when start is not below end the list is
         * empty.
         */
        @SuppressWarnings("rawtypes")
        final synchronized List<String> collectImageUrls(int start, int end, int direction) {
            int count = this.getCount();
            List<String> ret = new ArrayList<String>();
            if (start < 0)
                start = 0;
            if (end > count)
                end = count;
            if (direction == 0) {
                for (int i = start; i < end; i++) {
                    SourceGroup item = (SourceGroup) this.getItem(i);
                    ret.add(item.getPosterBySite(null));
                }
            } else {
                for (int i = end - 1; i >= start; i--) {
                    SourceGroup item = (SourceGroup) this.getItem(i);
                    ret.add(item.getPosterBySite(null));
                }
            }
            return ret;
        }
    }

    /**
     * Clears the pending messages of both handlers; the shared preload thread keeps running for
     * other instances.
     */
    public void onDestroy() {
        mWorkHandler.removeCallbacksAndMessages(null);
        mHandler.removeCallbacksAndMessages(null);
    }
}
