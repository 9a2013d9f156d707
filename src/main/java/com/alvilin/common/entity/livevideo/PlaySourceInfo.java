package com.alvilin.common.entity.livevideo;

/**
 * One row of the data-clear screen.
 */
public final class PlaySourceInfo {

	/**
	 * Number of stored items.
	 */
	public int count;

	/**
	 * One of the DATA_TYPE_* values.
	 */
	public int type;

	/**
	 * Picks the info text format.
	 */
	public int infoFormat;

	/**
	 * Has no default, so it is null until assigned.
	 */
	public String title;

}
