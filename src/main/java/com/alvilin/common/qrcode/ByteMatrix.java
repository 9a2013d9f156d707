/*
 * Holds a width-by-height grid of byte cells, stored row-first as bits[y][x], which MaskPenalty
 * reads through getArray to score runs and finder-like patterns. Cells start at 0, become 0 or 1
 * through the setters, and become -1 after clear.
 */
package com.alvilin.common.qrcode;

import java.lang.reflect.Array;

/**
 * @class
 * @info Providing a byte array for encoding, used for penalty check
 *
 */
public final class ByteMatrix {
    private final byte[][] bits;
    private final int width;
    private final int height;

    public ByteMatrix(int width, int height) {
        int[] arr = { height, width };
        // Dimensions {height, width} create byte[height][width], so every accessor takes (x, y)
        // but indexes [y][x].
        bits = (byte[][]) Array.newInstance(Byte.TYPE, arr);
        this.width = width;
        this.height = height;
    }

    public final int getHeight() {
        return height;
    }

    public final int getWidth() {
        return width;
    }

    public final byte get(int x, int y) {
        return bits[y][x];
    }

    /**
     * The backing array itself is returned, so writes through it change this matrix.
     */
    public final byte[][] getArray() {
        return bits;
    }

    public final void set(int x, int y, int value) {
        bits[y][x] = (byte) value;
    }

    public final void setBoolean(int x, int y, boolean value) {
        bits[y][x] = (byte) (value ? 1 : 0);
    }

    public final void clear() {
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                bits[y][x] = -1; // -1 marks an empty cell
            }
        }
    }

    @Override
    public final String toString() {
        StringBuilder result = new StringBuilder(2 * width * height + 2);

        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                // Each cell prints as two characters: " 0", " 1", or two spaces for -1 or any
                // other value. A 3-wide row therefore prints six characters and a newline.
                switch (bits[y][x]) {
                case 0:
                    result.append(" 0");
                    break;
                case 1:
                    result.append(" 1");
                    break;
                default:
                    result.append("  ");
                    break;
                }
            }
            result.append('\n');
        }
        return result.toString();
    }
}
