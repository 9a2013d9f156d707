/*
 * Option menu panel for the TV player that shows and changes the current channel's aspect ratio,
 * video source, decoder and favorite state, plus optional custom-channel controls. After inflation
 * it casts its context to TvUiActivity, finds its child views and runs initView. initView fills
 * every control from the activity's current channel, sends selections back to activity methods and
 * registers a broadcast receiver for the two action strings. refreshState re-reads the channel and
 * redraws all controls, while the receiver redraws only the source and decoder views or the
 * favorite icon. destroyView must be called afterwards to unregister the receiver; once it has run
 * the view fields are null, so no refresh may follow.
 */
package com.alvilin.livetv.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.entity.livetv.Channel;
import com.alvilin.common.widget.ArrowView;
import com.alvilin.livetv.TvUiActivity;
import com.alvilin.mediacenter.player.AbsMediaPlayer;

import java.util.Arrays;
import java.util.List;

public class OptionMenuLayout extends LinearLayout{
    /**
     * Actions registered in initView: a broadcast with the first rebuilds the source and decoder
     * views, one with the second redraws the favorite icon.
     */
    public final static String INTENT_ACTION_VIDEO_SOURCE = "intent.action.VIDEO_SOURCE";
    public final static String INTENT_ACTION_FAV = "intent.action.FAV";

    /**
     * Kept to reach resources and to register the receiver; onFinishInflate also casts it to the
     * activity.
     */
    private Context mContext;
    /**
     * Held here rather than passed to View's own key-listener handling, so only dispatchKeyEvent
     * calls it, and only for volume, mute and menu keys.
     */
    private OnKeyListener mOnKeyListener;
    /**
     * Optional: while null, the custom-channel controls stay hidden and sync clicks do nothing.
     */
    private CustomChannelHelper mCustomChannelHelper;
    
    private TvUiActivity mActivity;

    private ArrowView mDecoderView;
    private ArrowView mRatioView;
    private ArrowView mVideoSourceView;
    private ImageView mFavView;
    private TextView mReportInvalidSourceView;
    private TextView mSyncNowView;
    private TextView mCustomChannelDescription;
    private LinearLayout mCustomChannelLayout;
    private TextView mCustomChannelSource;
    private LinearLayout mReportInvalidSourceLayout;
    /**
     * Snapshot of the activity's channel, re-read by initView, refreshState and the receiver; it
     * may be null, and the refresh methods check for that.
     */
    private Channel mCurrentChannel;

    public OptionMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

    }

    public OptionMenuLayout(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The layout must be inflated with a TvUiActivity as its context, otherwise this cast
        // throws ClassCastException.
        mActivity = (TvUiActivity)mContext;
        mRatioView = (ArrowView)findViewById(R.id.ratio);
        mVideoSourceView = (ArrowView)findViewById(R.id.video_source);
        mFavView = (ImageView)findViewById(R.id.fav);
        mDecoderView = (ArrowView)findViewById(R.id.decoder);
        mSyncNowView = (TextView) findViewById(R.id.sync_now);
        mReportInvalidSourceView = (TextView) findViewById(R.id.report_invalid_source);
        mCustomChannelDescription = (TextView) findViewById(R.id.custom_channel_description);
        mCustomChannelLayout = (LinearLayout) findViewById(R.id.custom_channel_layout);
        mCustomChannelSource = (TextView) findViewById(R.id.custom_channel_source);
        mReportInvalidSourceLayout = (LinearLayout) findViewById(R.id.report_custom_channel_source_layout);
        
        // Must come after the lookups above because every init method uses those views; it also
        // registers the receiver.
        initView();
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        
        switch (event.getKeyCode()) {
        // volume, mute and menu keys are handed to the registered key listener
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_VOLUME_MUTE:
        case KeyEvent.KEYCODE_MUTE:
        case KeyEvent.KEYCODE_MENU:
            // The listener gets key code 0, so it has to read the key from the event; returning
            // true consumes both the down and the up events.
            mOnKeyListener.onKey(this, 0, event);
            return true;
        default:
            // Every other key, and every touch below, first calls resetMessage(9) on the activity
            // before normal dispatch.
            mActivity.resetMessage(9);
            return super.dispatchKeyEvent(event);
        }
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mActivity.resetMessage(9);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void setOnKeyListener(OnKeyListener l) {
        // super is not called, so View never sees this listener and never invokes it itself.
        mOnKeyListener = l;
    }
    
    /**
     * interface needed to bind with OptionMenuLayout.
     * 
     */
    public interface CustomChannelHelper {
        /**
         * called when the sync-now button is clicked.
         */
        void sync();

        /**
         * @return true to show the custom channel controls
         */
        boolean isCustomChannel();
    }
    
    /**
     * register the given CustomChannelHelper to OptionMenuLayout.
     */
    public void setCustomChannelHelper(CustomChannelHelper helper) {
        // initView already ran during inflation, before a caller could set a helper, so the custom
        // controls start hidden until refreshState runs.
        mCustomChannelHelper = helper;
    }
    
    public void initView() {
        
        // May return null; each init method below treats a null channel as empty.
        mCurrentChannel = mActivity.getCurrentChannel();
        
        initRatioView();
        initVideoSourceView();
        initDecoderView();
        initFavButton();
        initCustomChannelButton();
        
        // The receiver is registered on the activity context and stays registered until
        // destroyView unregisters it.
        IntentFilter filter = new IntentFilter(INTENT_ACTION_VIDEO_SOURCE);
        filter.addAction(INTENT_ACTION_FAV);
        mContext.registerReceiver(mVideoSourceReceiver, filter);
    }
    
    /**
     * Refreshes all controls from the current channel.
     */
    public void refreshState() {
        
        // Read once so that every refresh below works from the same channel.
        mCurrentChannel = mActivity.getCurrentChannel();
        refreshRatio();
        refreshPriorUrl();
        refreshDecoder();
        refreshFavButton();
        refreshCustomChannelButton();
    }

    private void refreshRatio() {
        
        // The position in this array is the value later passed to changeRatio, so its order has to
        // match the modes returned by getCurrentDisplayMode.
        final List<String> list = Arrays.asList(mContext.getResources().getStringArray(R.array.SettingTvRatioNames));
        mRatioView.setData(list, mActivity.getCurrentDisplayMode());
    }
    
    private void refreshPriorUrl() {
        // With no channel or no URLs the source view keeps whatever data it already had.
        if (mCurrentChannel == null || mCurrentChannel.urls == null || mCurrentChannel.urls.size() <= 0) {
            return;
        }
        
        String[] names = new String[mCurrentChannel.urls.size()];
        // A missing priorUrl is set on the channel object itself, so the first backup URL becomes
        // the channel's priorUrl.
        if (mCurrentChannel.priorUrl == null) {
            mCurrentChannel.priorUrl = mCurrentChannel.urls.get(0);
        }
        int def = 0;
        // Items are numbered from 1; for example, three URLs give items 1, 2 and 3. def is the
        // index of the URL equal to the priorUrl, the last match wins, and it stays 0 when none
        // match.
        for (int i = 0; i < mCurrentChannel.urls.size(); i++) {
            names[i] = mContext.getResources()
                    .getString(R.string.switch_source_item, i + 1);
            if (mCurrentChannel.priorUrl.equals(mCurrentChannel.urls.get(i))) {
                def = i;
            }
        }
        // For example, with urls [a, b, c] and priorUrl b, the names are items 1 to 3 and def is
        // 1, so the second item is selected.
        mVideoSourceView.setData(Arrays.asList(names), def);
    }

    /**
     * Anonymous receiver, set to null by destroyView after it is unregistered.
     */
    public BroadcastReceiver mVideoSourceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (INTENT_ACTION_VIDEO_SOURCE.equals(intent.getAction())) {
                mCurrentChannel = mActivity.getCurrentChannel();
                // Also attaches a fresh selection listener, which replaces the old one.
                initVideoSourceView();
                // Without soft decode the decoder view keeps the single-entry list from
                // initDecoderView and is left alone.
                if (AbsMediaPlayer.isSupportSoftDecode()) {
                    List<String> list = Arrays.asList(mContext.getResources().getStringArray(R.array.SettingDecoderNames));
                    mDecoderView.setData(list, mActivity.getCurrentChannel().decoderType);
                }
            } else if (INTENT_ACTION_FAV.equals(intent.getAction())) {
                mCurrentChannel = mActivity.getCurrentChannel();
                refreshFavButton();
            }
        }
    };
    
    public void destroyView() {
        
        // The null check lets a second call skip unregisterReceiver, which would throw
        // IllegalArgumentException for a receiver that is no longer registered.
        if (mVideoSourceReceiver != null) {
            mContext.unregisterReceiver(mVideoSourceReceiver);
            mVideoSourceReceiver = null;
        }
        // From here on the refresh methods would use null views, so none of them may run after
        // this.
        mRatioView = null;
        mVideoSourceView = null;
        mFavView = null;
        mDecoderView = null;
        mCustomChannelLayout = null;
        mCustomChannelDescription = null;
        mSyncNowView = null;
        mReportInvalidSourceView = null;
        mCustomChannelSource = null;
        mReportInvalidSourceLayout = null;
    }
    
    /**
     * Show Or Hide Custom Channel Text
     */
    private void showCustomChannelButton(boolean show) {
        // GONE rather than INVISIBLE, so the hidden controls take up no space in the layout.
        int visibility  = show ? View.VISIBLE : View.GONE;
        mCustomChannelDescription.setVisibility(visibility);
        mCustomChannelLayout.setVisibility(visibility);
        mCustomChannelSource.setVisibility(visibility);
        mReportInvalidSourceLayout.setVisibility(visibility);
    }
    
    private void refreshCustomChannelButton() {
        // A missing helper counts the same as a channel that is not custom.
        if (mCustomChannelHelper != null && mCustomChannelHelper.isCustomChannel()) {
            showCustomChannelButton(true);
        } else {
            showCustomChannelButton(false);
        }
    }
    
    private void initCustomChannelButton() {
        refreshCustomChannelButton();
        mSyncNowView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCustomChannelHelper != null) {
                    mCustomChannelHelper.sync();
                }
            }
        });
        
        mReportInvalidSourceView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports only channels whose num is 1000 or more, passing the channel's
                // priorUrl.
                if (mCurrentChannel != null
                        && mCurrentChannel.num >= 1000) {
                    mActivity.reportInvalidSource(mCurrentChannel.priorUrl);
                }
            }
        });
    }
    
    private void initRatioView() {
        refreshRatio();
        // The selected position goes straight to the activity as the ratio value.
        mRatioView.setOnItemSelectedLinstener(new ArrowView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(ArrowView view, int position) {
                mActivity.changeRatio(position);
            }
        });
    }

    private void initVideoSourceView() {
        refreshPriorUrl();
        mVideoSourceView.setOnItemSelectedLinstener(new ArrowView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(ArrowView arrow, int index) {
                // The index follows the order of the channel's urls.
                mActivity.changeSource(index);
            }
        });
    }

    private void refreshDecoder() {
        // The decoder list is rebuilt only when soft decode is supported; otherwise the single
        // fixed entry stays.
        if (AbsMediaPlayer.isSupportSoftDecode() && mCurrentChannel != null) {
            List<String> list = Arrays.asList(mContext.getResources().getStringArray(R.array.SettingDecoderNames));
            mDecoderView.setData(list, mCurrentChannel.decoderType);
        }
    }
    
    private void initDecoderView() {
        List<String> list;
        // With soft decode support, all decoder names are shown and the channel's decoderType is
        // selected, or 0 when there is no channel. Otherwise only the entry at index 1 is shown,
        // so SettingDecoderNames needs at least two entries.
        if (AbsMediaPlayer.isSupportSoftDecode()) {
            list = Arrays.asList(mContext.getResources().getStringArray(R.array.SettingDecoderNames));
            if(mActivity.getCurrentChannel() != null){
                mDecoderView.setData(list, mActivity.getCurrentChannel().decoderType);
            } else {
                mDecoderView.setData(list, 0);
            }
        } else {
            final String[] decoderNames = mContext.getResources().getStringArray(R.array.SettingDecoderNames);
            list = Arrays.asList(new String[]{decoderNames[1]});
            mDecoderView.setData(list, 0);
        }

        mDecoderView.setOnItemSelectedLinstener(new ArrowView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(ArrowView view, int index) {
                // With the single-entry list used when there is no soft decode, selections are
                // ignored and changeDecoderType is never called.
                if(view.getCount() != 1){
                    mActivity.changeDecoderType(index);
                }
            }
        });
    }
    
    private void refreshFavButton() {
        
        // A null channel shows the unfavorited icon.
        if (mCurrentChannel != null && mCurrentChannel.favorite) {
            mFavView.setImageResource(R.drawable.icon_faved);
        } else {
            mFavView.setImageResource(R.drawable.icon_unfav);
        }
    }
    
    private void initFavButton() {
        
        refreshFavButton();
        
        mFavView.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // The icon is not updated here; it changes only through refreshState or an
                // INTENT_ACTION_FAV broadcast.
                mActivity.doFavorite();
            }});
    }
}
