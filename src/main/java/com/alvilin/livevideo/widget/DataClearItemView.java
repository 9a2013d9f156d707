/*
 * Row view for a play-source entry in a data-clearing list: it shows a title, a count-based info
 * line and a delete label, and swaps the delete label in for the left icon and bottom line when
 * selected. The child views are looked up in onFinishInflate, so the row must be inflated from a
 * layout with those ids before setSelected, setData or setLeftIcon is used.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.alvilin.common.entity.livevideo.PlaySourceInfo;
import com.alvilin.common.widget.ScaleLayoutParamsRelativeLayout;
import com.alvilin.livevideo.R;

public class DataClearItemView extends ScaleLayoutParamsRelativeLayout {

    private TextView mTitle;
    private TextView mInfo;
    private TextView mDelete;
    private View mLeftIcon;
    private View mBottomLine;

    private int mType;

    public DataClearItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DataClearItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DataClearItemView(Context context) {
        super(context);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        mTitle = (TextView) findViewById(R.id.title);
        mInfo = (TextView) findViewById(R.id.info);
        mDelete = (TextView) findViewById(R.id.delete);
        mLeftIcon = findViewById(R.id.left_icon);
        mBottomLine = findViewById(R.id.bottom_line);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // INVISIBLE keeps the hidden views' space, so toggling selection does not shift the row's
        // layout.
        if(selected){
            mDelete.setVisibility(View.VISIBLE);
            mLeftIcon.setVisibility(View.INVISIBLE);
            mBottomLine.setVisibility(View.INVISIBLE);
        }else{
            mDelete.setVisibility(View.INVISIBLE);
            mLeftIcon.setVisibility(View.VISIBLE);
            mBottomLine.setVisibility(View.VISIBLE);
        }
    }

    public int getType(){
        return mType;
    }

    public void setData(PlaySourceInfo data){
        // data must be non-null; its count feeds both the info text and the choice of delete
        // label.
        mTitle.setText(data.title);
        int count = data.count;
        // infoFormat picks the info format, filled with the count. Any value other than
        // 0, 1 or 2 leaves the previous info text.
        switch (data.infoFormat) {
        case 1:
            mInfo.setText(getResources().getString(
                    R.string.dc_item_info_video, count));
            break;

        case 0:
            mInfo.setText(getResources().getString(
                    R.string.dc_item_info_tv, count));
            break;

        case 2:
            mInfo.setText(getResources().getString(
                    R.string.dc_item_info_pic, count));
            break;
        }

        // getType reports type, not the infoFormat that chose the text.
        mType = data.type;
        // A zero count picks a different delete string; any other count, negative ones included,
        // shows the normal label.
        if (count == 0) {
            mDelete.setText(R.string.dc_delete_null);
        } else {
            mDelete.setText(R.string.dc_delete);
        }

    }

    public void setLeftIcon(int resId){
        // The icon is set as the view's background, not as image content.
        mLeftIcon.setBackgroundResource(resId);
    }

}
