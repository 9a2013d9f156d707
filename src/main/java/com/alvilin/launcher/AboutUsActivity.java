/*
 * Shows a two-page screen, contact information and upgrade status, switched by two header tabs or
 * by paging, and talks to a bound upgrade service through its AIDL interface. On creation it binds
 * the service, builds the pager and registers a receiver for download progress. When the service
 * connects, it clears the upgrade notification, fills the upgrade page if a newer version exists
 * and registers a callback whose events can raise a dialog. Upgrade details live in static fields
 * set by setUpgradeInfo, so a later instance of the screen can show the upgrade page and the
 * header badge before any connection. A handler message binds again and reschedules itself every
 * 3000 ms while mUpgradeService is null.
 */
package com.alvilin.launcher;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.Launcher;
import com.alvilin.common.activity.AlvilinActivity;
import com.alvilin.common.util.FileUtil;
import com.alvilin.common.util.Md5Util;
import com.alvilin.common.util.StringUtil;
import com.alvilin.datacenter.statistic.umeng.DataStatistics;
import com.alvilin.launcher.widget.NewIconTextView;
import com.alvilin.launcher.widget.UpgradeDialog;
import com.alvilin.upgrade.UpgradeCallback;
import com.alvilin.upgrade.UpgradeServiceInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AboutUsActivity extends AlvilinActivity {
    
    /**
     * The handler's only message: bind the upgrade service if no connection exists, then check
     * again later.
     */
    private static final int MSG_BIND_UPGRADE = 1;
    
    private List<TextView> mHeaderList;
    private NewIconTextView mRightHeader;
    private TextView mLeftHeader;
    private ViewPager mPager;
    private List<View> mViewList;
    private View mUpgradeView;
    /**
     * These three static fields are written only by setUpgradeInfo; sMd5 is what
     * checkDownloadSuccess compares the downloaded file against.
     */
    private static String sVersion;
    private static String sUpgradeInfo;
    private static String sMd5;
    private Button mOkButton;
    
    private UpgradeDialog mUpgradeDialog;
    
    /**
     * Static so they outlive this activity: initViewPager reads them to decide whether to show the
     * upgrade page and the header badge.
     */
    private static Boolean sHasUpgrade = false;
    private static Boolean sHasNoticed = false;
    
    /**
     * Id returned by registerCallback; -1 until a callback is registered, and onUpgradeStatus
     * drops events whose id does not match.
     */
    private static int sBindId = -1;
    private boolean mIsRealDisconnectUpgrade = false;
    
    protected UpgradeServiceInterface mUpgradeService;
    private ServiceConnection mUpgradeConnection = new ServiceConnection() {
        
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // With the reference cleared, the next MSG_BIND_UPGRADE sees no connection and binds
            // again.
            mUpgradeService = null;
            
            disconnectedUpgradeService();

            // While this flag is false, the disconnect is treated as unexpected and a rebind is
            // queued with no delay.
            if (!mIsRealDisconnectUpgrade) {
                // if disconnect unknow, rebind 0ms
                reBindUpgradeService(0);
            }
        }
        
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            mUpgradeService = UpgradeServiceInterface.Stub.asInterface(service);
            
            // Runs before the callback is registered, so the current state is read from the
            // service first and later changes arrive through onUpgradeStatus.
            onBindUpgradeService();

            if (mUpgradeService != null) {
                try {
                    // The returned id is kept so that onUpgradeStatus can match incoming events
                    // against it.
                    sBindId = mUpgradeService.registerCallback(mUpgradeCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    
    private UpgradeCallback.Stub mUpgradeCallback = new UpgradeCallback.Stub() {
        
        @Override
        public void onUpgradeStatus(int id, final String version, final String upgradeInfo, boolean notify,
                String md5) throws RemoteException {
            
            // Accepts an event only when a callback is registered and the ids match: with sBindId
            // 3, an event with id 3 passes; with sBindId -1 nothing passes.
            if (sBindId > 0 && sBindId == id) {
                if (notify) {
                    // This callback runs on a binder thread, so the dialog is posted to the UI
                    // thread, while notifyUpgrade below runs on the binder thread directly.
                    runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            showUpgradeDialog(version, upgradeInfo);
                        }
                    });
                }
                
                // Runs whether notify is true or false, so the static upgrade info is updated even
                // when no dialog is shown.
                notifyUpgrade(version, upgradeInfo, md5);
            }
        }
    };

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_BIND_UPGRADE: {
                // Once connected, no further message is sent, which ends the retry loop.
                if (mUpgradeService == null) {
                    bindUpgradeService();

                    // Reschedules the same check in 3000 ms; reBindUpgradeService removes any
                    // pending copy first, so at most one is queued.
                    reBindUpgradeService(3000);
                }
            }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Posts the upgrade notification with state true, then stores the info; both share one try, so
     * an exception from the notification call skips setUpgradeInfo.
     */
    private void notifyUpgrade(String version, String upgradeInfo, String md5) {
        try {
            Bundle bundle = new Bundle();
            bundle.putBoolean("state", true);
            if (mBackendService != null) {
                mBackendService.sendNotification("doule.intent.action.UPGRADE_NOTIFICATION", bundle);
            }
            setUpgradeInfo(version, upgradeInfo, md5);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void showUpgradeDialog(String version, String upgradeInfo) {
        try {
            // The dialog is created once and reused; each call overwrites its title, text and
            // listeners.
            if (mUpgradeDialog == null) {
                mUpgradeDialog = new UpgradeDialog(AboutUsActivity.this);
            }
            
            // The version string is formatted into the title resource.
            mUpgradeDialog.setDialogTitle(getResources().getString(R.string.upgrade_has_new_version,
                    version));
            mUpgradeDialog.setInfo(upgradeInfo);
            mUpgradeDialog.setOkeyButtonTitle(R.string.upgrade_now);
            mUpgradeDialog.setCancelButtonTitle(R.string.upgrade_a_week_late);
            
            // The first listener starts the upgrade, clears the upgrade notification and marks it
            // noticed. The second listener only cancels the upgrade (the service records the time,
            // so the next prompt waits a week) and dismisses.
            mUpgradeDialog.setOkeyAndCancelListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    try {
                        if (mUpgradeService != null) {
                            mUpgradeService.startUpgrade();
                        }
                        
                        // Dismisses whether or not the service was connected when the button was
                        // pressed.
                        mUpgradeDialog.dismiss();
                        
                        List<String> notifications = new ArrayList<String>();
                        notifications.add("doule.intent.action.UPGRADE_NOTIFICATION");

                        try {
                            if (mBackendService != null) {
                                mBackendService.cancelNotifications(notifications);
                            }

                            // Reached only if cancelNotifications did not throw.
                            setHasNoticed(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    try {
                        if (mUpgradeService != null) {
                            mUpgradeService.cancelUpgrade();
                        }
                        mUpgradeDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            mUpgradeDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removing pending messages first keeps repeated calls from stacking; the null check matters
     * because onDestroy sets mHandler to null.
     */
    private void reBindUpgradeService(int delay) {
        if (mHandler != null) {
            mHandler.removeMessages(MSG_BIND_UPGRADE);
            mHandler.sendEmptyMessageDelayed(MSG_BIND_UPGRADE, delay);
        }
    }

    /**
     * Created in initDownloadReceiver and unregistered in onDestroy.
     */
    private BroadcastReceiver mReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher_aboutus_layout);
        
        // Binds at once. The delayed message sent below is a fallback that starts the 3000 ms
        // retry loop if no connection has arrived after 5000 ms.
        bindUpgradeService();

        // initTextView must run before initViewPager, which reads mRightHeader, and before
        // setHeadColor, which walks mHeaderList.
        initTextView();
        initViewPager();
        setHeadColor(0);
        initDownloadReceiver();

        // The fallback check 5000 ms after binding; if the connection has arrived by then, the
        // handler does nothing more.
        mHandler.sendEmptyMessageDelayed(MSG_BIND_UPGRADE, 5000);
    }
    
    /**
     * Updates mOkButton on download progress; that button is assigned only in showUpgradeLayout,
     * so broadcasts arriving before the upgrade page is shown are ignored.
     */
    private void initDownloadReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("doule.intent.action.APK_DOWNLOAD_PROGRESS_CHANGE");
        filter.addAction("doule.intent.action.REMOVE_PROGRESS_CHANGE");
        
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (mOkButton != null) {
                    if ("doule.intent.action.APK_DOWNLOAD_PROGRESS_CHANGE".equals(action)) {
                        // The progress extra is formatted into the button text and the button
                        // stops accepting clicks until the remove action restores the install
                        // label.
                        String progress = intent.getStringExtra("progress");
                        mOkButton.setText(getResources().getString(R.string.download_progress, progress));
                        mOkButton.setClickable(false);
                    } else if ("doule.intent.action.REMOVE_PROGRESS_CHANGE".equals(action)) {
                        mOkButton.setText(getResources().getString(R.string.aboutus_install_now));
                        mOkButton.setClickable(true);
                    }
                }
            }
        };

        registerReceiver(mReceiver, filter);
    }

    /**
     * Called from onServiceConnected: clears any pending upgrade notification, then asks the
     * service for a new version and fills the upgrade page with its info.
     */
    @Override
    protected void onBindUpgradeService() {
        List<String> notifications = new ArrayList<String>();
        notifications.add("doule.intent.action.UPGRADE_NOTIFICATION");
        try {
            if (mBackendService != null) {
                mBackendService.cancelNotifications(notifications);
            }
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }

        try {
            if (mUpgradeService != null) {
                if (mUpgradeService.hasNewVersion()) {
                    Map<String, String> info = mUpgradeService.getUpgradeInfo();
                    // Goes through setUpgradeInfo so the static fields, and thus later instances
                    // of the screen, see the same version, text and MD5.
                    setUpgradeInfo(info.get("version"), info.get("upgradeInfo"), info.get("md5"));
                    showUpgradeLayout();
                }

                // When no download is running and the saved file's MD5 matches, the button offers
                // installation; this needs mOkButton to have been set by showUpgradeLayout.
                if (!mUpgradeService.isUpgrading() && checkDownloadSuccess()) {
                    mOkButton.setText(getResources().getString(R.string.aboutus_install_now));
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void bindUpgradeService() {
        Intent intent = new Intent("doule.intent.action.MEDIATUBE.UPGRADESERVER");
        // Setting the package limits the intent to a service inside this application.
        intent.setPackage(getPackageName());

        bindService(intent, mUpgradeConnection, Context.BIND_AUTO_CREATE);
    }
    
    private void unbindUpgradeService() {
        try {
            // Unregisters only while connected. The binding itself is released in any case.
            if (mUpgradeService != null) {
                mUpgradeService.unregisterCallback(mUpgradeCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Runs even when unregistering failed, in its own try, so the binding is released.
            unbindService(mUpgradeConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // Paired with onEventEnd in onPause to time how long the screen is in front.
        DataStatistics.onEventBegin(this, "event_contact_us");
    }

    @Override
    protected void onPause() {
        super.onPause();

        DataStatistics.onEventEnd(this, "event_contact_us");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(mReceiver);

        // Dropping pending messages and the handler reference stops the rebind loop;
        // reBindUpgradeService checks for null.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;

        unbindUpgradeService();
    }
    
    /**
     * Tab 0 and tab 1 map to pager pages 0 and 1, which is also the order of mHeaderList.
     */
    private void initTextView() {
        mLeftHeader = (TextView) findViewById(R.id.contact_us_text);
        mRightHeader = (NewIconTextView) findViewById(R.id.upgrade_text);
        mLeftHeader.setOnClickListener(new TabClickListener(0));
        mRightHeader.setOnClickListener(new TabClickListener(1));
        mHeaderList = new ArrayList<TextView>();
        mHeaderList.add(mLeftHeader);
        mHeaderList.add(mRightHeader);
    }
    
    private void initViewPager() {
        mPager = (ViewPager) findViewById(R.id.upgrade_viewpager);
        mViewList = new ArrayList<View>();
        LayoutInflater inflater = getLayoutInflater();
        // Page 0 is the contact page; page 1, the upgrade view, is added after its content is
        // decided.
        mViewList.add(inflater.inflate(R.layout.launcher_contact_us_layout, null));
        
        mUpgradeView = inflater.inflate(R.layout.launcher_upgrade_layout, null);

        // Upgrade info stored by an earlier screen or callback shows the upgrade page at once; the
        // badge appears only if the user has not yet seen it.
        if (sHasUpgrade == true) {
            if (sHasNoticed == false) {
                mRightHeader.setHasNotification(true);
            }
            showUpgradeLayout();
        } else {
            // With no known upgrade, the page shows the running version instead.
            TextView versionInfo = (TextView) mUpgradeView.findViewById(R.id.version);
            versionInfo.setText(getResources().getString(R.string.aboutup_version_info,
                    Launcher.versionName));
        }
        
        mViewList.add(mUpgradeView);
        PagerAdapter pagerAdapter = new PagerViewAdapter(mViewList);
        
        mPager.setAdapter(pagerAdapter);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            
            @Override
            public void onPageSelected(int position) {
                setHeadColor(position);
                // Opening the upgrade page counts as seeing the upgrade: the static flag is set
                // and the badge cleared.
                if (mHeaderList.get(position) == mRightHeader) {
                    sHasNoticed = true;
                    mRightHeader.setHasNotification(false);
                    mRightHeader.invalidate();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            
            @Override
            public void onPageScrollStateChanged(int state) {
                
            }
        });
        mPager.setCurrentItem(0);
    }
    
    /**
     * Can run more than once, from initViewPager and again from onBindUpgradeService; each run
     * looks up the views again and replaces the listeners.
     */
    private void showUpgradeLayout() {

        View scrollView = mUpgradeView.findViewById(R.id.scroll_view);
        // The scroll view holds the focus, so Enter and centre key presses are passed on to the OK
        // button as its own down and up events.
        scrollView.setOnKeyListener(new View.OnKeyListener() {
            
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    switch (event.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        return mOkButton.onKeyDown(keyCode, event);

                    case KeyEvent.ACTION_UP:
                        return mOkButton.onKeyUp(keyCode, event);
                    }
                }
                // Any other key, or other actions of these keys, is left to default handling.
                return false;
            }
        });

        mUpgradeView.findViewById(R.id.noUpgradeText).setVisibility(View.GONE);
        mUpgradeView.findViewById(R.id.version).setVisibility(View.GONE);

        mUpgradeView.findViewById(R.id.upgrade_layout).setVisibility(View.VISIBLE);

        TextView title = (TextView) mUpgradeView.findViewById(R.id.title);
        // Reads the static sVersion and sUpgradeInfo, so setUpgradeInfo must have run first for
        // real values to appear.
        title.setText(getResources().getString(R.string.aboutus_upgrade_title, sVersion));

        TextView info = (TextView) mUpgradeView.findViewById(R.id.info);
        info.setText(sUpgradeInfo);

        mOkButton = (Button) mUpgradeView.findViewById(R.id.okey_button);
        mOkButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    if (mUpgradeService != null) {
                        mUpgradeService.startUpgrade();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Looks for the downloaded APK first in the app folder on external storage, then in internal
     * files, and reports true only if the file found has an MD5 equal to sMd5.
     */
    private boolean checkDownloadSuccess() {
        File saveFile = null;
        String saveFilePath = null;

        // The external path is built only when storage is mounted and FileUtil reports enough
        // space.
        if (FileUtil.hasEnoughExternalSpace(1L) && FileUtil.isExternalStorageMounted()) {
            saveFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                    + getApplication().getPackageName() + "/cache/alvilin_livevideo.apk";
        }
        
        if (!StringUtil.isBlank(saveFilePath)) {
            saveFile = new File(saveFilePath);
        }

        // Falls back to the internal file when no external path was built or no file exists there.
        if ((saveFile == null) || !saveFile.exists()) {
            if (FileUtil.hasEnoughInternalSpace(this, 1L)) {
                saveFilePath = getFilesDir().getAbsolutePath() + "/alvilin_temp.apk";
                if (!StringUtil.isBlank(saveFilePath)) {
                    saveFile = new File(saveFilePath);
                }
            }
        }

        if ((saveFile != null) && saveFile.exists()) {
            String md5 = Md5Util.md5File(saveFile);

            // Compared ignoring case; a null sMd5 makes equalsIgnoreCase return false.
            return md5.equalsIgnoreCase(sMd5);
        }

        return false;
    }
    
    /**
     * Serves a fixed list of views; each view is its own page key, so isViewFromObject is a plain
     * identity check.
     */
    final class PagerViewAdapter extends PagerAdapter {
        
        public List<View> views;
        
        public PagerViewAdapter(List<View> views) {
            this.views = views;
        }
        
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(views.get(position));
        }
        
        @Override
        public int getCount() {
            return views.size();
        }
        
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(views.get(position), 0);
            return views.get(position);
        }
        
        @Override
        public boolean isViewFromObject(View container, Object object) {
            return container == object;
        }
    }

    /**
     * Moves the pager to a fixed page; the page change listener then recolours the headers.
     */
    final class TabClickListener implements View.OnClickListener {
        
        private int position = 0;
        
        public TabClickListener(int position) {
            this.position = position;
        }
        
        @Override
        public void onClick(View v) {
            mPager.setCurrentItem(position);
        }
    }
    
    /**
     * position indexes mHeaderList and must be 0 or 1. Every header is reset to white_4 first, so
     * only one header is ever green (white while it has the focus, on the focus's blue).
     */
    private void setHeadColor(int position) {
        for (TextView head : mHeaderList) {
            head.setTextColor(getResources().getColor(R.color.white_4));
        }
        TextView whichHead = mHeaderList.get(position);
        whichHead.setTextColor(getResources().getColorStateList(R.color.aboutus_text));
    }

    /**
     * Public and static, so the dialog's OK listener and other callers can mark the upgrade as
     * seen without an instance.
     */
    public static void setHasNoticed(Boolean hasNoticed) {
        sHasNoticed = hasNoticed;
    }

    public static void setUpgradeInfo(String version, String upgradeInfo, String md5) {
        sHasUpgrade = true;
        // New upgrade info resets the noticed flag, so the badge shows again for a newer version.
        sHasNoticed = false;
        sVersion = version;
        sUpgradeInfo = upgradeInfo;
        sMd5 = md5;
    }
}
