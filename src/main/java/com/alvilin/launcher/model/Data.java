package com.alvilin.launcher.model;

import android.os.Parcelable;

import java.io.Serializable;

/**
 * A piece of the home layout (pages, page, item) that crosses the backend binder and is
 * kept on disk (LauncherSettings.saveLayout).
 */
public interface Data extends Parcelable, Serializable {
}
