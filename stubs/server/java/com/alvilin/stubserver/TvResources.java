package com.alvilin.stubserver;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for a TV's framework resources (part of the host, AndroidHost; given to Robolectric in
 * robolectric.properties): a TV is not in touch mode by default (config_defaultInTouchMode false),
 * which is what a view that is not attached yet answers from isInTouchMode().
 */
@Implements(Resources.class)
public class TvResources extends ShadowResources {
    @RealObject
    private Resources mResources;

    @Implementation
    protected boolean getBoolean(int id) {
        if (id == com.android.internal.R.bool.config_defaultInTouchMode) {
            return false;
        }
        return reflector(ResourcesDirect.class, mResources).getBoolean(id);
    }

    @ForType(Resources.class)
    interface ResourcesDirect {
        @Direct
        boolean getBoolean(int id);
    }
}
