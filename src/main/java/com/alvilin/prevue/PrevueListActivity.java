/*
 * Shows a horizontally scrolling list of trailers and a popup for buying tickets. onCreate wires
 * the views, picks touch or remote-control handling, builds the ticket popup and asks
 * PrevueListController to load. The controller answers through onNotifyData and onNotifyError,
 * which hand results to mHandler as messages, so view changes happen on the handler's thread. In
 * touch mode, poster and buy-button taps arrive through onChildClick; in remote mode, onItemClick
 * and a key listener use the item view's selection state instead. Both paths end in play or
 * showBuyTicketWindow, and PrevueStatReporter records module and ticket clicks.
 */
package com.alvilin.prevue;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.activity.AlvilinActivity;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.widget.HScrollView;
import com.alvilin.common.widget.LoadIcon;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.prevue.adapter.PrevueAdapter;
import com.alvilin.prevue.controller.PrevueListController;
import com.alvilin.prevue.model.PrevueItem;
import com.alvilin.prevue.model.PrevueListResult;
import com.alvilin.prevue.widget.PrevueItemView;
import com.alvilin.prevue.widget.ProgramHScrollView;

import java.util.List;

/**
 * 预告片列表界面
 */
public class PrevueListActivity extends AlvilinActivity implements
		AdapterView.OnItemClickListener, HScrollView.OnItemChildClickListener,
		PrevueListController.PrevueListener {

	private static final String TAG = "PrevueListActivity";

	private static final int MSG_UPDATE_PREVUE_LIST = 1;
	private static final int MSG_SHOW_NETWORK_ERROR = 2;
	private static final int MSG_SHOW_SERVER_ERROR = 3;

	private static final String EMPTY_STRING = "";

	/**
	 * 弹出的购买对话框
	 */
	private PopupWindow mBuyTicketWindow;
	private TextView mTicketTitle;
	private TextView mShowStatus;
	private TextView mTicketPrice;
	private TextView mTicketInstruction_1;
	private TextView mTicketInstruction_2;
	private ImageView mTicketQRcode;
	private ImageView mTicketPoster;

	private PrevueListController mController;
	private PrevueStatReporter mStatistic;

	private ImageFetcher mImageFetcher;

	private ProgramHScrollView mListView;
	private PrevueAdapter mAdapter;
	private TextView mErrorMessage;
	private LoadIcon mLoadIcon;

	private TextView mActivityTitle;
	private TextView mActivitySubTitle;

	private View mPopupWindowDim; // 弹出框后面的遮罩
	private ViewGroup mMainLayout;

	/**
	 * Read once in onCreate from the list view; it chooses the click handling and, later, whether
	 * to preselect the first item.
	 */
	private boolean mIsInTouchMode = false; // 默认为遥控模式

	/**
	 * Created during construction, so it is tied to the looper of the thread that builds the
	 * activity.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			// The loading icon is hidden even when the result is null; the title and list then
			// keep their current content.
			case MSG_UPDATE_PREVUE_LIST:
				// 媒资更新数据
				PrevueListActivity.this.hideLoading();
				PrevueListResult result = (PrevueListResult) msg.obj;
				if (result != null) {
					PrevueListActivity.this.updateActivityTitle(
							result.getTitle(), result.getSubtitle());
					PrevueListActivity.this.updatePrevueList(result
							.getItems());
				}
				break;
			case MSG_SHOW_NETWORK_ERROR:
				// 网络连接错误
				PrevueListActivity.this.hideLoading();
				PrevueListActivity.this.showNetworkError();
				break;
			case MSG_SHOW_SERVER_ERROR:
				// 服务器错误
				PrevueListActivity.this.hideLoading();
				PrevueListActivity.this.showServerError();
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	/**
	 * Called after the base class has bound the backend service, so the module-click report can be
	 * sent with mBackendService.
	 */
	@Override
	protected void onBindBackendService() {
		// 绑定后台服务后，开始上报统计信息
		if (mStatistic != null) {
			mStatistic.reportModuleClick(mBackendService);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_prevue_list);

		mStatistic = new PrevueStatReporter(this);

		mMainLayout = (ViewGroup) findViewById(R.id.main_view);
		mActivityTitle = (TextView) findViewById(R.id.activity_title);
		mActivitySubTitle = (TextView) findViewById(R.id.activity_subtitle);
		mErrorMessage = (TextView) findViewById(R.id.error_message);
		mLoadIcon = (LoadIcon) findViewById(R.id.loading_view);
		mPopupWindowDim = findViewById(R.id.popup_window_dim);
		mImageFetcher = ImageFetcher.getImage(this);

		mListView = (ProgramHScrollView) findViewById(R.id.list_view);
		// Touch mode registers only the child click listener for the poster and buy button;
		// otherwise item clicks and the key listener below handle the remote control.
		mIsInTouchMode = mListView.isInTouchMode();
		if (mIsInTouchMode) {
			mListView.setItemChildClickListener(this);
		} else {
			mListView.setOnItemClickListener(this);
			// 遥控模式下，上下键在海报和购票按钮之间切换选中状态
			mListView.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					Log.i(TAG, "view : " + v);

					PrevueItemView view = (PrevueItemView) mListView
							.getSelectedView();
					// Acts on key release only while the list has focus. DOWN moves the highlight
					// from the poster to a visible buy button, UP moves it back, and returning
					// true keeps the list from also handling that key. Everything else falls
					// through to false.
					if (mListView.hasFocus() && view != null
							&& event.getAction() == KeyEvent.ACTION_UP) {
						if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN
								&& view.isPosterSelected()
								&& view.isBuyTicketVisible()) {
							view.setBuyButtonSelected(true);
							view.setPosterSelected(false);
							return true;
						} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP
								&& view.isBuyTickedButtonSelected()) {
							view.setPosterSelected(true);
							view.setBuyButtonSelected(false);
							return true;
						}
					}
					return false;
				}
			});
		}
		mListView.setShadowView(R.id.poster);
		mListView.setDrawShadow(true);
		// The popup and its views are built before loading starts, because showBuyTicketWindow and
		// clearPrevTicket use them directly.
		initBuyTicketWindow();

		// The listener is set before loadData so that the results of this load have somewhere to
		// go.
		mController = new PrevueListController(this);
		mController.setListener(this);
		mController.loadData();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The spinner appears only while nothing has been listed, so returning to an already
		// filled list does not show it again.
		if (mAdapter == null || mAdapter.getCount() == 0) {
			showLoading();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The controller is released and set to null; play checks for null, so late clicks do
		// nothing.
		if (mController != null) {
			mController.release();
			mController = null;
		}
	}

	@Override
	public int[] getChildsId() {
		return new int[] { R.id.poster, R.id.buy_ticket };
	}

	@Override
	public void onChildClick(View parent, View v, int position) {
		switch (v.getId()) {
		case R.id.poster:
			// play video
			play(position);
			break;
		case R.id.buy_ticket:
			showBuyTicketWindow(position);
			break;
		default:
			break;
		}
	}

	@Override
	public void onNotifyData(int type, Object data) {
		Log.i(TAG, "onNotifyData, type: " + type);
		// Only type 1 with non-null data is forwarded; any other call is dropped and the loading
		// icon stays visible.
		if (data != null) {
			switch (type) {
			case 1:
				Message message = new Message();
				message.what = MSG_UPDATE_PREVUE_LIST;
				message.obj = data;
				mHandler.sendMessage(message);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onNotifyError(int errorType) {
		LogUtil.info(TAG, "onNotifyError, type = " + errorType);
		// Error type 2 maps to the network message and 3 to the server message; other types are
		// ignored and the loading icon stays visible.
		switch (errorType) {
		case 2:
			mHandler.sendEmptyMessage(MSG_SHOW_NETWORK_ERROR);
			break;
		case 3:
			mHandler.sendEmptyMessage(MSG_SHOW_SERVER_ERROR);
			break;
		default:
			break;
		}
	}

	/**
	 * 更新用户界面的节目列表
	 * 
	 * @param list
	 */
	private void updatePrevueList(List<PrevueItem> list) {
		if (list != null) {
			// The adapter is created and attached on the first non-null list only; later lists
			// just replace its items.
			if (mAdapter == null) {
				mAdapter = new PrevueAdapter(PrevueListActivity.this,
						ImageFetcher.getImage(PrevueListActivity.this));
				mListView.setAdapter(mAdapter);
			}
			mAdapter.setItems(list);

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			final int height = dm.heightPixels;
			final int playboxHeight = ViewScaler
					.scaleWidthPixels(getResources().getDimensionPixelSize(
							R.dimen.prevue_poster_shadow_height));
			// Top padding centers the scaled poster-shadow height on the screen: with a 1080-pixel
			// display and a 600-pixel playbox it is (1080 - 600) / 2 = 240.
			final int topPadding = (height - playboxHeight) / 2;

			mListView.setPadding(0, topPadding, 0, 0);

			// In remote mode a selected position of zero or less is set to 0, so the first item
			// gets the focus highlight.
			if (!mIsInTouchMode && mListView.getSelectedItemPosition() <= 0) {
				mListView.setSelection(0);
			}
		}
	}

	/**
	 * 更新APP界面的标题
	 * 
	 * @param title
	 * @param subTitle
	 */
	private void updateActivityTitle(String title, String subTitle) {
		// Empty values leave the previous text in place; the subtitle is shown in parentheses, so
		// "Now showing" becomes "(Now showing)".
		if (mActivityTitle != null && !TextUtils.isEmpty(title)) {
			mActivityTitle.setText(title);
		}
		if (mActivitySubTitle != null && !TextUtils.isEmpty(subTitle)) {
			mActivitySubTitle.setText("(" + subTitle + ")");
		}
	}

	/**
	 * 显示服务器错误信息
	 */
	private void showServerError() {
		if (mErrorMessage != null) {
			mErrorMessage.setText(getString(R.string.prevue_server_error));
			mErrorMessage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 显示网络错误信息
	 */
	private void showNetworkError() {
		if (mErrorMessage != null) {
			mErrorMessage.setText(getString(R.string.prevue_network_error));
			mErrorMessage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 隐藏loading图标
	 */
	private void hideLoading() {
		mLoadIcon.hide();
	}

	/**
	 * 显示loading图标
	 */
	private void showLoading() {
		mLoadIcon.show(EMPTY_STRING);
	}

	/**
	 * 初始化二维码显示的PopupWindow
	 */
	private void initBuyTicketWindow() {
		// The popup is created focusable so it takes key input while shown; both of its sizes are
		// scaled with scaleWidthPixels from dimension resources.
		View view = LayoutInflater.from(PrevueListActivity.this).inflate(
				R.layout.layout_buy_ticket, null);
		int width = ViewScaler.scaleWidthPixels(getResources()
				.getDimensionPixelSize(R.dimen.prevue_ticket_width));
		int height = ViewScaler.scaleWidthPixels(getResources()
				.getDimensionPixelSize(R.dimen.prevue_ticket_height));
		mBuyTicketWindow = new PopupWindow(view, width, height, true);
		mBuyTicketWindow.setBackgroundDrawable(new BitmapDrawable());

		// 二维码
		mTicketQRcode = (ImageView) view.findViewById(R.id.ticket_qrcode);
		mTicketTitle = (TextView) view.findViewById(R.id.ticket_title);
		mShowStatus = (TextView) view.findViewById(R.id.show_status);
		mTicketPrice = (TextView) view.findViewById(R.id.ticket_price);
		mTicketInstruction_1 = (TextView) view.findViewById(R.id.instruction_1);
		mTicketInstruction_2 = (TextView) view.findViewById(R.id.instruction_2);
		mTicketPoster = (ImageView) view.findViewById(R.id.ticket_poster);
		mBuyTicketWindow
				.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public final void onDismiss() {
						if (mPopupWindowDim != null) {
							mPopupWindowDim.setVisibility(View.GONE);
						}
					}
				});
		mBuyTicketWindow.setAnimationStyle(R.style.ticket_anim);
	}

	/**
	 * 显示购票的二维码图片
	 * 
	 * @param position
	 *            列表项的下标
	 */
	private void showBuyTicketWindow(int position) {
		// Fields are cleared first so a previous ticket's text and QR code never show for this
		// item while its images load, or if the item is null.
		clearPrevTicket();
		PrevueItem item = mController.getPrevueAt(position);
		// 设置票数据
		setTicketInfo(item);
		mPopupWindowDim.setVisibility(View.VISIBLE);
		mBuyTicketWindow.showAtLocation(mMainLayout, Gravity.CENTER, 0, 0);
		// Reported after the popup opens, with the same item used to fill it.
		mStatistic.reportBuyTicketClick(mBackendService, item);
	}

	/**
	 * 清空
	 */
	private void clearPrevTicket() {
		mTicketQRcode.setImageResource(android.R.color.transparent);
		mTicketTitle.setText(EMPTY_STRING);
		mShowStatus.setText(EMPTY_STRING);
		mTicketPrice.setText(EMPTY_STRING);
		mTicketInstruction_1.setText(EMPTY_STRING);
		mTicketInstruction_2.setText(EMPTY_STRING);
		mTicketPoster.setImageResource(R.drawable.program_loading_bg);
	}

	private void setTicketInfo(PrevueItem item) {
		if (item != null) {
			if (!TextUtils.isEmpty(item.getQrUrl())) {
				mImageFetcher.displayImage(item.getQrUrl(), mTicketQRcode);
			}
			mTicketTitle.setText(item.getTitle());
			// Show status 1 gets the number highlight from getSpannedString; any other status
			// shows the text plain.
			if (item.getShowStatus() == 1) {
				mShowStatus.setText(getSpannedString(item.getShowInfo()));
			} else {
				mShowStatus.setText(item.getShowInfo());
			}

			mTicketPrice.setText(item.getPrice());
			mTicketInstruction_1.setText(item.getQrTipUp());
			mTicketInstruction_2.setText(item.getQrTipDown());

			// 加载海报
			if (!TextUtils.isEmpty(item.getPoster())) {
				mImageFetcher.displayImageWithPlaceholder(item.getPoster(),
						mTicketPoster, R.drawable.program_loading_bg);
			}

		}
	}

	private CharSequence getSpannedString(String info) {
		CharSequence spannedInfo = info;
		if (!TextUtils.isEmpty(info)) {
			// Splits at every boundary between a digit and a non-digit, so "Starts in 3 days"
			// gives "Starts in ", "3" and " days". The span then covers the second piece,
			// characters 10 to 11, enlarged 1.33 times and tinted. Text that begins with a digit
			// puts the span on the run after its leading number, and text with no boundary stays
			// plain.
			String[] array = info.split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");
			if (array != null && array.length >= 2) {
				int startIndex = array[0].length();
				int length = array[1].length();
				int endIndex = length + startIndex;

				SpannableString spanStr = new SpannableString(info);
				spanStr.setSpan(new RelativeSizeSpan(1.33f), startIndex,
						endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				spanStr.setSpan(new ForegroundColorSpan(getResources()
						.getColor(R.color.prevue_ticket_price)), startIndex,
						endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				spannedInfo = spanStr;
			}
		}
		return spannedInfo;
	}

	/**
	 * 执行播放预告片的功能
	 * 
	 * @param position
	 *            列表项的下标
	 */
	private void play(int position) {
		// Null after onDestroy, when clicks are ignored.
		if (mController != null) {
			mController.playItem(position);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Remote mode only: the view's poster highlight, moved by the key listener, decides
		// between playing and opening the ticket popup.
		if (((PrevueItemView) view).isPosterSelected()) {
			// play video
			play(position);
		} else {
			// buy or get code
			showBuyTicketWindow(position);
		}
	}

}
