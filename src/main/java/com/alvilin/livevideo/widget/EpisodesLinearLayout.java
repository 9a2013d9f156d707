package com.alvilin.livevideo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvilin.common.api.impl.types.SourceGroup;
import com.alvilin.livevideo.adapter.CycleAdapter;

import java.util.List;

/**
 * One strip of EpisodesLayout: the episodes of a range, or the ranges of a page, each item a
 * text (an episode's number, a range's label) in the item layout. It keeps the index of the
 * range (or page) it shows, and tells its listener when the focus moves to an item, when left
 * is pressed on the first item or right on the last (to move to the range before or after), and
 * when an item is clicked.
 */
public class EpisodesLinearLayout extends CycleScrollView<Object> {

    public interface EpisodeItemListener {
        /** The item at position (of the range or page index) took the focus. */
        void onItemChange(EpisodesLinearLayout parent, View itemView, int position, int index);

        /** Left on the first item (index) of the range or page itemIndex. */
        void onItemLeftMove(EpisodesLinearLayout parent, int index, int itemIndex);

        /** Right on the last item (index) of the range or page itemIndex. */
        void onItemRigthMove(EpisodesLinearLayout parent, int index, int itemIndex);

        void onItemClick(EpisodesLinearLayout parent, View view, int index, int itemIndex);
    }

    private EpisodeItemListener mItemListener;
    private int mItemLayoutResource;
    private Drawable mSelectDrawable;
    private int mDataIndex;

    public EpisodesLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setOnEpisodesItemChangeListener(EpisodeItemListener listener) {
        mItemListener = listener;
    }

    public void setItemLayoutResource(int resource) {
        mItemLayoutResource = resource;
    }

    /** Drawn behind the selected item. */
    public void setSelectDrawable(Drawable drawable) {
        mSelectDrawable = drawable;
        setWillNotDraw(false);
    }

    /** Shows data (episodes or range labels), at most maxCount items at a time. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void initData(List data, int maxCount, int itemWidth, int itemHeight) {
        new ItemAdapter(data, itemWidth, itemHeight, maxCount);
    }

    @SuppressWarnings("rawtypes")
    public void addAll(List data) {
        getAdapter().addData(data);
    }

    /** Shows texts with the item at selectIndex selected (the strip that slides out). */
    public void setData(List<String> texts, int selectIndex, boolean focus) {
        initData(texts, texts.size(), getItemWidth(), getItemHeight());
        selectedChildView(selectIndex);
        if (focus && getChildAt(selectIndex) != null) {
            getChildAt(selectIndex).requestFocus();
        }
    }

    /** The range (or page) that the strip now shows. */
    public void init(int dataIndex) {
        mDataIndex = dataIndex;
    }

    public int getDataIndex() {
        return mDataIndex;
    }

    /** Selects the item at position; focus: it takes the focus; callback: the listener hears. */
    public void setCurrentItem(int position, boolean focus, boolean callback) {
        View view = getChildAt(position);
        if (view == null) {
            return;
        }
        selectedChildView(position);
        if (focus) {
            view.requestFocus();
        }
        if (callback && mItemListener != null) {
            mItemListener.onItemChange(this, view, position, mDataIndex);
        }
    }

    public View getSelectView() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).isSelected()) {
                return getChildAt(i);
            }
        }
        return getFocusedChild();
    }

    public void selectedChildView(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
        invalidate();
    }

    public void resetChildViewSelectedState() {
        selectedChildView(-1);
    }

    public void clearChildFocus() {
        View focused = getFocusedChild();
        if (focused != null) {
            focused.clearFocus();
        }
    }

    public boolean isChildViewForParent(View view) {
        return view != null && view.getParent() == this;
    }

    /** Back from touch to keys, the item that has the focus becomes the selected one. */
    public void onTouchModeChange(View view, boolean isTouchMode) {
        setTouchMode(isTouchMode);
        if (!isTouchMode && isChildViewForParent(view)) {
            selectedChildView(indexOfChild(view));
        }
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        if (mItemListener != null) {
            mItemListener.onItemChange(this, child, indexOfChild(child), mDataIndex);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        View focused = getFocusedChild();
        if (focused != null && mItemListener != null) {
            int position = indexOfChild(focused);
            int keyCode = event.getKeyCode();
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && position == 0) {
                    mItemListener.onItemLeftMove(this, position, mDataIndex);
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                        && position == getChildCount() - 1) {
                    mItemListener.onItemRigthMove(this, position, mDataIndex);
                    return true;
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP
                    && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                mItemListener.onItemClick(this, focused, position, mDataIndex);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        View selected = mSelectDrawable == null ? null : getSelectView();
        if (selected != null) {
            mSelectDrawable.setBounds(selected.getLeft(), selected.getTop(), selected.getRight(),
                    selected.getBottom());
            mSelectDrawable.draw(canvas);
        }
        super.dispatchDraw(canvas);
    }

    /** Items from the item layout, showing an episode's number or a range's label. */
    private final class ItemAdapter extends CycleAdapter<Object> {

        ItemAdapter(List<Object> data, int width, int height, int maxCount) {
            super(data, EpisodesLinearLayout.this, EpisodesLinearLayout.this.getContext(), width,
                    height, maxCount);
        }

        @Override
        public View createView(Object data, ViewGroup parent) {
            View view = inflater.inflate(mItemLayoutResource, parent, false);
            bindView(view, data);
            return view;
        }

        @Override
        public void bindView(View view, Object data) {
            ((TextView) view).setText(data instanceof SourceGroup
                    ? String.valueOf(((SourceGroup) data).episode) : String.valueOf(data));
        }
    }
}
