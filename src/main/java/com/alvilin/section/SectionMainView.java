/*
 * A MainTopView whose refreshBackground override has an empty body, so calls to it do nothing
 * here; both constructors only forward to MainTopView.
 */
package com.alvilin.section;

import android.content.Context;
import android.util.AttributeSet;

import com.alvilin.launcher.widget.MainTopView;

public class SectionMainView extends MainTopView {

    public SectionMainView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SectionMainView(Context context) {
        super(context);
    }

    @Override
    protected void refreshBackground() {

    }

}
