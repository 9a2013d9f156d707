/*
 * A GridView for side menus that steers D-pad keys at the grid's edges out to a listener or to
 * neighbouring views, instead of moving the selection inside the grid. onKeyDown reads the
 * selected position: in the first row, down goes to the listener's onKeyScroll and up to
 * onBoundaryReached; on the last row, down is swallowed; on other rows, down goes to onKeyScroll.
 * Left and right at the first or last column pass through selectItem and searchFocus, which move
 * focus to the nearest view beside the grid. When enabled, a bound drawable is drawn under the
 * focused selected child, and that child is drawn last.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.alvilin.common.widget.BaseGridView;
import com.alvilin.livevideo.R;

import java.lang.reflect.Field;

/**
 * 左右菜单等的GridView
 */
public class SlideGridView extends BaseGridView {

    /**
     * 滚动状态发生改变event listener
     */
    public interface OnScrollStateListener {

        /**
         * 当选中的Item到达边界时回调
         *
         * @param position 到达边界的index
         * @return TRUE表示消费掉当前event
         */
        boolean onBoundaryReached(int position);

        /**
         * 按下键时回调。
         * 如果没有设置此listener，则默认交给GridView处理
         *
         * @param event 传过来的keycode event
         * @return TRUE表示已处理掉事件
         */
        boolean onKeyScroll(KeyEvent event);
    }

    /**
     * Cached handle to GridView's mNumColumns field, looked up once by getReflectNumComlumns and
     * reused after that.
     */
    private Field mNumColumnsField;
    private Drawable mShadowDrawable;
    private boolean mDrawShadow = false;
    /**
     * Padding of the shadow drawable, read once in init; drawShadow grows the drawable by it on
     * each side so its border falls outside the child.
     */
    private Rect mShadowPadding = new Rect();
    /**
     * Reused by drawShadow on every frame so no Rect is allocated while drawing.
     */
    private Rect mTempRect = new Rect();
    /**
     * Selected position at the most recent key press; -1 until a key arrives.
     */
    private int mSelectPosition = -1;
    private SlideGridView.OnScrollStateListener mOnScrollStateListener = null;
    /**
     * Set by hideSelected; while true, isInTouchMode reports true whatever the real mode is.
     */
    private boolean mHideFocus = false;

    public SlideGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setScrollStateListener(SlideGridView.OnScrollStateListener listener) {
        mOnScrollStateListener = listener;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With no selection this is -1, which is below the column count, so the first-row branch
        // also handles that case.
        mSelectPosition = getSelectedItemPosition();
        /*选中项在第一行时，上下键先交给listener处理*/
        if (mSelectPosition < getNumColumns()) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // A listener returning true consumes the key, so the grid's own handling never
                // runs.
                if (mOnScrollStateListener != null && mOnScrollStateListener.onKeyScroll(event)) {
                    // 返回TRUE表示不接着取得焦点了
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (mOnScrollStateListener != null
                        && mOnScrollStateListener.onBoundaryReached(getSelectedItemPosition())) {
                    // 返回TRUE表示不接着取得焦点了
                    return true;
                }
            }
        } else if (isFocusBottom(keyCode)) {
            // 最后一行按下键，不再移动焦点
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (mOnScrollStateListener != null && mOnScrollStateListener.onKeyScroll(event)) {
                // 返回TRUE表示不接着取得焦点了
                return true;
            }
        }

        // 按下左右键，在边界处理焦点
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (selectItem(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                // 返回TRUE表示不接着取得焦点了
                return true;
            }
        }

        // Every key not consumed above gets the grid's normal handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 向左右选择
     */
    private boolean selectItem(boolean isNext) {
        // Returns true when the key was consumed at a horizontal edge. Example with 4 columns and
        // 10 items, position 9 selected, key right: column is 9 % 4 = 1, which is not the last
        // column, but 9 is the last item and 10 > 4, so the selection jumps to 10 - 4 = 6, one row
        // up and one column right.
        boolean isHandled = false;
        int selectItem = getSelectedItemPosition();
        int count = getCount();
        // Rejects -1 (no selection) and any position outside the adapter's range.
        if (selectItem >= 0 && selectItem < count) {
            int numColumns = getNumColumns();
            // 第几列
            int columns = selectItem % numColumns;
            if (!isNext) {
                // Left in column 0 leaves the grid.
                if (columns == 0) {
                    isHandled = searchFocus(isNext);
                }
            } else {
                // Right in the last column leaves the grid.
                if (columns == numColumns - 1) {
                    isHandled = searchFocus(isNext);
                } else if (selectItem == count - 1 && count > numColumns) {
                    // 当选中最后一个Item时，按键盘向右移动时，定位到上一行的下一个位置
                    setSelection(count - numColumns);
                    isHandled = true;
                }
            }
        }
        return isHandled;
    }

    /**
     * 搜索一个下一个View
     */
    private boolean searchFocus(boolean isNext) {
        // Returns false only when the root view is not a ViewGroup, and then the grid handles the
        // key itself. When no view lies in that direction, it still returns true, so the key is
        // consumed and the selection stays where it is.
        boolean isHandled = false;
        View view = this.getRootView();
        if (view != null && view instanceof ViewGroup) {
            ViewGroup root = (ViewGroup) view;
            // The search starts from this grid as a whole, so the target is a view beside the
            // grid, not one of its items.
            view = FocusFinder.getInstance().findNextFocus(root, this,
                    isNext ? View.FOCUS_RIGHT : View.FOCUS_LEFT);
            if (view != null) {
                isHandled = view.requestFocus();
            } else {
                isHandled = true;
            }
        }
        return isHandled;
    }

    private void init(Context context) {

        // Lets getChildDrawingOrder move the selected child to the end of the drawing order.
        setChildrenDrawingOrderEnabled(true);
        // Lets the shadow, which reaches past each child, draw into the grid's padding.
        setClipToPadding(false);
        // 自身不绘制内容
        setWillNotDraw(true);
        mShadowDrawable = context.getResources().getDrawable(R.drawable.launcher_item_bound);
        mShadowDrawable.getPadding(mShadowPadding);
    }

    public void setDrawShadow(boolean drawShadow) {
        mDrawShadow = drawShadow;
    }

    private void drawShadow(Canvas canvas, View view, long drawingTime) {
        Rect tempRect = mTempRect;
        // The child's rect is converted into grid coordinates so the canvas translation below
        // lines up.
        view.getDrawingRect(tempRect);
        offsetDescendantRectToMyCoords(view, tempRect);

        Drawable shadow = mShadowDrawable;
        Rect padding = mShadowPadding;
        // Example: child left 100, child padding left 10, shadow padding left 20 gives 100 - 20 +
        // 10 = 90. A 200-wide child with paddings of 10 on each side and shadow paddings of 20
        // gives a width of 200 + 40 - 20 = 220.
        int left = tempRect.left - padding.left + view.getPaddingLeft();
        int top = tempRect.top - padding.top + view.getPaddingTop();
        int width = tempRect.width() + padding.left + padding.right - view.getPaddingLeft()
                - view.getPaddingRight();
        int height = tempRect.height() + padding.top + padding.bottom - view.getPaddingTop()
                - view.getPaddingBottom();

        // save/restore keeps the translation from affecting the child drawn next.
        canvas.save();
        canvas.translate(left, top);
        shadow.setBounds(0, 0, width, height);
        shadow.draw(canvas);
        canvas.restore();
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Drawn before super.drawChild, so the shadow lies beneath the selected child.
        if (mDrawShadow && (child == getSelectedView()) && isFocused()) {
            drawShadow(canvas, child, drawingTime);
        }

        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // Swaps the selected child with the last slot so it draws over its neighbours. Example: 5
        // children with the selected one at index 1 gives i=1 → 4 and i=4 → 1, with the rest
        // unchanged. When the selected view is not among the children, the order stays as it is.
        int index = indexOfChild(getSelectedView());
        if (index >= 0 && index < childCount) {
            if (i == index) {
                i = childCount - 1;
            } else if (i == childCount - 1) {
                i = index;
            }
        }
        return i;
    }

    /**
     * 判断按下键时焦点是否在最后一行
     */
    private boolean isFocusBottom(int curKeyCode) {
        if (curKeyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // Row count is the ceiling of items / columns. Example: 10 items and 4 columns gives
            // 10 / 4 = 2, plus 1 for the remainder, so 3 rows. Position 9 gives 9 / 4 + 1 = 3, so
            // it is on the bottom row.
            int itemCount = this.getAdapter().getCount();
            int columnNum = this.getNumColumns();
            int curPosition = this.getSelectedItemPosition();
            int rowCount = itemCount / columnNum;
            if (itemCount % columnNum != 0) {
                rowCount += 1;
            }
            if ((curPosition / columnNum + 1) == rowCount) {
                return true;
            }
        }
        return false;
    }

    /**
     * getNumColumns()不存在时通过反射获取
     */
    @Override
    public int getNumColumns() {
        int result = 0;
        try {
            // NoSuchMethodError is caught for when GridView has no getNumColumns at runtime, and
            // the count is then read by reflection instead.
            result = super.getNumColumns();
        } catch (NoSuchMethodError e) {

            Log.w("ChoiceGridView", "NoSuchMethodError: getNumColumns() I");

            result = getReflectNumComlumns();

        }
        return result;
    }

    /**
     * 通过反射获取GridView的列数
     */
    private int getReflectNumComlumns() {
        // Stays -1 if the reflective lookup or read fails.
        int result = -1;
        try {
            Field numColumnsField = mNumColumnsField;
            if (numColumnsField == null) {
                numColumnsField = GridView.class.getDeclaredField("mNumColumns");
                mNumColumnsField = numColumnsField;
                // setAccessible lets get read the field regardless of its declared access.
                numColumnsField.setAccessible(true);
            }
            result = (Integer) numColumnsField.get(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void hideSelected(boolean v) {
        mHideFocus = v;
    }

    @Override
    public boolean isInTouchMode() {
        // Forcing touch mode makes the grid behave as a touch-mode list view does, and such a view
        // does not draw its selection highlight.
        return mHideFocus ? true : super.isInTouchMode();
    }

}
