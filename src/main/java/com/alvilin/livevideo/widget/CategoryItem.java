/*
 * Renders one filter category: a title plus a ChoiceGridView of labels, with one label at a time
 * marked checked. CategoryParams parses the category's JSON, and initCategoryItem binds it to the
 * title and to a fresh CategoryAdapter. The params' checkedPosition is the one piece of shared
 * state. The adapter reads it in getView, while clicks, setCheckedPosition and checkZeroPosition
 * write it and then ask the adapter to redraw. Each label cell carries its matching value array as
 * its view tag, and clicks are forwarded to the listener given at initialization.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.alvilin.common.widget.DividerLinearLayout;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.livevideo.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryItem extends DividerLinearLayout {

    private static final int SINGLE_COLUMN = 1;
    private TextView mCategoryText;
    /**
     * Stays null until initCategoryItem runs. CategoryList relies on that null to skip items that
     * were never filled.
     */
    public CategoryParams mCategoryParams;
    public ChoiceGridView mCategoryGridView;
    private AdapterView.OnItemClickListener mOnItemClickListener;

    public CategoryItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CategoryItem(Context context) {
        super(context, null);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    private void initView() {
        mCategoryText = (TextView) findViewById(R.id.category_title);
        mCategoryGridView = (ChoiceGridView)findViewById(R.id.item_content);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
        mOnItemClickListener = l;
    }

    /**
     * Must run after inflation, because it writes into the title and the grid found in
     * onFinishInflate. Calling it again replaces the params and installs a new adapter.
     */
    public void initCategoryItem(CategoryParams params, AdapterView.OnItemClickListener listener) {
        mCategoryParams = params;
        setOnItemClickListener(listener);
        initCategoryItemTitle();
        initCategoryItemContent();
    }

    /**
     * Moves the check mark back to the first label, and does nothing until both params and an
     * adapter exist.
     */
    public void checkZeroPosition(){
        CategoryAdapter categoryAdapter = (CategoryAdapter) mCategoryGridView.getAdapter();
        if (mCategoryParams != null && categoryAdapter != null) {
            mCategoryParams.checkedPosition = 0;
            categoryAdapter.notifyDataSetChanged();
            mCategoryGridView.setSelection(-1);
        }
    }

    private void initCategoryItemContent() {
        // Order-by categories are laid out as a single column, while other categories keep the
        // grid's own column count.
        if (ProgramListTopLinear.CHOICE_FIELD_ORDERBY.equals(mCategoryParams.field)) {
            mCategoryGridView.setNumColumns(SINGLE_COLUMN);
        }

        // The field name is stored as the grid's tag, so a click listener receiving the grid as
        // parent can read which field it belongs to.
        mCategoryGridView.setTag(mCategoryParams.field);
        final CategoryAdapter categoryAdapter = new CategoryAdapter(mCategoryParams.labels);

        mCategoryGridView.setAdapter(categoryAdapter);

        mCategoryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The check mark moves before the outer listener runs, so that listener already
                // sees the new checkedPosition.
                mCategoryParams.checkedPosition = position;
                categoryAdapter.notifyDataSetChanged();
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(parent, view, position, id);
                }
            }
        });
    }

    private void initCategoryItemTitle() {
        mCategoryText.setText(mCategoryParams.title);
    }

    /**
     * Out-of-range positions, negatives included, are ignored and leave the current check
     * unchanged.
     */
    public void setCheckedPosition(int position) {
        CategoryAdapter adapter = (CategoryAdapter) mCategoryGridView.getAdapter();
        if (adapter != null) {
            int count = adapter.getCount();
            if (position >= 0 && position < count) {
                mCategoryParams.checkedPosition = position;
                adapter.notifyDataSetChanged();
            }
        }
    }
    public CategoryParams getCategoryParams() {
        return mCategoryParams;
    }

    /**
     * Delegates to the grid, which reports whether a left or right key would leave its edge
     * column.
     */
    public boolean isLosesFocus(KeyEvent event) {
        return mCategoryGridView.isLosesFocus(event);
    }

    private final class CategoryAdapter extends BaseAdapter {

        /**
         * Starts empty, so a null label array gives a count of 0.
         */
        private String[] items = {};

        public CategoryAdapter(String[] values) {
            if (values != null) {
                items = values;
            }
        }

        @Override
        public final int getCount() {
            return items.length;
        }

        @Override
        public final Object getItem(int position) {
            return items[position];
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // A recycled view is only relabeled. Scaling is applied once, when the cell is
                // first inflated.
                view = LayoutInflater.from(getContext()).inflate(R.layout.category_child_item, null);
                ViewScaler.scaleLayoutIndependently(view);
            }
            ((CheckedTextView)view).setText(items[position]);
            // The tag is the value array at the same index as the label, so valueLists needs at
            // least as many entries as labels.
            view.setTag(mCategoryParams.valueLists.get(position));
            if (position == mCategoryParams.checkedPosition) {
                ((CheckedTextView)view).setChecked(true);
            } else {
                ((CheckedTextView)view).setChecked(false);
            }
            return view;
        }
    }

    /**
     * Parsed form of one category object: a title, a field, and a list of children that each hold
     * a title label and a value array. checkedPosition starts on the first label.
     */
    public static final class CategoryParams {
        String title;
        String[] labels; // UI 的标签列表
        String field;
        ArrayList<String[]> valueLists; // field 对应的值列表字段
        int checkedPosition = 0;

        public CategoryParams(JSONObject object) {
            parseParams(object);
        }

        /**
         * On a JSONException, entries parsed so far are kept and labels is trimmed to the length
         * of valueLists.
         */
        private void parseParams(JSONObject object) {
            if(object != null) {
                try {
                    title = object.getString("title");
                    field = object.getString("field");
                    JSONArray list = object.getJSONArray("list");
                    int length = list.length();
                    // labels is sized to the whole list up front, while valueLists grows by one
                    // entry for each child whose values parsed.
                    labels = new String[length];
                    valueLists = new ArrayList<String[]>();
                    JSONObject child = null;
                    for (int i = 0; i < length; i++) {
                        child = list.getJSONObject(i);
                        labels[i] = child.getString("title");
                        JSONArray value = child.getJSONArray("value");
                        parseValues(value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (labels != null && valueLists != null && labels.length > valueLists.size()) {
                        labels = Arrays.copyOf(labels, valueLists.size());
                    }
                }
            }
        }

        /**
         * When the array is null or one element fails to read, nothing is added and the failure is
         * logged, so valueLists can end up shorter than labels.
         */
        private void parseValues(JSONArray array) {
            if(array != null) {
                try {
                    int length = array.length();
                    String[] values = new String[length];
                    for (int i = 0; i < length; i++) {
                        values[i] = array.getString(i);
                    }
                    valueLists.add(values);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
