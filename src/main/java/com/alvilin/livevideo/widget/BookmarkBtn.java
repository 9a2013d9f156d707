/*
 * A button that shows one of two string resources and sets its selected state according to whether
 * the item is faved. setText(int, int) replaces both resources, but the label changes only on the
 * next setFaved call.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.alvilin.livevideo.R;

/**
 * 追剧按钮
 * 
 */
public class BookmarkBtn extends InfoControlBtn {
    /**
     * add is the label for the not-faved state, added for the faved state.
     */
    private int add = R.string.rating;
    private int added = R.string.add_fav;

    public BookmarkBtn(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public BookmarkBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookmarkBtn(Context context) {
        super(context);
    }

    public void setText(int add, int added) {
        this.add = add;
        this.added = added;
    }

    public void setFaved(boolean fav) {
        if (fav) {
            setText(added);
        } else {
            setText(add);
        }
        // The selected state follows fav, so the button's selected styling marks the faved state.
        setSelected(fav);
    }
}
