/*
 * Runs a video search screen driven by an on-screen keyboard or remote keys. Every edit to the
 * typed text replaces the keyword, resets the query to page one and starts two background tasks:
 * one fetches a page of programs into the grid, the other fetches the total match count. Further
 * pages are requested by scrolling in touch mode or by selecting items near the end of the grid,
 * and mAllowRequest allows only one next-page request at a time until its results are appended.
 * The keyword is saved per category uid in default shared preferences on stop and restored on
 * create. Choosing a program opens its detail screen and posts a search session event.
 */
package com.alvilin.livevideo;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.TextPaint;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.alvilin.common.activity.AlvilinActivity;
import com.alvilin.common.api.AccountApi;
import com.alvilin.common.api.VideoHttpApi;
import com.alvilin.common.api.impl.types.ItemList;
import com.alvilin.common.api.impl.types.VideoInfo;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.common.widget.LoadIcon;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.datacenter.statistic.umeng.DataStatistics;
import com.alvilin.livevideo.support.QueryParams;
import com.alvilin.livevideo.widget.InputKeyBoard;
import com.alvilin.livevideo.widget.ProgramListAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * 搜索界面
 */
public class SearchActivity extends AlvilinActivity implements
		View.OnClickListener,
		AbsListView.OnScrollListener, AdapterView.OnItemSelectedListener {
	private static final String TAG = "SearchActivity";
	private static final boolean DEBUG = false;

	private LoadIcon mProgressBar;
	private TextView mEmptyResult;
	private GridView mProgramList;
	private ImageFetcher mImageFetcher;

	/**
	 * mKeyWord is the keyword that the current query and tasks use, and it can come from
	 * preferences. mInputText is only what has been typed on this screen, so after a restore the
	 * first keystroke starts a new keyword from empty.
	 */
	private String mKeyWord = "";
	private String mInputText = "";

	private static final String PARAMETER_PINYIN = "pinyin";

	private static final int SEARCH_NEXT_PAGE_INDEX = 10; // 当最后显示的完整item距离
															// 总item个数 小于 10时，开始请求下一页
	private static final int PAGE_SIZE = 20;
	private static final int FIRST_PAGE = 1;
	private static final int MAX_SEARCH_LENGTH = 500;
	private static final String SEARCH_PREFIX_DOT = "...";

	private ProgramAdapter mProgramAdapter;

	/**
	 * True while another page may be requested. searchNextPage clears it, putSearchResultInAdapter
	 * sets it again, and onItemSelected clears it once the grid holds the known total.
	 */
	private Boolean mAllowRequest = true;

	// 搜索内容及关键字
	private TextView mSearchResult, mSearchKey, mSearchFor, mSearchContent;

	private ProgramSearchTask mSearchTask;

	private SearchCountTask mSearchCountTask;

	private InputKeyBoard mInputKeyBoard;

	/**
	 * Total match count from the last count task or empty search result. -1 means not known yet,
	 * which keeps onItemSelected from treating the list as complete.
	 */
	private int mTotalSearchResultCount = -1;

	private TextView mSearchInstruction;

	/**
	 * Holds the category uid from the launching intent and the current query, whose page number
	 * searchNextPage advances.
	 */
	private SearchHolder mHolder = new SearchHolder();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_search);
		// initView must run first because it sets the uid that initPageParams uses in the
		// preference key, and it creates the adapter that preSearchTask clears.
		initView();

		initPageParams();

		// Both tasks start with the restored keyword, which may be empty, so results and a count
		// appear before any input.
		executeSearchTask();
		executeCountTask();
	}

	@Override
	protected void onResume() {
		super.onResume();
		DataStatistics.onEventBegin(this, "event_search");
	}

	@Override
	protected void onPause() {
		super.onPause();
		DataStatistics.onEventEnd(this, "event_search");
	}

	@Override
	protected void onStop() {
		super.onStop();
		saveSearchKey();
	}

	/**
	 * Stores the keyword under "search_key_" plus the intent's uid, the same key that
	 * initPageParams reads back. A keyword equal to the ok_to_restart text is not written, and
	 * commit writes on the calling thread.
	 */
	private void saveSearchKey() {
		final Intent intent = getIntent();
		final int id = intent.getIntExtra(Intent.EXTRA_UID, 0);
		final String key = mKeyWord;
		if (!key.equals(getString(R.string.ok_to_restart))) {
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putString("search_key_" + id, key).commit();
		}
	}

	private void initPageParams() {
		final int uid = mHolder.uid;
		// A missing entry leaves mKeyWord empty, so the first search runs without a pinyin extra.
		final String key = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("search_key_" + uid, null);
		if (key != null) {
			mKeyWord = key;
		}
		preSearchTask(mKeyWord);
	}

	protected Context getContext() {
		return this;
	}

	private void initView() {
		mProgressBar = (LoadIcon) findViewById(R.id.ap_progress_bar);

		mEmptyResult = (TextView) findViewById(R.id.empty_result);

		mSearchResult = (TextView) findViewById(R.id.search_result);

		mSearchFor = (TextView) findViewById(R.id.search_for);
		mSearchContent = (TextView) findViewById(R.id.search_result_content);
		// 初始化InputKeyBoard
		mInputKeyBoard = (InputKeyBoard) findViewById(R.id.input_keyboard);
		mSearchInstruction = (TextView) findViewById(R.id.search_instruction);
		// The resource spacing is scaled by ViewScaler like the grid spacings, with the line
		// multiplier left at 1.
		float extra = ViewScaler.scaleHeightPixels(getResources().getDimensionPixelSize(
				R.dimen.search_instruction_lineSpacingExtra));
		mSearchInstruction.setLineSpacing(extra, 1.0f);
		mImageFetcher = ImageFetcher.getImage(this);
		final Intent intent = getIntent();
		mHolder.uid = intent.getIntExtra(Intent.EXTRA_UID, 0);
		initCategoryMenu();

		initProgramList();
	}

	/**
	 * An empty key shows the ok_to_restart text in the box; otherwise the key is shortened from
	 * the front to fit. The query is then reset before either task starts, because the search task
	 * reads mHolder.query in the background.
	 */
	private void searchKey(String key) {
		mKeyWord = key;
		if ("".equals(key)) {
			mSearchKey.setText(getString(R.string.ok_to_restart));
		} else {
			final String trimKey = trimToFitSearchBox(key);
			mSearchKey.setText(trimKey);
		}
		preSearchTask(key);
		executeSearchTask();
		executeCountTask();
	}

	/**
	 * 截取文本，放在“搜索框”里面显示，超过宽度显示“...”
	 */
	private String trimToFitSearchBox(final String text) {
		if (text == null || text.length() == 0) {
			return text;
		}
		// 计算文本的宽度
		final TextPaint paint = mSearchKey.getPaint();
		final float textWidth = Layout.getDesiredWidth(text, paint);

		// 计算view的宽度
		final float viewWidth = mSearchKey.getWidth();

		// 文字超过view的则截取
		if (textWidth <= viewWidth) {
			return text;
		}
		// 计算SEARCH_PREFIX_DOT的宽度
		final float ellipseWidth = Layout.getDesiredWidth(SEARCH_PREFIX_DOT,
				paint);

		// 根据宽度截取
		String str = text;
		// Drops leading characters one at a time so the end of the text, the most recently typed
		// part, stays visible. For example, with a 100 px box and a 12 px "...", the first suffix
		// narrower than 88 px is returned after the dots. If no suffix fits, which includes a view
		// not yet laid out with width 0, the loop ends on the last character alone and returns it
		// without dots.
		for (int i = 1; i < text.length(); i++) {
			str = text.substring(i, text.length());
			final float w = ellipseWidth + Layout.getDesiredWidth(str, paint);
			if (w < viewWidth) {
				return SEARCH_PREFIX_DOT + str;
			}
		}
		// 无法放下时返回最后截取的文本，不带省略号
		return str;
	}

	private void initProgramList() {
		mProgramList = (GridView) findViewById(R.id.program_list);
		int spacing = getResources().getDimensionPixelSize(
				R.dimen.search_program_list_spacing);
		// Vertical spacing is scaled by height and horizontal spacing by width, so gaps follow the
		// screen's aspect ratio.
		spacing = ViewScaler.scaleHeightPixels(spacing);
		mProgramList.setVerticalSpacing(spacing);

		int spacing_horizontal = getResources().getDimensionPixelSize(
				R.dimen.search_program_list_spacing_horizontal);
		spacing_horizontal = ViewScaler.scaleWidthPixels(spacing_horizontal);
		mProgramList.setHorizontalSpacing(spacing_horizontal);
		mProgramAdapter = new ProgramAdapter(this, mImageFetcher);

		mProgramList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					// 进入详情
					@Override
					public final void onItemClick(
							final AdapterView<?> parent, final View view,
							final int position, final long id) {
						final VideoInfo program = (VideoInfo) parent
								.getItemAtPosition(position);
						if (program != null) {
							Log.d(TAG, "onItemClick:" + program.id);
							final Bundle bundle = new Bundle();
							// The session id is the program id followed by the server time in
							// milliseconds. The same string goes into the detail bundle and the
							// posted event, so the two can be matched.
							final String session = program.id
									+ SystemUtil.getServerTimeMillis();
							bundle.putInt("intent.extra.CATEGORY_ID",
									program.categoryId);
							bundle.putString("intent.extra.PROGRAM_ID", program.id);
							bundle.putString("intent.extra.PROGRAM_POSTER",
									program.getPosterUrl());
							bundle.putString("intent.extra.PROGRAM_TITLE",
									program.title);
							bundle.putString("intent.extra.IMAGE_FETCHER_TYPE", "");
							bundle.putString("keywords",
									mKeyWord);
							bundle.putString("session_id",
									session);
							bundle.putString("session_type",
									"search");
							// Pinyin fields are added only when present, so "quanpin" and
							// "jianpin" are optional for the receiver.
							if (program.fullPinyin != null) {
								bundle.putString("quanpin",
										program.fullPinyin.toString());
							}
							if (program.pinyin != null) {
								bundle.putString("jianpin",
										program.pinyin.toString());
							}
							SystemUtil.startDetailActivity(SearchActivity.this,
									program.categoryId,
									program.id,
									program.getPosterUrl(),
									program.title, bundle);
							sendSearchEvent(program, session);
						}
					}

				});

		mProgramList.setOnScrollListener(this);
		mProgramList.setOnItemSelectedListener(this);
		mProgramList.setAdapter(mProgramAdapter);
	}

	/**
	 * Posts the click as a search session event through mBackendService with if_play set to 0.
	 * Nothing is sent when the service or program is missing or the session is blank, and any
	 * exception is only printed, so the click still opens the detail screen.
	 */
	private void sendSearchEvent(final VideoInfo program, final String session) {
		try {
			if(mBackendService != null && program != null && !StringUtil.isBlank(session)) {
				final Map<String, Object> newParas = new HashMap<String, Object>();
				newParas.put("session_id", session);
				newParas.put("session_type", "search");
				newParas.put("if_play", 0);
				newParas.put("device_id", AccountApi.getDeviceId(this));
				newParas.put("keywords",mKeyWord);
				newParas.put("program_id", program.id);
				newParas.put("program_title",program.title);
				newParas.put("category", program.categoryId);
				newParas.put("time_stamp", SystemUtil.getServerTimeMillis());

				if (program.pinyin != null) {
					newParas.put("jianpin",program.pinyin.toString());
				}
				if (program.fullPinyin != null) {
					newParas.put("quanpin",program.fullPinyin.toString());
				}
				mBackendService.postSessionEvent(newParas);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always restarts from the first page with order -1, empties the grid and marks the total
	 * unknown. searchNextPage advances from here by incrementing the page.
	 */
	public void preSearchTask(final String keyword) {
		mProgramAdapter.clearItems();
		// The keyword travels as the "pinyin" extra. With an empty keyword the query carries only
		// the uid, sort and paging.
		if (keyword != null && keyword.length() > 0) {
			final Map<String, Object> params = new HashMap<String, Object>();
			params.put(PARAMETER_PINYIN, keyword);
			mHolder.query = new QueryParams.Builder()
					.type(mHolder.uid)
					.sort(-1)
					.firstPage()
					.pageSize(PAGE_SIZE)
					.extras(params)
					.build();
		} else {
			mHolder.query = new QueryParams.Builder()
					.type(mHolder.uid)
					.sort(-1)
					.firstPage()
					.pageSize(PAGE_SIZE)
					.build();
		}
		mTotalSearchResultCount = -1;
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Remote keys edit the same mInputText as the on-screen buttons. DEL removes the last
		// character and is also forwarded to the keyboard widget. Any other key is appended only
		// if the keyboard maps it to non-blank text and the text is shorter than
		// MAX_SEARCH_LENGTH, so input stops at 500 characters. The event still reaches super, so
		// navigation and back keys keep their default handling.
		final String text = mInputText;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DEL:
			if (text.length() > 0) {
				onTextChange((String) text.subSequence(0, text.length() - 1));
			}
			mInputKeyBoard.onKeyPressed(keyCode);
			break;
		default:
			final String keycodeString = mInputKeyBoard
					.getStringByKeyCode(keyCode);
			if (!StringUtil.isBlank(keycodeString)) {
				// 搜索字符限定最大长度为MAX_SEARCH_LENGTH
				if (text.length() < MAX_SEARCH_LENGTH) {
					onTextChange(text + keycodeString);
				}
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initCategoryMenu() {
		// 初始化categoryMenu
		mSearchKey = (TextView) findViewById(R.id.search_key);

		// 绑定按键事件
		mInputKeyBoard.setClicklistenerForKeybordView(this);
	}

	/**
	 * Starts a task for the current mKeyWord when none is running. A running task is cancelled
	 * first, and a cancelled AsyncTask does not call onPostExecute, so its results are dropped. A
	 * replacement starts only if the cancel took effect.
	 */
	private void executeSearchTask() {
		if (mSearchTask == null
				|| mSearchTask.getStatus() == AsyncTask.Status.FINISHED) {
			mSearchTask = (ProgramSearchTask) new ProgramSearchTask(mKeyWord)
					.execute();
		} else {
			if (mSearchTask.cancel(true) || mSearchTask.isCancelled()) {
				mSearchTask = (ProgramSearchTask) new ProgramSearchTask(mKeyWord).execute();
			}
		}
	}

	/**
	 * Uses the same replacement rule for the count task, which receives the keyword at creation
	 * and reports its total for that keyword.
	 */
	private void executeCountTask() {
		if (mSearchCountTask == null
				|| mSearchCountTask.getStatus() == AsyncTask.Status.FINISHED) {
			mSearchCountTask = (SearchCountTask) new SearchCountTask(mKeyWord)
					.execute();
		} else {
			if (mSearchCountTask.cancel(true) || mSearchCountTask.isCancelled()) {
				mSearchCountTask = (SearchCountTask) new SearchCountTask(mKeyWord).execute();
			}
		}
	}

	/**
	 * Fetches the one page described by mHolder.query. keyWord is captured at creation so
	 * onPostExecute can ignore results that arrive after the keyword has changed.
	 */
	private final class ProgramSearchTask extends
			AsyncTask<Void, Void, ItemList<VideoInfo>> {

		private final String keyWord;
		private Exception error = null;

		public ProgramSearchTask(final String keyWord) {
			this.keyWord = keyWord;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The loading indicator appears only when the grid is empty; later pages load behind
			// the existing items.
			if (mProgramList.getCount() == 0) {
				mProgressBar.show(getString(R.string.search_info));
			}
			mEmptyResult.setVisibility(View.INVISIBLE);
		}

		@Override
		protected ItemList<VideoInfo> doInBackground(final Void... params) {
			return queryPrograms();
		}

		private ItemList<VideoInfo> queryPrograms() {
			ItemList<VideoInfo> programs = null;
			final VideoHttpApi api = VideoHttpApi.getInstance();
			try {
				// The query is read here on the background thread, so the page fetched is whatever
				// preSearchTask or searchNextPage last set.
				programs = api
						.searchPrograms(mHolder.uid, mHolder.query.getPageSize(), mHolder.query.getPage(), mHolder.query.getOrder(),
								mHolder.query.getExtras());
			} catch (final Exception e) {
				// On failure the exception is kept and null is returned, which onPostExecute
				// treats differently from an empty list.
				error = e;
				e.printStackTrace();
			}
			return programs;
		}

		@Override
		protected void onPostExecute(final ItemList<VideoInfo> programs) {
			super.onPostExecute(programs);

			if (keyWord != null && keyWord.equals(mKeyWord)) {
				// 隐藏进度指示器
				mProgressBar.hide();
				// The empty message appears only when the grid is still empty and nothing came
				// back. It defaults to empty_result, uses another string when there is no network
				// connection, and uses conn_failed when the request returned null. The total is
				// then set to 0.
				if (mProgramList.getCount() == 0
						&& (programs == null || programs.size() == 0)) {
					Log.v(TAG, "search keyword '" + keyWord + "': "
							+ "no");
					mEmptyResult.setVisibility(View.VISIBLE);
					final Resources resources = getContext().getResources();
					String reason=resources.getString(R.string.empty_result);
							
					if (!SystemUtil.isNetworkConnected(getContext())) {
						reason = resources.getString(R.string.app_name);
					} else if (programs == null) {
						reason = resources.getString(R.string.conn_failed);
					}
					
					mEmptyResult.setText(reason);

					updateSearchTotal(keyWord, 0);
				} else {
					// A later page that comes back empty still goes through
					// putSearchResultInAdapter, which re-enables paging.
					putSearchResultInAdapter(programs, keyWord);
					if (programs != null && programs.size() > 0) {
						Log.v(TAG, "search keyword '" + keyWord
								+ "': " + programs.get(0).id);
					}
				}
				// After each result for the current keyword, the keyword is trimmed and shown in
				// the "search for" labels.
				final String trimKey = trimToFitSearchBox(keyWord);
				showSearchKeyWord(trimKey, 0);
			}
		}
	}

	private final class SearchCountTask extends
			AsyncTask<Void, Void, Integer> {

		private final String keyWord;
		private Exception error = null;

		public SearchCountTask(String keyWord) {
			this.keyWord = keyWord;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return queryCount();
		}

		/**
		 * A failed count request returns null, and onPostExecute reports it as 0 matches.
		 */
		private Integer queryCount() {
			Integer count = null;
			final VideoHttpApi api = VideoHttpApi.getInstance();
			try {
				count = api.getCountSearch(mHolder.uid,
						keyWord).count;
			} catch (Exception e) {
				error = e;
				e.printStackTrace();
			}
			return count;
		}

		@Override
		protected void onPostExecute(Integer count) {
			super.onPostExecute(count);

			if (count != null) {
				updateSearchTotal(keyWord, count);
			} else {
				updateSearchTotal(keyWord, 0);
			}
		}
	}

	// 展示搜索关键字
	private void showSearchKeyWord(final String word, final int count) {
		if (word != null && word.length() > 0) {
			mSearchContent.setText(word);
			mSearchFor.setVisibility(View.VISIBLE);
			mSearchContent.setVisibility(View.VISIBLE);
		} else {
			mSearchFor.setVisibility(View.GONE);
			mSearchContent.setVisibility(View.GONE);
		}
	}

	/**
	 * Appending rather than replacing lets successive pages build up in the grid. Items are
	 * cleared only by preSearchTask.
	 */
	private void putSearchResultInAdapter(
			final ItemList<VideoInfo> programs, final String key) {
		mProgramAdapter.appendItems(programs);
		mAllowRequest = true;
	}

	private static final class ProgramAdapter extends
			ProgramListAdapter {

		public ProgramAdapter(final Context context,
				final ImageFetcher fetcher) {
			super(context, fetcher);
		}

		@Override
		protected final int getLayoutResId() {
			return R.layout.search_program_item;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(final AbsListView view,
			final int firstVisibleItem,
			int visibleItemCount, final int totalItemCount) {
		// Paging in touch mode: when the last item is visible and at least one full page of 20 is
		// loaded, the next page is requested. The PAGE_SIZE check keeps a short first page from
		// triggering a request.
		if (view.isInTouchMode() && firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount >= PAGE_SIZE) {
			Log.d(TAG,"========================00" +firstVisibleItem + ":" + visibleItemCount + ":"+ totalItemCount);
			if (mAllowRequest) {
				searchNextPage();
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
		synchronized (mAllowRequest) {
			final int count = adapter.getCount();
			if (mTotalSearchResultCount != -1 && count >= mTotalSearchResultCount) {
				mAllowRequest = false;
			}
			if (mAllowRequest && count >= PAGE_SIZE && count - position < SEARCH_NEXT_PAGE_INDEX) {
				searchNextPage();
			}
		}

	}

	// 自动下一页
	private void searchNextPage() {
		// The flag is cleared first so that repeated scroll and selection callbacks do not request
		// another page while this one loads.
		mAllowRequest = false;
		int page = mHolder.query.getPage();
		mHolder.query.setPage(++page);
		executeSearchTask();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * The stored total limits paging in onItemSelected. An empty keyword shows the instruction
	 * text instead of a count.
	 */
	private void updateSearchTotal(final String keyword, final int total) {
		mTotalSearchResultCount = total;
		String msg;
		if ("".equals(keyword)) {
			msg = getString(R.string.search_instruction);
		} else {
			msg = getString(R.string.search_default_info, total);
		}
		mSearchResult.setText(msg);
	}

	/**
	 * The del and clear buttons edit the text. Any other TextView appends its label if the label
	 * is a plain String, with the same 500-character limit; styled text is ignored.
	 */
	@Override
	public void onClick(final View v) {

		final String text = mInputText;

		final int id = v.getId();
		if (id == R.id.del) {
			if (text.length() > 0) {
				onTextChange((String) text.subSequence(0, text.length() - 1));
			}
		} else if (id == R.id.clear) {
			onTextChange("");
		} else if (v instanceof TextView) {
			final TextView button = (TextView) v;
			final CharSequence keyboardChar = button.getText();

			if (keyboardChar instanceof String
					&& text.length() < MAX_SEARCH_LENGTH) {
				onTextChange(text + keyboardChar);
			}
		}
	}

	/**
	 * A search runs only when the text really changes, so clearing an empty box or deleting past
	 * the start does not restart it.
	 */
	private void onTextChange(final String text) {
		if (!mInputText.equals(text)) {
			mInputText = text;
			searchKey(mInputText);
		}
	}

	/**
	 * The default query is replaced by preSearchTask in onCreate before any task runs.
	 */
	private static final class SearchHolder {
		int uid;
		QueryParams query = new QueryParams.Builder().build();
	}
}
