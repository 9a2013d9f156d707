package com.alvilin.common.qrcode;

/**
 * @class
 * @info This class declares two bytes array.
 *
 */
final class BytePair {

    private final byte[] first;
    private final byte[] second;

    /**
     * Holds both arrays by reference; neither is copied nor checked for null.
     */
    BytePair(byte[] first, byte[] second) {
        this.first = first;
        this.second = second;
    }

    public final byte[] getFirst() {
        return first;
    }

    public final byte[] getSecond() {
        return second;
    }
}
