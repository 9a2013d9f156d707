/*
 * Base type for a startup hook that InitializerFactory creates by reflection. initialize may throw
 * any Throwable.
 */
package com.alvilin.plugincenter.misc.init;

import android.content.Context;

public abstract class AbstractInitializer {
    public abstract void initialize(Context context) throws Throwable;
}
