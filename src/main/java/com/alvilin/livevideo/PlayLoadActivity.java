/*
 * Makes sure a program's details are available before running VideoActivity's own init. init looks
 * up the program id in TimedObjectCache and calls super.init() at once on a hit. On a miss, a
 * ProgramFetchTask fetches the program from VideoHttpApi using the category id from the intent.
 * The task shows a loading indicator only if the fetch outlasts DELAY_SHOW_LOADING, and delivers
 * its result no sooner than MIN_START_TIME ms after starting, using mMainHandler when the fetch
 * finishes early. A result with source groups is cached, its flags are cleared and super.init()
 * runs; any other result shows a notice.
 */
package com.alvilin.livevideo;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.alvilin.common.api.VideoHttpApi;
import com.alvilin.common.api.impl.error.ApiException;
import com.alvilin.common.api.impl.error.ParseException;
import com.alvilin.common.api.impl.error.ResponseException;
import com.alvilin.common.api.impl.types.VideoInfo;
import com.alvilin.common.notification.PushMessageHandler;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.common.widget.LoadingSpeed;
import com.alvilin.livevideo.support.TimedObjectCache;

import java.io.IOException;

public class PlayLoadActivity extends VideoActivity {

    private static final String TAG = "PlayLoadActivity";
    private TextView mEmptyResult;
    private long mStartTime = 0L;
    private LoadingSpeed mVideoLoading;

    private ProgramFetchTask mFetchTask;    
    /**
     * Message codes for mMainHandler. They only need to differ from each other.
     */
    private static final int MSG_UPDATE_PROGRAM = 12289;    
    private static final int MSG_SHOW_LOADING = 12290;
    /**
     * Both times are in milliseconds.
     */
    private static final int MIN_START_TIME = 100;
    private static final int DELAY_SHOW_LOADING = 2000;    
    
    private final Handler mMainHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {    		
    		switch(msg.what){
    		    case MSG_UPDATE_PROGRAM:
    		        updateProgramInfomation((VideoInfo)msg.obj);
    		        break;
    		    case MSG_SHOW_LOADING:
    		        // This message is queued by onPreExecute and removed by onPostExecute, so the
    		        // indicator appears only when the fetch takes longer than DELAY_SHOW_LOADING.
    		        mVideoLoading.show(false, -1, -1, true, 5000);
    		        break;
                default:
                    break;
    		}
    	}
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);	  	    
	}
	
	@Override
	protected void init() {
		// The inherited load flag is reset before deciding between the cache and a fetch.
		mIsLoadDone = false;		
        mVideoLoading=(LoadingSpeed)findViewById(R.id.layout_status);
        mVideoLoading.setCalculateMode(false);
        mVideoLoading.hide();
        mEmptyResult = (TextView)findViewById(R.id.empty_result);
        
        String id = getIntent().getStringExtra("intent.extra.PROGRAM_ID");
        TimedObjectCache cache = TimedObjectCache.getInstance();
        VideoInfo cachedProgram = (VideoInfo) cache.get(id);
        if(getIntent().getBooleanExtra("intent.extra.triggered_by_push_msg_guess_like", false)) {
            // from push message
            PushMessageHandler.allowGuessLikeMessages();
        }
        // A cache miss starts a network fetch. super.init() then runs later, from
        // updateProgramInfomation, and only if the fetch succeeds.
        if(cachedProgram == null){		    
            loadProgram(id);		
        } else {
        	super.init();
        }	
	}
	
	/**
	 * try to load program if we could not find local data
	 */
	private void loadProgram(String id){
		Log.i(TAG, "loadProgram--------");
        executeFetchTask(id);
	}
	
    private void executeFetchTask(String programId) {
        LogUtil.launchVerbose(TAG, "executeFetchTask()");
        // A new task may start when there is none or the last one has finished. A running task is
        // cancelled first, and if it can be neither cancelled nor found cancelled, no new fetch
        // starts.
        if (mFetchTask == null || AsyncTask.Status.FINISHED == mFetchTask.getStatus()) {

        } else {
            LogUtil.launchVerbose(TAG, "Query already running attempting to cancel: " + mFetchTask);

            if (mFetchTask.cancel(true) || mFetchTask.isCancelled()) {
            } else {
                LogUtil.launchVerbose(TAG, "Unable to cancel task? Notifying the user.");
                return;
            }
        }
        int categoryId = getIntent().getIntExtra("intent.extra.CATEGORY_ID", 0);
        // A missing category extra reads as 0, which closes the screen without fetching.
        if (categoryId == 0) {
            PlayLoadActivity.this.finish();
        } else {
            // The parameter order (category, then program) matches params[0] and params[1] in
            // fetchProgram.
            mFetchTask = (ProgramFetchTask) new ProgramFetchTask().execute(
                    String.valueOf(categoryId), programId);
        }
    }     
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mFetchTask != null) {
            mFetchTask.cancel(true);
        }
        // Pending delayed update or loading messages are dropped so nothing touches the views
        // after destroy.
        mMainHandler.removeCallbacksAndMessages(null);
        mVideoLoading.exit();
    }
	
	private void updateProgramInfomation(VideoInfo result){
		Log.i(TAG, "updateProgramInfomation -------");
        // Results that arrive while the activity is finishing are ignored.
        if(!isFinishing() ){
            if (result != null 
                ) {                
                // Missing or empty source groups count as a failure: a notice is shown and
                // super.init() is not called.
                if(result.sourceGroups == null || result.sourceGroups.size() == 0) {
                    Log.i(TAG, "result.providers is null");
                    showNotice(getString(R.string.loading_program_failed));                   
                } else {
                    Log.i(TAG, "result.providers ok");
                    mMainView.showSourceLayout();                   
                  
                    // Cached so a later init for the same id skips the network fetch.
                    TimedObjectCache.getInstance().put(result.id, result);
                    
                    // Failures while clearing the new and recommend flags are swallowed, so init
                    // still proceeds.
                    try {
                        mBackendService.removeNewFlag(result.id);
                        mBackendService.removeRecommendFlag(result.id);
                    } catch (Exception e) {
                    }
                    
                    super.init();                 	
                }
            } else {
            	Log.i(TAG, "result is null ---failed----");
                showNotice(getString(R.string.loading_program));
            }
        }
	}

    protected VideoInfo getProgram(String categoryId, String programId)
            throws ResponseException, ParseException, ApiException,IOException {
        VideoInfo p = VideoHttpApi.getInstance().getProgramInfo(categoryId, programId);
        // A response whose categoryId is 0 takes the requested category, so "7" becomes 7.
        if(p != null && p.categoryId == 0) {
            p.categoryId = Integer.valueOf(categoryId);
        }
        return p;
    }	
	
   private final class ProgramFetchTask extends AsyncTask<String, Void, VideoInfo> {
        private Exception fetchError = null;

        @Override
        protected VideoInfo doInBackground(String... params) {
            return fetchProgram(params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();           
            mMainView.hideSourceLayout();
            mStartTime = SystemUtil.getServerTimeMillis();
            mMainHandler.sendEmptyMessageDelayed(MSG_SHOW_LOADING, DELAY_SHOW_LOADING);
        }

        @Override
        protected void onPostExecute(VideoInfo result) {
            super.onPostExecute(result);
            
            mMainHandler.removeMessages(MSG_SHOW_LOADING);
            mVideoLoading.hide(true, true);
            // Elapsed time decides the delivery path. At 40 ms, the update is posted 60 ms later;
            // at 150 ms, it is applied at once.
            long time = SystemUtil.getServerTimeMillis() - mStartTime;            
            if(time >= MIN_START_TIME) {               
                updateProgramInfomation(result);
            } else {
                Message msg = mMainHandler.obtainMessage(MSG_UPDATE_PROGRAM, result);                
                mMainHandler.sendMessageDelayed(msg, MIN_START_TIME - time);
                Log.v(TAG, "send MSG_UPDATE_PROGRAM_FETCH_RESULT message after " + (MIN_START_TIME - time) + " ms");
            }
        }

        private VideoInfo fetchProgram(String... params) {
            VideoInfo program = null;

            try {
                LogUtil.launchVerbose(TAG, "CategoryId = " + params[0] + ", Params Id = "
                    + params[1]);
                program = getProgram(params[0], params[1]); 
            } catch (Exception e) {
                fetchError = e;
                fetchError.printStackTrace();
            }
            return program;
        }
    }		
	
	private void showNotice(String notice){
		mEmptyResult.setVisibility(View.VISIBLE);
		mEmptyResult.setText(notice);
	}
}
