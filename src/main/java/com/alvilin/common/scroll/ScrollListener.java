package com.alvilin.common.scroll;

/**
 * Gets the scroll position after each change, then once when scrolling ends.
 */
public interface ScrollListener {

	/**
	 * 滚动位置改变时回调
	 * @param l 当前水平滚动位置
	 * @param t 当前垂直滚动位置
	 * @param oldl 之前的水平滚动位置
	 * @param oldt 之前的垂直滚动位置
	 */
	void onScrollChanged(int l, int t, int oldl, int oldt);
	
	/**
	 * 滚动结束时回调
	 */
	void onScrollEnd();
	
}
