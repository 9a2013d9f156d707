/*
 * A grid that remembers, across all its instances, which visible line had focus and whether focus
 * left from the first column. Focus entering the next grid then lands on the matching line. The
 * focus listener records that line when a grid loses focus and applies it when another gains
 * focus. Because this state is static, changeToDefaultStatus resets it so the next entry selects
 * item 0. The grid also reports when left or right would cross an edge column, keeps up and down
 * keys from escaping, and reads the column count by reflection when getNumColumns is missing.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;

import com.alvilin.common.widget.BaseGridView;

import java.lang.reflect.Field;

public class ChoiceGridView extends BaseGridView {

    /**
     * 1-based line, counted from the first visible row, that last held focus. 0 means no line has
     * been recorded yet.
     */
    private static int sFocusedLine = 0;
    /**
     * True when the item that last lost focus was in the first column.
     */
    private static boolean sIsLfetOut = false;
    /**
     * While this is true, losing focus records nothing.
     */
    private static boolean sIsDefaultStatus = true;
    private Field mNumColumnsField;

    public ChoiceGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addFocusedChangedListener();
    }

    public ChoiceGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addFocusedChangedListener();
    }

    public ChoiceGridView(Context context) {
        super(context);
        addFocusedChangedListener();
    }

    public static void changeToDefaultStatus(){
       sFocusedLine = 0;
       sIsLfetOut = false;
       sIsDefaultStatus = true;
    }
    private void addFocusedChangedListener() {
        OnFocusChangeListener onFocusChangeListener = new OnFocusChangeListener() {

            @Override
            public final void onFocusChange(View v, boolean hasFocus) {
                int firstVisiblePosition = ((ChoiceGridView) v).getFirstVisiblePosition();
                int selectedItemPosition = ((ChoiceGridView) v).getSelectedItemPosition();
                int numColumns = ((ChoiceGridView) v).getNumColumns();
                if (hasFocus) {
                    setSelection(firstVisiblePosition, numColumns);
                } else {
                    confirmLineAndDirection(firstVisiblePosition, selectedItemPosition, numColumns);
                }

                // Cleared after the first change, so the first focus gain uses the default
                // selection and only later losses are recorded.
                if (sIsDefaultStatus) {
                    sIsDefaultStatus = false;
                }
            }
        };
        setOnFocusChangeListener(onFocusChangeListener);
    }

    private void setSelection(int firstVisiblePosition, int numColumns) {
        int count = getAdapter().getCount();
        if (sFocusedLine > 0) {
            if (sIsLfetOut) {
                int position = firstVisiblePosition + sFocusedLine * numColumns - 1;
                int overflow = position - count;
                if (overflow >= 0) {
                    // past the end: select the last item of the last complete line, or the last item if none
                    int lineEnd = count;
                    if (count % numColumns != 0 && count > numColumns) {
                        lineEnd = count / numColumns * numColumns;
                    }
                    setSelection(lineEnd - 1);
                    return;
                }
                setSelection(position);
            } else {
                int deLineSelection = firstVisiblePosition + (sFocusedLine - 1) * numColumns;
                int overflow = deLineSelection - count;
                if (overflow >= 0) {
                    int deValue = 0;
                    if (count % numColumns == 0) {
                        deValue = 1;
                    }
                    setSelection((count / numColumns - deValue) * numColumns);
                    return;
                }
                setSelection(deLineSelection);
            }
        } else {
            // With no recorded line, the first item is selected.
            setSelection(0);
        }
    }

    private void confirmLineAndDirection(int firstVisiblePosition, int selectedItemPosition, int numColumns) {
        if (!sIsDefaultStatus) {
            // Example: 4 columns, first visible 4, selected 9 gives line (9-4)/4+1 = 2. Since 9 is
            // not a multiple of 4, focus did not leave from the first column.
            sFocusedLine = (selectedItemPosition - firstVisiblePosition) / numColumns + 1;
            if (selectedItemPosition % numColumns == 0) {
                sIsLfetOut = true;
            } else {
                sIsLfetOut = false;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (setRightPosition(keyCode)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Right on the last item of a partial last line below a full line selects all - numColumns and
     * consumes the key.
     * Example: 10 items, 4 columns, on 9 it selects 6.
     */
    private boolean setRightPosition(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            Adapter adapter = getAdapter();
            int all = adapter.getCount();
            int numColumns = getNumColumns();
            int selectedItemPosition = getSelectedItemPosition();
            int remainder = all % numColumns;
            if (selectedItemPosition == all - 1 && remainder != 0 && all > numColumns) {
                setSelection(all - numColumns);
                return true;
            }
        }
        return false;
    }

    @Override
    public int getNumColumns() {
        int numColumns = -1;
        try {
            // Falls back to reading the field by reflection when the platform's GridView has no
            // getNumColumns, and the result is -1 if both fail.
            numColumns = super.getNumColumns();
        } catch (NoSuchMethodError e) {
            Log.w("ChoiceGridView", "NoSuchMethodError: getNumColumns() I");
            numColumns = getReflectNumComlumns();
        }
        return numColumns;
    }
    
    private int getReflectNumComlumns() {
        int numColumns = -1;
        try {
            // The field is looked up once and then cached per instance.
            Field declaredField = mNumColumnsField;
            if (declaredField == null) {
                declaredField = GridView.class.getDeclaredField("mNumColumns");
                mNumColumnsField = declaredField;
                declaredField.setAccessible(true);
            }
            numColumns  = ((Integer) declaredField.get(this)).intValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return numColumns;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean isAction = true;
        // An up press or any down-key event is passed to the grid but reported as handled, so
        // parent views and the default focus search never receive these keys as unhandled.
        if ((event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP)
                || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
            super.dispatchKeyEvent(event);
            isAction = true;
        } else {
            isAction = super.dispatchKeyEvent(event);
        }
        
        return isAction;
    }
    
    /**
     * Only key-down events count. Example with 4 columns: left at position 8 (8 mod 4 = 0) or
     * right at position 7 (7 mod 4 = 3) returns true, and other keys return false.
     */
    public boolean isLosesFocus(KeyEvent event) {
        boolean losesFocus = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int numColumns = getNumColumns();
            int position = getSelectedItemPosition();
            int mod = position % numColumns;
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (mod == 0) {
                    losesFocus = true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (mod == numColumns - 1) {
                    losesFocus = true;
                }
                break;
            }
        }
        return losesFocus;
    }
}
