package com.alvilin.common.qrcode;

/**
 * @class
 * @info Providing the penalty point calculation methods.
 *
 */
final class MaskPenalty {

	/**
	 * Only run penalties are summed here; countFinderPatterns is not part of this total.
	 */
	static int calculatePenalty(ByteMatrix matrix) {
		return countRunPenalty(matrix, true) + countRunPenalty(matrix, false);
	}

	static int countFinderPatterns(ByteMatrix matrix) {
		int penalty = 0;
		byte[][] array = matrix.getArray();
		int width = matrix.getWidth();
		int height = matrix.getHeight();

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				byte[] yArray = array[y];
				// test horizontal pattern: 1 0 1 1 1 0 1
				// check white space [x-4,x), pattern [x,x+7), white space
				// [x+7,x+11)
				if (x + 6 < width && yArray[x] == 1 && yArray[x + 1] == 0
						&& yArray[x + 2] == 1 && yArray[x + 3] == 1
						&& yArray[x + 4] == 1 && yArray[x + 5] == 0
						&& yArray[x + 6] == 1
						&& (isWhiteRange(yArray, x - 4, x) || isWhiteRange(
								yArray, x + 7, x + 11))) {
					penalty++;
				}
				// test vertical pattern: 1 0 1 1 1 0 1
				// check white space [y-4,y), pattern [y,y+7), white space
				// [y+7,y+11)
				if (y + 6 < height && array[y][x] == 1 && array[y + 1][x] == 0
						&& array[y + 2][x] == 1 && array[y + 3][x] == 1
						&& array[y + 4][x] == 1 && array[y + 5][x] == 0
						&& array[y + 6][x] == 1
						&& (isWhiteVerticalRange(array, x, y - 4, y) || isWhiteVerticalRange(
								array, x, y + 7, y + 11))) {
					penalty++;
				}
			}
		}
		// Each finder-like pattern, horizontal or vertical, costs 40; for example, 3 matches give
		// 120.
		return penalty * 40;
	}

	/**
	 * Indices outside the array are skipped, so a range running past either edge still counts as
	 * white. Only the value 1 breaks whiteness, so -1 cells count as white.
	 */
	private static boolean isWhiteRange(byte[] array, int from, int to) {
		boolean isWhite = true;
		for (int i = from; i < to; i++) {
			if (i >= 0 && i < array.length && array[i] == 1) {
				isWhite = false;
				break;
			}
		}
		return isWhite;
	}

	private static boolean isWhiteVerticalRange(byte[][] array, int x,
			int from, int to) {
		boolean isWhite = true;
		for (int i = from; i < to; i++) {
			if (i >= 0 && i < array.length && array[i][x] == 1) {
				isWhite = false;
				break;
			}
		}
		return isWhite;
	}

	// Find runs of five or more cells with the same color and give
	// penalty to them. Example: 00000 or 11111.
	private static int countRunPenalty(ByteMatrix matrix, boolean isHorizontal) {
		int numSameBitCells = 0;
		int penalty = 0;
		int iLimit = isHorizontal ? matrix.getHeight() : matrix.getWidth();
		int jLimit = isHorizontal ? matrix.getWidth() : matrix.getHeight();
		byte[][] array = matrix.getArray();
		byte prevBit = -1;
		for (int i = 0; i < iLimit; i++) {
			// Reset per line so runs never continue across rows or columns. Empty -1 cells match
			// each other too, so runs of them are also penalized.
			prevBit = -1;
			numSameBitCells = 0;
			for (int j = 0; j < jLimit; j++) {
				byte bit = isHorizontal ? array[i][j] : array[j][i];
				if (bit == prevBit) {
					numSameBitCells++;
				} else {
					// A run of n cells (n >= 5) costs 3 + (n - 5); for example, 5 cells give 3 and
					// 7 cells give 5.
					if (numSameBitCells >= 5)
						penalty += 3 + numSameBitCells - 5;
					numSameBitCells = 1; // Include the cell itself.
					prevBit = bit;
				}
			}
			// Adds the run still open at the end of the line, which the else branch never reached.
			if (numSameBitCells >= 5)
				penalty += 3 + numSameBitCells - 5;
		}
		return penalty;
	}
}
