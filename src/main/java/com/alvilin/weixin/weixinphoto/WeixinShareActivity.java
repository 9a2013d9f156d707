/*
 * Drives a screen that lists shared photos in a horizontal strip, a QR code panel that slides
 * between full, collapsed and hidden positions, and a row of bound-user avatars that can be
 * unbound. A ShareController loads users, photos and the QR url and reports back through a
 * callback that only posts messages to a main-looper Handler, which applies those updates to the
 * views. Two broadcast receivers add pushed photos and refresh users after bind changes. Key
 * events from the strip are sent back to the activity, whose onKeyDown moves focus between the
 * strip and the avatar row, toggles delete mode and animates the QR panel. A SlideLayoutFragment
 * shows the chosen photo full screen and reports its position back through PhotoLayoutListener.
 */
package com.alvilin.weixin.weixinphoto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.doule.video.R;
import com.alvilin.common.activity.AlvilinActivity;
import com.alvilin.common.api.AccountApi;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.qrcode.QrCodeEncoder;
import com.alvilin.common.qrcode.QrCodeException;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.common.widget.CircleImageView;
import com.alvilin.common.widget.HorizontalScrollView;
import com.alvilin.common.widget.ScaleLayoutParamsLinearLayout;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.weixindb.WeixinDataStore;
import com.alvilin.weixin.data.WeixinUser;
import com.alvilin.weixin.weixinphoto.adapter.WeixinPhotoAdapter;
import com.alvilin.weixin.weixinphoto.cache.DownloadImageCache;
import com.alvilin.weixin.weixinphoto.cache2.ShareController;
import com.alvilin.weixin.weixinphoto.data.WeixinMediaData;
import com.alvilin.weixin.weixinphoto.fragment.SlideLayoutFragment;
import com.alvilin.weixin.weixinphoto.widget.PhotoLayout;
import com.alvilin.weixin.weixinphoto.widget.UnbindDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the strip's click and select listeners and PhotoLayoutListener for the full-screen
 * fragment; receivers, key events and mUiHandler all run on the main thread, so the fields below
 * are only touched there.
 */
public class WeixinShareActivity extends AlvilinActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener, PhotoLayout.PhotoLayoutListener {
    private final String TAG = "WeixinShare";

    /**
     * What codes for mUiHandler; codes 1 to 4 carry results posted by controlerNotifyListener,
     * with the payload in msg.obj.
     */
    private final int MSG_WEIXIN_SHOW_USERS = 1;
    private final int MSG_WEIXIN_UPDATE_MEDIAS = 2;
    private final int MSG_WEIXIN_PROLOAD_MEDIAS = 3;
    private final int MSG_WEIXIN_UPDATE_QRCODE = 4;

    /**
     * Codes the handler sends to itself: 5 and 6 each move the QR panel one step and repost every
     * 10 ms until it reaches its end position, 7 carries the unbind result as a Boolean, and 8
     * closes the unbind dialog.
     */
    private final int MSG_ANIM_SHOW_QRCODE = 5;
    private final int MSG_ANIM_HIDE_QRCODE = 6;
    private final int MSG_END_UNBIND = 7;
    private final int MSG_DISMISS_DIALOG = 8;

    /**
     * Right-hand gap placed after every avatar but the last in initWeixinIconView, scaled to the
     * screen width.
     */
    private final int ICON_SPACE = ViewScaler.scaleWidthPixels(12);

    /**
     * Used twice: as the minimum gap between two photo clicks in onItemClick, and as the delay
     * before the unbind dialog closes after a successful unbind.
     */
    private static final long MIN_DEFAULT_DELAY_TIME = 100; // 100ms
    private ImageView mAdView;
    private TextView mMenuText;

    /**
     * Photo list handed to the slide fragment and the adapter; pushed photos are inserted at index
     * 0, which is why the fragment's stored positions are updated by the number added.
     */
    private List<WeixinMediaData> mMedias;

    private HorizontalScrollView mScrollView; // 水平滚动的ListView
    private WeixinPhotoAdapter mAdapter;
    private DownloadImageCache mImageCache;

    private ScaleLayoutParamsLinearLayout mQrcodeLayout;
    /**
     * Layout params reused for every QR panel move; only leftMargin changes between three
     * positions: scrollLeftPadding (full), mQrcodeMaginLeft - mItemWidth (collapsed, leaving
     * mQrcodeMaginLeft pixels on screen) and -mItemWidth (hidden). With mItemWidth 600 and
     * mQrcodeMaginLeft 40, the collapsed leftMargin is -560.
     */
    private RelativeLayout.LayoutParams mScorllViewLp;
    private int scrollLeftPadding;
    private int mQrcodeMaginRight;
    private int topMargin;
    private ImageView mQrcodeView;
    private ImageView mRichScanReminderView;
    private int mQrcodeMaginLeft;
    /**
     * Pixels the panel's left margin moves per 10 ms animation step.
     */
    private int mAnimDistance;

    /**
     * Item size shared by the strip and the QR panel, computed in initParams.
     */
    private int mItemWidth;
    private int mItemHeight;
    private int mSpacing;

    /**
     * Strip item view last reported by onItemSelected; its delete_view is toggled for delete mode.
     */
    private View mSelectView;
    /**
     * Cache state read from the controller when a photo is pushed; 0 lets the photo in, any other
     * value only shows a toast.
     */
    private int mDiskType = 0;

    /** 微信好友头像布局 **/
    private ScaleLayoutParamsLinearLayout mIconsLayout = null;
    private BroadcastReceiver mediaReceiver;// 接收服务端推送来的照片广播。

    /**
     * True while the selected item shows its delete marker; the next click then deletes the photo
     * instead of opening it.
     */
    private boolean isShowDeleted = false;
    /**
     * Strip position of the current item, -1 until something is selected; also set from the
     * fragment when it changes photo.
     */
    private int mCurrSelectPosition = -1;
    private ShareController mControler = null;
    /**
     * QR panel states: isShowQR means fully shown and isReShowing means collapsed; both false
     * means hidden to the left. mIsRunningAnim is true from the start of a show or collapse
     * animation until it reaches its end, and blocks right-key moves meanwhile.
     */
    private boolean isShowQR = false;
    private boolean isReShowing = false;
    private boolean mIsRunningAnim = false;
    /**
     * Copied from the strip in initView; touch mode puts the QR code into the adapter as item 0
     * and never shows the floating QR panel.
     */
    private boolean mIsInTouchMode = false;

    /**
     * Highlighted avatar, its name view and its child index in the row; kept in step by
     * initWeixinIconView and mUserIconKeyListener.
     */
    private CircleImageView mCurrFocusView;
    private TextView mCurrFocusName;
    private int mCurrFocusId = 0;
    /**
     * True while key focus is on the avatar row rather than on the photo strip.
     */
    private boolean mIsFocusIcon = false;
    private UnbindDialog mUnBindDialog;

    private boolean mIsUnbindFail = false;// 是否解绑失败
    /**
     * Set when the avatar row gains focus so mUserIconKeyListener accepts the next event of any
     * action; cleared by the first handled key and at the start of each onKeyDown.
     */
    private boolean mIsFirstFocusIcon = false;

    private SlideLayoutFragment mSlideLayoutFragment; // 全屏显示Fragment
    
    private BroadcastReceiver mBindTransformReceiver;
    
    /**
     * Times in ms of the previous and current photo click, used for the click gap check in
     * onItemClick.
     */
    private long lastClickTime;
    private long currentClickTime;
    
    /**
     * Bound to the main looper, so every view change posted from callbacks, receivers or animation
     * steps runs on the UI thread.
     */
    private Handler mUiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WEIXIN_SHOW_USERS:
                    List<WeixinUser> users = (List<WeixinUser>) msg.obj;
                    // With no photos, focus goes to the avatar row before it is built, so
                    // setUserFocusStatus inside initWeixinIconView highlights the last avatar.
                    if (mMedias == null || mMedias.size() == 0) {// 如果没有照片，自動获取列表焦点，且加载用户头像
                        mIsFocusIcon = true;
                        if (mIconsLayout != null) {
                            mIconsLayout.setOnKeyListener(mUserIconKeyListener);
                        }
                    }
                    initWeixinIconView(users);

                    // Adapter users are filled only while its list is empty; later changes come
                    // through updateWeixinUser.
                    if (mAdapter != null && mAdapter.isUserListEmpty()) {
                        mAdapter.setUserList(users);
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                case MSG_WEIXIN_UPDATE_MEDIAS:
                    List<WeixinMediaData> medias = (List<WeixinMediaData>) msg.obj;
                    if (medias != null && medias.size() > 0) {
                        // New photos go in front, so every existing index grows by medias.size();
                        // that count is passed to the fragment's update methods. With 2 new
                        // photos, the photo that was at index 5 is now at index 7.
                        if (mMedias != null && mMedias.size() != 0) {
                            mMedias.addAll(0, medias);// 添加倒mMedias列表中
                            if (medias != null && medias.size() > 0) {// 添加新数据后更新mSlideLayoutFragment索引位置
                                if (mSlideLayoutFragment != null && mSlideLayoutFragment.isExistRotateImage()) { // 有可能是rotate新增图片
                                    int updateSize = medias.size();
                                    mSlideLayoutFragment.updateRotateImagePosition(updateSize);
                                }
                            }
                            if (medias != null && medias.size() > 0) {// 添加新数据后更新mSlideLayoutFragment索引位置
                                if (mSlideLayoutFragment != null && mSlideLayoutFragment.isShown()) { 
                                    int updateSize = medias.size();
                                    mSlideLayoutFragment.updateCurrentShowImagePosition(updateSize);
                                }
                            }
                        } else {// 如果本来没有一张照片，第一次添加或首次添加
                            // First photos on an empty list: the ad image gives way to the menu
                            // hint and the list is filled.
                            mAdView.setVisibility(View.GONE);// 隐藏广告图。
                            mMenuText.setVisibility(View.VISIBLE);
                            mMedias.addAll(medias);
                        }
                        // After the list changes the strip returns to its start and focus moves
                        // from the avatar row back to the strip.
                        if (mAdapter != null) {
                            mAdapter.replaceMediaList(mMedias);
                            resetScrollView();
                            mIsFocusIcon = false;
                            setUserFocusStatus();
                        }
                    }
                    break;
                case MSG_WEIXIN_PROLOAD_MEDIAS:
                    // Caches up to six photos from the current position onward, stopping before
                    // the last index. At position 3 with 20 photos, positions 3 to 8 are cached;
                    // with 5 photos only position 3 is. Position 0 caches nothing.
                    if (mCurrSelectPosition > 0) {
                        for (int pos = mCurrSelectPosition; pos < mCurrSelectPosition + 6
                                && pos < mMedias.size() - 1; pos++) {
                            if (mControler != null) {
                                mControler.cacheMedia(mMedias.get(pos));
                            }
                        }
                    }
                    break;
                case MSG_WEIXIN_UPDATE_QRCODE:
                    String qrcodeUrl = (String) msg.obj;
                    if (!StringUtil.isBlank(qrcodeUrl) && mAdapter != null) {
                        // Touch mode shows the code as the adapter's first item; otherwise it is
                        // encoded into a 300-pixel bitmap for the floating panel, and a failed
                        // encode leaves the previous image in place.
                        if (mIsInTouchMode && mAdapter != null) {
                            mAdapter.setQrcodeUrl(qrcodeUrl);
                            mAdapter.notifyDataSetChanged();
                        } else if (!mIsInTouchMode && mQrcodeView != null) {
                            try {
                                Bitmap qrCode = QrCodeEncoder.encode(qrcodeUrl, 300);
                                mQrcodeView.setImageBitmap(qrCode);
                            } catch (QrCodeException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                case MSG_ANIM_SHOW_QRCODE:
                    // One step of the show animation: once the margin reaches scrollLeftPadding it
                    // is pinned there and the state becomes fully shown.
                    if (mScorllViewLp.leftMargin >= scrollLeftPadding) {// 显示到位，退出动画
                        mScorllViewLp.setMargins(scrollLeftPadding, topMargin, -mQrcodeMaginRight, 0);
                        isShowQR = true;
                        isReShowing = false;
                        mIsRunningAnim = false;
                        removeMessages(MSG_ANIM_SHOW_QRCODE);
                        return;
                    } else if (mScorllViewLp.leftMargin < mQrcodeMaginLeft - mItemWidth) {// 防止动画过快。
                        mScorllViewLp.setMargins(mQrcodeMaginLeft - mItemWidth, topMargin, -mQrcodeMaginRight, 0);
                        break;
                    }
                    // Moves right by mAnimDistance, clamped to scrollLeftPadding, then reposts in
                    // 10 ms. From -560 with step 80 and padding 60, the margin goes -480, -400 and
                    // so on to 0, then 60 (80 clamped), and the next tick ends the animation.
                    int distance = mScorllViewLp.leftMargin + mAnimDistance;
                    if (distance > scrollLeftPadding) {
                        distance = scrollLeftPadding;
                    }
                    mScorllViewLp.setMargins(distance, topMargin, -mQrcodeMaginRight, 0);
                    mQrcodeLayout.setLayoutParams(mScorllViewLp);
                    // Removing pending steps before reposting keeps a single chain of ticks even
                    // if the message was queued twice.
                    removeMessages(MSG_ANIM_SHOW_QRCODE);
                    sendEmptyMessageDelayed(MSG_ANIM_SHOW_QRCODE, 10);
                    break;
                case MSG_ANIM_HIDE_QRCODE:
                    // Mirror of the show step: it ends at the collapsed margin mQrcodeMaginLeft -
                    // mItemWidth, shows the scan reminder and marks the panel collapsed.
                    if (mScorllViewLp.leftMargin <= -mItemWidth + mQrcodeMaginLeft) {
                        mRichScanReminderView.setVisibility(View.VISIBLE);
                        mScorllViewLp.setMargins(-mItemWidth + mQrcodeMaginLeft, topMargin, -mQrcodeMaginRight, 0);
                        isReShowing = true;
                        isShowQR = false;
                        mIsRunningAnim = false;
                        removeMessages(MSG_ANIM_HIDE_QRCODE);
                        return;
                    } else if (mScorllViewLp.leftMargin > scrollLeftPadding) {
                        mScorllViewLp.setMargins(scrollLeftPadding, topMargin, -mQrcodeMaginRight, 0);
                        break;
                    }
                    // Moves left by mAnimDistance, clamped at the collapsed margin: from 60 with
                    // step 80 and collapsed -560, it goes -20, -100 and so on to -500, then -580
                    // is clamped to -560.
                    int value = mScorllViewLp.leftMargin - mAnimDistance;
                    if (value < -mItemWidth + mQrcodeMaginLeft) {
                        value = -mItemWidth + mQrcodeMaginLeft;
                    }
                    mScorllViewLp.setMargins(value, topMargin, -mQrcodeMaginRight, 0);
                    mQrcodeLayout.setLayoutParams(mScorllViewLp);
                    removeMessages(MSG_ANIM_HIDE_QRCODE);
                    sendEmptyMessageDelayed(MSG_ANIM_HIDE_QRCODE, 10);
                    break;
                case MSG_END_UNBIND:
                    // On success the avatar row is rebuilt from the store's bound users. Success
                    // closes the dialog after MIN_DEFAULT_DELAY_TIME; failure sets mIsUnbindFail
                    // so the dialog's OK button then only closes it.
                    boolean isUnbindSuccess = (Boolean) msg.obj;
                    if (isUnbindSuccess) {
                        List<WeixinUser> boundUsers = WeixinDataStore.getInstance(WeixinShareActivity.this).getBoundUsers();
                        initWeixinIconView(boundUsers);
                    }
                    if (mUnBindDialog != null && mUnBindDialog.isShowing()) {
                        mUnBindDialog.setUnbindSuccess(isUnbindSuccess);
                        if (isUnbindSuccess) {
                            sendEmptyMessageDelayed(MSG_DISMISS_DIALOG, MIN_DEFAULT_DELAY_TIME);
                        } else {
                            mIsUnbindFail = true;
                        }
                    }
                    break;
                case MSG_DISMISS_DIALOG:
                    if (mUnBindDialog != null && mUnBindDialog.isShowing()) {
                        mUnBindDialog.dismiss();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Touch-mode handler for an avatar: the user is read from the tag set on weixin_icon_view in
     * initWeixinIconView; any failure leaves user null and no dialog opens.
     */
    private View.OnClickListener mUserClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            mIsUnbindFail = false;// 解绑失败置为False
            WeixinUser user = null;
            try {
                View icon = v.findViewById(R.id.weixin_icon_view);
                user = (WeixinUser) icon.getTag();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (user != null) {
                showUnbindDialog(user);
            }
        }
    };

    /**
     * Handles keys while the avatar row is focused: left and right move the highlight one avatar,
     * clamped to the row, and center or enter opens the unbind dialog for the highlighted user. An
     * event counts on ACTION_DOWN, or on any action while mIsFirstFocusIcon is set.
     */
    private View.OnKeyListener mUserIconKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            try {
                // Nothing to handle when focus is elsewhere and the row is empty.
                if (!mIsFocusIcon && mIconsLayout.getChildCount() <= 0) {
                    return false;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && (event.getAction() == KeyEvent.ACTION_DOWN || mIsFirstFocusIcon)) {
                    mIsFirstFocusIcon = false;
                    // At the first avatar the index stays 0 and the key is still consumed.
                    if (mCurrFocusId <= 0) {
                        mCurrFocusId = 0;
                    } else {
                        if (mCurrFocusView != null && mCurrFocusName != null) {
                            mCurrFocusView.setBorderColor(getResources().getColor(R.color.weixin_friend_name_color));
                            mCurrFocusName.setTextColor(getResources().getColor(R.color.weixin_friend_name_color));
                        }
                        // The old avatar gets its normal color back before the index moves; with 3
                        // avatars at index 2, one left press highlights index 1.
                        mCurrFocusId -= 1;
                        mCurrFocusView = (CircleImageView) mIconsLayout.getChildAt(mCurrFocusId).findViewById(
                                R.id.weixin_icon_view); // 查找用户头像
                        mCurrFocusName = (TextView) mIconsLayout.getChildAt(mCurrFocusId).findViewById(
                                R.id.weixin_icon_name);// 查找用户名字
                        if (mCurrFocusView != null) {
                            mCurrFocusView.setBorderColor(getResources().getColor(R.color.weixin_bind_focus_color));
                            mCurrFocusName.setTextColor(getResources().getColor(R.color.weixin_bind_focus_color));
                        }
                    }
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                        && (event.getAction() == KeyEvent.ACTION_DOWN || mIsFirstFocusIcon)) {
                    mIsFirstFocusIcon = false;
                    // At the last avatar the index is pinned to count - 1 and the key is still
                    // consumed.
                    if (mCurrFocusId >= mIconsLayout.getChildCount() - 1) {
                        mCurrFocusId = mIconsLayout.getChildCount() - 1;
                    } else {
                        if (mCurrFocusView != null && mCurrFocusName != null) {
                            mCurrFocusView.setBorderColor(getResources().getColor(R.color.weixin_friend_name_color));
                            mCurrFocusName.setTextColor(getResources().getColor(R.color.weixin_friend_name_color));
                        }
                        mCurrFocusId += 1;
                        mCurrFocusView = (CircleImageView) mIconsLayout.getChildAt(mCurrFocusId).findViewById(
                                R.id.weixin_icon_view); // 查找用户头像
                        mCurrFocusName = (TextView) mIconsLayout.getChildAt(mCurrFocusId).findViewById(
                                R.id.weixin_icon_name);// 查找用户名字
                        if (mCurrFocusView != null) {
                            mCurrFocusView.setBorderColor(getResources().getColor(R.color.weixin_bind_focus_color));
                            mCurrFocusName.setTextColor(getResources().getColor(R.color.weixin_bind_focus_color));
                        }
                    }
                    return true;
                } else if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                        && (event.getAction() == KeyEvent.ACTION_DOWN || mIsFirstFocusIcon)) {
                    mIsFirstFocusIcon = false;
                    if (mCurrFocusView != null) {
                        mIsUnbindFail = false;// 解绑失败置为False
                        // The tag holds the WeixinUser set in initWeixinIconView.
                        WeixinUser user = (WeixinUser) mCurrFocusView.getTag();
                        if (user != null) {
                            showUnbindDialog(user);
                        }
                    }
                    return true;
                }
            } catch (Exception e) {
                // Any exception, such as a missing child view, is printed and the key is left
                // unhandled.
                e.printStackTrace();
            }
            return false;
        }
    };

    /**
     * Each callback only wraps its result in a message for mUiHandler; empty user or photo lists
     * and blank urls are dropped, while unbind results are always forwarded.
     */
    public ShareController.ShareCallback controlerNotifyListener = new ShareController.ShareCallback() {
        @Override
        public final void onUsersLoaded(List<WeixinUser> users) {
            Message msg;
            if (users != null && users.size() > 0) {
                msg = SystemUtil.obtainMessage(MSG_WEIXIN_SHOW_USERS, users, 0);
                mUiHandler.sendMessage(msg);
            }
        }

        @Override
        public final void onMediasLoaded(List<WeixinMediaData> medias) {
            Message msg;
            if (medias != null && medias.size() > 0) {
                msg = SystemUtil.obtainMessage(MSG_WEIXIN_UPDATE_MEDIAS, medias, 0);
                mUiHandler.sendMessage(msg);
            }
        }

        @Override
        public final void onQrcodeLoaded(String url) {
            Message msg;
            if (!StringUtil.isBlank(url)) {
                msg = SystemUtil.obtainMessage(MSG_WEIXIN_UPDATE_QRCODE, url, 0);
                mUiHandler.sendMessage(msg);
            }
        }

        @Override
        public final void onUnbindResult(boolean isSuccess) {
            Message msg = SystemUtil.obtainMessage(MSG_END_UNBIND, Boolean.valueOf(isSuccess), 0);
            mUiHandler.sendMessage(msg);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The controller comes first because initView needs its image cache; initView loads
        // mMedias, which initSlideFragment passes on; the callback is set before refresh so the
        // results of refresh reach mUiHandler.
        super.onCreate(savedInstanceState);

        mControler = new ShareController(this);// 初始化控制器
        mImageCache = mControler.createCache();// 创建图片缓存。

        initView();
        initSlideFragment();
        mControler.setCallback(controlerNotifyListener);
        mControler.refresh();
        registerMediaReceiver(); // 注册广播，接收服务端推送来的图片。
    }
    
    @Override
    protected void onBindBackendService() {
        // Once the backend service is bound, pending notifications for new photos are cleared; a
        // RemoteException is only printed.
        super.onBindBackendService();
        List<String> actionList = new ArrayList<String>();
        actionList.add("doule.intent.action.NEW_WEIXIN_PIC_NOTIFICATION");
        try {
            mBackendService.cancelNotifications(actionList);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds views, adapter and QR panel from stored data. With no photos the ad image and the
     * full QR panel show; otherwise the strip lists the photos and the panel starts collapsed.
     * Touch mode selects item 1 because item 0 is the QR code.
     */
    private final void initView() {
        setContentView(R.layout.activity_weixin_share);

        mScrollView = (HorizontalScrollView) findViewById(R.id.listview);
        mIsInTouchMode = mScrollView.isInTouchMode();
        mAdView = (ImageView) findViewById(R.id.weixin_share_adview);

        mIconsLayout = (ScaleLayoutParamsLinearLayout) findViewById(R.id.weixin_icon_layout);
        mMenuText = (TextView) findViewById(R.id.menu_text);
        initParams();
        mAdapter = new WeixinPhotoAdapter(this, mImageCache, mIsInTouchMode);
        mAdapter.setItemSize(mItemWidth, mItemHeight);
        mAdapter.setQrcodeUrl(AccountApi.getWeixinQrcodeCache(this));
        mMedias = WeixinDataStore.getInstance(this).getAllMedias(); // 获取所有图片对象

        mQrcodeLayout = (ScaleLayoutParamsLinearLayout) findViewById(R.id.qrcode_layout);
        mQrcodeView = (ImageView) findViewById(R.id.qrcode_view);
        mRichScanReminderView = (ImageView) findViewById(R.id.rich_scan_reminder_view);
        // The cached url draws the panel at once, before onQrcodeLoaded may redraw it.
        String qrcodeUrl = AccountApi.getWeixinQrcodeCache(this);// 获取二维码url
        if (!StringUtil.isBlank(qrcodeUrl)) {
            try {
                Bitmap qrCode = QrCodeEncoder.encode(qrcodeUrl, 300);
                mQrcodeView.setImageBitmap(qrCode);
            } catch (QrCodeException e) {
                e.printStackTrace();
            }
        }
        // Panel geometry in scaled pixels, read here because showQrcodeLayout and
        // reShowQrcodeLayout below use it.
        scrollLeftPadding = this.getResources().getDimensionPixelSize(R.dimen.mf_list_view_padding);
        scrollLeftPadding = ViewScaler.scaleHeightPixels(scrollLeftPadding);
        mScorllViewLp = new RelativeLayout.LayoutParams(mItemWidth, mItemHeight);
        topMargin = this.getResources().getDimensionPixelSize(R.dimen.weixin_share_ad_margin_top);
        topMargin = ViewScaler.scaleHeightPixels(topMargin);
        mQrcodeMaginLeft = this.getResources().getDimensionPixelSize(R.dimen.weixin_share_qrcode_margin_left);
        mQrcodeMaginLeft = ViewScaler.scaleWidthPixels(mQrcodeMaginLeft);
        mQrcodeMaginRight = this.getResources().getDimensionPixelSize(R.dimen.weixin_share_qrcode_margin_right);
        mQrcodeMaginRight = ViewScaler.scaleWidthPixels(mQrcodeMaginRight);
        mAnimDistance = this.getResources().getDimensionPixelSize(R.dimen.weixin_share_anim_distance);
        mAnimDistance = ViewScaler.scaleWidthPixels(mAnimDistance);
        if (mIsInTouchMode) {
            mQrcodeLayout.setVisibility(View.GONE);// 触屏模式下面隐藏二维码。
        }
        if (mMedias == null || mMedias.size() == 0) {
            mAdView.setVisibility(View.VISIBLE);
            mAdView.setImageResource(R.drawable.ad_weixin_share);
            mMenuText.setVisibility(View.GONE);
            showQrcodeLayout();
        } else {
            mAdView.setVisibility(View.GONE);// 隐藏广告图。
            mAdapter.setMediaList(mMedias);
            mMenuText.setVisibility(View.VISIBLE);
            reShowQrcodeLayout();
        }
        // The adapter gets all users, while the avatar row only shows users from
        // MSG_WEIXIN_SHOW_USERS, unbind results or the bind broadcast.
        mAdapter.setUserList(WeixinDataStore.getInstance(this).getAllUsers());
        mScrollView.setDividerWidth(mSpacing);
        mScrollView.setAdapter(mAdapter);
        mScrollView.setOnItemClickListener(this);
        mScrollView.setOnItemSelectedListener(this);
        mScrollView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) { // 列表获得焦点只为显示选中项，按键仍由本界面处理。
                // The strip keeps focus only to show its selection; each key it gets is dispatched
                // back to this activity's onKeyDown and onKeyUp.
                return event.dispatch(WeixinShareActivity.this, v.getKeyDispatcherState(), WeixinShareActivity.this);
            }
        });
        mScrollView.requestFocus();
        if (mIsInTouchMode) {
            mScrollView.setSelection(1);
        } else {
            mScrollView.setSelection(0);
        }
    }

    /**
     * 初始化滑动切换布局Fragment。
     */
    public void initSlideFragment() {
        // Adds the full-screen viewer to slide_container; it gets the controller and photo list
        // and calls back through this activity as PhotoLayoutListener.
        mSlideLayoutFragment = new SlideLayoutFragment(this);
        mSlideLayoutFragment.setImageController(mControler);
        mSlideLayoutFragment.setWeixinMediaData(mMedias);
        mSlideLayoutFragment.setOnPhotoItemListner(this);
        getSupportFragmentManager().beginTransaction().add(R.id.slide_container, mSlideLayoutFragment).commit();
    }

    /**
     * Height is scaled to the screen and width follows the resource aspect ratio. A 400 x 300 item
     * scaled to height 450 gives width 400 * 450 / 300 = 600. The division is integer, so
     * Math.round receives an already truncated value.
     */
    private void initParams() {
        mSpacing = this.getResources().getDimensionPixelSize(R.dimen.hlv_spacing);
        int itemHeight = this.getResources().getDimensionPixelSize(R.dimen.weixin_share_qrcode_item_height);
        int itemWidth = this.getResources().getDimensionPixelSize(R.dimen.weixin_share_qrcode_item_width);
        mItemHeight = ViewScaler.scaleHeightPixels(itemHeight);
        mItemWidth = Math.round(itemWidth * mItemHeight / itemHeight);
        mSpacing = ViewScaler.scaleWidthPixels(mSpacing);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mControler != null) {
            mControler.pause();
        }
    }

    /**
     * Rebuilds the avatar row: one inflated view per user, named and given its icon, with the
     * WeixinUser stored as the icon's tag for the click and key listeners. The highlight starts on
     * the last avatar. A null or empty list clears the row and, if it held focus, hands focus back
     * to the strip. Exceptions are printed and can leave the row partly built.
     */
    private void initWeixinIconView(List<WeixinUser> users) {
        try {
            if (mIconsLayout != null) {
                mIconsLayout.removeAllViews();
                if (users != null && users.size() > 0) {
                    Log.d(TAG, "initWeixinIconView  userSize = " + users.size());
                    // With fewer than five users the row wraps its content and is pushed to the
                    // right with FrameLayout params.
                    if (users.size() < 5) {
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);   
                        lp.gravity = Gravity.RIGHT;
                        mIconsLayout.setLayoutParams(lp);                    
                    }
                    for (int i = 0; i < users.size(); i++) {
                        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        WeixinUser user = users.get(i);
                        View userView = getLayoutInflater().inflate(R.layout.layout_weixin_icon_view, null);
                        ImageView userIcon = (ImageView) userView.findViewById(R.id.weixin_icon_view);
                        userIcon.setTag(user);
                        TextView nameText = (TextView) userView.findViewById(R.id.weixin_icon_name);
                        nameText.setText(user.nickName);// 添加名字
                        ImageFetcher imageFetcher = ImageFetcher.getImage(this);
                        imageFetcher.displayImage(user.iconUrl, userIcon);
                        // With 3 users, the first two get ICON_SPACE on their right and the last
                        // gets none.
                        if (i != users.size() - 1) { // 除了最后一个外，其他都添加间隔。
                            layout.rightMargin = ICON_SPACE;
                        }
                        userView.setLayoutParams(layout);
                        // Avatars are clickable only in touch mode; otherwise they are driven by
                        // mUserIconKeyListener.
                        if (mIsInTouchMode) {
                            userView.setOnClickListener(mUserClickListener);
                        }
                        mIconsLayout.addView(userView);
                    }
                    // The focus index starts at the last child, the rightmost avatar.
                    mCurrFocusId = mIconsLayout.getChildCount() - 1;
                    mCurrFocusView = (CircleImageView) mIconsLayout.getChildAt(mCurrFocusId).findViewById(
                            R.id.weixin_icon_view); // 查找用户头像
                    mCurrFocusName = (TextView) mIconsLayout.getChildAt(mCurrFocusId).findViewById(
                            R.id.weixin_icon_name);// 查找用户名字
                    mIconsLayout.requestLayout();
                    setUserFocusStatus();
                } else {
                    if (mIsFocusIcon) {
                        mIsFocusIcon = false;
                        mScrollView.setHasSelected(true);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置当前获得焦点的用户颜色状态。
     */
    private void setUserFocusStatus() {
        // Paints the highlighted avatar and name in focus color and makes the row focusable when
        // mIsFocusIcon is true, else normal color and not focusable; does nothing before the row
        // is built.
        if (mCurrFocusView != null) {
            if (mIsFocusIcon) {
                mIconsLayout.setFocusable(true);
                // Lets the very next event, whatever its action, be handled by
                // mUserIconKeyListener.
                mIsFirstFocusIcon = true;
                mCurrFocusView.setBorderColor(getResources().getColor(R.color.weixin_bind_focus_color));
                mCurrFocusName.setTextColor(getResources().getColor(R.color.weixin_bind_focus_color));
            } else {
                mIconsLayout.setFocusable(false);
                mCurrFocusView.setBorderColor(getResources().getColor(R.color.weixin_friend_name_color));
                mCurrFocusName.setTextColor(getResources().getColor(R.color.weixin_friend_name_color));
            }
        }
    }

    /**
     * 显示解绑Dialog
     */
    private void showUnbindDialog(final WeixinUser user) {
        // One dialog is reused; its listeners are replaced on every call, so OK acts on the user
        // passed in last.
        if (mUnBindDialog == null) {
            mUnBindDialog = new UnbindDialog(WeixinShareActivity.this);
        }
        mUnBindDialog.setOKeyListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (mIsUnbindFail) { // 解绑失败，取消关闭解绑对话框。
                    if (mUnBindDialog != null && mUnBindDialog.isShowing()) {
                        mUnBindDialog.dismiss();
                        mIsUnbindFail = false;
                    }
                    return;
                }
                // Otherwise the dialog shows its unbinding state and the controller starts the
                // unbind; the result comes back as MSG_END_UNBIND.
                mUnBindDialog.setUnbindingState();
                if (mControler != null) {
                    mControler.unbindUser(user);// 开始解绑。
                }
            }
        });

        mUnBindDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                mUnBindDialog.dismiss();
            }
        });

        try {
            String userName = user.nickName;// 名字不能超过8个字符
            // Names longer than MAX_NICKNAME_LENGHT are cut to that length plus two dots; with a
            // limit of 8, abcdefghij becomes abcdefgh.. before it goes into the dialog text.
            if (!StringUtil.isBlank(userName) && userName.length() > UnbindDialog.MAX_NICKNAME_LENGHT) {
                userName = userName.substring(0, UnbindDialog.MAX_NICKNAME_LENGHT) + "..";
            }
            String content = getString(R.string.weixin_unbind_dialog_info, userName);
            mUnBindDialog.setContent(getString(R.string.weixin_unbind_dialog_title), content);
            if (!mUnBindDialog.isShowing()) {
                mUnBindDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final void registerMediaReceiver() {
        // Registers both receivers by intent action; unregisterMediaReceiver in onDestroy removes
        // both.
        mediaReceiver = new WeixinMediaReceiver();
        IntentFilter filter = new IntentFilter("intent.action.INSERT_WEIXIN_MEDIA");
        registerReceiver(mediaReceiver, filter);

        mBindTransformReceiver = new WeixinBindTransformReceiver();
        IntentFilter bindFilter = new IntentFilter("intent.action.BIND_WEIXIN_TRANSFORM");
        registerReceiver(mBindTransformReceiver, bindFilter);
    }

    private final void unregisterMediaReceiver() {
        if (mediaReceiver != null) {
            unregisterReceiver(mediaReceiver);
        }
        
        if(mBindTransformReceiver != null){
            unregisterReceiver(mBindTransformReceiver);
        }
    }

    private final class WeixinMediaReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            Log.d(TAG, "WeixinMediaReceiver   ~~~~~~~~~~~~~~~~~~~~~~");
            if ("intent.action.INSERT_WEIXIN_MEDIA".equals(intent.getAction())) {
                if (mControler != null) {
                    mDiskType = mControler.getCacheState();
                    if (mDiskType != 0) {
                        Log.d(TAG, "onReceive   push media  disk  error ~~~~~~~~~~~~~~~~~~~~~~");
                        String message = getString(R.string.weixin_share_push_no_disk);
                        if (mDiskType == 1) {
                            message = getString(R.string.weixin_share_push_no_space);
                        } else if (mDiskType == 2) {
                            message = getString(R.string.weixin_share_push_cache_full);
                        } else if (mDiskType == 3) {
                            message = getString(R.string.weixin_share_push_no_disk);
                        }
                        Toast.makeText(WeixinShareActivity.this, message, Toast.LENGTH_LONG).show();
                    } else {
                        WeixinMediaData sharedMedia = intent.getParcelableExtra("weixinMedia");
                        if (sharedMedia != null) {
                            Log.d(TAG, "onReceive   push media ok ~~~~~~~~~~~~~~~~~~~~~~");
                            // A null list is created holding the photo; an empty list also swaps
                            // the ad image for the menu hint.
                            if (mMedias == null) {
                                mMedias = new ArrayList<WeixinMediaData>();
                                mAdView.setVisibility(View.GONE);// 隐藏广告图。
                                mMenuText.setVisibility(View.VISIBLE);
                                mMedias.add(sharedMedia);
                            } else {
                                if (mMedias.size() == 0) {
                                    mAdView.setVisibility(View.GONE);// 隐藏广告图。
                                    mMenuText.setVisibility(View.VISIBLE);
                                }
                                mMedias.add(0, sharedMedia);// 添加到0的位置
                            }
                            // One photo was inserted at index 0, so the fragment's positions are
                            // updated by 1.
                            if (mSlideLayoutFragment != null && mSlideLayoutFragment.isExistRotateImage()) { // 有可能是rotate新增图片
                                int updateSize = 1;// 本次更新数量为1.
                                mSlideLayoutFragment.updateRotateImagePosition(updateSize);
                            }
                            if (mSlideLayoutFragment.isShown()) { //滑动布局可见时增加图片更新。
                                int updateSize = 1;// 本次更新数量为1.
                                mSlideLayoutFragment.updateCurrentShowImagePosition(updateSize);
                            }
                            if (mAdapter != null) {
                                mAdapter.replaceMediaList(mMedias);
                                // If the avatar row had focus, focus returns to the strip and the
                                // row's key listener is removed.
                                if (!mIsFocusIcon) {
                                    resetScrollView();
                                } else {
                                    mIsFocusIcon = false;
                                    resetScrollView();
                                    setUserFocusStatus();
                                    mIconsLayout.setOnKeyListener(null);
                                }
                            }
                        } else {
                            Log.d(TAG, "onReceive   push media == null ~~~~~~~~~~~~~~~~~~~~~~");
                        }
                    }
                }
            }
        }
    }

    //接收绑定或解绑后通知微信图片刷新。
    private final class WeixinBindTransformReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if("intent.action.BIND_WEIXIN_TRANSFORM".equals(intent.getAction())){                
                ArrayList<WeixinUser> allUsers = intent.getParcelableArrayListExtra("weixinAllUsers");
                ArrayList<WeixinUser> bindUsers = intent.getParcelableArrayListExtra("weixinBindUsers");
                updateWeixinUser(allUsers, bindUsers);
                Log.d(TAG, "WeixinBindTransformReceiver~~~~~~");
            }
        }
    }
    
    
    @Override
    protected void onPause() {
        // Asks the controller to broadcast bind state and clears new-photo notifications; any
        // exception from the service call, including a null service, is printed.
        super.onPause();
        if (mControler != null) {
            mControler.broadcastBindState();
        }
        List<String> items = new ArrayList<String>();
        items.add("doule.intent.action.NEW_WEIXIN_PIC_NOTIFICATION");
        try {
            mBackendService.cancelNotifications(items);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Removing every pending message stops animation steps and delayed dialog closes from
        // running after destroy; the controller is released and set to null so later null checks
        // skip it.
        super.onDestroy();
        unregisterMediaReceiver();// 取消注册广播。
        if (mUnBindDialog != null && mUnBindDialog.isShowing()) {
            mUnBindDialog.dismiss();
        }
        if (mUiHandler != null) {
            mUiHandler.removeCallbacksAndMessages(null);
        }
        if (mControler != null) {
            mControler.release();
            mControler = null;
        }
    }

    /**
     * Moves the panel fully off to the left, leftMargin -mItemWidth, without animation and clears
     * both state flags; used when the strip moves past its third item.
     */
    private void hideQrcodeLayout() { // 隐藏到最左侧
        if (!mIsInTouchMode) {
            mRichScanReminderView.setVisibility(View.GONE);
            mScorllViewLp.setMargins(-mItemWidth, topMargin, -mQrcodeMaginRight, 0);
            mQrcodeLayout.setLayoutParams(mScorllViewLp);
            isShowQR = false;
            isReShowing = false;
        }
    }

    /**
     * Starts the step-by-step collapse through MSG_ANIM_HIDE_QRCODE; mIsRunningAnim blocks
     * right-key moves until it ends.
     */
    private void runReshowQrcode() { // 播放动画，重新显示缩小后的二维码。
        if (!mIsInTouchMode) {
            mIsRunningAnim = true;
            mUiHandler.sendEmptyMessage(MSG_ANIM_HIDE_QRCODE);
        }
    }

    /**
     * Starts the expand animation only when the panel is not already fully shown; the scan
     * reminder hides at once.
     */
    private void runShowQrcode() { // 播放动画，显示全屏二维码。
        if (!mIsInTouchMode && !isShowQR) {
            mIsRunningAnim = true;
            mRichScanReminderView.setVisibility(View.GONE);
            mUiHandler.sendEmptyMessage(MSG_ANIM_SHOW_QRCODE);
        }
    }

    /**
     * Jumps the panel straight to the full position, with no animation.
     */
    private void showQrcodeLayout() { // 显示全屏二维码（二维码）
        if (!mIsInTouchMode) {
            mRichScanReminderView.setVisibility(View.GONE);
            mScorllViewLp.setMargins(scrollLeftPadding, topMargin, -mQrcodeMaginRight, 0);
            mQrcodeLayout.setLayoutParams(mScorllViewLp);
            isShowQR = true;
        }
    }

    /**
     * Jumps straight to the collapsed position, leaving mQrcodeMaginLeft pixels visible, and shows
     * the scan reminder.
     */
    private void reShowQrcodeLayout() { // 显示缩小后的二维码。
        if (!mIsInTouchMode) {
            mRichScanReminderView.setVisibility(View.VISIBLE);
            mScorllViewLp.setMargins(-mItemWidth + mQrcodeMaginLeft, topMargin, -mQrcodeMaginRight, 0);
            mQrcodeLayout.setLayoutParams(mScorllViewLp);
            isReShowing = true;
            isShowQR = false;
        }
    }

    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mSlideLayoutFragment != null && mSlideLayoutFragment.isShown()) {//如果fragment显示，执行fragment的按键监听。
            if (mSlideLayoutFragment.onKeyDown(keyCode, event)) {
                return true;
            } 
        }
        mIsFirstFocusIcon = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:// 删除模式键
                if (mSlideLayoutFragment != null && (mSlideLayoutFragment.isShown() || mIsFocusIcon)) {
                    break;//如果全屏显示或者用户头像获得焦点时屏蔽删除模式
                }
                // Menu turns delete mode on only when an item is selected and the mode is off; in
                // every other case it turns the mode off.
                if (mSelectView != null && !isShowDeleted && mCurrSelectPosition >= 0) {
                    isShowDeleted = true;
                    setDeleteView(mSelectView, true);
                } else {
                    isShowDeleted = false;
                    setDeleteView(mSelectView, false);
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                // Back first leaves delete mode; otherwise normal back handling runs.
                if (mSelectView != null && isShowDeleted && mCurrSelectPosition >= 0) {
                    isShowDeleted = false;
                    setDeleteView(mSelectView, false);
                } else {
                    super.onKeyDown(keyCode, event);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (mScrollView != null && !mIsRunningAnim) {// 二维码没有播放动画时，防止点击略快
                    // At the first item with the full QR panel and some photos, the first right
                    // press only collapses the panel instead of moving the strip.
                    if (mCurrSelectPosition == 0 && isShowQR && mMedias != null && mMedias.size() > 0) {
                        runReshowQrcode();
                        if (mSlideLayoutFragment != null && mSlideLayoutFragment.isShown()) {
                            mCurrSelectPosition = mCurrSelectPosition + 1;
                        }
                    } else {
                        // Leaving the third child while the panel is collapsed hides it fully to
                        // the left before the strip moves.
                        if (isReShowing && mScrollView.getSelectedChildIndex() == 2 && mScrollView.getChildCount() > 3) {
                            hideQrcodeLayout();
                        }
                        mScrollView.onKeyDown(keyCode, event);
                    }
                }
                // Prefetch is queued on non-repeat presses when the position is a multiple of 3;
                // the handler itself skips position 0.
                if (mImageCache != null && event.getRepeatCount() == 0 && mCurrSelectPosition % 3 == 0) {
                    mUiHandler.sendEmptyMessage(MSG_WEIXIN_PROLOAD_MEDIAS);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (mScrollView != null) {
                    // At the first item with the strip at its start, left never moves the strip
                    // while the panel is shown or collapsed; a collapsed panel expands instead.
                    // Otherwise the strip moves and, at the start, the panel returns collapsed.
                    if (mCurrSelectPosition == 0) {
                        int currentX = mScrollView.getCurrentX();
                        if ((isShowQR || isReShowing) && currentX <= 0) {//二维码区域不响应左键
                            if (!isShowQR && isReShowing && currentX <= 0) {
                                runShowQrcode();
                            }
                        } else {
                            mScrollView.onKeyDown(keyCode, event);
                            if (currentX <= 0) {
                                reShowQrcodeLayout();
                            }
                        }
                    } else {
                        mScrollView.onKeyDown(keyCode, event);
                    }
                }
                // Left prefetches only beyond position 3, at 6, 9, 12 and so on.
                if (mImageCache != null && event.getRepeatCount() == 0 && mCurrSelectPosition > 3
                        && mCurrSelectPosition % 3 == 0) {
                    mUiHandler.sendEmptyMessage(MSG_WEIXIN_PROLOAD_MEDIAS);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                // Up moves focus to the avatar row when it has avatars, closing delete mode first
                // and clearing the strip's selection highlight.
                if (!mIsFocusIcon && mIconsLayout.getChildCount() > 0) {
                    if (isShowDeleted) { // 关闭删除模式。
                    	isShowDeleted = false;
                    	setDeleteView(mSelectView, false);
                    }
                    mIsFocusIcon = true;
                    setUserFocusStatus();
                    mIconsLayout.setOnKeyListener(mUserIconKeyListener);
                    mScrollView.setHasSelected(false);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Down returns focus to the strip only when the adapter has items.
                if (mAdapter.getCount() > 0 && mIsFocusIcon) { // 最少有一个照片，该界面不能获得焦点
                    mIsFocusIcon = false;
                    setUserFocusStatus();
                    mIconsLayout.setOnKeyListener(null);
                    mScrollView.setHasSelected(true);
                }
                break;
            default:
                if (mScrollView != null) {
                    mScrollView.onKeyDown(keyCode, event);
                }
                break;
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key-ups go to the strip; a back release while mIsFirstFocusIcon is set closes the
        // activity directly.
        if (mScrollView != null) {
            mScrollView.onKeyUp(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && mIsFirstFocusIcon) {
            mIsFirstFocusIcon = false;
            finish();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "onItemSelected ~~~position = " + position);
        if (isShowDeleted) { // 取消删除模式。
            isShowDeleted = false;
            if (mSelectView != null) {
                setDeleteView(mSelectView, false);
            }
        }
        mCurrSelectPosition = position;
        if (view != null) {
            mSelectView = view;
            Log.d(TAG, "mSelectView = " + mSelectView.getTag());
        }
        if (position == 0 && !isReShowing && !isShowQR) {
            reShowQrcodeLayout();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object media = mAdapter.getItem(position);
        if (isShowDeleted) { // 删除模式
            isShowDeleted = false;
            if (media != null && media instanceof WeixinMediaData) {
                if (mAdapter.removeMedia(position)) { // 从列表中删除
                    // With no photos left, the ad returns and the QR panel animates to full.
                    if (mMedias == null || mMedias.size() == 0) {
                        mAdView.setVisibility(View.VISIBLE);
                        mAdView.setImageResource(R.drawable.ad_weixin_share);
                        mMenuText.setVisibility(View.GONE);
                        runShowQrcode();
                    }
                    mMenuText.setText(getString(R.string.weixin_share_menu_text_1));
                    WeixinMediaData removeMedia = (WeixinMediaData) media;
                    if (mBackendService != null) {
                        try {
                            mBackendService.deleteMedia(removeMedia);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        } // 从数据库中删除
                    }
                    // An empty strip moves focus to the avatar row; with three items left and no
                    // touch mode the panel returns collapsed.
                    int count = mAdapter.getCount();
                    if (count == 0) { // 列表中没有照片时
                        mIsFocusIcon = true;
                        setUserFocusStatus();
                        mIsFirstFocusIcon = false;
                        mIconsLayout.setOnKeyListener(mUserIconKeyListener);
                    }
                    if (count == 3 && !mIsInTouchMode) {
                        reShowQrcodeLayout();
                    }
                }
            }
        } else {// 查看图片
            if (mIsInTouchMode && position == 0) {// 触屏模式下，第一个为二维码位置不用加载。
                return;
            }
            if (mMedias == null || mMedias.size() == 0) {
                return;
            }
            mCurrSelectPosition = position;
            if (mSlideLayoutFragment == null) {
                initSlideFragment();
            }
            // Clicks are ignored while the fragment holds a rotated image. A click closer than
            // MIN_DEFAULT_DELAY_TIME to the previous one is dropped but still moves lastClickTime:
            // clicks at 1000, 1050 and 1120 ms open the photo only once, since each gap is under
            // 100.
            if (!mSlideLayoutFragment.isExistRotateImage()) {
                currentClickTime = System.currentTimeMillis();
                if (lastClickTime != 0 && (currentClickTime - lastClickTime) < MIN_DEFAULT_DELAY_TIME) {
                    lastClickTime = currentClickTime;
                    LogUtil.debug(TAG, "Do not want play my programe bad, I will do nothing.");
                    return;
                } else {
                    lastClickTime = currentClickTime;
                    slideSwitch();
                }
            }
        }
    }

    /**
     * 滑动切换图片
     */
    private void slideSwitch() {
        // Shows the fragment and the clicked photo only if it is not shown yet. In touch mode
        // strip item 0 is the QR code, so strip position 3 maps to photo index 2.
        if (!mSlideLayoutFragment.isShown()) {
            mSlideLayoutFragment.setPhotoLayoutVisible(View.VISIBLE);
            if (mIsInTouchMode) {// 触屏模式下，需要考虑第一个位置二维码的情况
                if (mCurrSelectPosition != 0) {
                    mSlideLayoutFragment.showImageAtPosition(mCurrSelectPosition - 1);
                }
            } else {
                mSlideLayoutFragment.showImageAtPosition(mCurrSelectPosition);
            }
        }
    }

    /**
     * 重置图片滚动控件。
     */
    public void resetScrollView() {
        // Collapses the QR panel, scrolls to the start and selects the first photo, item 1 in
        // touch mode and 0 otherwise.
        if (mScrollView != null) {
            reShowQrcodeLayout();
            mScrollView.scrollTo(0);
            if (mIsInTouchMode) {
                mScrollView.setSelection(1);
            } else {
                mScrollView.setSelection(0);
            }
        }
    }

    /**
     * 解绑、绑定成功
     */
    private void updateWeixinUser(List<WeixinUser> allUsers, List<WeixinUser> bindUsers) {
        LogUtil.debug(TAG, "update weixin user.....");
        // Does nothing at all while the adapter does not exist yet.
        if (mAdapter != null) {
            mAdapter.setUserList(allUsers);
            initWeixinIconView(bindUsers);
        }
    }

    /**
     * 设置删除ImageView
     */
    private void setDeleteView(View view, boolean isShow) {
        // Shows or hides the item's delete_view and switches the menu hint to match; views without
        // a delete_view are left as they are.
        if (view != null) {
            View deleteView = view.findViewById(R.id.delete_view);
            if (deleteView != null) {
                if (isShow) {
                    deleteView.setVisibility(View.VISIBLE);
                    mMenuText.setText(getString(R.string.weixin_share_menu_text_2));
                } else {
                    deleteView.setVisibility(View.GONE);
                    mMenuText.setText(getString(R.string.weixin_share_menu_text_1));
                }
            }
        }
    }

    /**
     * 从列表中删除指定路径的图片。
     */
    private void removeMeida(String removePath) {
        // Removes only the first photo whose path equals removePath, then refreshes the adapter; a
        // blank path or an empty list does nothing.
        if (StringUtil.isBlank(removePath) || mMedias == null || mMedias.size() == 0) {
            return;
        }
        for (int index = 0; index < mMedias.size(); index++) {
            WeixinMediaData media = mMedias.get(index);
            if (media != null && removePath.equals(media.path)) {
                mMedias.remove(index);
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    protected void onStop() {
        // Stops slideshow playback and, if a rotated image exists, hides its layout and saves the
        // rotated bitmap.
        super.onStop();
        if (mSlideLayoutFragment != null) {
            if (mSlideLayoutFragment.isPlaying()) {
                mSlideLayoutFragment.stopPlayImage();// 停止图片播放
            }
            if (mSlideLayoutFragment.isExistRotateImage()) {
                mSlideLayoutFragment.setPhotoLayoutVisible(View.INVISIBLE);//隐藏旋转等布局
                mSlideLayoutFragment.saveRotateBitmap2SD();
            }
        }
    }

    /**
     * SlideLayoutFragment切换图片时回调该方法。
     */
    @Override
    public void onPhotoItemSelected(int selectPosition) {
        // Keeps the strip in step with the fragment's current photo while the fragment is shown: a
        // full QR panel collapses, reaching position 3 while collapsed hides it, position 0 resets
        // the strip, and any other position is selected directly.
        if (mScrollView != null && mSlideLayoutFragment != null && mSlideLayoutFragment.isShown()) {
            LogUtil.debug(TAG, "onPhotoItemSelected:" + selectPosition + " isShowQR: " + isShowQR);
            mCurrSelectPosition = selectPosition;
            if (isShowQR) {
                runReshowQrcode();
            }
            if (isReShowing && mCurrSelectPosition == 3 && mScrollView.getChildCount() > 3) {
                hideQrcodeLayout();
            }
            if(0 == selectPosition){
                resetScrollView();
            }else {
                mScrollView.setSelection(mCurrSelectPosition);
            }
        }
    }

    @Override
    public void onPhotoPlayFinished() {
    }

    @Override
    public void onRotateImageResult(int position, boolean isRotateSuccess) { // 旋转回调。
        // On success, sets updateFlag to 1 on that photo and redraws the adapter; positions
        // outside mMedias are ignored.
        if (isRotateSuccess && mAdapter != null && mMedias != null && position >=0 && position< mMedias.size()) {
            mMedias.get(position).updateFlag = 1;
            mAdapter.notifyDataSetChanged();
        }
    }
}
