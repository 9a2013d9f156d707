/*
 * Focusable, clickable container for one launcher tile. setItemData replaces its child with the
 * view built by the ItemData. Clicks play a sound and forward to ItemData.linkTo, and presses
 * overlay a foreground drawable. focusGain and focusClear zoom the tile and pass the focus change
 * to the TvDataView when the data is TvData. The content paddings are static and are read from
 * resources by the first instance constructed.
 */
package com.alvilin.launcher.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.doule.video.R;
import com.alvilin.common.util.AnimationHelper;
import com.alvilin.launcher.model.ItemData;
import com.alvilin.launcher.model.TvData;

public class ItemView extends FrameLayout  {
    private static final String TAG = "ItemView";
    /**
     * -1 means not yet loaded; initView replaces both values from dimension resources.
     */
    static int CONTENT_PADDING_X = -1;
    static int CONTENT_PADDING_Y = -1;
    /**
     * Template only; addView copies it so each child gets its own LayoutParams object.
     */
    private final static LayoutParams PARAMS 
            = new LayoutParams(LayoutParams.FILL_PARENT, 
                                                            LayoutParams.FILL_PARENT);
    protected ItemData mData;
    
    public ItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(getContext());
    }

    public ItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ItemView(Context context) {
        this(context, null, 0);
    }

    @Override
    public void addView(View child) {
        // Index -1 appends the child after any existing ones.
        addView(child, -1, new LayoutParams((ViewGroup.MarginLayoutParams) PARAMS));
    }

    @Override
    protected void dispatchSetPressed(boolean pressed) {
        // pressed state is not passed on to the children
    }

    @Override
    public boolean performClick() {
        playSoundEffect(SoundEffectConstants.CLICK);
        // Returns true only when data is set and linkTo was called on it.
        return linkTo();
    }
    
    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        press(this, pressed);
    }

    void setItemData(ItemData data) {
        // data must not be null, because getView is called on it directly. Removing in layout
        // skips a separate layout request; the addView that follows requests one.
        removeAllViewsInLayout();
        mData = data;
        View child = data.getView(getContext());
        addView(child, new LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    }
    
    ItemData getItemData() {
        return mData;
    }
    
    void focusGain() {
        zoom(this, true);
        changeTvChildFocusState(true);
    }
    
    void focusClear() {
        zoom(this, false);
        changeTvChildFocusState(false);
    }
    
    /**
     * The TV child is told it lost focus before mData is dropped, because once mData is null
     * changeTvChildFocusState can no longer reach it.
     */
    void clear() {
        changeTvChildFocusState(false);
        mData = null;
    }
     
    private void initView(Context context) {
        if (CONTENT_PADDING_X < 0 || CONTENT_PADDING_Y < 0) {
            Resources r = context.getResources();
            CONTENT_PADDING_X = r.getDimensionPixelSize(R.dimen.ItemContentPaddingX);
            CONTENT_PADDING_Y = r.getDimensionPixelSize(R.dimen.ItemContentPaddingY);
        }
        setClickable(true);
        setFocusable(true);
        setPadding(CONTENT_PADDING_X, CONTENT_PADDING_Y, 
                CONTENT_PADDING_X, CONTENT_PADDING_Y);
        setWillNotDraw(true);
    }
    
    private final void zoom(ItemView view, boolean in) {
        if (in) {
            AnimationHelper.playZoomIn(view.getContext(), view);
        } else {
            Animation anim 
                    = AnimationUtils.loadAnimation(view.getContext(), R.anim.launcher_zoom_out);
            view.startAnimation(anim);
        }
    }
    
    private final void press(ItemView view, boolean pressed) {
        if (pressed) {
            setForeground(getResources().getDrawable(R.drawable.launcher_item_pressed));
        } else {
            setForeground(null);
        }
        if (getParent() != null) {
            ((View) (getParent())).invalidate();
        }
    }
    
    /**
     * For TvData the view returned by getView is cast to TvDataView, so that view type must match.
     */
    private final void changeTvChildFocusState(boolean focus) {
        if (mData != null && mData instanceof TvData) {
            TvDataView view = (TvDataView) mData.getView(getContext());
            view.onFocusChanged(focus);
        }
    }
    
    private boolean linkTo() {
        boolean handle = false;
        if (mData != null) {
            handle = true;
            mData.linkTo(getContext());
        }
        return handle;
    }
}
