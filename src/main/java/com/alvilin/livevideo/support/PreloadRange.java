package com.alvilin.livevideo.support;

/**
 * A range of list positions whose images are to be preloaded, and the direction of the move that
 * asked for it.
 */
public final class PreloadRange {
    public int start;
    public int end;
    public int direction;

    public PreloadRange(int start, int end, int direction) {
        this.start = start;
        this.end = end;
        this.direction = direction;
    }
}
