/*
 * A TextView that, while started and focused or selected, scrolls text wider than its space from
 * right to left by drawing two copies of it itself. Changes to text, to size, or to selection post
 * a delayed MSG_CHANGE; the handler remeasures in init, and checkScroll starts scrolling, which
 * launches a ScrollThread that advances mStep every SPEED_TIME ms once a frame has been drawn.
 * onDraw paints at mTempPlusTextLength - mStep and invalidates itself, so frames keep coming while
 * scrolling. Past mMaxLength, movement pauses until MSG_RESTART resets the offset. Detaching or
 * losing window focus saves the scrolling state, and attaching or regaining focus restores it.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.alvilin.common.widget.ScaleTextView;
import com.alvilin.livevideo.R;

public class SmallSubjectMarqueeTextView extends ScaleTextView {

    private static final int CHANGE_DELAY = 300;
    private static final int RESTART_DELAY = 500;
    /**
     * 重新开始滚动标记
     */
    private static final int MSG_RESTART = 1;
    /**
     * 改变了View的内容标记
     */
    private static final int MSG_CHANGE = 2;
    /**
     * 多少毫秒移动一个距离
     */
    private static final int SPEED_TIME = 20;
    /**
     * 每次移动距离
     */
    private static final float SPEED = 1F;

    public static final String TAG = SmallSubjectMarqueeTextView.class.getSimpleName();

    /**
     * 文字间空隙
     */
    private float mSpacing = 0;

    /**
     * 文字宽度
     */
    private float mTextLength = 0;

    /**
     * View的宽度
     */
    private float mViewWidth = 0f;

    /**
     * View的高度
     */
    private float mViewHeight = 0f;

    /**
     * 文字左边的空白
     */
    private float mLeftPadding = 0;
    /**
     * 文字右边的空白
     */
    private float mRightPadding = 0;

    /**
     * 滚动偏移
     */
    private volatile float mStep = 0;

    /**
     * 文字基线的Y坐标
     */
    private float mLocationY = 0.0f;

    /**
     * 临时长度 = mViewWidth + mTextLength
     */
    private float mTempPlusTextLength = 0;

    /**
     * 临时乘以2长度 = mViewWidth + 2X mTextLength
     */
    private float mTempPlusTwoTextLength = 0;

    /**
     * 最大长度
     */
    private float mMaxLength;
    /**
     * 可绘制宽度
     */
    private float mDrawWidth;

    /**
     * 高亮颜色
     */
    private int mHighColor;
    /**
     * 高亮开始坐标像素
     */
    private float mHighStartOffset = 0;
    /**
     * 高亮结束坐标像素
     */
    private float mHighEndOffset = 0;

    /**
     * 对齐方式
     */
    private int mGravity = -1;

    /**
     * 是否开始滚动
     */
    private volatile boolean mIsStarting = false;
    /**
     * 是否已绘制滚动文字
     */
    private volatile boolean mIsDraw = false;
    /**
     * 是否在等待重新开始滚动
     */
    private volatile boolean mIsWait = false;

    /**
     * 是否初始化了
     */
    private boolean mIsInit = false;

    /**
     * 是否刷新根View
     */
    private boolean mIsRefreshRootView = false;

    /**
     * 保存状态
     */
    private boolean mSaveStateIsScroll = false;

    /**
     * 是否正在线程运行
     */
    private volatile boolean mIsThreadRun = false;

    /**
     * 画笔
     */
    private Paint mPaint = null;

    /**
     * 高亮画笔
     */
    private Paint mHighPaint = null;

    /***
     * 设置显示的文本
     */
    private CharSequence mText = "";

    /**
     * 高亮文本开始坐标
     */
    private int mHighStart = -1;

    /**
     * 高亮文本结束坐标
     */
    private int mHighEnd = -1;

    /**
     * Created with the view, so its messages run on the thread that built the view. MSG_RESTART
     * puts the text back at its starting offset after the end pause. MSG_CHANGE remeasures
     * everything and decides whether to scroll.
     */
    private Handler mHandler = new Handler() {

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case SmallSubjectMarqueeTextView.MSG_RESTART:
                    mStep = mTempPlusTextLength - mLeftPadding;
                    mIsWait = false;
                    setHorizontalFadingEdgeEnabled(true);
                    break;

                case MSG_CHANGE:
                    init();
                    checkScroll();
                    break;

                default:
                    break;
            }
        }
    };

    public SmallSubjectMarqueeTextView(Context context) {
        super(context);
    }

    public SmallSubjectMarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmallSubjectMarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        mHighColor = getContext().getResources().getColor(R.color.search_highlight_text_color);
        // 设置跑马灯效果
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
    }

    @Override
    public void setTextSize(float size) {
        float oldTextSize = getTextSize();
        super.setTextSize(size);
        // Only an actual change triggers a delayed remeasure.
        if (oldTextSize != size) {
            onTextContentChange();
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Selecting schedules a remeasure, which may start scrolling. Deselecting cancels a
        // pending remeasure and stops at once.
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

        // mIsInit becomes true after one normal TextView draw, and onTextContentChange clears it,
        // so new text is drawn normally until it has been remeasured.
        if (isScroll() && mIsInit) {
            float x = mTempPlusTextLength - mStep;
            // The clip removes the left and right compound padding so the moving copies don't
            // paint over it.
            canvas.clipRect(mLeftPadding, 0, mDrawWidth, mViewHeight);
            onDrawText(canvas, x, mLocationY);
            onDrawText(canvas, x + mTextLength + mSpacing, mLocationY);
            // Tells ScrollThread a frame exists, so the offset doesn't advance before anything is
            // on screen.
            mIsDraw = true;
            if (mIsRefreshRootView) {
                View view = getRootView();
                if (view != null) {
                    view.invalidate();
                }
            }
            // Self-invalidation keeps the redraw loop going; the thread only changes mStep and
            // never invalidates.
            invalidate();
        } else {
            super.onDraw(canvas);
            mIsInit = true;
        }
    }

    /**
     * 设置是否刷新根View
     */
    public void setIsRefreshRootView(boolean isRefreshRootView) {
        this.mIsRefreshRootView = isRefreshRootView;
    }

    private void init() {

        mIsWait = false;
        mPaint = getPaint();
        mText = getText();
        mTextLength = mPaint.measureText(mText.toString());
        // The gap between the two copies is twice the average character width: 10 characters
        // measuring 200 px give (200 / 10) * 2 = 40.
        mSpacing = (mTextLength / mText.length()) * 2;
        mViewWidth = getWidth();
        mViewHeight = getHeight();
        mLeftPadding = getCompoundPaddingLeft();
        mRightPadding = getCompoundPaddingRight();
        mTempPlusTextLength = mViewWidth + mTextLength;
        mTempPlusTwoTextLength = mViewWidth + (mTextLength * 2);

        // Starting offset puts the first copy at the left padding: x = mTempPlusTextLength - mStep
        // = mLeftPadding.
        mStep = mTempPlusTextLength - mLeftPadding;
        mLocationY = getBaseline();
        // Example: width 300, text 500, spacing 20, left padding 10 gives a max of 1310. There x =
        // 800 - 1310 = -510, and the second copy sits at -510 + 520 = 10, where the first one
        // began.
        mMaxLength = mTempPlusTwoTextLength + mSpacing - mLeftPadding;
        mDrawWidth = mViewWidth - mRightPadding;

        initHighText();
    }

    private void initHighText() {
        if (mHighStart != -1 && mHighEnd != -1) {
            mHighPaint = new Paint(mPaint);
            mHighPaint.setColor(mHighColor);
            // Offsets are widths of the preceding text, so each segment starts where the one
            // before it ends.
            mHighStartOffset = mPaint.measureText(mText, 0, mHighStart);
            mHighEndOffset = mHighStartOffset
                    + mHighPaint.measureText(mText, mHighStart, mHighEnd);

        }
    }

    private void onSaveState() {
        // Stopping the flag makes isScroll false, so any running ScrollThread leaves its loop.
        mHandler.removeMessages(MSG_CHANGE);
        mSaveStateIsScroll = mIsStarting;
        mIsStarting = false;
    }

    private void onRestoreState() {
        mIsStarting = mSaveStateIsScroll;
        // The saved flag is cleared so a second restore doesn't start another thread.
        if (mSaveStateIsScroll) {
            mSaveStateIsScroll = false;
            if (!mIsThreadRun) {
                mIsThreadRun = true;
                new ScrollThread().start();
            }
        }
    }

    /**
     * 检测是否需要滚动
     */
    private void checkScroll() {
        // Scrolls only when the measured text is wider than the view minus both compound paddings.
        if (mTextLength > mViewWidth - mLeftPadding - mRightPadding) {
            startScroll();
        }
    }

    /**
     * 开始滚动
     */
    private synchronized void startScroll() {
        mIsStarting = true;
        mStep = mTempPlusTextLength - mLeftPadding;
        mIsDraw = false;
        // -1 means the gravity is not overridden; the original is saved only once and put back by
        // stopScroll.
        if (mGravity == -1) {
            mGravity = getGravity();
            // 设置成居左
            setGravity(Gravity.LEFT);
        }
        // mIsThreadRun keeps a second thread from starting while one is looping; the thread clears
        // it on exit.
        if (!mIsThreadRun) {
            mIsThreadRun = true;
            new ScrollThread().start();
        }
        setHorizontalFadingEdgeEnabled(true);
        invalidate();
    }

    /**
     * 停止滚动
     */
    private void stopScroll() {
        mIsStarting = false;
        if (mGravity != -1) {
            // 恢复原来的对齐方式
            setGravity(mGravity);
            mGravity = -1;
        }
        invalidate();
    }

    /**
     * At 1 px per 20 ms the text moves about 50 px per second. An interrupt is only printed, and
     * the loop goes on while isScroll stays true.
     */
    private final class ScrollThread extends Thread {

        @Override
        public final void run() {
            super.run();

            // 如果不停止 就循环移位
            mIsThreadRun = true;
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

    private synchronized void onMove() {
        if (!mIsWait) {
            mStep = mStep + SPEED;
            // Going past the end undoes the step and sets mIsWait, which blocks movement until
            // MSG_RESTART after RESTART_DELAY.
            if (mStep > mMaxLength) {
                mIsWait = true;
                mStep = mStep - SPEED;
                mHandler.removeMessages(MSG_RESTART);
                mHandler.sendEmptyMessageDelayed(MSG_RESTART, RESTART_DELAY);
            } else {
                // The fading edge is turned off within two steps of the end.
                if (mStep > mMaxLength - 2 * SPEED && isHorizontalFadingEdgeEnabled()) {
                    setHorizontalFadingEdgeEnabled(false);
                }
            }
        }
    }

    /**
     * 是否在滚动
     */
    private boolean isScroll() {
        return mIsStarting && (isFocused() || isSelected());
    }

    /**
     * 文本内容发生变化
     */
    private void onTextContentChange() {
        // mHandler can be null when the TextView constructor calls setText before this class's
        // field initializers have run. Repeated changes within CHANGE_DELAY replace the pending
        // message, so only the last one remeasures.
        if (mHandler != null) {
            mIsInit = false;
            mHandler.removeMessages(MSG_CHANGE);
            mHandler.sendEmptyMessageDelayed(MSG_CHANGE, CHANGE_DELAY);
        }
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
        // Plain text clears any highlight range.
        mHighStart = -1;
        mHighEnd = -1;
        mHighPaint = null;
        onTextContentChange();
    }

    private void onDrawText(Canvas canvas, float x, float y) {

        if (mHighStart != -1 && mHighEnd != -1 && mHighPaint != null) {

            // The text is drawn in three segments: before the highlight, the highlight itself in
            // mHighPaint, and the rest after it.
            canvas.drawText(mText, 0, mHighStart, x, y, mPaint);

            canvas.drawText(mText, mHighStart, mHighEnd, x + mHighStartOffset, y, mHighPaint);

            canvas.drawText(mText, mHighEnd, mText.length(), x + mHighEndOffset, y, mPaint);
        } else {
            canvas.drawText(mText, 0, mText.length(), x, y, mPaint);
        }

    }

    public void setTextHighLight(String text, int highStart, int highEnd) {
        // super.setText ends in the overridden setText, which resets the highlight range, so the
        // range has to be assigned after it. mHighPaint stays null until the delayed MSG_CHANGE
        // runs initHighText.
        super.setText(getHighLightString(text, highStart, highEnd));
        mHighStart = highStart;
        mHighEnd = highEnd;
    }

    private SpannableString getHighLightString(String text, int highStart, int highEnd) {
        // setSpan throws IndexOutOfBoundsException if highStart or highEnd lies outside the text.
        SpannableString spannable = new SpannableString(text);
        int color = getContext().getResources().getColor(R.color.search_highlight_text_color);
        // 设置字颜色
        spannable.setSpan(new ForegroundColorSpan(color), highStart, highEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannable;
    }

}
