/*
 * Drives a screen that captures and uploads logcat output through the backend service inherited
 * from AlvilinActivity. When the service binds, a binder callback is registered. The service then
 * pushes messages, recording time, upload results and state changes, and each one is posted to the
 * UI thread. onLevel feeds refreshView, which stores the state in mCurrentState and relabels or
 * disables the single button. onClick reads the same field to decide whether to start or stop the
 * capture. The callback is unregistered when the service unbinds.
 */
package com.alvilin.launcher;

import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.backend.CatchLogcatCallback;
import com.alvilin.backend.cache.LogcatManager;
import com.alvilin.common.activity.AlvilinActivity;
import com.alvilin.common.widget.LoadText;
import com.alvilin.common.widget.ScaleTextView;

public class SendLogActivity extends AlvilinActivity implements View.OnClickListener {
	private static final String TAG = "SendLogActivity";
	
	private TextView mPromptView;
	private View mButton;
    private TextView mButtonContent;
    private LoadText mButtonTail;
    private TextView mUploadTips;
	private ScaleTextView modelTextView;

	/**
	 * Starts at STATE_IDLE so that the first click starts a capture even before the service has
	 * reported any state.
	 */
	private int mCurrentState = LogcatManager.STATE_IDLE;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.logcat_upload_layout);
		
		mPromptView = (TextView)findViewById(R.id.log_content);
        mButton = findViewById(R.id.button);
        mButtonContent = (TextView)findViewById(R.id.button_content);
        mButtonTail = (LoadText)findViewById(R.id.button_tail);
        mUploadTips = (TextView)findViewById(R.id.upload_tips);
        modelTextView = (ScaleTextView) findViewById(R.id.model_textview);
        mButton.setOnClickListener(this);
        
        // Shows the device model and the Android release, joined by an underscore, inside the
        // label.
        modelTextView.setText("(设备型号：" + Build.MODEL+"_"+Build.VERSION.RELEASE+")");
	}
	
	/**
	 * An AIDL stub, so its methods run on binder threads; each one copies its arguments into
	 * finals and posts the view update with runOnUiThread.
	 */
	private CatchLogcatCallback mCallback = new CatchLogcatCallback.Stub() {

        @Override
        public void onMessage(String message) throws RemoteException {
            final String fMsg = message;
            runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    mPromptView.setText(fMsg);
                }
            });
        }

        @Override
        public void onLevel(int level) throws RemoteException {
            final int fLevel = level;
            runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    refreshView(fLevel);
                }
            });
        }

        @Override
        public void onRecordingTime(String elapsedTime) throws RemoteException {
            final String fElapsedTime = elapsedTime;
            runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    mPromptView.setText(getResources().getString(R.string.logcat_recording, fElapsedTime));
                }
            });
        }

        // On success the message is formatted into the finish string and the upload tips are
        // shown; on failure a fixed failure string replaces the prompt.
        @Override
        public void onMessageFlagged(String msg, boolean success) throws RemoteException {
            final String fMsg = msg;
            final boolean fSuccess = success;
            runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    if (fSuccess) {
                        mPromptView.setText(getResources().getString(R.string.logcat_file_upload_finish, fMsg));
                        mUploadTips.setVisibility(View.VISIBLE);
                    } else {
                        mPromptView.setText(R.string.logcat_file_upload_fail);
                    }
                }
            });
        }
	};
	
	@Override
	public void onClick(View v) {
	    try {
	        // Idle, finished and try-again all start a new capture, and reading stops it. Saving
	        // and uploading fall to default, and the button is also disabled in those states.
	        // Remote failures are printed and ignored.
	        switch (mCurrentState) {
                case LogcatManager.STATE_IDLE:
                case LogcatManager.STATE_FINISH:
                case LogcatManager.STATE_TRY_AGAIN:
                    if (mBackendService != null) {
                        mBackendService.startLogcat();
                    }
                    break;
                case LogcatManager.STATE_READING:
                    if (mBackendService != null) {
                        mBackendService.stopLogcat();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Each state sets the button label, the LoadText tail and whether the button is enabled; the
	 * tail's second argument is true only while uploading. The prompt is cleared on idle and
	 * saving, and try-again shows a disk-shortage message.
	 */
	private void refreshView(int newState) {
        mCurrentState = newState;
        switch (mCurrentState) {
            case LogcatManager.STATE_IDLE:
                disableButton(false);
                mButtonContent.setText(R.string.logcat_save);
                mButtonTail.setText("", false);
                mPromptView.setText("");
                break;
            case LogcatManager.STATE_READING:
                disableButton(false);
                mButtonContent.setText(R.string.logcat_upload);
                mButtonTail.setText("", false);
                // Hides tips left visible by an earlier successful upload.
                mUploadTips.setVisibility(View.GONE);
                break;
            case LogcatManager.STATE_SAVING:
                mPromptView.setText("");
                disableButton(true);
                break;
            case LogcatManager.STATE_UPLOADING:
                mButtonContent.setText(R.string.logcat_uploading);
                mButtonTail.setText("", true);
                disableButton(true);
                break;
            case LogcatManager.STATE_FINISH:
                disableButton(false);
                mButtonContent.setText(R.string.logcat_save);
                mButtonTail.setText("", false);
                break;
            case LogcatManager.STATE_TRY_AGAIN:
                disableButton(false);
                mButtonContent.setText(R.string.logcat_save);
                mButtonTail.setText("", false);
                mPromptView.setText(R.string.logcat_disk_shortage);
                break;
            default:
                break;
        }
    }

    /**
     * Disabling removes both focus and clicks; enabling also requests focus, so the button is
     * ready for the next press.
     */
    private void disableButton(boolean disable) {
        if (disable) {
            mButton.setFocusable(false);
            mButton.setClickable(false);
        } else {
            mButton.setFocusable(true);
            mButton.setClickable(true);
            mButton.requestFocus();
        }
    }

	/**
	 * Does nothing when no service is bound; remote errors are printed.
	 */
	private void registerCallback() {
        try {
            if (mBackendService != null)
                mBackendService.registerLogcatCallback(mCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void unregisterCallback() {
        try {
            if (mBackendService != null)
                mBackendService.unregisterLogcatCallback(mCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Hook from AlvilinActivity; registering here ties the callback's lifetime to the binding,
     * paired with unregisterCallback in onUnbindBackendService.
     */
    @Override
    protected void onBindBackendService() {
        registerCallback();
    }
    
    @Override
    protected void onUnbindBackendService() {
        unregisterCallback();
    }
    

}
