/*
 * Shows one program's detail screen: a poster over a blurred copy of it, an info panel, play,
 * intro and favourite buttons, and a horizontal row of recommended programs. onCreate reads the
 * intent extras, wires up the views and builds the intro popup, then creates a
 * ProgramInfoController that loads the movie info and the recommendations. The controller reports
 * back through onNotifyData and onResponseError, each posted to the UI thread and handled by its
 * type code. When the backend service binds, the controller loads history and binds to it.
 * Bookmark data, whether from the controller or returned through onActivityResult, goes through
 * updatePlayAndFavButton.
 */
package com.alvilin.livevideo;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alvilin.common.activity.AlvilinActivity;
import com.alvilin.common.api.impl.types.ItemList;
import com.alvilin.common.api.impl.types.VideoInfo;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.entity.livevideo.Bookmark;
import com.alvilin.common.util.CollectionUtils;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.common.widget.ProgramHorizontalListView;
import com.alvilin.common.widget.RecycleSafeImageView;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.datacenter.statistic.umeng.FunnelStatistics;
import com.alvilin.launcher.MainActivity;
import com.alvilin.livevideo.adapter.RecommendProgramAdapter;
import com.alvilin.livevideo.program2.ProgramInfoController;
import com.alvilin.livevideo.widget.ImageBlurView;
import com.alvilin.livevideo.widget.MovieInfo;
import com.alvilin.livevideo.widget.ProgramInfoView;


public class MovieInfoActivity extends AlvilinActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        ProgramInfoController.ResponseListener, MovieInfo.ArtistClickListener {

    private static final String TAG = "MovieInfoActivity";

    private MovieInfo mMovieInfo;
    private RecycleSafeImageView mPosterImageView;
    private ViewGroup mMainLayout;

    private TextView mPlayBtn, mIntroBtn, mFavBtn;

    private ProgramHorizontalListView mRecommendList;
    private TextView mRecommemtTitle;
    private RecommendProgramAdapter mRecommendAdapter;

    private ProgramInfoView mIntroDetailView;
    private PopupWindow mIntroDetailWindow;
    
    private ImageBlurView mBlurView;

    private ImageFetcher mImageFetcher;
    /**
     * Compared with "program_info_image_fetcher" in onCreate to pick the quarter-size fetcher.
     * Every other value, including a missing extra, selects the default fetcher.
     */
    private String mImageFetcherType = "";
    //intent.extra.PROGRAM_POSTER
    private String mPosterImageUrl = "";

    private ProgramInfoController mController;
    
    /**
     * Set when the screen was opened from the artist program screen. Opening an artist screen from
     * here then finishes this activity.
     */
    private boolean mKillWhenLeave = false;
    
    /**
     * Launch source code from the "created_type" extra. Values 0, 1 and 2 choose the funnel event
     * in onCreate, and 3 changes how back is handled.
     */
    private int mCreatedType = 0;
    
    @Override
    protected void onBindBackendService() {
        // Skipped once onDestroy has released and cleared the controller.
        if (mController != null) {
            mController.loadHistoryData(mBackendService);
            mController.bindService(mBackendService);
        }
    }    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_programinfo_movie);
        
        // Defaults to 0 when the extra is absent, which logs the plain program-info funnel event.
        mCreatedType = getIntent().getIntExtra("created_type", 0);

        mImageFetcherType = getIntent().getStringExtra("intent.extra.IMAGE_FETCHER_TYPE");
        Log.v(TAG, "image fetcher type: " + mImageFetcherType);
        // Calling equals on the literal keeps a missing (null) extra from throwing.
        if("program_info_image_fetcher".equals(mImageFetcherType)){
            mImageFetcher = ImageFetcher.getImageQuarter(this);
        } else {
            mImageFetcher = ImageFetcher.getImage(this);
        }
        
        
        mKillWhenLeave = getIntent().getBooleanExtra("intent.extra.OPEN_FROM_ARTIST_PROGRAM", false);
        
        mBlurView = (ImageBlurView)findViewById(R.id.blur_background);
        
        mMovieInfo = (MovieInfo) findViewById(R.id.program_info_layout);
        mRecommendList = (ProgramHorizontalListView) findViewById(R.id.recommend_programs);
        mPlayBtn = (TextView) findViewById(R.id.play);
        mIntroBtn = (TextView) findViewById(R.id.intro);
        mFavBtn = (TextView) findViewById(R.id.fav);
        mPlayBtn.setOnClickListener(this);
        mIntroBtn.setOnClickListener(this);
        mFavBtn.setOnClickListener(this);
        mMovieInfo.setOnArtistItemClickListener(this);
        
        mPosterImageView = (RecycleSafeImageView) findViewById(R.id.program_image);
        mRecommemtTitle = (TextView)findViewById(R.id.recommend_title);
        
        mPosterImageUrl = getIntent().getStringExtra("intent.extra.PROGRAM_POSTER");
        if (!StringUtil.isBlank(mPosterImageUrl)) {
            // With a poster known from the intent, both the foreground image and the blur
            // background load it now.
            mImageFetcher.displayImageWithPlaceholder(mPosterImageUrl, mPosterImageView,
                    R.drawable.arrow_right_pressed);
            mImageFetcher.displayImage(mPosterImageUrl, mBlurView);
        }

        // Recommendations always use the quarter-size fetcher, whatever mImageFetcherType says.
        mRecommendAdapter = new RecommendProgramAdapter(MovieInfoActivity.this, ImageFetcher.getImageQuarter(this));
        int dividerWidth = ViewScaler.scaleWidthPixels(getResources().getDimensionPixelSize(R.dimen.recommend_divider_width));
        mRecommendList.setAdapter(mRecommendAdapter);
        mRecommendList.setDividerWidth(dividerWidth);
        mRecommendList.setDrawShadow(true);
        mRecommendList.setShadowView(R.id.program_poster);
        mRecommendList.setOnItemClickListener(this);
        mMainLayout = (ViewGroup) findViewById(R.id.main_layout);

        // The popup and its ProgramInfoView must exist before results arrive, because a type 1
        // result writes into mIntroDetailView.
        initIntroDetaiWindow();

        // The controller is created last, after every view its callbacks touch has been looked up.
        mController = new ProgramInfoController(this, getIntent());
        mController.setListener(this);
        mController.loadMovieInfo();
        mController.loadRecommend();
        // Any created type other than 0, 1 or 2 (for example 3) logs no funnel event.
        if (mCreatedType == 1) {
            FunnelStatistics.onEvent(getApplicationContext(), FunnelStatistics.getFunnelEvent(FunnelStatistics.TYPE_CO_EVENT_PROGRAM_INFO_ARITST));
        } else if (mCreatedType == 2){
            FunnelStatistics.onEvent(getApplicationContext(), FunnelStatistics.getFunnelEvent(FunnelStatistics.TYPE_CO_EVENT_PROGRAM_INFO_EVERYONE_WATCH));
        } else if (mCreatedType == 0) {
            FunnelStatistics.onEvent(getApplicationContext(), FunnelStatistics.getFunnelEvent(FunnelStatistics.TYPE_PROGRAM_INFO));
        } 
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only replaces the intent so later getIntent calls see the new extras. Nothing is
        // reloaded here.
        setIntent(intent);  
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mController != null) {
            mController.release();
            mController = null;
        }
        // The blur view is released only when the activity is really finishing, not when it is
        // destroyed for a configuration change.
        if(isFinishing()){
            mBlurView.release();
            mBlurView = null;            
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.play:
            mController.playDefaultEpisode();           
            mController.reportPlayStatistics(this, mBackendService);          
            break;
        case R.id.intro:            
            showIntroDetailWindow();            
            break;
        case R.id.fav:            
            // The button's selected state is read as the current favourite state: when selected,
            // the click removes the bookmark, otherwise it adds one. The info panel and the
            // controller are updated together.
            if(v.isSelected()){
                mMovieInfo.setFaved(false);
                mController.addOrRemoveBookmark(false);
            } else {
                mMovieInfo.setFaved(true);
                mController.addOrRemoveBookmark(true);                
            }            
            break;
            
        default:
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only clicks from the recommendation row are handled, and any such click ends this
        // screen.
        if (parent != null && parent.equals(mRecommendList)) {
            VideoInfo data = (VideoInfo)parent.getItemAtPosition(position);                   
            if (data != null) { 
                Log.d(TAG, "onItemClick:"+data.id);
                // The program id is concatenated with the server time as a string, so id "42" at
                // time 5000 gives "425000". The same refId goes into the new screen's extras and
                // into the statistics report.
                String refId = data.id + SystemUtil.getServerTimeMillis();
                Intent intent = new Intent(MovieInfoActivity.this, MovieInfoActivity.class);
                Bundle bundle = ProgramInfoController.buildRecommendBundle(data, refId, position);
                if(bundle != null) {
                    intent.putExtras(bundle);
                }
                SystemUtil.startActivitySafely(MovieInfoActivity.this, intent);                
                mController.reportRecommendStatistics(mBackendService, data, refId, position);               
            } 
            // The current screen finishes after a recommendation click, even when the item at that
            // position is null.
            finish();
        } 
     }

    @Override
    public void onArtistItemClick(String artistType, int position) {
        LogUtil.info(TAG, "artist item clicked, artistType: "+ artistType + ", position: "+ position);
        // mKillWhenLeave is passed through so the controller can carry it into the artist screen
        // it opens.
        mController.openArtistProgramActivity(artistType, position, mKillWhenLeave);    
        if(mKillWhenLeave) {
            finish();
        }
    }    

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        switch (keyCode) {
        // When the popup is not showing, BACK falls through to the default branch and is handled
        // normally.
        case KeyEvent.KEYCODE_BACK:             
            if (mIntroDetailWindow != null && mIntroDetailWindow.isShowing()) {                
                mIntroDetailWindow.dismiss();
                ret = true;
                break;
            }             
        default:
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public void onBackPressed() {          
        // Created type 3 combined with the controller's isNoMetroCallback result opens
        // MainActivity instead of the normal back behaviour. This activity is not finished on that
        // path.
        if(mCreatedType == 3 && mController.isNoMetroCallback()){
            LogUtil.warn(TAG, "isDirectlyCreatedWithoutMainAcitivity");
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        } else {
            super.onBackPressed();            
        }
    }

    /**
     * The popup is created at 0x0 and sized on first show, once the main layout has real
     * dimensions. A background drawable plus outside-touchable and focusable let outside taps and
     * BACK reach the popup.
     */
    private void initIntroDetaiWindow() {
        mIntroDetailView = (ProgramInfoView) LayoutInflater.from(this).inflate(R.layout.program_info_list, null);
        mIntroDetailWindow = new PopupWindow(mIntroDetailView, 0, 0);
        mIntroDetailWindow.setBackgroundDrawable(new BitmapDrawable());
        mIntroDetailWindow.setTouchable(true);
        mIntroDetailWindow.setOutsideTouchable(true);
        mIntroDetailWindow.setFocusable(true);
        mIntroDetailWindow.setAnimationStyle(R.style.AnimationBottom);
        mIntroDetailWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Taps outside the popup close it and are consumed. Every other event passes
                // through.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    mIntroDetailWindow.dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    private void showIntroDetailWindow() {        
        // A width of 0 means the popup has not been sized yet. For a 1920x1080 main layout it
        // becomes 1920x540 and is shown centred, shifted down by 360.
        if (mIntroDetailWindow.getWidth() == 0) {
            mIntroDetailWindow.setWidth(mMainLayout.getWidth());
            mIntroDetailWindow.setHeight(mMainLayout.getHeight() / 2);
        }
        mIntroDetailWindow.showAtLocation(mMainLayout, Gravity.CENTER, 0, mMainLayout.getHeight() / 3);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onNotifyData(final int type, final Object data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Locks on the static TAG string, which is shared by every instance of this
                // activity.
                synchronized(TAG){
                    // Results that arrive after onDestroy has cleared the controller are dropped.
                    if (mController != null) {
                        if (type == 3) {
                            ItemList items = (ItemList) data;
                            // An empty or missing list leaves the current items and keeps the
                            // title as it was.
                            if (!CollectionUtils.isEmpty(items)) {
                                mRecommendAdapter.clear();
                                mRecommendAdapter.setItems(items);
                                mRecommemtTitle.setVisibility(View.VISIBLE);
                            }
                        } else if (type == 2) {
                            Bookmark videoHistory = (Bookmark)data;                    
                            updatePlayAndFavButton(videoHistory);
                        } else if (type == 1) {
                            VideoInfo info = (VideoInfo)data;
                            // A null info shows the same loading-error text that onResponseError
                            // uses for type 1.
                            if (info == null){
                                mMovieInfo.showErrorMessage(getString(R.string.pi_loadding_text));
                            } else {
                                mMovieInfo.setProgramInfo(info);
                                mIntroDetailView.setData(info);
                                // The poster comes from the loaded info only when the intent did
                                // not supply one.
                                if(StringUtil.isBlank(mPosterImageUrl)) {
                                    mImageFetcher.displayImage(info.getPosterUrl(), mBlurView);
                                    mImageFetcher.displayImageWithPlaceholder(info.getPosterUrl(), mPosterImageView,
                                        R.drawable.arrow_right_pressed);
                                }
                            }                                           
                        } 
                    }
                }
            }
        });
    }

    private void updatePlayAndFavButton(Bookmark videoHistory) {
        // A null bookmark leaves the buttons unchanged. The play label changes only when
        // episodeTitle is non-blank.
        if (videoHistory != null) {            
            if(!StringUtil.isBlank(videoHistory.episodeTitle)) {
                mPlayBtn.setText(videoHistory.episodeTitle);
            }            
            // The favourite state and playback progress are refreshed together from the same
            // bookmark.
            boolean faved = videoHistory.isCollected();
            mMovieInfo.setFaved(faved);
            mMovieInfo.setProgramProgress(videoHistory.lastPosition, videoHistory.duration);
        }
    }

    @Override
    public void onResponseError(final int type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only error types 1 and 5 show a message. Every other type is ignored.
                if (type == 1) {
                    mMovieInfo.showErrorMessage(getString(R.string.pi_loadding_text));
                } else if (type == 5) {
                    mMovieInfo.showErrorMessage(getString(R.string.pi_all_program));
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK with request code 0 is handled. In that case the result intent is read
        // without a null check.
        if(resultCode == RESULT_OK) {
            switch(requestCode){
                case 0:       
                 {
                     Bookmark videoHistory = data.getParcelableExtra("intent.extra.VIDEO_HISTORY");   
                    if (videoHistory != null && videoHistory instanceof Bookmark) {
                        // The controller's history is updated first so its state matches the
                        // buttons refreshed next.
                        mController.setHistoryData(videoHistory);                                                           
                        updatePlayAndFavButton(videoHistory);
                    }
                }                                                                               
                break;
            default:
                break;
            }
        }
    }
}
