package com.alvilin.livevideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvilin.common.api.impl.types.TagData;
import com.alvilin.livevideo.R;

/**
 * 一行介绍信息：名称（如导演、主演）后接各个标签，高亮时标签用高亮色显示。
 */
public class HighlightInfoLayout extends LinearLayout {

    public HighlightInfoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setData(TagData data, boolean highlight) {
        removeAllViews();
        if (data == null) {
            return;
        }
        TextView name = new TextView(getContext());
        name.setText(data.name + "：");
        addView(name);
        for (String tag : data.tags) {
            TextView text = new TextView(getContext());
            text.setText(tag + "  ");
            if (highlight) {
                text.setTextColor(getResources().getColor(R.color.search_highlight_text_color));
            }
            addView(text);
        }
    }
}
