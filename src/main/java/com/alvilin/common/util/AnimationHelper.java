/*
 * Starts the launcher zoom-in animation resource on the given view through View.startAnimation,
 * which runs it immediately.
 */
package com.alvilin.common.util;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.doule.video.R;

public final class AnimationHelper{
    
    public static final void playZoomIn(Context context, View view){
        view.startAnimation(AnimationUtils.loadAnimation(context,
                R.anim.launcher_zoom_in));
    }
}
