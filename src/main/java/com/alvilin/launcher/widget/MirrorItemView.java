package com.alvilin.launcher.widget;

import com.alvilin.common.widget.ViewScaler;

/**
 * The reflection under an item of a metro page's lower line: the page makes such an item
 * REFHEIGHT taller to leave room for it (ItemData.drawReflection).
 */
public final class MirrorItemView {

    /** 30 px of the 1280x720 reference layout. */
    public static final int REFHEIGHT = ViewScaler.scaleHeightRaw(30);

    private MirrorItemView() {
    }
}
