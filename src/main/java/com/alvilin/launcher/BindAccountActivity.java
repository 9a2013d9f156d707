/*
 * Runs device account binding: a background HandlerThread asks whether the device is bound and,
 * from the answer, the screen shows either an account status fragment or a pairing fragment with a
 * pincode. The worker never touches the UI itself; it sends broadcasts that this activity's own
 * receiver handles on the main thread, and a GET_PINCODE broadcast sends work back to the worker.
 * The receiver is registered in onStart and unregistered in onStop, where the worker thread is
 * also quit; a later onStart builds a new thread. Failed pincode fetches are retried every 3000 ms
 * up to five times, after which an error prompt replaces the loading indicator.
 */
package com.alvilin.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.activity.AlvilinActivity;
import com.alvilin.common.api.AccountApi;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.widget.LoadIcon;
import com.alvilin.datacenter.statistic.umeng.DataStatistics;
import com.alvilin.launcher.widget.AccountStatusFragment;
import com.alvilin.launcher.widget.ParingFragment;
import com.umeng.analytics.MobclickAgent;

public class BindAccountActivity extends AlvilinActivity {

    public static final String ACTION_CHANGE_PARING_FRAME = "intent.action.CHANGE_PARING_FRAME";

    public static final String ACTION_CHANGE_BIND_STATUS_FRAME = "intent.action.CHANGE_BIND_STATUS_FRAME";

    public static final String ACTION_GET_PINCODE = "intent.action.CHANGE_GET_PINCODE";

    /**
     * Delay in milliseconds between pincode retries.
     */
    public static final int ACCESS_INTERVAL = 3000;

    /**
     * After this many scheduled retries, the next failure shows the error prompt instead.
     */
    private static final int MAX_TRY_COUNT = 5;

    private static final int MSG_GET_PINCODE = 1;

    private static final int MSG_CHECK_BIND_STATUS = 2;

    private static final String TAG = "BindAccountActivity";

    /**
     * Fallback validity in seconds, used when the server reports a negative time.
     */
    public static final int MAX_VALIDATE_TIME = 300;

    private LoadIcon mLoading;

    private TextView mPrompt;

    private String mPincode;

    /**
     * Pincode validity in seconds, parsed from the second field of the pincode reply.
     */
    private int mTimerCounter;

    private BroadcastReceiver mReceiver;

    private HandlerThread mWorkThread;

    private WorkHandler mWorkHandler;

    private boolean mIsFirstStart = true;

    /**
     * get paring pincode
     * 
     * @return paring pincode. if not exist return null
     */
    public String getPincode() {
        return mPincode;
    }

    /**
     * get paring pincode valid time(second)
     * 
     * @return paring pincode valid time(second)
     */
    public int getValidTime() {
        return mTimerCounter;
    }

    private final class WorkHandler extends Handler {

        public WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_CHECK_BIND_STATUS: {
                boolean isBound = false;
                // When AccountApi.isBoundWithServer is true, the device counts as bound when
                // checkBindStatus returns false; otherwise checkBind's result is used as is.
                if (AccountApi.isBoundWithServer(BindAccountActivity.this)) {
                    isBound = !AccountApi.checkBindStatus(BindAccountActivity.this);
                } else {
                    isBound = AccountApi.checkBind(BindAccountActivity.this);
                }

                if (isBound) {
                    // Broadcasts rather than touching the UI, because this runs on the worker
                    // thread.
                    sendBroadcast(new Intent(ACTION_CHANGE_BIND_STATUS_FRAME));
                } else {
                    sendBroadcast(new Intent(ACTION_GET_PINCODE));
                }
            }
                break;

            case MSG_GET_PINCODE: {
                String uuid = AccountApi.getDeviceParams(BindAccountActivity.this);
                // A uuid is fetched from the server first when none is stored, before asking for
                // the pincode.
                if (StringUtil.isBlank(uuid)) {
                    AccountApi.getUuidFromServer(BindAccountActivity.this);
                }

                String paring_info = AccountApi.getPinCode(BindAccountActivity.this);

                if (StringUtil.isBlank(paring_info)) {
                    tryGetPinCode();
                } else {
                    // The reply must be "pincode,seconds" with both parts non-blank: "1234,120"
                    // gives pincode 1234 and 120 seconds; "1234,-1" gives 300 seconds; "1234"
                    // alone triggers a retry.
                    String[] infos = paring_info.split(",");
                    if ((infos == null) || (infos.length < 2) || StringUtil.isBlank(infos[0])
                            || StringUtil.isBlank(infos[1])) {
                        tryGetPinCode();
                    } else {
                        mPincode = infos[0];
                        mTimerCounter = Integer.parseInt(infos[1]);
                        if (mTimerCounter < 0) {
                            mTimerCounter = MAX_VALIDATE_TIME;
                        }
                        sendBroadcast(new Intent(ACTION_CHANGE_PARING_FRAME));

                        // A success resets the retry budget and hides any earlier error prompt.
                        mRetryCount = 0;
                        showPrompt(false);
                    }
                }
            }
                break;
            default:
                Log.w(TAG, "unknown message: " + msg.what);
                break;
            }
        }
    }

    /**
     * Removes a pending message of the same kind first, so each kind has at most one queued.
     */
    private void handleTask(int msg, long delayMillis) {
        mWorkHandler.removeMessages(msg);
        mWorkHandler.sendEmptyMessageDelayed(msg, delayMillis);
        Log.i(TAG, "handle message:" + getMessage(msg) + " delay:" + delayMillis);
    }

    private String getMessage(int msg) {
        String str = "MSG_UNKNOW";
        switch (msg) {
        case MSG_GET_PINCODE:
            str = "MSG_GET_PINCODE";
            break;
        case MSG_CHECK_BIND_STATUS:
            str = "MSG_CHECK_BIND_STATUS";
            break;
        }

        return str;
    }

    private int mRetryCount;

    /**
     * Counts failures: calls 1 to 5 schedule another fetch 3000 ms later, the sixth shows the
     * error, so at most six fetches run before giving up.
     */
    private void tryGetPinCode() {
        mRetryCount++;

        if (mRetryCount <= MAX_TRY_COUNT) {
            handleTask(MSG_GET_PINCODE, ACCESS_INTERVAL);
        } else {
            showPrompt(true);
        }
    }

    /**
     * Called from the worker thread, so view changes are posted to the UI thread.
     */
    private void showPrompt(final boolean error) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (error) {
                    mPrompt.setVisibility(View.VISIBLE);
                    if (mLoading.getVisibility() == View.VISIBLE) {
                        mLoading.hide();
                    }
                } else {
                    mPrompt.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initView must come first, since the loading indicator is shown below.
        initView();

        mWorkThread = new HandlerThread("WorkThread");
        mWorkThread.start();
        mWorkHandler = new WorkHandler(mWorkThread.getLooper());
        mLoading.show(getString(R.string.check_bind_status));
    }

    @Override
    protected void onStart() {
        super.onStart();

        registerReceiver(this);

        if (mIsFirstStart) {
            mIsFirstStart = false;
            // check bind status, once the receiver of its answer is registered
            handleTask(MSG_CHECK_BIND_STATUS, 0);
        } else {
            // the work thread was quit in onStop, start a new one
            mWorkThread = new HandlerThread("WorkThread");
            mWorkThread.start();
            mWorkHandler = new WorkHandler(mWorkThread.getLooper());

            // A visible loading indicator means no fragment was chosen yet, so pincode fetching
            // resumes; this call also uses up one retry.
            if (mLoading.getVisibility() == View.VISIBLE) {
                tryGetPinCode();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        MobclickAgent.onResume(this);

        DataStatistics.onEventBegin(this, "event_bind_account");
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);

        DataStatistics.onEventEnd(this, "event_bind_account");
    }

    @Override
    protected void onStop() {
        super.onStop();

        unregisterReceiver(this);

        // Pending work is dropped before the thread quits, so no stale message runs on the next
        // thread.
        if (mWorkHandler != null) {
            mWorkHandler.removeCallbacksAndMessages(null);
        }

        if (mWorkThread != null) {
            mWorkThread.quit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    private void initView() {
        setContentView(R.layout.layout_register);
        mLoading = (LoadIcon) findViewById(R.id.load);
        mPrompt = (TextView) findViewById(R.id.prompt);
    }

    /**
     * The context passed in is this activity; the same context must be given to
     * unregisterReceiver.
     */
    private void registerReceiver(final Context context) {
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();

                    if (action.equals(ACTION_CHANGE_BIND_STATUS_FRAME)) {
                        Log.v(TAG, "receive ACTION_CHANGE_BIND_STATUS_FRAME intent, "
                                + "change to status frame");
                        updateFragment(AccountStatusFragment.class.getName());
                    } else if (action.equals(ACTION_CHANGE_PARING_FRAME)) {
                        Log.v(TAG, "receive ACTION_CHANGE_PARING_FRAME intent, "
                                + "change to paring frame");
                        updateFragment(ParingFragment.class.getName());
                    } else if (action.equals(ACTION_GET_PINCODE)) {
                        Log.v(TAG, "receive ACTION_GET_PINCODE intent");
                        mLoading.show(getString(R.string.getting_pincode));
                        // Sent straight to the worker without delay, bypassing handleTask and its
                        // removal of pending duplicates.
                        mWorkHandler.sendEmptyMessage(MSG_GET_PINCODE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CHANGE_PARING_FRAME);
        filter.addAction(ACTION_CHANGE_BIND_STATUS_FRAME);
        filter.addAction(ACTION_GET_PINCODE);
        context.registerReceiver(mReceiver, filter);
    }

    private void unregisterReceiver(Context context) {
        if (mReceiver != null) {
            try {
                context.unregisterReceiver(mReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mReceiver = null;
        }
    }

    /**
     * Hides the loading indicator and swaps in the fragment named by the class name; if a fragment
     * with that tag already exists, nothing is replaced, so repeated broadcasts do not rebuild it.
     */
    private void updateFragment(String tag) {
        mLoading.hide();

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(tag);

        if (fragment == null) {
            fragment = Fragment.instantiate(BindAccountActivity.this, tag);
            fm.beginTransaction().replace(R.id.bind_account_frame, fragment, tag)
                    .setTransition(FragmentTransaction.TRANSIT_NONE).commit();
        }
    }
}
