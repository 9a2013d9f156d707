package com.alvilin.launcher.model;

import android.os.Parcelable;

/**
 * A piece of the home layout (pages, page, item) that crosses the backend binder.
 */
public interface Data extends Parcelable {
}
