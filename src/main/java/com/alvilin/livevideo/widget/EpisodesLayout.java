/*
 * Drives a two-row episode picker. One strip shows episode labels and the other shows labels for
 * groups of episodes (ranges). Both are kept in step through the shared indices mAllRangeIndex
 * (page), mRangeIndex (range within the page) and mItemIndex (episode within the range). setData,
 * or the first setOrAddGroup, chunks the episodes into pages of up to RANGE_ITEM_SIZE ranges of
 * mItemMax episodes, and later setOrAddGroup calls append pages. Change, move, focus, click and
 * scroll callbacks from the strips feed leftMoveLayout and rightMoveLayout, which update the
 * indices, reposition the strips and slide out a copy of the old content while the strip slides
 * in.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.alvilin.common.api.impl.types.ItemList;
import com.alvilin.common.api.impl.types.SourceGroup;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.widget.ScaleLayoutParamsRelativeLayout;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.livevideo.R;

import java.util.ArrayList;
import java.util.List;

public class EpisodesLayout extends ScaleLayoutParamsRelativeLayout
		implements View.OnFocusChangeListener,
		CycleScrollView.CycleScrollListener, EpisodesLinearLayout.EpisodeItemListener{

	private static final String TAG = "EpisodesLayout";
	/**
	 * Ranges per page. A flat range index splits as page = index / RANGE_ITEM_SIZE and slot =
	 * index % RANGE_ITEM_SIZE, so index 23 is page 2, slot 3.
	 */
	private static final int RANGE_ITEM_SIZE = 10;
	/**
	 * Episodes per range. setData replaces it with itemSize, and the chunking and index formulas
	 * all divide or multiply by it.
	 */
	private int mItemMax = 5;
	
	private EpisodesItemListener mListener;
	private EpisodesLinearLayout mItemLayout;
	private EpisodesLinearLayout mRangeLayout;

	/**
	 * Copies of the two strips used only during moves: a move fills one with the outgoing labels,
	 * animates it away, then hides it.
	 */
	private EpisodesLinearLayout mMoveItemLayout;
	private EpisodesLinearLayout mMoveRangeLayout;

	/**
	 * Range slot within the current page, 0 to RANGE_ITEM_SIZE - 1.
	 */
	private int mRangeIndex;
	/**
	 * Episode within the current range.
	 */
	private int mItemIndex;
	/**
	 * Current page index into mAllListData.
	 */
	private int mAllRangeIndex;
	/**
	 * Pages, each a list of ranges, each a list of episodes; a flat episode position is page *
	 * RANGE_ITEM_SIZE * mItemMax + range * mItemMax + episode.
	 */
	private List<List<List<SourceGroup>>> mAllListData = new ArrayList<List<List<SourceGroup>>>();
	private boolean mIsTouchMode = false;
	private int mItemHeight;
 	private int mItemWidth;
 	
 	/**
 	 * Episode count so far; setOrAddGroup uses it to rebase playIndex for descending labels and
 	 * then adds each appended list's size.
 	 */
 	private int mAllSize = 0;
 	/**
 	 * Chooses descending labels counted from playIndex instead of ascending position numbers.
 	 */
 	private boolean mDescening = false;
	
	public EpisodesLayout(Context context) {
		super(context);
	}

	public EpisodesLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EpisodesLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onFinishInflate(){
		super.onFinishInflate();
		mItemLayout = (EpisodesLinearLayout) findViewById(R.id.episodes_item_layout);
		mRangeLayout = (EpisodesLinearLayout) findViewById(R.id.episodes_range_layout);

		mMoveItemLayout = (EpisodesLinearLayout) findViewById(R.id.episodes_move_item_layout);
		mMoveRangeLayout = (EpisodesLinearLayout) findViewById(R.id.episodes_move_range_layout);
		
		mItemLayout.setBackgroundResource(R.drawable.episodes_item_bg_focused);
		mMoveItemLayout.setBackgroundResource(R.drawable.episodes_item_bg_focused);
		
		mRangeLayout.setBackgroundResource(R.drawable.episodes_layout_divide);
		mMoveRangeLayout.setBackgroundResource(R.drawable.episodes_layout_divide);

		mItemLayout.setOnEpisodesItemChangeListener(this);
		mRangeLayout.setOnEpisodesItemChangeListener(this);
		
		mItemLayout.setOnFocusChangeListener(this);
		mRangeLayout.setOnFocusChangeListener(this);

		mItemLayout.setItemLayoutResource(R.layout.episode_item);
		mRangeLayout.setItemLayoutResource(R.layout.episode_range_item);
		mMoveItemLayout.setItemLayoutResource(R.layout.episode_item);
		mMoveRangeLayout.setItemLayoutResource(R.layout.episode_range_item);

		mRangeLayout.setSelectDrawable(getResources().getDrawable(R.drawable.episodes_range_layout_bg));
		mMoveRangeLayout.setSelectDrawable(getResources().getDrawable(R.drawable.episodes_range_layout_bg));
		mItemWidth = ViewScaler.scaleWidthPixels((int) getResources().getDimension(R.dimen.episode_text_width));
		mItemHeight = ViewScaler.scaleHeightPixels((int) getResources().getDimension(R.dimen.episode_text_height));
	}

	public void setOnEpisodesItemListener(EpisodesItemListener listener) {
		mListener = listener;
	}
	
	/**
	 * Rebuilds all state and resets the selection to page 0, range 0, episode 0. itemSize must be
	 * positive because it divides the view width: a width of 600 with itemSize 5 gives 120-pixel
	 * cells. mItemMax is assigned before getRangeListData because that method chunks by it.
	 */
	public void setData(ItemList<SourceGroup> itemList, int itemSize,
			int playIndex, boolean descening) {
		mAllSize = itemList.size();
		mDescening = descening;
		// 分段列表使用原来的宽度
		int rangeItemWidth = ViewScaler.scaleWidthPixels((int) getResources().getDimension(R.dimen.episode_text_width));
		// The episode strip shares the layout's full width.
		int width = getWidth();
		int itemWidth = width / itemSize;
		mItemWidth = itemWidth;
		mItemMax = itemSize;
		mAllListData.clear();
		mAllListData = getRangeListData(itemList);

		ItemList<SourceGroup> itList = new ItemList<SourceGroup>();
		itList.addAll(itemList);

		mAllRangeIndex = 0;
		mRangeIndex = 0;
		mItemIndex = 0;
		List<String> rangeListText = new ArrayList<String>();
		// Descending mode labels ranges from playIndex downward; ascending numbers them by
		// position starting at 1.
		if (mDescening) {
			for (int i = 0; i < mAllListData.size(); i++) {
				rangeListText.addAll(getRangeVarietyListText(mAllListData.get(i), i, playIndex));
			}
		} else {
			for (int i = 0; i < mAllListData.size(); i++) {
				rangeListText.addAll(getRangeListText(mAllListData.get(i), i));
			}
		}
		mItemLayout.initData(itList, mItemMax + 1, itemWidth, mItemHeight);
		mRangeLayout.initData(rangeListText, RANGE_ITEM_SIZE + 1, rangeItemWidth, mItemHeight);
		mMoveItemLayout.setItemWidth(itemWidth);
		mMoveRangeLayout.setItemWidth(rangeItemWidth);
		mItemLayout.setOnScrollViewListener(this);
		mRangeLayout.setOnScrollViewListener(this);
	}

	/**
	 * Cuts the list into ranges of mItemMax episodes and closes a page after RANGE_ITEM_SIZE
	 * ranges, with the last range and page taking whatever remains. With mItemMax 5, 23 episodes
	 * give one page of ranges sized 5, 5, 5, 5, 3, and 120 episodes give pages of 10, 10 and 4
	 * ranges. An empty list yields no pages, and no returned page or range is empty.
	 */
	private List<List<List<SourceGroup>>> getRangeListData(ItemList<SourceGroup> itemList){
		int size = itemList.size();
		int rangeListIndex = 0;
		int listIndex = 0;

		List<List<List<SourceGroup>>> allList = new ArrayList<List<List<SourceGroup>>>();
		List<List<SourceGroup>> rangeList = new ArrayList<List<SourceGroup>>();
		List<SourceGroup> list = new ArrayList<SourceGroup>();

		for (int i = 0; i < size; i++) {
			list.add(itemList.get(i));
			listIndex++;
			
			// The i == size - 1 test flushes a short final range so trailing episodes are kept.
			if (listIndex == mItemMax || (i == size - 1)) {
				rangeList.add(list);
				list = new ArrayList<SourceGroup>();

				rangeListIndex++;
				listIndex = 0;

				if (rangeListIndex == RANGE_ITEM_SIZE || (i == size - 1)) {
					allList.add(rangeList);
					rangeList = new ArrayList<List<SourceGroup>>();

					rangeListIndex = 0;
				}
			}
		}
		return allList;
	}

	/**
	 * 追加剧集分组；尚无数据时按当前排序方式初始化
	 */
	public void setOrAddGroup(List<SourceGroup> list, int playIndex, boolean descending) {
		// Null or empty input leaves all state unchanged.
		if (list == null || list.size() == 0) {
			return;
		}
		// With data present, the new episodes start fresh pages appended after the existing ones;
		// a partly filled last page is not topped up.
		if (mAllListData.size() > 0) {
			int size = mAllListData.size();
			
			int listSize = list.size();
			
			int rangeListIndex = 0;
			int listIndex = 0;
			
			List<SourceGroup> groupList = new ArrayList<SourceGroup>();
			List<List<SourceGroup>> rangeList = new ArrayList<List<SourceGroup>>();

			for (int i = 0; i < listSize; i++) {
				groupList.add(list.get(i));
				listIndex++;
				
				if (listIndex == mItemMax || (i == listSize - 1)) {
					rangeList.add(groupList);
					groupList = new ArrayList<SourceGroup>();

					rangeListIndex++;
					listIndex = 0;

					if (rangeListIndex == RANGE_ITEM_SIZE || (i == listSize - 1)) {
						
						mAllListData.add(rangeList);
						rangeList = new ArrayList<List<SourceGroup>>();

						rangeListIndex = 0;
					}
				}
			}
			
			mItemLayout.addAll(list);

			ItemList<SourceGroup> itemList = new ItemList<SourceGroup>();
			itemList.addAll(list);

			// Labels come from a second chunking of the same list, which matches the pages just
			// appended.
			List<List<List<SourceGroup>>> listData = getRangeListData(itemList);
			List<String> rangeListText = new ArrayList<String>();
			if (mDescening) {
				// playIndex is rebased onto the appended episodes only when it lies past the
				// episodes already held.
				if (mAllSize < playIndex) {
					playIndex = playIndex - mAllSize;
				}
				for (int i = 0; i < listData.size(); i++) {
					rangeListText.addAll(getRangeVarietyListText(listData.get(i), i, playIndex));
				}
			} else {
				for (int i = 0; i < listData.size(); i++) {
					// Offsetting the page index by the earlier page count numbers new labels after
					// full earlier pages: with one earlier page and mItemMax 5, the first new
					// label starts at 51.
					rangeListText.addAll(getRangeListText(listData.get(i), i + size));
				}
			}
			// Updated after the labels are built, so the rebase above uses the old count.
			mAllSize = mAllSize + listSize;
			mRangeLayout.addAll(rangeListText);
		} else {
			ItemList<SourceGroup> itemList = new ItemList<SourceGroup>();
			itemList.addAll(list);
			// Without data this becomes a full setData using the stored range size and sort
			// direction.
			setData(itemList, mItemMax, playIndex, mDescening);
		}
	}

	/**
	 * Labels each range of one page in ascending order; allListSize is the page index, giving a
	 * base of page * RANGE_ITEM_SIZE * mItemMax. With mItemMax 5, a third range of page 1 holding
	 * 3 episodes starts at 50 + 10 = 60 and spans 61 to 63.
	 */
	private List<String> getRangeListText(List<List<SourceGroup>> rangeList, int allListSize) {
		List<String> rangeListText = new ArrayList<String>();
		
		int lastIndex = allListSize * RANGE_ITEM_SIZE * mItemMax;

		for (int i = 0; i < rangeList.size(); i++) {
			rangeListText.add(getRangeText(rangeList.get(i), mItemMax * i + lastIndex));
		}

		return rangeListText;
	}
	
	/**
	 * Builds descending labels for one page counted back from playIndex. rangeSize - i - 1 runs
	 * upward from 0, so labels stay in range order, and range j uses offset index - (dataSize + j
	 * * mItemMax), dataSize being the first range's size. With playIndex 30, page 0 and full
	 * ranges of 5, range 0 reads 30 down to 26 and range 1 reads 25 down to 21; get(0) relies on
	 * pages built here having at least one range.
	 */
	private List<String> getRangeVarietyListText(List<List<SourceGroup>> rangeList, int allListSize, int playIndex) {
		List<String> rangeListText = new ArrayList<>();
		
		int index = playIndex - (allListSize * RANGE_ITEM_SIZE * mItemMax);
		
		int rangeSize = rangeList.size();
		int dataSize = rangeList.get(0).size();
		for (int i = rangeList.size() - 1; i >= 0; i--) {
			rangeListText.add(getRangeVarietyText(rangeList.get(rangeSize - i - 1), index - (dataSize + (rangeSize - i - 1) * mItemMax)));
		}

		return rangeListText;
	}
	
	/**
	 * Turns the zero-based start into a one-based span; a single episode shows just its number and
	 * an empty range gives an empty string.
	 */
	private String getRangeText(List<SourceGroup> rangeList, int index) {
		int start = index + 1;
		int length = rangeList.size();

		if (length > 1) {
			return getResources().getString(R.string.episodes_descending, start, (start + length - 1));
		} else if (length == 1) {
			return String.valueOf(start);
		}

		return "";
	}
	
	/**
	 * Like getRangeText but with the higher number first; a start at or below zero is clamped to 1
	 * so labels show no zero or negative numbers.
	 */
	private String getRangeVarietyText(List<SourceGroup> rangeList, int index) {
		int start = index + 1;
		if (start <= 0) {
			start = 1;
		}
		int length = rangeList.size();

		if (length > 1) {
			return getResources().getString(R.string.episodes_descending, (start + length - 1), start);
		} else if (length == 1) {
			return String.valueOf(start);
		}

		return "";
	}

	private List<String> getEpisodesText(List<SourceGroup> list) {
		List<String> listText = new ArrayList<String>();
		for(SourceGroup src : list){
			// Labels come from each group's episode, not from its position.
			listText.add(String.valueOf(src.episode));
		}
		return listText;
	}

	
	/**
	 * Focus is requested first so the changed cell holds it. From the range strip, a change to
	 * another range slides the item strip toward it with isMove true, bypassing the edge check;
	 * from the item strip, index and position are just recorded as the current range and episode.
	 */
	@Override
	public void onItemChange(EpisodesLinearLayout parent, View itemView,
			int position, int index) {
		LogUtil.info(TAG, "onItemChange --- index = " + position);
		if(!itemView.isFocused()){
			itemView.requestFocus();
		}
		if(parent == mRangeLayout){
			if(mRangeIndex != position){
				boolean isLeftMove = (mRangeIndex > position) ? true : false;
				if(isLeftMove) {
					leftMoveLayout(mItemLayout, mAllRangeIndex, mRangeIndex, position, 0, true, false, false);
				}else{
					rightMoveLayout(mItemLayout, mAllRangeIndex,mRangeIndex,position, 0, true, false, false);
				}
			}
		}else if(parent == mItemLayout){
			mRangeIndex = index;
			mItemIndex = position;
		}
	}

	/**
	 * Asks for the previous slot: the range before itemIndex on the item strip, the page before it
	 * on the range strip. isMove is false, so leftMoveLayout proceeds only at an edge where index
	 * is 0.
	 */
	@Override
	public void onItemLeftMove(EpisodesLinearLayout parent, int index,
			int itemIndex) {
		LogUtil.info(TAG, "onItemLeftMove index = " + index + "; allDataIndex = " + itemIndex);
		int rangeIndex = (parent == mItemLayout) ? mRangeIndex : mAllRangeIndex;
		leftMoveLayout(parent, mAllRangeIndex,rangeIndex,itemIndex - 1, index, false, false, false);
	}

	/**
	 * Moves parent one step back: the item strip to range rangeIndex of the current page, landing
	 * on its last episode, or the range strip to page rangeIndex, landing on its last range.
	 * allListSelectIndex and rangeSelectIndex name the content being left, which fills the move
	 * copy. isMove skips the edge check, isTwoMove marks a page change that must also move the
	 * item strip, and isRelayout is passed to the range strip.
	 */
	private void leftMoveLayout(EpisodesLinearLayout parent, int allListSelectIndex, int rangeSelectIndex,
			int rangeIndex, int itemIndex, boolean isMove, boolean isTwoMove, boolean isRelayout) {
		if(parent == mItemLayout){
			// Stepping before range 0 while an earlier page exists becomes a page move on the
			// range strip, whose follow-up recursion then moves the item strip.
			if(rangeIndex < 0){
				// 剧集已移到当前分组之前，改为先移动分段列表
				if(allListSelectIndex > 0 && itemIndex == 0) {
					parent = mRangeLayout;
					allListSelectIndex = mAllRangeIndex;
					rangeSelectIndex = mAllRangeIndex;
					rangeIndex = mAllRangeIndex - 1;
					itemIndex = mRangeIndex;
					isMove = false;
					isTwoMove = true;
					isRelayout = false;
				}
			}
		}
		
		// Without isMove, a move needs a non-negative target and itemIndex 0.
		boolean canMove = (rangeIndex >= 0 && itemIndex == 0) ? true : isMove;
		if(!canMove){
			LogUtil.info(TAG, "leftMoveRangeLayout isMove is false");
			return;
		}

		int preAllSelectIndex = -1;
		int preSelectIndex = -1;

		EpisodesLinearLayout moveLayout;
		List<String> listText;
		int selectPosition;
		if(parent == mItemLayout) {
			moveLayout = mMoveItemLayout;
			listText = getEpisodesText(mAllListData.get(allListSelectIndex).get(rangeSelectIndex));
			List<SourceGroup> list = mAllListData.get(mAllRangeIndex).get(rangeIndex);
			mRangeIndex = rangeIndex;
			mItemIndex = list.size() - 1;
			selectPosition = mItemIndex;

			// Flat episode offset of the target range plus itemIndex; with mItemMax 5, page 1,
			// range 3 and itemIndex 0 this is 50 + 15 = 65.
			int postion = mAllRangeIndex * RANGE_ITEM_SIZE * mItemMax + mRangeIndex * mItemMax + itemIndex;
			mItemLayout.movePostion(postion, selectPosition);
			mRangeLayout.setReLayout(isRelayout);
		} else if (parent == mRangeLayout) {
			moveLayout = mMoveRangeLayout;
			listText = getRangeListText(mAllListData.get(rangeSelectIndex), rangeSelectIndex);
			List<String> rangeText = getRangeListText(mAllListData.get(rangeIndex), rangeIndex);

			// Saved before being overwritten so the recursion below can fill the item move copy
			// with the range that was showing.
			preAllSelectIndex = mAllRangeIndex;
			preSelectIndex = mRangeIndex;

			mAllRangeIndex = rangeIndex;
			mRangeIndex = rangeText.size() - 1;
			selectPosition = mRangeIndex;
			// Subtracting RANGE_ITEM_SIZE - 1 from the last range of a full page gives the
			// page's first slot; page 2 with mRangeIndex 9 gives 20.
			int index = mAllRangeIndex * RANGE_ITEM_SIZE + mRangeIndex - (RANGE_ITEM_SIZE - 1);

			mRangeLayout.setReLayout(true);
			mRangeLayout.movePostion(index, selectPosition);
		} else {
			return;
		}
		
		moveLayout.setVisibility(View.VISIBLE);
		moveLayout.setData(listText, rangeSelectIndex, false);

		parent.init(rangeIndex);
		// Moves forced with isMove and not isTwoMove skip selection, recursion and range-strip
		// sync.
		if(!isMove || isTwoMove) {
			parent.setCurrentItem(selectPosition, true, true);

			if (preSelectIndex != -1) {
				// A page change recurses once to slide the item strip to the new page's last
				// range, with isRelayout true.
				leftMoveLayout(mItemLayout, preAllSelectIndex, preSelectIndex, mRangeIndex, 0, true, isTwoMove, true);
			} else {
				mRangeLayout.setCurrentItem(mRangeIndex, false, false);
				// The selected range cell's tag is a flat range index; if it disagrees with the
				// page and slot now held, the range strip is rebuilt at the page's first slot with
				// mRangeIndex pinned.
				View view = mRangeLayout.getSelectView();
				int index = (Integer) view.getTag();
				int range = index / RANGE_ITEM_SIZE;
				int position = index % RANGE_ITEM_SIZE;
				if(range != mAllRangeIndex || mRangeIndex != position) {
					mRangeLayout.init(mAllRangeIndex);
					mRangeLayout.movePostion(mAllRangeIndex * RANGE_ITEM_SIZE, mRangeIndex);
				}
			}
		}
		// The old copy leaves to the right while parent enters.
		startAnimationRight(moveLayout, parent);
		
	}
	
	/**
	 * Mirror of onItemLeftMove, asking for the next range or page.
	 */
	@Override
	public void onItemRigthMove(EpisodesLinearLayout parent, int index, int itemIndex) {
		LogUtil.info(TAG, "onItemRigthMove index = " + index + "; allDataIndex = " + itemIndex);
		int rangeIndex = (parent == mItemLayout) ? mRangeIndex : mAllRangeIndex;
		rightMoveLayout(parent, mAllRangeIndex, rangeIndex, itemIndex + 1, index, false, false, false);
	}
	
	/**
	 * Mirror of leftMoveLayout: the item strip goes to range rangeIndex at its first episode, the
	 * range strip to page rangeIndex at its first range. maxRangSize is the last index the caller
	 * must stand on and maxSize the number of targets, so without isMove a move needs itemIndex at
	 * that last index and rangeIndex in bounds.
	 */
	private void rightMoveLayout(EpisodesLinearLayout parent, int allListSelectIndex, int rangeSelectIndex,
									  int rangeIndex, int itemIndex, boolean isMove, boolean isTwoMove, boolean isRelayout) {

		int maxSize = 0;
		int maxRangSize = 0;
		boolean isItemLayout = true;
		if(parent == mItemLayout) {
			int lastIndex = mAllListData.get(allListSelectIndex).get(rangeSelectIndex).size() - 1;
			maxSize = mAllListData.get(allListSelectIndex).size();
			
			// Stepping past the page's last range while a later page exists: from the last episode
			// this becomes a page move on the range strip, checked against the page's last range
			// slot and the page count.
			if(rangeIndex >= maxSize && allListSelectIndex < mAllListData.size() - 1){
				// 剧集已移到当前分组之后，改为先移动分段列表
				if(itemIndex == lastIndex) {
					parent = mRangeLayout;
					allListSelectIndex = mAllRangeIndex;
					rangeSelectIndex = mAllRangeIndex;
					rangeIndex = mAllRangeIndex + 1;
					itemIndex = mRangeIndex;
					
					isMove = false;
					isTwoMove = true;
					isRelayout = false;

					maxRangSize = mAllListData.get(allListSelectIndex).size() - 1;
					maxSize = mAllListData.size();
					isItemLayout = false;
				} else {
					maxRangSize = lastIndex;
					isItemLayout = true;
				}
			} else {
				maxRangSize = lastIndex;
				isItemLayout = true;
			}
		} else if (parent == mRangeLayout){
			maxRangSize = mAllListData.get(allListSelectIndex).size() - 1;
			maxSize = mAllListData.size();
			isItemLayout = false;
		} else {
			return;
		}
		
		boolean canMove = (itemIndex == maxRangSize && rangeIndex < maxSize) ? true : isMove;
		if(!canMove){
			LogUtil.info(TAG, "rightMoveItemLayout isMove is false");
			return;
		}

		int preAllSelectIndex = -1;
		int preSelectIndex = -1;

		int selectPosition;
		EpisodesLinearLayout moveLayout;
		List<String> listText;
		if(isItemLayout){
			moveLayout = mMoveItemLayout;
			listText = getEpisodesText(mAllListData.get(allListSelectIndex).get(rangeSelectIndex));
			mRangeIndex = rangeIndex;
			mItemIndex = 0;
			selectPosition = mItemIndex;

			int index = mAllRangeIndex * RANGE_ITEM_SIZE * mItemMax + mRangeIndex * mItemMax
					+ mItemIndex;
			mItemLayout.movePostion(index, selectPosition);
			mRangeLayout.setReLayout(isRelayout);
		}else{
			moveLayout = mMoveRangeLayout;
			listText = getRangeListText(mAllListData.get(rangeSelectIndex), rangeSelectIndex);
			
			preAllSelectIndex = mAllRangeIndex;
			preSelectIndex = mRangeIndex;
			
			mAllRangeIndex = rangeIndex;
			mRangeIndex = 0;
			selectPosition = mRangeIndex;
			
			// Page rangeIndex starts at flat range slot page * RANGE_ITEM_SIZE; page 2 gives 20.
			int index = mAllRangeIndex * RANGE_ITEM_SIZE + mRangeIndex;
			
			mRangeLayout.setReLayout(true);
			mRangeLayout.movePostion(index, selectPosition);
		}
		moveLayout.setVisibility(View.VISIBLE);
		moveLayout.setData(listText, rangeSelectIndex, false);

		parent.init(rangeIndex);
		if(!isMove || isTwoMove) {
			parent.setCurrentItem(selectPosition, true, true);
			
			if (preSelectIndex != -1) {
				rightMoveLayout(mItemLayout, preAllSelectIndex, preSelectIndex, mRangeIndex, 0, true, isTwoMove, true);
			} else {
				// The sync reads and casts the selected cell's tag; any exception is printed and
				// the move still animates.
				try {
					mRangeLayout.setCurrentItem(mRangeIndex, false, false);
					View view = mRangeLayout.getSelectView();
					int index = (Integer) view.getTag();
					int range = index / RANGE_ITEM_SIZE;
					int position = index % RANGE_ITEM_SIZE;
					if(range != mAllRangeIndex || mRangeIndex != position) {
						mRangeLayout.init(mAllRangeIndex);
						mRangeLayout.movePostion(mAllRangeIndex * RANGE_ITEM_SIZE, mRangeIndex);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}
		// The old copy leaves to the left while parent enters.
		startAnimationLeft(moveLayout, parent);
		
	}

	/**
	 * Runs both animations together and hides outView when the incoming animation ends, so the
	 * copy shows only during the slide.
	 */
	private void startAnimationLeft(final ViewGroup outView, View view) {
		Animation out = AnimationUtils.loadAnimation(getContext(), R.anim.episodes_layout_left_out);
		Animation in = AnimationUtils.loadAnimation(getContext(), R.anim.episodes_layout_left_in);

		in.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				outView.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		outView.startAnimation(out);
		view.startAnimation(in);
	}

	/**
	 * Rightward counterpart of startAnimationLeft with the same hide-on-end rule.
	 */
	private void startAnimationRight(final ViewGroup outView, View view) {
		Animation out = AnimationUtils.loadAnimation(getContext(), R.anim.episodes_layout_right_out);
		Animation in = AnimationUtils.loadAnimation(getContext(), R.anim.episodes_layout_right_in);

		in.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				outView.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		outView.startAnimation(out);
		view.startAnimation(in);
	}

	/**
	 * Casts view to AlphaTextView, so focus events must come from such cells. With a listener set
	 * and focus not shielded, a focused episode cell is marked selected and a focused range cell
	 * moves to its range. The strips' touch mode is then reconciled with the window's: when they
	 * differ both strips are told, and on leaving touch mode the item strip is realigned on the
	 * focused episode's flat index with focus and callback.
	 */
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (mListener != null
				&& !((AlphaTextView) view).isShieldFocus()) {
			if(isItemLayoutChildView(view)){
				if(hasFocus){
					view.setSelected(true);
				}
			}else if (isRangeLayoutChildView(view) && hasFocus) {
				selectRangeItem((Integer) view.getTag());
			}
		}

		boolean isTouchMode = isInTouchMode();
		mIsTouchMode = (mItemLayout.isTouchMode() || mRangeLayout.isTouchMode());
		if (mIsTouchMode != isTouchMode) {
			mIsTouchMode = isTouchMode;
			mItemLayout.onTouchModeChange(view, isTouchMode);
			mRangeLayout.onTouchModeChange(view, isTouchMode);
			if(isItemLayoutChildView(view) && !isTouchMode){
				initSelectionPostion((Integer) view.getTag(), true,
						true);
			}
		}

	}

	private boolean isRangeLayoutChildView(View view){
		return mRangeLayout.isChildViewForParent(view);
	}
	
	private boolean isItemLayoutChildView(View view){
		return mItemLayout.isChildViewForParent(view);
	}

	@Override
	public void onItemClick(EpisodesLinearLayout parent, View view, int index,
			int itemIndex) {
		if(parent == mItemLayout){
			if (mListener != null) {
				mAllListData.get(mAllRangeIndex).get(mRangeIndex).get(mItemIndex);
			}
		}
	}

	/**
	 * Tags hold flat indices. An episode index splits into page, range and episode: with mItemMax
	 * 5, 73 gives page 1, range 4, episode 3. A range click goes through selectRangeItem. Null
	 * parent, view or tag is ignored, and a tag that does not parse as an integer throws
	 * NumberFormatException.
	 */
	@Override
	public void onItemClick(ViewParent parent, View view) {
		if (parent == null || view == null || view.getTag() == null) {
			return;
		}
		int index = Integer.valueOf(view.getTag().toString());
		LogUtil.info(TAG, "index = " + index);
		if (parent == mItemLayout) {
			mItemLayout.resetChildViewSelectedState();
			mAllRangeIndex = index / RANGE_ITEM_SIZE / mItemMax;
			mRangeIndex = index / mItemMax % RANGE_ITEM_SIZE;
			mItemIndex = index % mItemMax;

			LogUtil.info(TAG, "mAllRangeIndex = " + mAllRangeIndex + "; mRangeIndex = " + mRangeIndex + "; mItemIndex = " + mItemIndex);
			mAllListData.get(mAllRangeIndex).get(mRangeIndex).get(mItemIndex);
		} else if (parent == mRangeLayout) {
			mRangeLayout.resetChildViewSelectedState();
			selectRangeItem(index);
			view.setSelected(true);
		}
	}
	
	/**
	 * Moves both strips to a flat range index. A later page, or a later slot on the same page,
	 * slides right, otherwise left; the current range only sets the relayout flag. mAllRangeIndex
	 * is set to the new page before the move so the target comes from it, while preAllSelectIndex
	 * keeps the old page for the move copy.
	 */
	private void selectRangeItem(int index){
		int range = index / RANGE_ITEM_SIZE;
		int position = index % RANGE_ITEM_SIZE;

		mRangeLayout.setReLayout(true);
		if(range != mAllRangeIndex || mRangeIndex != position) {
			
			boolean isRightMove = (range > mAllRangeIndex) ? true : ((range == mAllRangeIndex && position > mRangeIndex) ? true : false);
			
			int preAllSelectIndex = mAllRangeIndex;
			mAllRangeIndex = range;
			
			if(isRightMove) {
				rightMoveLayout(mItemLayout, preAllSelectIndex,mRangeIndex, position, 0, true, false, false);
			} else {
				leftMoveLayout(mItemLayout,preAllSelectIndex,mRangeIndex, position, 0, true, false, false);
			}
			
		}
	}
	
	/**
	 * True when no pages exist, for example before setData or after setData with an empty list.
	 */
	public boolean isEmptyData(){
		return (mAllListData.size() == 0) ? true : false;
	}
	
	/**
	 * Selects without triggering the item strip's callback.
	 */
	public void initSelectionPostion(int position, boolean isFocus) {
		initSelectionPostion(position, isFocus, false);
	}

	/**
	 * Jumps straight to a flat episode position without animation: the item strip is placed at the
	 * range start with the episode pinned, and the range strip at the page start with the range
	 * pinned. With mItemMax 5, position 73 puts the item strip at 70 with pin 3 and the range
	 * strip at 10 with pin 4.
	 */
	public void initSelectionPostion(int position, boolean isFocus, boolean isCallback) {
		LogUtil.info(TAG, "initSelectionPostion index = " + position + "; isFocus = " + isFocus + "; isCallback = " + isCallback);
		mAllRangeIndex = position / RANGE_ITEM_SIZE / mItemMax;
		mRangeIndex = position / mItemMax % RANGE_ITEM_SIZE;
		mItemIndex = position % mItemMax;

		int pos = mAllRangeIndex * RANGE_ITEM_SIZE * mItemMax
				+ mRangeIndex * mItemMax;
		int pin = mItemIndex;
		mItemLayout.clearChildFocus();
		mItemLayout.movePostion(pos, pin);
		mItemLayout.init(mRangeIndex);
		mItemLayout.selectedChildView(pin);
		mItemLayout.setCurrentItem(pin, isFocus, isCallback);

		pos = mAllRangeIndex * RANGE_ITEM_SIZE;
		pin = mRangeIndex % RANGE_ITEM_SIZE;
		mRangeLayout.movePostion(pos, pin);
		mRangeLayout.init(mAllRangeIndex);
		mRangeLayout.selectedChildView(pin);
		mRangeLayout.setCurrentItem(pin, false, false);
	}

	/**
	 * Acts only when an earlier range or page exists; the target is the strip's data index minus
	 * one with isMove false, so leftMoveLayout's edge check decides.
	 */
	@Override
	public void onLeftMove(ViewParent parent) {
		if(parent == mItemLayout){
			if((mRangeIndex > 0 || mAllRangeIndex > 0)){
				leftMoveLayout(mItemLayout, mAllRangeIndex,mRangeIndex,mItemLayout.getDataIndex() - 1, 0,false, false, false);
			}
		}else if(parent == mRangeLayout){
			if(mAllRangeIndex > 0){
				leftMoveLayout(mRangeLayout, mAllRangeIndex, mAllRangeIndex, mRangeLayout.getDataIndex() - 1, 0, false, false, false);
			}
		}
	}
	
	/**
	 * After the item strip scrolls, the flat episode tag of its leftmost cell decides the current
	 * page and range, and the range strip is realigned when they change. With mItemMax 5, a tag of
	 * 65 means page 1, range 3; mItemIndex is left as it was.
	 */
	@Override
	public void onScrollComplete(ViewParent parent) {
		if (parent == mItemLayout) {
			View view = mItemLayout.getLeftView();
			if (view.getTag() != null) {
				int leftIndex = (Integer) view.getTag();
				int leftPage = leftIndex / RANGE_ITEM_SIZE / mItemMax;
				int leftRange = leftIndex / mItemMax % RANGE_ITEM_SIZE;
				if(!(mAllRangeIndex == leftPage && mRangeIndex == leftRange)) {
					mAllRangeIndex = leftPage;
					mRangeIndex = leftRange;
					int pos = mAllRangeIndex * RANGE_ITEM_SIZE;
					int pin = mRangeIndex % RANGE_ITEM_SIZE;
					mRangeLayout.movePostion(pos, pin);
					mRangeLayout.init(mAllRangeIndex);
					mRangeLayout.selectedChildView(pin);
					mRangeLayout.setCurrentItem(pin, false, false);
				}
			}
		}
	}

	/**
	 * Held in mListener, whose only use is the null check in onFocusChange; without a listener,
	 * focus neither selects episode cells nor moves ranges.
	 */
	public interface EpisodesItemListener {
	}

}
