/*
 * Shows an account pairing pincode with a countdown and polls for the bind result on a background
 * HandlerThread. The first pincode and lifetime come from the hosting BindAccountActivity.
 * mHandler ticks the countdown each second and, when it runs out, has WorkHandler fetch a new code
 * and lifetime, which come back through mPincode and mTimerCounter before the count restarts.
 * WorkHandler also checks the bind status 10 seconds after a code is shown and then every 5
 * seconds; on success mHandler broadcasts ACTION_CHANGE_BIND_STATUS_FRAME. onCreateView builds the
 * worker before initView queues work on it, and onDestroy stops both queues and the thread.
 */
package com.alvilin.launcher.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.api.AccountApi;
import com.alvilin.common.config.AppSettings;
import com.alvilin.common.util.StringUtil;
import com.alvilin.launcher.BindAccountActivity;

public class ParingFragment extends Fragment {
    
    private final static String TAG = "ParingFragment";
    
    /**
     * Messages 1 and 4 are handled on the worker thread by WorkHandler; 2, 3 and 5 are handled by
     * mHandler.
     */
    private final static int MSG_GET_PINCODE = 1;
    private final static int MSG_UPDATE_PINCODE = 2;
    private final static int MSG_UPDATE_TIMER = 3;
    private final static int MSG_CHECK_BIND_STATUS = 4;
    private final static int MSG_UPDATE_BIND_STATUS = 5;
    
    private Context mContext;
    private TextView mPincodeView;
    private String mPincode;
    private int mTimerCounter;
    private TextView mTimerView;
    private TextView mNetworkUrlText;
    private String mInvalidTimer;
    private WorkHandler mWorkHandler;
    private HandlerThread mWorkThread;
    /**
     * Bound to the looper of the thread that creates the fragment; it updates the views and drives
     * the countdown.
     */
    private Handler mHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_UPDATE_PINCODE:
            	Log.v(TAG, "handle MSG_UPDATE_PINCODE message, pincode: " + mPincode);
            	mPincodeView.setText(mPincode);
            	// A new pincode restarts the countdown at once, and that first tick lowers the
            	// fresh counter by one.
            	mHandler.sendEmptyMessage(MSG_UPDATE_TIMER);
            	break;
            case MSG_UPDATE_TIMER:
            	// The decrement comes before the check, so a counter of 3 shows 2 at once, 1 a
            	// second later, and the next tick requests a new pincode. Pending bind checks are
            	// dropped until a fresh code is in place.
            	mTimerCounter--;
            	if (mTimerCounter <= 0) {
            		mWorkHandler.removeMessages(MSG_CHECK_BIND_STATUS);
                    // get pincode again
                    mWorkHandler.sendEmptyMessage(MSG_GET_PINCODE);
                } else {
                    mTimerView.setText(String.format(mInvalidTimer, mTimerCounter));
                    mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIMER, 1000);
                }
            	break;
            case MSG_UPDATE_BIND_STATUS:
            	Log.v(TAG, "handle MSG_UPDATE_BIND_STATUS message");
            	// Polling has already stopped here, because the worker does not reschedule once
            	// the account is bound.
            	Intent intent = new Intent(BindAccountActivity.ACTION_CHANGE_BIND_STATUS_FRAME);
            	mContext.sendBroadcast(intent);
            	break;
            default:
            	Log.w(TAG, "unknown message: " + msg.what);
            	break;
            }
        }
    };
    
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.layout_frag_paring, null, false);
        // When the view is recreated on the same fragment, the old worker's queue is cleared and
        // its thread quit, so only one poller runs.
        if (mWorkThread != null) {
            mWorkHandler.removeCallbacksAndMessages(null);
            mWorkThread.quit();
        }
        mWorkThread = new HandlerThread("WorkThread");
        mWorkThread.start();
        mWorkHandler = new WorkHandler(mWorkThread.getLooper());
        // initView posts to mWorkHandler, so the worker must exist first.
        initView(v);
        return v;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing both queues and quitting the thread stops the countdown, pincode fetches and
        // bind polling once the fragment is destroyed.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mWorkHandler != null) {
            mWorkHandler.removeCallbacksAndMessages(null);
        }
        if (mWorkThread != null) {
            mWorkThread.quit();
        }
    }
    
    private void initView(View rootView) {
        // The host is cast to BindAccountActivity, which supplies the first pincode and its
        // lifetime.
        mContext = getActivity();
        mPincodeView = (TextView) rootView.findViewById(R.id.pincode);
        mNetworkUrlText = (TextView) rootView.findViewById(R.id.network_url);
        if (!StringUtil.isBlank(AppSettings.accountNetworkUrl)) {
        	mNetworkUrlText.setText(AppSettings.accountNetworkUrl);
        }
        mPincodeView.setText(((BindAccountActivity)mContext).getPincode());
        mTimerCounter = ((BindAccountActivity)mContext).getValidTime();
        mInvalidTimer = getResources().getString(R.string.invalidate_timer);
        mTimerView = (TextView) rootView.findViewById(R.id.timer);
        mTimerView.setText(String.format(mInvalidTimer, mTimerCounter));
        // The countdown starts immediately; the first bind check waits 10 seconds.
        mHandler.sendEmptyMessage(MSG_UPDATE_TIMER);
        mWorkHandler.sendEmptyMessageDelayed(MSG_CHECK_BIND_STATUS, 10 * 1000);
    }
    
    private final class WorkHandler extends Handler {
    	
    	public WorkHandler(Looper looper) {
    		super(looper);
    	}
    	
    	@Override
    	public final void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_GET_PINCODE:
            	String pincode = AccountApi.getPinCode(mContext);
            	if (StringUtil.isBlank(pincode)) {
            		// A blank reply is retried after ACCESS_INTERVAL; the countdown stays stopped
            		// until a code arrives.
            		mWorkHandler.sendEmptyMessageDelayed(MSG_GET_PINCODE, BindAccountActivity.ACCESS_INTERVAL);
            	} else {
            		// response is "pincode,validSeconds"
            		String[] splits = pincode.split(",");
            		// For example, a reply of 4821,300 gives pincode 4821 and 300 seconds; fewer
            		// than two parts or a blank part is retried later.
            		if (splits != null && splits.length >= 2
            				&& !StringUtil.isBlank(splits[0]) && !StringUtil.isBlank(splits[1])) {
	            		mPincode = splits[0];
		        		try {
		        			mTimerCounter = Integer.parseInt(splits[1]);
		        		} catch (NumberFormatException e) {
		        			mWorkHandler.sendEmptyMessageDelayed(MSG_GET_PINCODE, BindAccountActivity.ACCESS_INTERVAL);
		        			// Leaves the switch without showing a new code.
		        			break;
		        		}
		        		// A negative lifetime becomes MAX_VALIDATE_TIME; zero is kept, so the
		        		// first tick requests a new code again.
		        		if (mTimerCounter < 0) {
		        			mTimerCounter = BindAccountActivity.MAX_VALIDATE_TIME;
		        		}
		        		// mPincode and mTimerCounter are written here on the worker thread and
		        		// read by mHandler when MSG_UPDATE_PINCODE arrives.
		        		mHandler.sendEmptyMessage(MSG_UPDATE_PINCODE);
		        		mWorkHandler.sendEmptyMessageDelayed(MSG_CHECK_BIND_STATUS, 10 * 1000);
            		} else {
            			mWorkHandler.sendEmptyMessageDelayed(MSG_GET_PINCODE, BindAccountActivity.ACCESS_INTERVAL);
            		}
            	}
            	break;
            case MSG_CHECK_BIND_STATUS:
            	// Repeats every 5 seconds until the account is bound; the first bound result hands
            	// off to the UI handler and stops polling.
            	AccountApi.checkBind(mContext);
            	if (AccountApi.isBoundWithServer(mContext)) {
            		mHandler.sendEmptyMessage(MSG_UPDATE_BIND_STATUS);
            	} else {
            		mWorkHandler.sendEmptyMessageDelayed(MSG_CHECK_BIND_STATUS, 5 * 1000);
            	}
            	break;
            default:
            	Log.w(TAG, "unknown message: " + msg.what);
            	break;
            }
    	}
    	
    }
}
