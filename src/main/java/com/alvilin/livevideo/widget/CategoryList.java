/*
 * Holds a series of CategoryItem filters built from a JSON "params" array and moves D-pad focus
 * between them. Four items are inflated on creation, with grid ids CHILD_VIEW_ID plus the child
 * index. setContent fills those items in order and inflates extra ones for any further categories.
 * initFocus links each grid to its neighbours by id and ties the first grid to an outside left
 * view. dispatchKeyEvent moves focus to the adjacent item when the focused grid reports an edge.
 * setCheckedPositions and changeToDefaultStatus push checked positions into the items, and
 * changeToDefaultStatus also resets ChoiceGridView's shared focus memory.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.alvilin.common.widget.DividerLinearLayout;
import com.alvilin.livevideo.R;
import com.alvilin.livevideo.widget.CategoryItem.CategoryParams;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryList extends DividerLinearLayout {
    /**
     * Base id for the grids of the default items: the grid in child i gets this value plus i,
     * which is how initFocus finds and links them.
     */
    private static final int CHILD_VIEW_ID = 64245;
    private LayoutInflater mLayoutInflater;
    private static final int DEFAULT_ITEM_COUNT = 4;
    private View mLeftView;
    private AdapterView.OnItemClickListener mOnItemClickListener;

    public CategoryList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CategoryList(Context context) {
        super(context, null);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
        mOnItemClickListener = l;
    }

    /**
     * Resets every item to its first label and clears the focus line and direction that all
     * ChoiceGridViews share.
     */
    public void changeToDefaultStatus(){
        int childCount = getChildCount();
        View childView = null;
        for (int i = 0; i < childCount; i++) {
            childView = getChildAt(i);
            if (childView instanceof CategoryItem) {
                ((CategoryItem) childView).checkZeroPosition();
            }
        }
        ChoiceGridView.changeToDefaultStatus();
    }

    /**
     * Category j goes to child j, and categories beyond the current child count are appended as
     * new items. A parse failure stops the loop and keeps the items filled so far.
     */
    public void setContent(JSONObject object) {

        try {
            // Expects an object whose "params" array holds one category object per entry.
            JSONArray categoryList = object.getJSONArray("params"); // 获取数据
            int categoryCount = categoryList.length();
            for (int j = 0; categoryCount > j; j++) {
                JSONObject item = (JSONObject) categoryList.get(j);
                CategoryItem.CategoryParams params = new CategoryItem.CategoryParams(item);
                int itemViewPosition = j;
                if (itemViewPosition < getChildCount()) {
                    setContentForDefaultChildView(params, itemViewPosition);
                } else {
                    addChildViewWithCount(params);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void addChildViewWithCount(CategoryParams params) {
        // Items added here keep their layout's grid id, so initFocus stops when it reaches the
        // first of them.
        CategoryItem childView = (CategoryItem) mLayoutInflater.inflate(R.layout.level_listview_item, null);
        childView.initCategoryItem(params, mOnItemClickListener);
        addView(childView);
    }

    private void setContentForDefaultChildView(CategoryParams params, int itemViewPosition) {
        if (itemViewPosition < getChildCount() && itemViewPosition >= 0) {
            CategoryItem childAt = (CategoryItem) getChildAt(itemViewPosition);
            childAt.initCategoryItem(params,mOnItemClickListener);
        }
    }

    /**
     * Each grid is renumbered before it is added, so its id follows its child index.
     */
    private void addDefaultCountChildViews() {
        for (int i = 0; i < DEFAULT_ITEM_COUNT; i++) {
            CategoryItem childView = (CategoryItem) mLayoutInflater.inflate(R.layout.level_listview_item, null);
            View view = childView.findViewById(R.id.item_content);
            view.setId(CHILD_VIEW_ID + i);
            addView(childView);
        }
    }

    private void initView() {
        mLayoutInflater = LayoutInflater.from(getContext());
        addDefaultCountChildViews();
    }

    /**
     * Setting the left view rebuilds the focus links at once.
     */
    public void setLeftView(View leftView) {
        mLeftView = leftView;
        initFocus();
    }

    /**
     * Without a left view nothing is linked. Example with three items and left view id L: grid 0
     * gets left L and right base+1, and L's right becomes base. Grid 2 gets left base+1 and right
     * -1, which is View.NO_ID and leaves that direction to the default focus search. Up and down
     * are cleared the same way on every grid.
     */
    public void initFocus() {
        if (mLeftView == null) {
            return;
        }
        View leftView = mLeftView;
        int childViewCount = getChildCount();

        for (int index = 0; index < childViewCount; index++) {
            View item = getChildAt(index);
            View view = item.findViewById(CHILD_VIEW_ID + index);
            // Stops at the first child whose grid lacks the expected id, leaving any later
            // children unlinked.
            if(view == null) {
                return;
            }
            int id = view.getId();
            int nextLeft = -1;
            int nextRight = -1;
            if (index == 0) {
                leftView.setNextFocusRightId(id);
                nextLeft = leftView.getId();
            } else {
                nextLeft = id - 1;
            }

            if (index == childViewCount -1) {
                nextRight = -1;
            } else {
                nextRight = id + 1;
            }
            view.setNextFocusLeftId(nextLeft);
            view.setNextFocusRightId(nextRight);
            view.setNextFocusDownId(-1);
            view.setNextFocusUpId(-1);
        }
    }

    /**
     * Keys are category field names and values are label positions. Items with no params or no
     * matching key keep their current check.
     */
    public void setCheckedPositions(HashMap<String, Integer> map) {
        if (map == null || map.isEmpty()) {
            return;
        }
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            CategoryItem childAt = (CategoryItem) getChildAt(i);
            CategoryParams categoryParams = childAt.getCategoryParams();
            if (categoryParams != null) {
                String key = categoryParams.field;
                if(map.containsKey(key)) {
                    childAt.setCheckedPosition(map.get(key));
                }
            }
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Moves between items are handled before the children see the key, so the grid does not
        // run its own focus search for these keys.
        if (requestNextFocus(event)) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Returns true when the key was used for a move between items. On the last item, a right key
     * at the edge is still consumed and focus stays put. On the first item, a left key goes to the
     * left view if one is set.
     */
    private boolean requestNextFocus(KeyEvent event) {
        View focusedChild = getFocusedChild();
        int position = getChildViewPosition(focusedChild);
        if (position == -1) {
            return false;
        }

        if (focusedChild != null && focusedChild instanceof CategoryItem) {
            CategoryItem child = (CategoryItem) focusedChild;
            if (child.isLosesFocus(event)) {
                int targetPosition = -1;
                switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    targetPosition = position + 1;
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    targetPosition = position - 1;
                    break;
                default:
                    return false;
                }
                if (targetPosition >= 0 && targetPosition <= getChildCount() - 1) {
                    View group = getChildAt(targetPosition);
                    if (group == null) {
                        return false;
                    }
                    group.requestFocus();
                } else if (targetPosition < 0) {
                    if (mLeftView == null) {
                        return false;
                    }
                    mLeftView.requestFocus();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns -1 when the focused view is not a direct child, and also when nothing has focus.
     */
    private int getChildViewPosition(View focusedChild) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            // Assumes every child is a CategoryItem.
            View childAt = (CategoryItem) getChildAt(i);
            if (focusedChild == childAt) {
                return i;
            }
        }
        return -1;
    }
}
