/*
 * A checked text cell whose height comes from a dimension resource. A static reference to the last
 * checked instance keeps at most one cell checked at a time across the whole process.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.alvilin.common.widget.ScaleCheckedTextView;
import com.alvilin.livevideo.R;

public class CategoryText extends ScaleCheckedTextView {

    private static CategoryText mChecked;

    public CategoryText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CategoryText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CategoryText(Context context) {
        super(context);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        int dimension = (int) getResources().getDimension(R.dimen.category_button_height);
        setHeight(dimension);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // Checking a different cell unchecks the previous one through toggle. That nested call
        // passes false, so it does not re-enter this branch.
        if (checked && !equals(mChecked)) {
            if (mChecked != null) {
                mChecked.toggle();
            }
            mChecked = this;
        }
    }

    /**
     * Drops the static reference so the last checked view is no longer held.
     */
    public static void releaseResource() {
        if (mChecked != null) {
            mChecked = null;
        }
    }

    /**
     * Two- and three-character labels are passed character by character into format resources.
     * Text of any other length is shown unchanged.
     */
    public void setText(String text) {
        if (text.length()==2) {
            text = getResources().getString(R.string.choicetip, text.charAt(0), text.charAt(1));
        } else if (text.length()==3) {
            text = getResources().getString(R.string.category_text_auto_fill_2, text.charAt(0), text.charAt(1), text.charAt(2));
        }
        super.setText(text);
    }
}
