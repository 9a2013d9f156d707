/*
 * Shows the program grid for one category, whose id comes from the launching intent, with a label
 * column on the left, a top recommend strip and a filter popup. Clicking a label picks one of four
 * listings: search opens another screen, total lists everything, filter restores saved choices and
 * opens the popup, and any other label lists programs for its tag. ProgramListController does the
 * requests and reports back through onNotifyDatas and onResponseError, which post to mHandler so
 * the views change on the main thread. Paging depends on mIsInCommendStatus, which picks the tag
 * page or the pageParams page, and on allowRequest, which blocks a second next-page request until
 * a result is appended. Image preloading for rows near the selection runs on a shared background
 * thread.
 */
package com.alvilin.livevideo;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.alvilin.common.Launcher;
import com.alvilin.common.activity.AlvilinActivity;
import com.alvilin.common.api.AccountApi;
import com.alvilin.common.api.VideoHttpApi;
import com.alvilin.common.api.impl.types.ItemList;
import com.alvilin.common.api.impl.types.RecommendList;
import com.alvilin.common.api.impl.types.VideoInfo;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.common.widget.LoadIcon;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.datacenter.statistic.umeng.DataStatistics;
import com.alvilin.datacenter.statistic.umeng.FunnelStatistics;
import com.alvilin.livevideo.program2.ProgramListController;
import com.alvilin.livevideo.support.PendingRequestStore;
import com.alvilin.livevideo.support.PreloadRange;
import com.alvilin.livevideo.support.QueryParams;
import com.alvilin.livevideo.program.ProgramScorllView;
import com.alvilin.livevideo.program.label.ProgramButton;
import com.alvilin.livevideo.program.label.ProgramInfo;
import com.alvilin.livevideo.widget.CategoryList;
import com.alvilin.livevideo.widget.CategoryText;
import com.alvilin.livevideo.widget.ChoiceGridView;
import com.alvilin.livevideo.widget.CommendList;
import com.alvilin.livevideo.widget.DeleteChoiceTextView;
import com.alvilin.livevideo.widget.ProgramAdapter;
import com.alvilin.livevideo.widget.ProgramGridAdapter;
import com.alvilin.livevideo.widget.ProgramListTopLinear;
import com.alvilin.livevideo.widget.ProgramTopRecommendView;
import com.alvilin.livevideo.widget.SlideGridView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is itself the grid's scroll, click and selection listener, the controller's
 * callback and the top strip's click callback, so every event reaches this one instance.
 */
public class ProgramListActivity extends AlvilinActivity implements
		OnScrollListener, OnItemClickListener, OnItemSelectedListener, ProgramListController.ProgramListListener,
		ProgramTopRecommendView.OnRecommendItemClickListener {

	private static final boolean DEBUG = false;
	private static final String TAG = "ProgramListActivity";
	private static final int FIRST_PAGE = 1;
	/**
	 * Distance from the end of the loaded list that triggers the next page on key selection: with
	 * 100 items, selecting position 75 leaves 25 < 30 and requests a page.
	 */
	private static final int SEARCH_NEXT_PAGE_INDEX = 30;
	/**
	 * Size of each page request. Both paging triggers require at least this many loaded items, so
	 * a listing shorter than 100 never requests a second page.
	 */
	private static final int _PAGE_SIZE = 100;

	// handler messages
	private static final int MSG_PRELOAD_IMAGE = 0;
	/**
	 * Codes 0 and 1 go to mPreloadHandler on the background thread; the rest go to mHandler on the
	 * main thread.
	 */
	private static final int MSG_PRELOAD_DATA = 1;
	private static final int MSG_HIDE_OTHER_INFO = 2;
	private static final int MSG_UPDATE_SEARCH_RESULT = 3;
	private static final int MSG_UPDATE_VIDEO_COUNT = 4;
	private static final int MSG_REFRESH_SEARCH_UI = 5;
	private static final int MSG_REFRESH_COMMEND_LABEL = 6;
	private static final int MSG_REFRESH_ALL_GRIDVIEW = 7;
	private static final int MSG_REFESH_FETCHER = 8;

	/**
	 * Number of positions beyond the visible edge whose images are queued on each selection:
	 * moving down with last visible position 11 queues the range 11 to 17.
	 */
	private static final int PRELOAD_NUM = 6;

	// preload thread
	private static HandlerThread mPreloadThread = new HandlerThread(
			"PreloadThread");
	static {
		// Started once per process. Its looper backs mPreloadHandler for every instance of this
		// activity, so preload work never runs on the main thread.
		mPreloadThread.start();
	}

	// right part slide to preview data
	private int mPreviewMode = 0;
	/**
	 * Compared with each newly selected position to tell whether the user is moving down or up the
	 * grid.
	 */
	private int mPreviousSelectPosition = 0;
	/**
	 * 0 when preloading forward past the last visible item, 1 when preloading backward before the
	 * first.
	 */
	private int mPreloadDirection = 0;
	/**
	 * True while the grid shows a label's tag listing. It makes searchNextPage advance
	 * mTagHolder.page instead of the pageParams page.
	 */
	private boolean mIsInCommendStatus = false;
	/**
	 * Read once when the grid is set up. When it is true, the top recommend strip stays hidden and
	 * category recommendations are not loaded.
	 */
	private boolean mIsTouchMode = false;
	/**
	 * Set when a label's count is -2. The size of the next search result is then shown as the
	 * count, and the flag is cleared.
	 */
	private boolean mNeedUpdateCount = false;

	private RelativeLayout mProgramMainView;
	private View mPopView;
	private LoadIcon mLoading;
	private TextView mEmptyResult;
	private PopupWindow mChoicePop;
	private CategoryList mCategoryList;
	private DeleteChoiceTextView mDeleteChoice;
	protected ProgramListTopLinear mTopLinear;

	// first part
	private CommendList mCommendList;

	// second part
	private ProgramScorllView mProgramScrollView;
	private ProgramTopRecommendView mRecommendView;
	protected SlideGridView mProgramList;
	private ProgramAdapter mProgramAdapter;
	protected ImageFetcher mImageFetcher;

	/**
	 * Holds the query and the filter choices for the current category; it is saved on pause and
	 * restored on a filter click.
	 */
	private ParamHolder mHolder = new ParamHolder();
	private TagHolder mTagHolder = new TagHolder();
	private ProgramListController mController;

	// info holder for pop
	private static final class ParamHolder {
		/**
		 * Category id from Intent.EXTRA_UID, defaulting to 1. It keys every controller request and
		 * the saved choice history.
		 */
		int uid;
		String title;
		/**
		 * Replaced in loadDefaultData with the real type, sort, page and page size.
		 */
		QueryParams pageParams = new QueryParams.Builder().build();
		/**
		 * Maps a filter field name to the tag object of the chosen item; it is passed as the
		 * request extras.
		 */
		HashMap<String, Object> filterParams = new HashMap<String, Object>();
		/**
		 * Field name to displayed choice text, shown in the top bar when the filter popup opens.
		 */
		HashMap<String, String> choiceTexts = new HashMap<String, String>();
		/**
		 * Field name to the chosen grid position, including 0 for a cleared field, so the popup
		 * can re-check the same items.
		 */
		HashMap<String, Integer> choicePositions = new HashMap<String, Integer>();
	}

	// info holder for programs that labeled by tag
	final static class TagHolder {
		/**
		 * Tag of the current label listing, reused by searchNextPage to fetch later pages.
		 */
		String tag;
		int page = FIRST_PAGE;

		/**
		 * Called on every new label so the listing restarts at the first page instead of going on
		 * from the previous label's page.
		 */
		public void setTagAndResetPage(String tag) {
			this.tag = tag;
			page = FIRST_PAGE;
		}
	}

	// dispatch key event for fast forward preview mode
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Holding up or down repeats ACTION_DOWN with a rising repeat count. That enters preview
		// mode, in which onItemSelected skips image preloading; letting go, or 300 ms without a
		// repeat, ends it and refreshes the grid's images.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (event.getRepeatCount() > 0) {
					// user hold key, now it's preview mode
					mPreviewMode = 1;

					// end mode if user is fast forwarding
					mHandler.removeMessages(MSG_REFRESH_ALL_GRIDVIEW);
					// Removing and re-posting on each repeat means the refresh fires only 300 ms
					// after the last repeat.
					mHandler.sendEmptyMessageDelayed(MSG_REFRESH_ALL_GRIDVIEW, 300);
				} else {
					mPreviewMode = 0;
				}
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				if (mPreviewMode == 1) {
					endFastForwardMode();
				}
			}
			break;
		default:
			break;
		}
		// The event always reaches super so focus still moves through the grid.
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Hook for subclasses; this class always returns false.
	 */
	protected boolean isShieldSearch() {
		return false;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_program_list);
		mImageFetcher = ImageFetcher.getImage(this);
		// A missing extra falls back to category 1.
		mHolder.uid = getIntent().getIntExtra(Intent.EXTRA_UID, 1);
		mController = new ProgramListController(this, mHolder.uid);
		mController.setListener(this);

		// The fetcher and controller come first because initProgramList hands mImageFetcher to the
		// adapter. Loading follows initView because the responses write into those views.
		initView();
		loadDefaultData();
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An intent whose extras hold extras_status 1 is started again as a new activity and this
		// one finishes; any other new intent is ignored.
		if (intent != null
				&& intent.getExtras() != null
				&& intent.getExtras()
						.getInt("extras_status", 0) == 1) {
			startActivity(intent);
			finish();
		}

	}

	protected void onResume() {
		super.onResume();
		Log.v(TAG, "release all bitmaps that used by program info activity in onResume() function");

		// Pauses the quarter-size fetcher, not the one used by the grid.
		ImageFetcher quarterFetcher = ImageFetcher.getImageQuarter(this);
		if (quarterFetcher != null) {
			quarterFetcher.pauseMemCache();
		}
	}

	protected void onPause() {
		// Saved before super so the current filter choices are in the store before the activity
		// may leave.
		saveChoiceHistory();
		super.onPause();
	}

	protected void onDestroy() {
		super.onDestroy();
		// The controller is released and nulled so no further callbacks come from it.
		if (mController != null) {
			mController.release();
			mController = null;
		}
		mImageFetcher.pauseMemCache();
		CategoryText.releaseResource();

		DataStatistics.recordTag(null);

		// Pending UI messages are dropped so none touches views after destruction. The preload
		// thread keeps running because it is static and shared.
		mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
		mPreloadHandler.removeCallbacksAndMessages(null);
		System.gc();
	}

	protected Context getContext() {
		return this;
	}

	public int getPreviewMode() {
		return mPreviewMode;
	}

	private void endFastForwardMode() {
		// Removing the pending refresh first stops the delayed message from refreshing the images
		// a second time.
		mHandler.removeMessages(MSG_REFRESH_ALL_GRIDVIEW);
		mPreviewMode = 0;
		mProgramAdapter.refreshImages(mProgramList);
		Log.v(TAG, "finish fast forward preview mode");
	}

	/**
	 * Starts the first load: labels with a timeout, which come back as type 4 and so land in
	 * MSG_REFRESH_COMMEND_LABEL, and the category detail, then builds default page params with
	 * order 0 on the first page.
	 */
	private void loadDefaultData() {
		if (mController == null) {
			mController = new ProgramListController(this);
		}

		if (mHolder != null) {
			mController.requestLabelsWithTimeout(mHolder.uid);
			mController.requestDetail(mHolder.uid);
			// The page size must match _PAGE_SIZE, which the paging arithmetic in searchNextPage
			// divides by.
			mHolder.pageParams = new QueryParams.Builder().type(mHolder.uid).sort(0).firstPage().pageSize(_PAGE_SIZE).extras(mHolder.filterParams).build();
		}
	}

	/**
	 * The popup is created with width and height 0; showChoiceView sizes it the first time it is
	 * shown.
	 */
	private void initPopView() {
		mPopView = getLayoutInflater().inflate(R.layout.programlist_pop_layout, null);
		mCategoryList = (CategoryList) mPopView.findViewById(R.id.category_list);
		mDeleteChoice = (DeleteChoiceTextView) mPopView.findViewById(R.id.delete_choice_title);
		mCategoryList.setLeftView(mDeleteChoice);

		mChoicePop = createPopupWindow(mPopView);
		addListenerForPop();
	}

	private void addListenerForPop() {
		mChoicePop.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				// Resets ChoiceGridView's shared state whenever the popup closes, however it was
				// closed.
				ChoiceGridView.changeToDefaultStatus();
			}
		});

		mCategoryList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onCategoryItemOnClick(parent, view, position);
			}

		});

		mDeleteChoice.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing resets page and order, empties all three choice maps, resets the popup
				// and top bar, and reloads the unfiltered listing.
				Log.v(TAG, "category choice clear");
				resetPageParams();
				clearChoiceHistory();
				mCategoryList.changeToDefaultStatus();
				changeToDefaultStatus();
				loadProgramsTask();
			}
		});
	}

	protected void initView() {
		mProgramMainView = (RelativeLayout) findViewById(R.id.program_list_main);
		mLoading = (LoadIcon) findViewById(R.id.ap_progress_bar);
		mEmptyResult = (TextView) findViewById(R.id.empty_result);
		mTopLinear = (ProgramListTopLinear) findViewById(R.id.top_linear);

		initCategoryMenu();
		initProgramList();
		initPopView();
	}

	private void initProgramList() {
		mProgramScrollView = (ProgramScorllView) findViewById(R.id.program_scrollview);
		mIsTouchMode = mProgramScrollView.isInTouchMode();
		mProgramScrollView.setLableState(false);
		mRecommendView = (ProgramTopRecommendView) findViewById(R.id.fetcher);
		mRecommendView.setRecommendItemClickListener(this);

		mProgramList = (SlideGridView) findViewById(R.id.program_list);
		// The spacing is read from dimension resources and scaled to the screen by ViewScaler
		// before it is applied.
		int dimensionVertical = (int) getResources().getDimension(R.dimen.lpl_grid_vertical_spacing);
		int dimensionHorizontal = (int) getResources().getDimension(R.dimen.lpl_grid_horizontal_spacing);
		int verticalSpacing = ViewScaler.scaleHeightPixels(dimensionVertical);
		int horizontalSpacing = ViewScaler.scaleWidthPixels(dimensionHorizontal);

		mProgramList.setHorizontalSpacing(horizontalSpacing);
		mProgramList.setVerticalSpacing(verticalSpacing);

		// Goes through the overridable getAdapter so a subclass can supply its own adapter before
		// the listeners are attached.
		mProgramAdapter = getAdapter(false);
		mProgramList.setOnItemClickListener(this);
		mProgramList.setOnScrollListener(this);
		mProgramList.setOnItemSelectedListener(this);
		mProgramList.setAdapter(mProgramAdapter);

	}

	/** The program grid's adapter; a subclass gives its own. */
	protected ProgramAdapter getAdapter(boolean isInRow) {
		return new ProgramGridAdapter(this, mImageFetcher);
	}

	private void onCategoryItemOnClick(AdapterView<?> parent, View view, int position) {
		// The grid's tag is the field name, the item's tag is the value to filter by and the
		// item's text is its label. Items are cleared first because the listing is reloaded from
		// the first page.
		mProgramAdapter.clearItems();
		GridView grid = (GridView) parent;
		TextView textView = (TextView) view;
		String tagName = (String) grid.getTag();
		Object choiceTag = textView.getTag();
		String postText = (String) textView.getText();
		Log.v(TAG, "category choice add: " + tagName + " " + postText);

		if (ProgramListTopLinear.CHOICE_FIELD_ORDERBY.equals(tagName)) {
			String[] orders = (String[]) choiceTag;
			// For example, a choice tag of {"2", ...} sets order 2.
			int orderBy = Integer.parseInt(orders[0]);
			// For orderBy the choice tag is a String[] whose first element is the numeric order.
			// It goes into the order of pageParams, not into filterParams.
			mHolder.pageParams.setOrder(orderBy);

			mTopLinear.setChoiceTextInfo(tagName, postText);
			mHolder.choiceTexts.put(tagName, postText);
		} else {
			// Position 0 in a field's grid means no choice for that field, so the field is removed
			// from filters and from the top bar.
			if (position == 0) {
				// delete choice
				mHolder.filterParams.remove(tagName);
				mTopLinear.setChoiceTextGone(tagName);
				mHolder.choiceTexts.remove(tagName);
			} else {
				// update choice
				mHolder.filterParams.put(tagName, choiceTag);
				mTopLinear.setChoiceTextInfo(tagName, postText);
				mHolder.choiceTexts.put(tagName, postText);
			}
		}
		// The position is recorded even for 0 so the popup can show the cleared state later.
		mHolder.choicePositions.put(tagName, position);
		mHolder.pageParams.setExtras(mHolder.filterParams);
		// Every new choice restarts paging, because earlier pages were fetched with different
		// filters.
		mHolder.pageParams.setPage(FIRST_PAGE);
		mTopLinear.setChoiceTipVisible();

		loadProgramsTask();
	}

	private void resetPageParams() {
		mHolder.pageParams.setPage(FIRST_PAGE);
		mHolder.pageParams.setOrder(0);
	}

	private void changeToDefaultStatus() {
		mProgramAdapter.clearItems();
		mTopLinear.hideChoicedText();
	}

	/**
	 * Sets up the left label column from the intent's icon, title and default icon extras, and
	 * dispatches label clicks by tag.action. It starts with an empty RecommendList; the real
	 * labels arrive later through MSG_REFRESH_COMMEND_LABEL.
	 */
	private void initCategoryMenu() {
		mCommendList = (CommendList) findViewById(R.id.program_list_left);
		String icon = getIntent().getStringExtra("intent.extra.ICON");
		String title = getIntent().getStringExtra("intent.extra.LALEB");
		String defIcon = getIntent().getStringExtra("intent.extra.DEF_ICON");

		final Resources res = getResources();
		mCommendList.initLogo(icon, defIcon, title);
		mCommendList.setOnItemClickListener(new OnClickListener() {

			public void onClick(View view) {
				ProgramButton tag = (ProgramButton) view.getTag();

				if (mController != null) {
					// The controller's request tag is updated before any request for this label.
					mController.setRequestTag(tag.url);
				}

				boolean processed = false;
				// The funnel is cleared on every label click so that onItemClick, which only picks
				// a funnel when none is current, picks one for the new listing.
				FunnelStatistics.chooseFunnel(null);
				// process search button or total button
				if (!StringUtil.isBlank(tag.action)) {
					if (tag.action.equals("search")) {
						DataStatistics.recordTag(res.getString(R.string.allow_push_msg_setting));
						clickSearch();
						// Search returns early, so the clicked label is not marked checked and the
						// grid keeps its contents.
						return;
					} else if (tag.action.equals("total")) {
						// A selected label turns the label state off and, outside touch mode,
						// shows the recommend strip; otherwise the label state goes on and the
						// strip is hidden.
						if (tag.selected && mProgramScrollView != null) {
							mProgramScrollView.setLableState(false);
						} else {
							mProgramScrollView.setLableState(true);
						}
						if (tag.selected && mRecommendView != null && !mIsTouchMode) {
							mRecommendView.setScrollVisible(true);
						} else {
							mRecommendView.setScrollVisible(false);
						}
						clickTotal();

						changeEmptyTextLayout();
						processed = true;
						if (tag.count > 0) {
							mTopLinear.setOtherInfo(tag.count);
						}
						DataStatistics.recordTag(res.getString(R.string.tag_search));
					} else if (tag.action.equals("filter")) {
						if (mProgramScrollView != null) {
							mProgramScrollView.setLableState(true);
						}
						clickFilter();

						resetEmptyTextLayout();
						processed = true;
						if (mRecommendView != null) {
							mRecommendView.setScrollVisible(false);
						}
						DataStatistics.recordTag(res.getString(R.string.tag_all));
					}

				}
				if (!processed) {
					if (tag.selected && mProgramScrollView != null) {
						mProgramScrollView.setLableState(false);
					} else {
						mProgramScrollView.setLableState(true);
					}
					changeToDefaultStatus();
					// A count of -2 means the count is not known yet: it stays hidden until the
					// result arrives, and its size is then shown through mNeedUpdateCount.
					if (-2 == tag.count) {
						mTopLinear.hideOtherInfo();
						mNeedUpdateCount = true;
						mTagHolder.setTagAndResetPage(tag.url);
						loadClassifyLablePrograms(tag.url);
						FunnelStatistics.chooseFunnel("fun_tag_guess_like");
						FunnelStatistics.onEvent(getContext(), FunnelStatistics.getFunnelEvent(FunnelStatistics.TYPE_TEMP_TAG_GUESS_LIKE));
					} else {
						mNeedUpdateCount = false;
						if (tag.count > 0) {
							mTopLinear.setOtherInfo(tag.count);
						}
						executeTagTasks(tag.url);
					}

					if (tag.selected && mRecommendView != null && !mIsTouchMode) {
						mRecommendView.setScrollVisible(true);
						changeEmptyTextLayout();
					} else {
						mRecommendView.setScrollVisible(false);
						resetEmptyTextLayout();
					}
					CharSequence tagTitle = ((CategoryText) view).getText();
					if (tagTitle != null) {
						DataStatistics.recordTag(tagTitle.toString());
					}
				}
				((CategoryText) view).setChecked(true);
			}
		});
		isShieldSearch();
		// An empty placeholder list until the controller delivers labels.
		RecommendList recommendList = new RecommendList(null);
		mCommendList.setContent(recommendList);
		DataStatistics.recordTag(res.getString(R.string.tag_search));
	}

	/**
	 * Passes the category title and id to SearchActivity.
	 */
	private void clickSearch() {
		Intent intent = new Intent(getContext(), SearchActivity.class);
		intent.putExtra(Intent.EXTRA_TITLE, mHolder.title);
		intent.putExtra(Intent.EXTRA_UID, mHolder.uid);
		SystemUtil.startActivitySafely(this, intent);
	}

	/**
	 * Total listing: sends a fresh empty extras map, so no filter applies, while
	 * mHolder.filterParams keeps the choices for the next filter click.
	 */
	private void clickTotal() {
		resetPageParams();
		mHolder.pageParams.setExtras(new HashMap<String, Object>());
		changeToDefaultStatus();
		loadTotalTask();
	}

	/**
	 * Filter listing: restores saved choices, applies them with their order, reloads from page 1,
	 * then shows the choice texts and opens the popup.
	 */
	private void clickFilter() {
		choiceClicked();
		mHolder.pageParams.setExtras(mHolder.filterParams);
		mHolder.pageParams.setOrder(getFilterOrderBy());
		mHolder.pageParams.setPage(FIRST_PAGE);

		mProgramAdapter.clearItems();
		loadProgramsTask();
		mTopLinear.showChoicedText(mHolder.choiceTexts);
		showChoiceView();
	}

	/**
	 * Reads an orderBy entry from filterParams as a numeric string: "3" gives 3, while "abc", a
	 * missing entry or a non-String value gives 0.
	 */
	private int getFilterOrderBy() {
		Object orderBy = mHolder.filterParams.get(ProgramListTopLinear.CHOICE_FIELD_ORDERBY);
		if (orderBy != null && orderBy instanceof String) {
			try {
				return Integer.parseInt((String) orderBy);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

		}
		return 0;
	}

	/**
	 * Label listing: marks tag paging and requests mTagHolder.page for the tag; results come back
	 * through onNotifyDatas.
	 */
	private void loadClassifyLablePrograms(String tag) {
		onSearchPreExecute();
		if (mController == null) {
			mController = new ProgramListController(this);
		}

		if (mTagHolder != null) {
			mIsInCommendStatus = true;
			mController.requestProgramDetail(tag, mTagHolder.page);
		}
	}

	/**
	 * Also asks for the total count of the filtered listing; the count is hidden until a type 3
	 * response shows it.
	 */
	private void loadProgramsTask() {
		if (mController == null) {
			mController = new ProgramListController(this);
		}

		executeSearchVideoCountTask(null);
		onSearchPreExecute();
		loadPrograms();
	}

	/**
	 * Same as loadProgramsTask but with no count request, because the total count comes from the
	 * label.
	 */
	private void loadTotalTask() {
		if (mController == null) {
			mController = new ProgramListController(this);
		}

		onSearchPreExecute();
		loadPrograms();
	}

	private void loadPrograms() {
		if (mController == null) {
			mController = new ProgramListController(this);
		}

		if (mHolder != null && mHolder.pageParams != null) {
			// Marks the listing as filter or total based, so later pages advance the pageParams
			// page.
			mIsInCommendStatus = false;
			// Every paging value comes from pageParams, so changes to page, order or extras must
			// be made before this call.
			mController.requestPrograms(mHolder.uid, mHolder.pageParams.getPageSize(), mHolder.pageParams.getPage(), mHolder.pageParams.getOrder(), mHolder.pageParams.getExtras(),
					mIsTouchMode);
		}
	}

	private void executeTagTasks(String tag) {
		if (tag != null) {
			mTagHolder.setTagAndResetPage(tag);
			loadClassifyLablePrograms(tag);
		}
	}

	/**
	 * fields is passed through unchanged; the count uses the current pageParams extras.
	 */
	private void executeSearchVideoCountTask(String fields) {
		mTopLinear.hideOtherInfo();

		if (mHolder != null) {
			mController.requestProgramsByKey(fields, mHolder.uid, mHolder.pageParams.getExtras());
		}
	}

	/**
	 * The loading icon appears only when the grid is empty, so appending a later page does not
	 * cover the loaded items.
	 */
	protected void onSearchPreExecute() {
		if (mProgramList.getCount() == 0) {
			mLoading.show(this.getString(R.string.other_info));
		}
		if (mEmptyResult.getVisibility() == View.VISIBLE) {
			mEmptyResult.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Null results come from onResponseError, whose empty message has no obj. The empty message is
	 * shown only when the grid and the result are both empty, in this order: no network gives
	 * app_name, a null result gives conn_failed, and anything else gives empty_result.
	 */
	private void updateSearchResult(ItemList<VideoInfo> result) {
		if (mLoading.getVisibility() == View.VISIBLE) {
			mLoading.hide();
		}

		if (mProgramList.getCount() == 0 && (result == null || result.size() == 0)) {
			mEmptyResult.setVisibility(View.VISIBLE);
			Resources res = getContext().getResources();
			String text = res.getString(R.string.empty_result);
			if (!SystemUtil.isNetworkConnected(getContext())) {
				text = res.getString(R.string.app_name);
			} else if (result == null) {
				text = res.getString(R.string.conn_failed);
			}
			mEmptyResult.setText(text);
		} else {
			// A non-empty grid also goes here when the result is null or empty, which appends
			// nothing but re-enables paging.
			putSearchResultInAdapter(result);
		}
	}

	/**
	 * The JSON supplies the title for the logo and the fields for the popup and the top bar. Any
	 * exception is logged and the rest of the update is skipped.
	 */
	private void refreshSearchUi(JSONObject ui) {
		try {
			mHolder.title = ui.optString("title");
			mCommendList.initLogo(null, null, mHolder.title);
			mCategoryList.setContent(ui);
			mTopLinear.initFieldList(mCategoryList);
			mCategoryList.requestFocus();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void putSearchResultInAdapter(ItemList<VideoInfo> result) {
		if (result != null && !result.isEmpty()) {
			mProgramAdapter.appendItems(result);
		}
		// The only place where paging is allowed again after searchNextPage cleared it; it is
		// reset even for an empty page.
		allowRequest = true;
	}

	// false while a next page request is pending
	private Boolean allowRequest = true;

	/**
	 * In touch mode only, paging starts when the last item is visible and at least one full page
	 * is loaded: with 100 items, first visible 88 and 12 visible, 88 + 12 equals 100.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		if (view.isInTouchMode() && (firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount >= _PAGE_SIZE) {
			Log.d(TAG, "========================00this" + firstVisibleItem + ":" + visibleItemCount + ":" + totalItemCount);
			if (allowRequest) {
				searchNextPage(totalItemCount);
			}
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (mPreviewMode == 0) {
			int firstVisible = mProgramList.getFirstVisiblePosition();
			int lastVisibel = mProgramList.getLastVisiblePosition();
			LogUtil.launchVerbose(TAG, "first visible position :" + firstVisible + " last visible position :" + lastVisibel);
			int start = 0, end = 0;

			if (position >= mPreviousSelectPosition) {
				mPreloadDirection = 0;
				start = lastVisibel;
				end = lastVisibel + PRELOAD_NUM;
			} else {
				mPreloadDirection = 1;
				start = firstVisible - PRELOAD_NUM;
				end = firstVisible;
			}
			mPreviousSelectPosition = position;

			Message msg = mPreloadHandler.obtainMessage(MSG_PRELOAD_IMAGE, new PreloadRange(start, end, mPreloadDirection));
			// Only the newest range stays queued, so fast key presses do not pile up preload work.
			mPreloadHandler.removeMessages(MSG_PRELOAD_IMAGE);
			mPreloadHandler.sendMessage(msg);
		}

		int count = parent.getCount();
		// load the next page when the selection gets close to the end of the list
		if (allowRequest && count >= _PAGE_SIZE && (count - position) < SEARCH_NEXT_PAGE_INDEX) {
			searchNextPage(count);
		}
	}

	/**
	 * The last loaded page is ceil(size / 100): 100 items give 1, 150 give 2. The counter in use
	 * is clamped to that page and then incremented, so the requested page is at most one past the
	 * loaded data, for example a stale page 5 with 100 items becomes 2.
	 */
	private void searchNextPage(int currentsize) {
		// Cleared first so neither scrolling nor selection can start a second request before
		// putSearchResultInAdapter runs.
		allowRequest = false;
		float page = (float) currentsize / _PAGE_SIZE;
		int maxPageForPrograms = (int) Math.ceil(page);

		// mIsInCommendStatus selects which counter pages. It is the tag page for label listings
		// and the pageParams page for total and filter listings.
		if (mIsInCommendStatus) {
			// 看看是不是已经到最后一页的值
			if (maxPageForPrograms > 0 && mTagHolder.page > maxPageForPrograms) {
				mTagHolder.page = maxPageForPrograms;
			}
			mTagHolder.page++;
			loadClassifyLablePrograms(mTagHolder.tag);
		} else {
			if (maxPageForPrograms > 0 && mHolder.pageParams.getPage() > maxPageForPrograms) {
				mHolder.pageParams.setPage(maxPageForPrograms);
			}
			mHolder.pageParams.setPage(mHolder.pageParams.getPage() + 1);
			onSearchPreExecute();
			loadPrograms();
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

	// handle messages
	private Handler mHandler = new Handler() {
		// Created while the activity is constructed on the main thread, so it runs on the main
		// looper. Every case catches its own exceptions so one bad payload does not stop the
		// handler.
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_ALL_GRIDVIEW:
				try {
					endFastForwardMode();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case MSG_REFRESH_SEARCH_UI:
				try {
					refreshSearchUi((JSONObject) msg.obj);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case MSG_UPDATE_SEARCH_RESULT:
				try {
					updateSearchResult((ItemList<VideoInfo>) msg.obj);
					// The count is taken from the result size only for labels whose count was -2;
					// the flag is cleared so later pages do not overwrite it.
					if (mNeedUpdateCount) {
						mNeedUpdateCount = false;
						int size = ((ItemList<VideoInfo>) msg.obj).size();
						Log.d(TAG, "update source count by result msg. num:" + size);
						mTopLinear.setOtherInfo(size);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case MSG_HIDE_OTHER_INFO:
				mTopLinear.hideOtherInfo();
				break;
			case MSG_UPDATE_VIDEO_COUNT:
				try {
					int searchItemCount = (Integer) msg.obj;
					mTopLinear.setOtherInfo(searchItemCount);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case MSG_REFRESH_COMMEND_LABEL:
				try {
					// A non-null obj is a JSONArray from the network, which is also cached for
					// this uid. A null obj comes from a type 4 error and falls back to the cached
					// labels.
					final RecommendList list;
					if (msg.obj != null) {
						Log.d(TAG, "Label list is refreshed by network content and save to local file");
						if (isShieldSearch()) {
							list = new RecommendList((JSONArray) msg.obj);
						} else {
							list = new RecommendList((JSONArray) msg.obj);
						}
						mController.cacheLabelData(ProgramListActivity.this, mHolder.uid, (JSONArray) msg.obj);
					} else {
						Log.d(TAG, "Label list is refreshed by local content");
						JSONArray localContent = mController.getCategoryData(ProgramListActivity.this, mHolder.uid);
						if (isShieldSearch()) {
							list = new RecommendList(localContent);
						} else {
							list = new RecommendList(localContent);
						}
					}
					mCommendList.setContent(list);
					
					// The first label starts the initial listing with the same rules as a click;
					// with no labels the total listing is shown.
					final ProgramButton label = mCommendList.getFirstLabelListItem();
					if (label != null) {
						if (mController != null) {
							mController.setRequestTag(label.url);
						}
						if (label.selected && mProgramScrollView != null) {
							mProgramScrollView.setLableState(false);
						}else{
							mProgramScrollView.setLableState(true);
						}
						if (!mIsTouchMode) {
							// Outside touch mode the recommend strip for this category is loaded
							// as well.
							mController.loadProgramsForCategory(mHolder.uid);
							changeEmptyTextLayout();
						}
						// Filter labels also start with the total listing here, so the popup never
						// opens without a click.
						if (label.action != null
								&& (label.action.equals("total") || label.action.equals("filter"))) {
							clickTotal();
							if (label.count > 0) {
								mTopLinear.setOtherInfo(label.count);
							}
						} else {
							if (-2 == label.count) {
								mTopLinear.hideOtherInfo();
								mNeedUpdateCount = true;
								mTagHolder.setTagAndResetPage(label.url);
								loadClassifyLablePrograms(label.url);
							} else {
								mNeedUpdateCount = false;
								mTopLinear.setOtherInfo(label.count);
								executeTagTasks(label.url);
							}
						}
					} else {
						clickTotal();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case MSG_REFESH_FETCHER:
				try {
					// The strip is shown and the loading icon hidden only when setData returns
					// true.
					if (mRecommendView != null && mRecommendView.setData(mImageFetcher, (List<ProgramInfo>) msg.obj)) {
						mRecommendView.setVisible(true);
						mLoading.hideLoading();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Runs on the shared preload thread, so its work stays off the main thread.
	 */
	private Handler mPreloadHandler = new Handler(mPreloadThread.getLooper()) {
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PRELOAD_IMAGE:
				PreloadRange range = (PreloadRange) msg.obj;
				// The adapter turns the range and direction into URLs; the first URL names the
				// group handed to the image fetcher.
				List<String> urls = mProgramAdapter.getItemTitles(range.start, range.end, range.direction);
				if (urls != null && urls.size() > 0) {
					mImageFetcher.addUrlGroup(urls.get(0), urls);
				}
				Log.v(TAG, "handle MSG_PRELOAD message");
				break;
			case MSG_PRELOAD_DATA:

				try {
					// Requests the page after the current one with the same size, order and
					// extras, adding isSports.
					VideoHttpApi.getInstance().getPrograms(mHolder.uid, mHolder.pageParams.getPageSize(), mHolder.pageParams.getPage() + 1, mHolder.pageParams.getOrder(),
							mHolder.pageParams.getExtras(), isSports(), mIsTouchMode);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				Log.w(TAG, "unknown message: " + msg.what);
				break;
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		VideoInfo program = (VideoInfo) parent.getItemAtPosition(position);
		if (program.categoryId != 0) {
			SystemUtil.startDetailActivity(this, program.categoryId, program.id, program.getPosterUrl(), program.title);
			if (FunnelStatistics.getCurFunnelName() == null) {
				String funnelName = FunnelStatistics.getPosFunnelName(this, position, program.categoryId);
				FunnelStatistics.chooseFunnel(funnelName);
				FunnelStatistics.onEvent(this, FunnelStatistics.getFunnelEvent(FunnelStatistics.TYPE_PROGRAM_LIST));
			}
		}
	}

	/**
	 * Hook for subclasses; passed to the preload data request.
	 */
	protected boolean isSports() {
		return false;
	}

	protected PopupWindow createPopupWindow(View popView) {
		return createPopupWindow(popView, 0, 0);
	}

	/**
	 * Touchable and focusable with outside touches allowed; the interceptor dismisses on
	 * ACTION_OUTSIDE. The background drawable is set because PopupWindow handles outside touches
	 * and back-key dismissal through its background.
	 */
	protected PopupWindow createPopupWindow(View popView, int width, int height) {
		final PopupWindow popup = new PopupWindow(popView, width, height);

		popup.setTouchable(true);
		popup.setOutsideTouchable(true);
		popup.setFocusable(true);
		popup.setAnimationStyle(R.style.AnimationBottom);
		popup.setTouchInterceptor(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popup.dismiss();
					return true;
				}
				return false;
			}
		});
		popup.setBackgroundDrawable(new BitmapDrawable());
		return popup;
	}

	/**
	 * Sized once to the full width and 3/7 of the main view's height, then placed 4/7 down, so it
	 * covers the bottom 3/7: a 700 px view gives a 300 px popup at y 400.
	 */
	private void showChoiceView() {
		if (mChoicePop.getWidth() == 0) {
			mChoicePop.setWidth(mProgramMainView.getWidth());
			mChoicePop.setHeight(mProgramMainView.getHeight() * 3 / 7);
		}
		mChoicePop.showAtLocation(mProgramMainView, Gravity.TOP, 0, 4 * mProgramMainView.getHeight() / 7);
		mCategoryList.requestFocus();
	}

	/**
	 * Takes all three saved maps for this uid; if any is missing, the current choices stay as they
	 * are.
	 */
	private void choiceClicked() {
		PendingRequestStore store = PendingRequestStore.getInstance();
		HashMap<String, Object> filterParams = store.takeObjectParams(mHolder.uid);
		HashMap<String, String> texts = store.takeStringParams(mHolder.uid);
		HashMap<String, Integer> positions = store.takeIntParams(mHolder.uid);
		if (filterParams == null || texts == null || positions == null) {
			return;
		}
		mHolder.filterParams = filterParams;
		mHolder.choicePositions = positions;
		mHolder.choiceTexts = texts;

		mCategoryList.setCheckedPositions(mHolder.choicePositions);
	}

	private void saveChoiceHistory() {
		// History is saved only when all three maps have entries, so a fully cleared choice does
		// not overwrite an earlier saved one.
		if (!mHolder.choicePositions.isEmpty() && !mHolder.choiceTexts.isEmpty() && !mHolder.filterParams.isEmpty()) {
			PendingRequestStore.getInstance().save(mHolder.uid, mHolder.choicePositions, mHolder.filterParams, mHolder.choiceTexts);
		}
	}

	/**
	 * The maps are emptied in place, so any holder of these same maps sees them empty.
	 */
	private void clearChoiceHistory() {
		mHolder.filterParams.clear();
		mHolder.choicePositions.clear();
		mHolder.choiceTexts.clear();
	}

	// recommend list in top
	@Override
	public void onClick(ViewGroup parent, View view, int position, ProgramInfo info) {
		// The session id is the program id followed by the server time. position_no is 1-based, so
		// position 0 gives "1-1"; the bundle and the event carry the same keys.
		if (info != null && info.categoryId != 0) {
			String targetId = info.programId + SystemUtil.getServerTimeMillis();

			Bundle extra = new Bundle();
			extra.putString("session_id", targetId);
			extra.putString("session_type", "recommend");
			extra.putString("position_type", "program_list");
			extra.putInt("category", info.categoryId);
			extra.putString("device_id", AccountApi.getDeviceId(this));
			extra.putString("program_id", info.programId);
			extra.putString("program_title", info.title);
			extra.putString("position_no", "1-" + (position + 1));
			SystemUtil.startDetailActivity(this, info.categoryId, info.linkItemId, info.poster, info.title, extra);
			sendTopRecommendEvent(info, targetId, position);
			if (FunnelStatistics.getCurFunnelName() == null) {
				String funnelName = FunnelStatistics.getRecommendPosFunnelName(this, info.categoryId);
				FunnelStatistics.chooseFunnel(funnelName);
				FunnelStatistics.onEvent(this, FunnelStatistics.getFunnelEvent(FunnelStatistics.TYPE_PROGRAM_LIST));
			}
		}
	}

	private void sendTopRecommendEvent(ProgramInfo info, String targetId, int position) {
		try {
			// The event is sent only when the backend service is present, and any failure is only
			// logged so opening the detail screen is not affected.
			if (info != null && mBackendService != null) {
				HashMap<String, Object> extra = new HashMap<String, Object>();
				extra.put("session_id", targetId);
				extra.put("session_type", "recommend");
				extra.put("position_type", "program_list");
				extra.put("category", info.categoryId);
				extra.put("device_id", AccountApi.getDeviceId(this));
				extra.put("program_id", info.programId);
				extra.put("program_title", info.title);
				extra.put("position_no", "1-" + (position + 1));
				extra.put("if_play", 0);
				extra.put("time_stamp", SystemUtil.getServerTimeMillis());
				mBackendService.postSessionEvent(extra);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves controller results onto the main thread. Types 1 and 6 are search results, 2 recommend
	 * data, 3 the count, 4 labels and 5 the popup's field JSON; null data and unknown types are
	 * dropped, and failures come through onResponseError instead.
	 */
	public void onNotifyDatas(int type, Object datas) {
		if (datas != null) {
			Message msg = null;
			switch (type) {
			case 1:
				msg = new Message();
				msg.what = MSG_UPDATE_SEARCH_RESULT;
				msg.obj = datas;
				mHandler.sendMessage(msg);
				break;
			case 2:
				msg = new Message();
				msg.what = MSG_REFESH_FETCHER;
				msg.obj = datas;
				mHandler.sendMessage(msg);
				break;
			case 3:
				msg = mHandler.obtainMessage(MSG_UPDATE_VIDEO_COUNT, datas);
				mHandler.sendMessage(msg);
				break;
			case 4:
				msg = new Message();
				msg.what = MSG_REFRESH_COMMEND_LABEL;
				msg.obj = datas;
				mHandler.sendMessage(msg);
				break;
			case 5:
				msg = new Message();
				msg.what = MSG_REFRESH_SEARCH_UI;
				msg.obj = datas;
				mHandler.sendMessage(msg);
				break;
			case 6:
				msg = new Message();
				msg.what = MSG_UPDATE_SEARCH_RESULT;
				msg.obj = datas;
				mHandler.sendMessage(msg);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Outside touch mode, moves the empty message below the recommend strip: centered horizontally
	 * with a top margin of half Launcher.shortSide plus 120 scaled pixels, for example 540 plus
	 * the scaled 120 when shortSide is 1080.
	 */
	private void changeEmptyTextLayout() {
		if (!mIsTouchMode) {
			LayoutParams layoutParams = (RelativeLayout.LayoutParams) mEmptyResult.getLayoutParams();
			if (layoutParams != null) {
				layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			}
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			layoutParams.topMargin = (int) (Launcher.shortSide / 2.0F + ViewScaler.scaleHeightPixels(120));
			mEmptyResult.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Outside touch mode, centers the empty message in the parent again for listings without the
	 * recommend strip.
	 */
	private void resetEmptyTextLayout() {
		if (!mIsTouchMode) {
			LayoutParams layoutParams = (RelativeLayout.LayoutParams) mEmptyResult.getLayoutParams();
			if (layoutParams != null) {
				layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			}
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			mEmptyResult.setLayoutParams(layoutParams);
		}
	}

	@Override
	public void onResponseError(int type) {
		Log.e(TAG, "onResponseError   type = " + type);
		switch (type) {
		case 1:
			mHandler.sendEmptyMessage(MSG_UPDATE_SEARCH_RESULT);
			break;
		case 4:
			mHandler.sendEmptyMessage(MSG_REFRESH_COMMEND_LABEL);
			break;
		case 6:
			mHandler.sendEmptyMessage(MSG_UPDATE_SEARCH_RESULT);
			break;
		default:
			break;
		}
	}

}
