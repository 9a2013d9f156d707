/*
 * A FrameLayout that hosts a SmoothFocusHelper configured from XML attributes. It draws the
 * helper's drawable either below or above its children according to focusLayer. The helper's focus
 * listener is registered and removed as the layout attaches to and detaches from the window. Keys
 * other than BACK are swallowed while the focus slides. The Context-only constructor passes null
 * attrs, so no helper is created; the layout then behaves as a plain FrameLayout and the
 * helper-backed methods do nothing.
 */
package com.alvilin.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.doule.video.R;

public class SmoothFocusLayout extends FrameLayout {

    public static final int FOCUS_LAYER_TOP = 0;
    public static final int FOCUS_LAYER_BOTTOM = 1;
    private static final String TAG = "SmoothFocusLayout";

    /**
     * With the default bottom layer, the helper draws before the children, so the drawable sits
     * underneath them.
     */
    private int mFocusLayer = FOCUS_LAYER_BOTTOM;
    private SmoothFocusHelper mFocusHelper;

    public SmoothFocusLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    public SmoothFocusLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmoothFocusLayout(Context context) {
        this(context, null, 0);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Without a helper, for example when built without attributes, only the children are
        // drawn.
        if (mFocusHelper == null) {
            super.dispatchDraw(canvas);
            return;
        }
        if (mFocusLayer == FOCUS_LAYER_BOTTOM) {
            mFocusHelper.draw(canvas);
            super.dispatchDraw(canvas);
        } else if (mFocusLayer == FOCUS_LAYER_TOP) {
            super.dispatchDraw(canvas);
            mFocusHelper.draw(canvas);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The helper listens for focus changes only while attached, and each transition clears its
        // stored rects and selection.
        registerOrUnregister(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        registerOrUnregister(false);
    }

    /**
     * 实现按键截持
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true consumes the key, so focus cannot move again mid-slide; BACK always
        // passes through.
        if (isAnimating() && event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            Log.w(TAG, "View is animation, so ignore key event.");
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * 设置焦点移动事件监听
     * 
     * @param listener 事件监听器
     */
    public void setSmoothFocusListener(
            SmoothFocusHelper.SmoothFocusListener listener) {
        if (mFocusHelper != null) {
            mFocusHelper.setSmoothFocusLister(listener);
        } else {
            Log.w(TAG,
                    "mFocusHelper is null, do you set attrs in layout file?");
        }
    }

    /**
     * 判断焦点是否正在滚动
     * 
     * @return true 表示正在滚动
     */
    protected boolean isAnimating() {
        return mFocusHelper != null && mFocusHelper.isAnimating();
    }

    /**
     * 设置选中的焦点
     * 
     * @param view 新的选中子View
     */
    protected void setSelectedView(View view) {
        if (mFocusHelper != null) {
            mFocusHelper.setSelectedView(view);
        }
    }

    public void registerOrUnregister(boolean changedState) {
        if (mFocusHelper != null) {
            mFocusHelper.registerOrUnregister(changedState);
        }
    }

    /**
     * 读取xml config
     * 
     * @param context
     * @param attrs
     */
    private void initView(Context context, AttributeSet attrs) {
        // Null attrs leave mFocusHelper null, which every public method here checks for.
        if (attrs == null)
            return;

        TypedArray a = null;

        try {
            a = context.obtainStyledAttributes(attrs,
                    R.styleable.SmoothFocusLayout);

            // Read draw layer
            mFocusLayer = a
                    .getInt(R.styleable.SmoothFocusLayout_focusLayer,
                            FOCUS_LAYER_BOTTOM);

            // Read focus Drawable
            Drawable focusDrawable = a
                    .getDrawable(R.styleable.SmoothFocusLayout_focusDrawable);
            // Only logged; with no focus drawable, the helper draws nothing while this layout
            // holds focus.
            if (focusDrawable == null) {
                Log.w(TAG, "you must set the focus drawable.");
            }

            //Read select Drawable
            Drawable selectDrawable = a
                    .getDrawable(R.styleable.SmoothFocusLayout_selectDrawable);
            // Read animation max loop
            int maxLoopCount = a
                    .getInt(R.styleable.SmoothFocusLayout_focusMaxLoopCount,
                            SmoothFocusHelper.DEFAULT_MAX_LOOP_COUNT);
            // Only logged; the value is still passed on, and the helper divides by it when
            // computing per-step offsets.
            if (maxLoopCount <= 0) {
                Log.w(TAG, "loop count max must > 0.");
            }
            // Read animation loop delay
            int loopDelay = a
                    .getInt(R.styleable.SmoothFocusLayout_focusLoopDelay,
                            SmoothFocusHelper.DEFAULT_LOOP_DELAY);
            // Only logged; short delays are still used as given.
            if (loopDelay < 10) {
                Log.w(TAG, "animation delay time is too short.");
            }
            mFocusHelper = new SmoothFocusHelper(this, focusDrawable,selectDrawable,
                    maxLoopCount, loopDelay);
            // ViewGroups skip their own drawing by default, so the flag is cleared for this layout
            // to take part in draw passes.
            setWillNotDraw(false);
        } finally {
            // Recycled in finally even if reading an attribute throws.
            if (a != null) {
                a.recycle();
            }
        }
    }

    public void setSelectDrawable(Drawable drawable) {
        if (mFocusHelper != null) {
            mFocusHelper.setSelectDrawable(drawable);
        }
    }
    
    /**
     * 获得当前选中的View
     * 
     * @return
     */
    public View getSelectView() {
        // Null when no helper exists or nothing has been selected.
        return mFocusHelper != null ? mFocusHelper.getSelectView() : null;
    }
}
