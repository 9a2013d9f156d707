/*
 * Text view that scrolls its text leftward, drawn as two copies, when the text is wider than the
 * space between its paddings and the view is focused or selected, optionally painting one
 * character range in a highlight color. Text, size or selection changes post a delayed message
 * that remeasures and starts scrolling if needed; a background ScrollThread then advances mStep by
 * one pixel every 20 ms once a frame is drawn, while onDraw keeps invalidating. At the end of each
 * pass a main-thread message resets the position after 500 ms. Losing window focus or detaching
 * saves and stops scrolling; regaining focus or attaching resumes it.
 */
package com.alvilin.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.doule.video.R;

public class MarqueeTextView extends ScaleTextView {
    public static final String TAG = MarqueeTextView.class.getSimpleName();

    private final static float SPEED = 1.0f; // 字慢移动的速度
    private final static int SPEED_TIME = 20; // 单位毫秒
    private final static int RESTART_DELAY = 500; // 重新开始的延迟
    private final static int CHANGE_DELAY = 300; // 从Focus到显示的延迟时间

    private final static int MSG_RESTART = 1;
    private final static int MSG_CHANGE = 2;

    private float mSpacing = 0; // 看着比较舒适的距离

    private float mTextLength = 0; // 字的长度
    private float mViewWidth = 0, mViewHeight = 0; // 控件的长度和宽度
    private float mLeftPadding = 0, mRightPadding = 0; // 左边和右边Padding的距离
    /**
     * Read and written by both the scroll thread and the main thread; startScroll and onMove also
     * share the object lock.
     */
    private volatile float mStep = 0; // 字慢移动的量
    private float mLocationY = 0; // Y的坐标
    private float mTempPlusTextLength = 0; // 移动了Length个字+View的长度
    private float mTempPlusTwoTextLength = 0; // 移动了两个字+View的长度
    private float mDrawWidth;

    private float mHighStartOffset = 0;
    private float mHighEndOffset = 0;

    /**
     * -1 means no gravity is saved; while scrolling it holds the gravity that stopScroll restores.
     */
    private int mGravity = -1;
    private int mHighStart = -1;
    /**
     * Character range of the highlight, start inclusive and end exclusive; -1 in either disables
     * it.
     */
    private int mHighEnd = -1;

    private int mHighColor;
    private float mMaxLength; // 字慢移动的结束坐标

    private volatile boolean mIsStarting = false; // 是否开始滚动
    /**
     * Set by onDraw so the thread only starts moving the text after a scrolling frame has been
     * painted.
     */
    private volatile boolean mIsDraw = false;
    private volatile boolean mIsWait = false; // 等待走完完整的字的时间
    /**
     * False after a content change until a normal TextView draw has happened, so stale
     * measurements are not used for scrolling.
     */
    private boolean mIsInit = false;
    private boolean mIsRefreshRootView = false;
    // onSaveState saves the status of the view, onRestoreState
    // returns the status to the previous, so whether mIsStarting is scrolling
    // is stored here.
    private boolean mSaveStateIsScroll = false;
    /**
     * Keeps at most one ScrollThread running; the thread clears it when its loop ends.
     */
    private volatile boolean mIsThreadRun = false;

    private Paint mPaint = null;
    private Paint mHighPaint = null;
    private CharSequence mText = "";

    public MarqueeTextView(Context context) {
        super(context);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        mHighColor = getContext().getResources().getColor(
                R.color.search_highlight_text_color);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
    }

    @Override
    public void setTextSize(float size) {
        float former = getTextSize();
        super.setTextSize(size);
        if (former != size) {
            onTextContentChange();
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Selecting remeasures after the change delay; deselecting cancels that and stops
        // scrolling at once.
        if (selected) {
            onTextContentChange();
        } else {
            mHandler.removeMessages(MSG_CHANGE);
            stopScroll();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        onRestoreState();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        onSaveState();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            onRestoreState();
        } else {
            onSaveState();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {

        // isScroll needs scrolling started plus focus or selection, and mIsInit needs one normal
        // draw since the last content change.
        if (isScroll() && mIsInit) {
            // Example: width 200, text 300 px over 10 characters, paddings 10 each. Spacing is 60
            // and mStep starts at 490, so tempX is 10 and the first copy begins at the left
            // padding. At mMaxLength 850, tempX is -350 and the second copy at tempX + 360 lands
            // at 10 again, so each pass ends where it began.
            float tempX = mTempPlusTextLength - mStep;
            canvas.clipRect(mLeftPadding, 0, mDrawWidth, mViewHeight);
            onDrawText(canvas, tempX, mLocationY);
            onDrawText(canvas, tempX + mTextLength + mSpacing, mLocationY);
            mIsDraw = true;
            if (mIsRefreshRootView) {
                View rootView = getRootView();
                if (rootView != null) {
                    rootView.invalidate();
                }
            }
            // Invalidating from inside onDraw keeps frames coming while the thread changes mStep.
            invalidate();
        } else {
            super.onDraw(canvas);
            mIsInit = true;
        }
    }

    public void setIsRefreshRootView(boolean refresh) {
        mIsRefreshRootView = refresh;
    }

    private void init() {
        mIsWait = false;
        mPaint = this.getPaint();
        mText = this.getText();
        mTextLength = mPaint.measureText(mText.toString());// 利用paint得到字的长度
        // Two average character widths: 300 px over 10 characters gives 60. Empty text makes this
        // float division NaN instead of throwing, and with mTextLength 0 checkScroll never starts
        // scrolling.
        mSpacing = mTextLength / mText.length() * 2;
        mViewWidth = this.getWidth();
        mViewHeight = this.getHeight();
        mLeftPadding = this.getCompoundPaddingLeft();
        mRightPadding = this.getCompoundPaddingRight();
        mTempPlusTextLength = mViewWidth + mTextLength;
        mTempPlusTwoTextLength = mViewWidth + mTextLength * 2;
        mStep = mTempPlusTextLength - mLeftPadding;
        mLocationY = getBaseline();
        // One pass moves mStep by exactly text length plus spacing, the distance after which the
        // second copy takes the first one's place.
        mMaxLength = mTempPlusTwoTextLength + mSpacing - mLeftPadding;
        mDrawWidth = mViewWidth - mRightPadding;
        initHighText();
    }

    private void initHighText() {
        if (mHighStart == -1 || mHighEnd == -1) {
            return;
        }
        mHighPaint = new Paint(mPaint);
        mHighPaint.setColor(mHighColor);
        // The highlight starts after the width of the preceding text in the normal paint and ends
        // after the highlighted characters' width.
        mHighStartOffset = mPaint.measureText(mText, 0, mHighStart);
        mHighEndOffset = mHighStartOffset
                + mHighPaint.measureText(mText, mHighStart, mHighEnd);
    }

    private void onSaveState() {
        mHandler.removeMessages(MSG_CHANGE);
        // Clearing mIsStarting makes isScroll false, so the running ScrollThread leaves its loop
        // and onDraw falls back to normal drawing.
        mSaveStateIsScroll = mIsStarting;
        mIsStarting = false;
    }

    private void onRestoreState() {
        mIsStarting = mSaveStateIsScroll;
        if (mSaveStateIsScroll) {
            mSaveStateIsScroll = false;
            if (!mIsThreadRun) {
                // start scrolling slowly
                mIsThreadRun = true;
                new ScrollThread().start();
            }
        }
    }

    private void checkScroll() {
        // Scrolling starts only when the measured text is wider than the view minus both compound
        // paddings.
        if (mTextLength > (mViewWidth - mLeftPadding - mRightPadding)) {
            startScroll();
        }
    }

    private synchronized void startScroll() {
        mIsStarting = true;
        mStep = mTempPlusTextLength - mLeftPadding;
        mIsDraw = false;
        // The original gravity is saved only once, so repeated starts do not overwrite it with
        // LEFT.
        if (mGravity == -1) {
            mGravity = getGravity();
            setGravity(Gravity.LEFT);
        }
        if (!mIsThreadRun) {
            // start scrolling slowly
            mIsThreadRun = true;
            new ScrollThread().start();
        }
        setHorizontalFadingEdgeEnabled(true);
        invalidate();
    }

    private void stopScroll() {
        mIsStarting = false;
        if (mGravity != -1) {
            setGravity(mGravity);
            mGravity = -1;
        }
        invalidate();
    }

    private synchronized void onMove() {
        if (!mIsWait) {
            // make it scroll slowly
            mStep = mStep + SPEED;
            // if scrolling OK, we need to restart scolling
            if (mStep > mMaxLength) {
                mIsWait = true;
                // Stepping back holds mStep at mMaxLength for the frames drawn during the pause.
                mStep -= SPEED;
                mHandler.removeMessages(MSG_RESTART);
                mHandler.sendEmptyMessageDelayed(MSG_RESTART, RESTART_DELAY);
            } else {
                // The fading edge is off for the last two steps of a pass, and MSG_RESTART turns
                // it back on.
                if (mStep > mMaxLength - 2 * SPEED
                        && isHorizontalFadingEdgeEnabled()) {
                    setHorizontalFadingEdgeEnabled(false);
                }
            }

        }
    }

    private boolean isScroll() {
        return mIsStarting && (isFocused() || isSelected());
    }

    private void onTextContentChange() {
        if (mHandler != null) {
            mIsInit = false;
            mHandler.removeMessages(MSG_CHANGE);
            // Repeated changes within 300 ms collapse into a single remeasure.
            mHandler.sendEmptyMessageDelayed(MSG_CHANGE, CHANGE_DELAY);
        }
    }

    /**
     * Field initializers run after the superclass constructor, so overrides called from it see
     * this handler as null, which onTextContentChange checks for.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RESTART:
                    mStep = mTempPlusTextLength - mLeftPadding;
                    mIsWait = false;
                    setHorizontalFadingEdgeEnabled(true);
                    break;
                case MSG_CHANGE:
                    init();
                    checkScroll();
                    break;
            }
        };
    };

    private final class ScrollThread extends Thread {

        @Override
        public final void run() {
            super.run();
            mIsThreadRun = true;
            // The loop ends as soon as scrolling is stopped or the view loses both focus and
            // selection.
            while (isScroll()) {
                try {
                    sleep(SPEED_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (mIsDraw) {
                    onMove();
                }
            }
            mIsThreadRun = false;
        }

    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Plain text clears any highlight range, so init skips the highlight setup.
        mHighStart = -1;
        mHighEnd = -1;
        mHighPaint = null;
        onTextContentChange();
    }

    private void onDrawText(Canvas canvas, float x, float y) {
        if (mHighStart == -1 || mHighEnd == -1 || mHighPaint == null) {
            canvas.drawText(mText, 0, mText.length(), x, y, mPaint);
        } else {
            canvas.drawText(mText, 0, mHighStart, x, y, mPaint);
            canvas.drawText(mText, mHighStart, mHighEnd, x + mHighStartOffset,
                    y, mHighPaint);
            canvas.drawText(mText, mHighEnd, mText.length(), x + mHighEndOffset,
                    y, mPaint);
        }
    }

    public void setTextHighLight(String src, int start, int end) {
        // super.setText ends up in the overridden setText above, which clears the range, so start
        // and end must be assigned after it; the delayed init then measures the highlight offsets.
        super.setText(getHighLightString(src, start, end));
        mHighStart = start;
        mHighEnd = end;
    }

    private SpannableString getHighLightString(String src, int start, int end) {
        SpannableString ss = new SpannableString(src);
        int color = this.getContext().getResources()
                .getColor(R.color.search_highlight_text_color);
        ss.setSpan(new ForegroundColorSpan(color), start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }
}
