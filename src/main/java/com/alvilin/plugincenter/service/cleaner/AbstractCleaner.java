/*
 * Base type for cleaners built from a Context; subclasses do their work in clean.
 */
package com.alvilin.plugincenter.service.cleaner;

import android.content.Context;

public abstract class AbstractCleaner {
    protected Context mContext;

    public AbstractCleaner(Context ctx) {
        this.mContext = ctx;
    }

    public abstract void clean()
            throws Throwable;
}
