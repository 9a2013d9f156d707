/*
 * Fills a CycleScrollView with a window of item views. The constructor gives the scroll view this
 * adapter, the item size and the slot limit, then lays out from index 0. layoutItems rebuilds the
 * window from any offset, while addData appends items and creates views only until the slots fill.
 * Subclasses build each view in createView, and both paths end by updating the scroll flag and
 * calling createIndex.
 */
package com.alvilin.livevideo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvilin.livevideo.widget.CycleScrollView;

import java.util.ArrayList;
import java.util.List;

public abstract class CycleAdapter<T> {
    /** 数据适配 */
    private List<T> items = new ArrayList<T>();

    protected Context context;
    protected LayoutInflater inflater;
    private CycleScrollView<T> cycleView;

    public CycleAdapter(List<T> arrayList, CycleScrollView<T> cycleView, Context context, int width,
            int height, int maxItemCount) {
        // The list is kept by reference, so addData later appends into the same list the caller
        // passed in.
        items = arrayList;
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.cycleView = cycleView;
        this.cycleView.setAdapter(this);
        this.cycleView.setItemWidth(width);
        this.cycleView.setItemHeight(height);
        this.cycleView.setMaxItemCount(maxItemCount);
        layoutItems(arrayList, 0, 0);
    }

    /**
     * Slots are counted separately from data indexes: with offset 3 and reFocusIndex 1, data index
     * 4 fills slot 1 and is the one marked selected. A null or empty list returns before any view
     * is removed.
     */
    private void layoutItems(List<T> arrayList, int offset, int reFocusIndex) {
        int count;
        if (arrayList == null || arrayList.size() == 0) {
            return;
        }

        cycleView.removeAllViewsInLayout();
        count = 0;
        for (int i = offset; i < arrayList.size() && count != cycleView.getMaxItemCount(); i++, count++) {
            // On the last slot filled, whether the list or the slot limit ends first, the scroll X
            // is reset and a relayout is requested.
            if (i == arrayList.size() - 1 || count == cycleView.getMaxItemCount() - 1) {
                cycleView.setItemX(cycleView.getInitItemX());
                cycleView.setReLayout(true);
            }
            addItemView(arrayList.get(i), i, count == reFocusIndex);
        }

        // Scrolling is enabled only when every slot holds a view, so not with max 5 and only 3
        // items after the offset.
        if (cycleView.getChildCount() >= cycleView.getMaxItemCount()) {
            cycleView.setCanScroll(true);
        } else {
            cycleView.setCanScroll(false);
        }
        cycleView.createIndex(true);
    }

    /**
     * 获取数据集大小
     */
    public final int getSize() {
        return items.size();
    }

    /**
     * 根据索引获取指定数据
     * 
     * @param index
     */
    public final T getItemAt(int index) {
        return items.get(index);
    }

    /**
     * 根据具体的视图样式创建视图
     * 
     * @param data
     * @param parent
     */
    public abstract View createView(T data, ViewGroup parent);

    /**
     * 根据具体的视图样式绑定数据
     * 
     * @param view
     * @param data
     */
    public abstract void bindView(View view, T data);

    /**
     * 新增子视图项
     * 
     * @param data
     * @param index
     * @param ifReFocus
     */
    private void addItemView(T data, int index, boolean ifReFocus) {
        View view = createView(data, cycleView);
        // A zero width or height means no size was given, so the view is measured unconstrained
        // and its measured size is stored for the views after it.
        if (cycleView.getItemWidth() == 0 || cycleView.getItemHeight() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            cycleView.setItemHeight(view.getMeasuredHeight());
            cycleView.setItemWidth(view.getMeasuredWidth());
        }

        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = cycleView.getItemWidth();
        lp.height = cycleView.getItemHeight();

        cycleView.addView(view);
        // The tag is the data index, not the slot number.
        view.setTag(Integer.valueOf(index));
        view.setSelected(ifReFocus);
    }

    /**
     * 从指定位置重新布局
     * 
     * @param offset  index of first element to re-layout
     * @param reFocusIndex 需要重新获取焦点的索引位置
     */
    public final void relayout(int offset, int reFocusIndex) {
        // Any exception raised while rebuilding is printed and swallowed, leaving whatever views
        // were added before it.
        try {
            layoutItems(items, offset, reFocusIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 新增数据项
     * @param obj
     */
    @SuppressWarnings("unchecked")
    public final void addData(Object obj) {
        int size;
        int current;
        List<T> arrayList;
        arrayList = (List<T>) obj;
        if (arrayList == null || arrayList.size() == 0) {
            return;
        }
        
        if (items == null) {
            items = new ArrayList<T>();
        }

        size = arrayList.size();

        for (int i = 0; i < size; i++) {
            items.add(arrayList.get(i));
            current = items.size();

            // With max 5 and 3 items held, adding 4 creates views for the 4th and 5th items and
            // stores the 6th and 7th without views.
            if (current <= cycleView.getMaxItemCount()) {
                // 新增到布局里我才做view
                addItemView(items.get(current - 1), current - 1, false);
            }
        }

        if (items.size() >= cycleView.getMaxItemCount()) {
            cycleView.setCanScroll(true);
        } else {
            cycleView.setCanScroll(false);
        }

        cycleView.createIndex(false);
    }

}
