/*
 * A screen for binding WeChat accounts shows a binding QR code and a row of bound users' avatars,
 * and lets the user pick an avatar by D-pad or touch to unbind it through a dialog. Blocking
 * AccountApi calls run on a HandlerThread through WorkHandler, and their results are posted to
 * UIHandler on the main looper, which updates the views. onCreate queues the QR fetch, which in
 * turn queues the user-list fetch. onResume queues a bind-status check, and confirming the dialog
 * queues an unbind whose result comes back as MSG_END_UNBIND. A registered receiver redraws the
 * avatars from BIND_WEIXIN_TRANSFORM broadcasts, and bind state goes out in BIND_WEIXIN
 * broadcasts; onDestroy unregisters the receiver, clears both queues and quits the worker thread.
 */
package com.alvilin.weixin;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.Launcher;
import com.alvilin.common.activity.AlvilinActivity;
import com.alvilin.common.api.AccountApi;
import com.alvilin.common.qrcode.QrCodeEncoder;
import com.alvilin.common.qrcode.QrCodeException;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.common.widget.CircleImageView;
import com.alvilin.common.widget.RecycleSafeImageView;
import com.alvilin.common.widget.ScaleLayoutParamsLinearLayout;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.weixindb.WeixinDataStore;
import com.alvilin.datacenter.statistic.umeng.DataStatistics;
import com.alvilin.livevideo.support.AdController;
import com.alvilin.weixin.data.WeixinUser;
import com.alvilin.weixin.data.WeixinConfig;
import com.alvilin.weixin.weixinphoto.widget.UnbindDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BindWeixinActivity extends AlvilinActivity{
    
    private final String TAG = "BindWeixinActivity";
    
    /**
     * Message codes shared by both handlers: WorkHandler handles MSG_GET_QRCODE, MSG_GET_ICONS,
     * MSG_CHECK_BIND_STATUS and MSG_START_UNBIND, and UIHandler handles the other four.
     */
    private static final int MSG_GET_QRCODE = 1;
    private static final int MSG_GET_ICONS = 2;
    private static final int MSG_SHOW_QRCODE = 3;
    private static final int MSG_SHOW_ICONS = 4;
    private static final int MSG_CHECK_BIND_STATUS = 5;
    private static final int MSG_START_UNBIND = 6;
    private static final int MSG_END_UNBIND = 7;
    private static final int MSG_DISMISS_DIALOG = 8;
    
    /**
     * The gap of 12 is scaled to the screen and applied as a right margin on every avatar except
     * the last one.
     */
    private final int ICON_SPACE = ViewScaler.scaleWidthPixels(12);
    
    /**背景*/
    private RecycleSafeImageView mBgView = null;
    /**二维码*/
    private RecycleSafeImageView mQRcodeView = null;
    /**二维码Loading*/
    private ProgressBar mQRProgressBar = null;
    /**用户名图标列表布局*/
    private ScaleLayoutParamsLinearLayout mIconsLayout = null;
    /**解绑*/
    private UnbindDialog mUnBindDialog;
    /**当前获焦点icon*/
    private CircleImageView mCurrFocusView;
    /**当前获焦点名称,配合焦点view颜色变换*/
    private TextView mCurrFocusName;
    /**二维码*/
    private volatile String mWeixinQrcode = null;
    
    /**绑定用户列表*/
    private List<WeixinUser> mBindUsers;
    
    /**HandlerThread,用于处理从后台获得二维码网络请求, 查询绑定用户网络请求*/
    private HandlerThread mWorkThread;
    private WorkHandler mWorkHandler;

    /**绑定状态变动接收*/
    private boolean mIsBind = false;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver mBindTransformReceiver;
    
    /**
     * Set on the main thread in onResume and onPause and read on the worker thread, so bind status
     * is broadcast only while the screen is in front.
     */
    private volatile boolean mIsShowWindow = false;
    
    /**
     * Index of the highlighted child in mIconsLayout; each rebuild of the avatar row resets it to
     * the last child.
     */
    private int mCurrFocusId = 0;

    /**
     * Set when an unbind fails while the dialog is open, so the dialog's OK button closes it
     * instead of retrying; cleared whenever a user is picked again.
     */
    private boolean mIsUnbindFail = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始化
        initView();
        // This must come after initView, which creates mWorkHandler; the QR request also triggers
        // the user-list request.
        handleTask(MSG_GET_QRCODE, 0);

        // Reports the click event under the screen title string.
        HashMap<String, String> map = new HashMap<String, String>(1);
        map.put("launcher_click_event", getString(R.string.weixin_bind_title));
        DataStatistics.onEvent(this, "launcher_click_event", map);
        
        // 注册接收微信绑定显示广播
        registerBindTransformReceiver();
    }
    
    /**
     * 初始化界面
     */
    private void initView() {
        setContentView(R.layout.activity_welcome_weixin);
        
        mBgView = (RecycleSafeImageView) findViewById(R.id.weixin_bg_view);
        mQRcodeView = (RecycleSafeImageView) findViewById(R.id.qrcode_view);
        mQRProgressBar = (ProgressBar) findViewById(R.id.qrcode_loading);
        mQRProgressBar.setVisibility(View.VISIBLE);
        mIconsLayout = (ScaleLayoutParamsLinearLayout) findViewById(R.id.weixin_icon_layout);

        // The thread is started before getLooper, because HandlerThread returns no looper until
        // its thread is running.
        mWorkThread = new HandlerThread("WorkThread");
        mWorkThread.start();
        mWorkHandler = new WorkHandler(mWorkThread.getLooper());
        
        // 显示背景图片
        String showImageUrl = null;
        // A blank detail image URL falls back to the bundled image.
        WeixinConfig config = AdController.getWeixinConfig();
        if (config != null) {
            showImageUrl = config.detailImageUrl;
        }
        
        if (!StringUtil.isBlank(showImageUrl)) {
            // A cached bitmap is used only if it exists and has not been recycled; otherwise the
            // bundled image is shown and the remote one is fetched in the background for a later
            // visit.
            Bitmap backBitmap = ImageFetcher.getMetro(this).loadBitmap(showImageUrl, true);
            if (backBitmap != null && !backBitmap.isRecycled()) {
                mBgView.setImageBitmap(backBitmap);
            } else {
                preloadAdImage(showImageUrl);
                mBgView.setImageResource(R.drawable.weixin_bind_bg);
            }
        } else {
            mBgView.setImageResource(R.drawable.weixin_bind_bg);
        }
    }
    
    /**
     * Runs on the main thread, because it is registered without a handler, and rebuilds the avatar
     * row from the user list carried in the broadcast; a missing list clears the row.
     */
    private final class BindTransformReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            if ("intent.action.BIND_WEIXIN_TRANSFORM".equals(intent.getAction())) {
                @SuppressWarnings("unchecked")
                ArrayList<WeixinUser> users = intent.getParcelableArrayListExtra("weixinBindUsers");
                initWeixinIconView(users);
                Log.d(TAG, "WeixinBindTransformReceiver~~~~~~");
            }
        }
        
    }

    /**
     * Runs on mWorkThread; each case makes a blocking AccountApi call and hands any result to
     * mUiHandler.
     */
    private final class WorkHandler extends Handler {
        
        public WorkHandler(Looper looper) {
            super(looper);
        }
        
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_QRCODE:
                    // 请求微信登录二维码
                    mWeixinQrcode = AccountApi.getWeixinQrcode(BindWeixinActivity.this);
                    // With a blank code the progress bar stays up and no QR image is drawn, but
                    // the user list is still requested.
                    if (!StringUtil.isBlank(mWeixinQrcode)) {
                        mUiHandler.sendEmptyMessage(MSG_SHOW_QRCODE);
                    }
                    
                    // Removing first collapses duplicates, so at most one user-list request is
                    // pending.
                    removeMessages(MSG_GET_ICONS);
                    sendEmptyMessage(MSG_GET_ICONS);
                    break;
                case MSG_GET_ICONS:
                    // 请求微信绑定用户列表
                    mBindUsers = AccountApi.getWeixinUsers(BindWeixinActivity.this);
                    // A null or empty list sends nothing, so the avatars already shown stay as
                    // they are.
                    if (mBindUsers != null && mBindUsers.size() > 0) {
                        Message uiUsersMsg = SystemUtil.obtainMessage(MSG_SHOW_ICONS, mBindUsers, 0);
                        mUiHandler.sendMessage(uiUsersMsg);
                    }
                    break;
                case MSG_CHECK_BIND_STATUS:
                    // The result is kept in mIsBind, which onPause also broadcasts.
                    mIsBind = AccountApi.checkWeixinBindState(BindWeixinActivity.this, AccountApi.isBoundWeixin(BindWeixinActivity.this), false);
                    // The broadcast is sent only while the activity is resumed and the context is
                    // not restricted.
                    if (mIsShowWindow && !isRestricted()) {
                        Intent intent = new Intent("intent.action.BIND_WEIXIN");
                        intent.putExtra("isBindWeixin", mIsBind);
                        sendBroadcast(intent, Launcher.BROADCAST_PERMISSION);
                    }
                    break;
                case MSG_START_UNBIND:
                    // Stays false when the message has no user, so the UI side treats that as a
                    // failed unbind.
                    boolean isUnbindSuc = false;
                    WeixinUser user = (WeixinUser) msg.obj;
                    if (user != null) {
                        // 开始解绑流程
                        isUnbindSuc = AccountApi.unbindWeixin(BindWeixinActivity.this, user.openId);
                        // The local store is updated only on success; MSG_END_UNBIND then reloads
                        // the bound users from it.
                        if (isUnbindSuc) {
                            // 更新数据
                            WeixinDataStore.getInstance(BindWeixinActivity.this).updateUser(
                                    user.openId, false, user);
                        }
                    }
                    
                    // The UI side reads this result from msg.obj as a Boolean.
                    Message endUnbindMsg = SystemUtil.obtainMessage(MSG_END_UNBIND,
                            isUnbindSuc, 0);
                    mUiHandler.sendMessage(endUnbindMsg);
                    
                    break;
            }
            super.handleMessage(msg);
        }
    }
    
    /**
     * Built on the main looper, so every view change from worker results runs on the UI thread.
     */
    private final class UIHandler extends Handler {

        public UIHandler(Looper looper) {
            super(looper);
        }

        @SuppressWarnings("unchecked")
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_ICONS:
                    ArrayList<WeixinUser> users = (ArrayList<WeixinUser>) msg.obj;
                    initWeixinIconView(users);
                    break;
                case MSG_SHOW_QRCODE:
                    // The progress bar is hidden before encoding, so it also disappears if
                    // encoding throws.
                    if (mQRProgressBar != null) {
                        if(mQRProgressBar.getVisibility() == View.VISIBLE) {
                            mQRProgressBar.setVisibility(View.GONE);
                        }
                    }
                    
                    try {
                        // The code string is encoded into a QR bitmap with a size argument of 200;
                        // on QrCodeException the QR view is left empty.
                        Bitmap bitmap = QrCodeEncoder.encode(mWeixinQrcode, 200);
                        mQRcodeView.setImageBitmap(bitmap);
                    } catch (QrCodeException e) {
                        e.printStackTrace();
                    }
                    
                    break;
                case MSG_END_UNBIND:
                    boolean isSuccess = (Boolean) msg.obj;
                    // On success the row is rebuilt from WeixinDataStore, which MSG_START_UNBIND
                    // has just updated, without another network fetch.
                    if (isSuccess) {
                        mBindUsers = WeixinDataStore.getInstance(BindWeixinActivity.this).getBoundUsers();
                        initWeixinIconView(mBindUsers);
                    }
                    
                    // The result is shown only if the dialog is still open: success queues
                    // MSG_DISMISS_DIALOG 100 ms later, and failure sets mIsUnbindFail so the next
                    // OK closes the dialog.
                    if (mUnBindDialog != null && mUnBindDialog.isShowing()) {
                        mUnBindDialog.setUnbindSuccess(isSuccess);
                        
                        if (isSuccess) {
                            mUiHandler.sendEmptyMessageDelayed(MSG_DISMISS_DIALOG, 100);
                        } else {
                            mIsUnbindFail = true;
                        }
                    }
                    
                    break;
                case MSG_DISMISS_DIALOG:
                    // Checked again because the user may have closed the dialog during the 100 ms
                    // delay.
                    if (mUnBindDialog != null && mUnBindDialog.isShowing()) {
                        mUnBindDialog.dismiss();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
        
    }

    /**
     * Created with the activity, so the worker can post to it from the first message on.
     */
    private UIHandler mUiHandler = new UIHandler(Looper.getMainLooper());
    
    /**
     * 初始化用户列表icons
     */
    @SuppressLint("InflateParams") 
    private final void initWeixinIconView(List<WeixinUser> users) {
        if (mIconsLayout == null) {
            return;
        }

        mIconsLayout.removeAllViews();

        final int size = users != null ? users.size() : 0;
        if (size > 0) {
            Log.d(TAG, "initWeixinIconView  userSize = " + size);
            // With fewer than five users the row wraps its content and is aligned right; with five
            // or more its existing layout params are kept.
            if (users.size() < 5) {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.RIGHT;
                mIconsLayout.setLayoutParams(layoutParams);
            }
            
            // Click listeners are attached only in touch mode; D-pad input goes through the row's
            // key listener instead.
            final boolean isTouch = mIconsLayout.isInTouchMode();
            for (int i = 0 ; i <size; i++) {
                // 每个icon使用独立的LayoutParams,最后一个不带右边距
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                WeixinUser user = users.get(i);
                View view = getLayoutInflater().inflate(R.layout.layout_weixin_icon_view, null);
                ImageView iconView = (ImageView) view.findViewById(R.id.weixin_icon_view);
                iconView.setTag(user);
                TextView nameView = (TextView) view.findViewById(R.id.weixin_icon_name);
                nameView.setText(user.nickName);

                ImageFetcher.getImage(this).displayImage(user.iconUrl, iconView);
                
                // For example, with 3 users items 0 and 1 get ICON_SPACE as right margin and item
                // 2 gets none.
                if (i != (size - 1)) {
                    param.rightMargin = ICON_SPACE;
                }
                view.setLayoutParams(param);
                mIconsLayout.addView(view);
                
                if (isTouch) {
                    view.setOnClickListener(mUserClickListener);
                }
            }
            
            // The highlight starts on the last (rightmost) item, whose border and name get the
            // focus color.
            mCurrFocusId = mIconsLayout.getChildCount() - 1;
            // The cast requires the item layout's icon view to be a CircleImageView.
            mCurrFocusView = (CircleImageView) mIconsLayout.getChildAt(mCurrFocusId).findViewById(R.id.weixin_icon_view);
            mCurrFocusName = (TextView) mIconsLayout.getChildAt(mCurrFocusId).findViewById(R.id.weixin_icon_name);
            if (mCurrFocusView != null) {
                mCurrFocusView.setBorderColor(getResources().getColor(R.color.weixin_bind_focus_color));
                mCurrFocusName.setTextColor(getResources().getColor(R.color.weixin_bind_focus_color));
            }
            
            mIconsLayout.requestLayout();
            mIconsLayout.setFocusable(true);
            mIconsLayout.requestFocus();
            // The row itself holds focus and its children never do, so the highlight is drawn by
            // hand through border and text colors; each rebuild replaces this listener.
            mIconsLayout.setOnKeyListener(new View.OnKeyListener() {
                
                @Override
                public final boolean onKey(View v, int keyCode, KeyEvent event) {
                    try {
                        if (mIconsLayout.getChildCount() > 0) {
                            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                    // Pressing left at index 0 stays clamped there; otherwise the
                                    // current item goes back to the normal name color and the one
                                    // to its left, for example index 2 to 1, gets the focus color.
                                    if (mCurrFocusId <= 0) {
                                        mCurrFocusId = 0;
                                    } else {
                                        if (mCurrFocusView != null) {
                                            mCurrFocusView.setBorderColor(getResources().getColor(R.color.weixin_friend_name_color));
                                            mCurrFocusName.setTextColor(getResources().getColor(R.color.weixin_friend_name_color));
                                        }
                                        
                                        --mCurrFocusId;
                                        mCurrFocusView = (CircleImageView) mIconsLayout.getChildAt(mCurrFocusId).findViewById(R.id.weixin_icon_view);
                                        mCurrFocusName = (TextView) mIconsLayout.getChildAt(mCurrFocusId).findViewById(R.id.weixin_icon_name);
                                        if (mCurrFocusView != null && mCurrFocusName != null) {
                                            mCurrFocusView.setBorderColor(getResources().getColor(R.color.weixin_bind_focus_color));
                                            mCurrFocusName.setTextColor(getResources().getColor(R.color.weixin_bind_focus_color));
                                        }
                                    }
                                }
                            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                    // Pressing right clamps at the last child in the same way, and
                                    // otherwise moves the highlight one step to the right.
                                    if (mCurrFocusId >= (mIconsLayout.getChildCount() - 1)) {
                                        mCurrFocusId = mIconsLayout.getChildCount() - 1;
                                    } else {
                                        if (mCurrFocusView != null) {
                                            mCurrFocusView.setBorderColor(getResources().getColor(R.color.weixin_friend_name_color));
                                            mCurrFocusName.setTextColor(getResources().getColor(R.color.weixin_friend_name_color));
                                        }
                                        
                                        ++mCurrFocusId;
                                        mCurrFocusView = (CircleImageView) mIconsLayout.getChildAt(mCurrFocusId).findViewById(R.id.weixin_icon_view);
                                        mCurrFocusName = (TextView) mIconsLayout.getChildAt(mCurrFocusId).findViewById(R.id.weixin_icon_name);
                                        if (mCurrFocusView != null) {
                                            mCurrFocusView.setBorderColor(getResources().getColor(R.color.weixin_bind_focus_color));
                                            mCurrFocusName.setTextColor(getResources().getColor(R.color.weixin_bind_focus_color));
                                        }
                                    }
                                }
                            } else if (keyCode == KeyEvent.KEYCODE_ENTER
                                    || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                                // Enter or center opens the unbind dialog for the user tagged on
                                // the highlighted icon, after clearing the failure flag.
                                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                    if (mCurrFocusView != null) {
                                        mIsUnbindFail = false;
                                        WeixinUser user = (WeixinUser) mCurrFocusView.getTag();
                                        if (user != null) {
                                            showUnbindDialog(user);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Returns false for every key, so events such as Back still reach the default
                    // handling.
                    return false;
                }
            });
        }
        
    }
    
    /**
     * 发送消息,延迟处理任务
     * 
     * @param msg
     * @param delay
     */
    private void handleTask(int msg, long delay) {
        // Removing first means repeated calls replace a pending message of the same code instead
        // of queueing more; the delay is in milliseconds.
        mWorkHandler.removeMessages(msg);
        mWorkHandler.sendEmptyMessageDelayed(msg, delay);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // The flag is set before the check is queued, so the worker's broadcast condition already
        // sees the screen as showing.
        mIsShowWindow = true;
        handleTask(MSG_CHECK_BIND_STATUS, 0);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // On pause the last known bind state is always broadcast with isShowWeixinWindow set to
        // false, limited to receivers holding Launcher.BROADCAST_PERMISSION.
        mIsShowWindow = false;
        Intent intent = new Intent("intent.action.BIND_WEIXIN");
        intent.putExtra("isBindWeixin", mIsBind);
        intent.putExtra("isShowWeixinWindow", false);
        sendBroadcast(intent, Launcher.BROADCAST_PERMISSION);
    }
    
    /**
     * 注册接收广播
     */
    private void registerBindTransformReceiver() {
        mBindTransformReceiver = new BindTransformReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("intent.action.BIND_WEIXIN_TRANSFORM");

        registerReceiver(mBindTransformReceiver, intentFilter);
    }
    
    /**
     * 反注册接收广播
     */
    private void unregisterBindTransformReceiver() {
        // The null check lets onDestroy run even if the receiver was never registered.
        if (mBindTransformReceiver != null) {
            unregisterReceiver(mBindTransformReceiver);
        }
    }

    private View.OnClickListener mUserClickListener = new View.OnClickListener() {
        
        @Override
        public final void onClick(View v) {
            // The touch path: the user is read from the tag on the icon view inside the clicked
            // item.
            mIsUnbindFail = false;
            WeixinUser user = null;
            try {
                user = (WeixinUser) (v.findViewById(R.id.weixin_icon_view)).getTag();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (user != null) {
                showUnbindDialog(user);
            }
        }
    };
    
    /**
     * 显示取消绑定Dialog
     */
    private void showUnbindDialog(final WeixinUser user) {
        // One dialog is created and reused; its listeners are set again on each call, so OK acts
        // on the user passed this time.
        if (mUnBindDialog == null) {
            mUnBindDialog = new UnbindDialog(this);
        }
        
        mUnBindDialog.setOKeyListener(new View.OnClickListener() {
            
            @Override
            public final void onClick(View v) {

                // After a failed unbind, OK only closes the dialog and resets the flag.
                if (mIsUnbindFail) {
                    if (mUnBindDialog != null && mUnBindDialog.isShowing()) {
                        mUnBindDialog.dismiss();
                        mIsUnbindFail = false;
                    }
                    return;
                }

                // The dialog switches to its in-progress state while the unbind runs on the
                // worker; the result returns through MSG_END_UNBIND.
                mUnBindDialog.setUnbindingState();
                
                Message unbindMsg = SystemUtil.obtainMessage(MSG_START_UNBIND, user, 0);
                mWorkHandler.sendMessage(unbindMsg);
            }
            
        });
        
        mUnBindDialog.setCancelListener(new View.OnClickListener() {
            
            @Override
            public final void onClick(View v) {
                mUnBindDialog.dismiss();
            }
            
        });
        
        try {
            String name = user.nickName;
            // Longer nicknames keep their first MAX_NICKNAME_LENGHT characters and get ".."
            // appended; blank names pass through unchanged.
            if (!StringUtil.isBlank(name) && name.length() > UnbindDialog.MAX_NICKNAME_LENGHT) {
                name = name.substring(0, UnbindDialog.MAX_NICKNAME_LENGHT) + "..";
            }
            mUnBindDialog.setContent(getString(R.string.weixin_unbind_dialog_title), getString(R.string.weixin_unbind_dialog_info, name));
            // If the dialog is already open, only its content is updated.
            if (!mUnBindDialog.isShowing()) {
                mUnBindDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The receiver is removed first, so no broadcast can rebuild views while the activity is
        // being torn down.
        unregisterBindTransformReceiver();
        
        if (mUnBindDialog != null && mUnBindDialog.isShowing()) {
            mUnBindDialog.dismiss();
        }
        
        // Pending UI messages are dropped, so no worker result touches views after destroy.
        if (mUiHandler != null) {
            mUiHandler.removeCallbacksAndMessages(null);
        }
        
        if (mWorkHandler != null) {
            mWorkHandler.removeCallbacksAndMessages(null);
        }
        
        // quit drops queued work messages; a network call already running finishes, and its result
        // goes to a handler whose queue was cleared.
        if (mWorkThread != null) {
            mWorkThread.quit();
        }
    }
    
    /**
     * 预加载图片
     * 
     * @param adUrl
     */
    private void preloadAdImage(final String adUrl) {
        // Fetches the image into the disk cache on a separate thread, off the main thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Exceptions are caught and printed, so a failed download ends only this
                    // thread; the background stays on the bundled image until a later visit finds
                    // the cached bitmap.
                    ImageFetcher.getMetro(BindWeixinActivity.this).preloadImages(java.util.Collections.singletonList(adUrl));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
            }
            
        }).start();
    }
}
