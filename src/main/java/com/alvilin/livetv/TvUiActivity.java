package com.alvilin.livetv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.api.ChannelApi;
import com.alvilin.backend.TvChannelCallback;
import com.alvilin.backend.WeixinPushCallback;
import com.alvilin.common.activity.EntranceActivity;
import com.alvilin.common.api.HttpBaseApi;
import com.alvilin.common.config.HttpSettings;
import com.alvilin.common.entity.livetv.Channel;
import com.alvilin.common.entity.livetv.ChannelCategory;
import com.alvilin.common.entity.livetv.ChannelUrl;
import com.alvilin.common.entity.livetv.EpgEntry;
import com.alvilin.common.entity.livetv.Program;
import com.alvilin.datacenter.statistic.OnStateChangeCallback;
import com.alvilin.launcher.util.LauncherSettings;
import com.alvilin.livetv.widget.ChannelList;
import com.alvilin.livetv.widget.ChannelListView;
import com.alvilin.livetv.widget.ChannelTitle;
import com.alvilin.livetv.widget.CyclicList;
import com.alvilin.livetv.widget.OptionMenuLayout;
import com.alvilin.livetv.widget.ProgramPanel;
import com.alvilin.livetv.widget.TipsView;
import com.alvilin.livetv.widget.VideoView;
import com.alvilin.livetv.widget.VolumePopupController;
import com.alvilin.livetv.widget.WaitingDialog;
import com.alvilin.mediacenter.player.AbsMediaPlayer;
import com.alvilin.weixin.data.WeixinChat;
import com.alvilin.weixin.data.WeixinChatDatas;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The live TV screen: plays a channel in VideoView and hosts the livetv widgets (channel list with
 * categories, channel number title, option menu, program panel, tips, volume popup). Channels and
 * categories come from the backend through TvChannelCallback.
 */
public class TvUiActivity extends EntranceActivity implements ChannelList.ArrowListener,
        OptionMenuLayout.CustomChannelHelper, AbsMediaPlayer.OnErrorListener, OnStateChangeCallback {

    /** resetMessage what: hide the channel list, the option menu, the program panel */
    private static final int MSG_HIDE_LIST = 8;
    private static final int MSG_HIDE_MENU = 9;
    private static final int MSG_HIDE_PANEL = 10;
    private static final int HIDE_DELAY = 5000;

    private VideoView mVideoView;
    private ChannelTitle mChannelTitle;
    private ChannelList mChannelList;
    private ChannelListView mChannelListView;
    private TextView mCategoryView;
    private OptionMenuLayout mOptionMenu;
    private ProgramPanel mProgramPanel;
    private TipsView mTipsView;
    private VolumePopupController mVolumeController;
    private WaitingDialog mWaitingDialog;

    private final List<Channel> mChannels = new ArrayList<Channel>();
    /** the chunks of a channel list that the backend is still sending */
    private final List<Channel> mLoading = new ArrayList<Channel>();
    private List<ChannelCategory> mCategories = new ArrayList<ChannelCategory>();
    private int mCategoryIndex = 0;
    /** the channels of the category shown in the list */
    private CyclicList<Channel> mCategoryChannels = new CyclicList<Channel>(mChannels);
    private Channel mCurrentChannel;
    /** when the current channel started playing (elapsed real time), 0 when none plays */
    private long mPlayStart;
    private int mChannelNum = -1;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_LIST:
                    mChannelList.setVisibility(View.GONE);
                    break;
                case MSG_HIDE_MENU:
                    mOptionMenu.setVisibility(View.GONE);
                    break;
                case MSG_HIDE_PANEL:
                    mProgramPanel.setVisibility(View.GONE);
                    break;
            }
        }
    };

    private TvChannelCallback.Stub mChannelCallback = new TvChannelCallback.Stub() {
        @Override
        public void onChannelChanged(final Channel channel) {
            runOnUiThread(new Runnable() {
                public void run() {
                    playChannel(channel);
                }
            });
        }

        @Override
        public void onChannelsChanged(final List<Channel> channels, final boolean done) {
            final List<Channel> copy = channels == null ? null : new ArrayList<Channel>(channels);
            runOnUiThread(new Runnable() {
                public void run() {
                    if (copy != null) {
                        mLoading.addAll(copy);
                    }
                    if (done) {
                        mChannels.clear();
                        mChannels.addAll(mLoading);
                        mLoading.clear();
                        onChannelsLoaded();
                    }
                }
            });
        }

        @Override
        public void onCategoriesChanged(final List<ChannelCategory> categories) {
            runOnUiThread(new Runnable() {
                public void run() {
                    mCategories = categories;
                    showCategory(0);
                }
            });
        }

        @Override
        public void onOnlineChannelsChanged(int index) {
        }
    };

    /** the backend closes the players (finishPlayer, stopPlayback) */
    private WeixinPushCallback.Stub mPlayerCallback = new WeixinPushCallback.Stub() {
        @Override
        public void onStateChanged(boolean exit) {
            runOnUiThread(new Runnable() {
                public void run() {
                    finish();
                }
            });
        }

        @Override
        public void onRefresh() {
        }

        @Override
        public void onChatReceived(WeixinChat chat) {
        }

        @Override
        public void onChatDatasReceived(WeixinChatDatas datas) {
        }

        @Override
        public boolean handleFavoriteChange(String id, boolean favorite) {
            return false;
        }
    };

    /** another screen chose the channel (LauncherSettings.setLastChannelId) */
    private BroadcastReceiver mLastChannelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Channel channel = findChannel(LauncherSettings.getLastChannelId(context));
            if (channel != null) {
                playChannel(channel);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_ui);
        mVideoView = (VideoView) findViewById(R.id.video_view);
        mChannelTitle = (ChannelTitle) findViewById(R.id.channel_title);
        mChannelList = (ChannelList) findViewById(R.id.channel_list);
        mChannelListView = (ChannelListView) findViewById(R.id.channel_listview);
        mCategoryView = (TextView) findViewById(R.id.category_title);
        mOptionMenu = (OptionMenuLayout) findViewById(R.id.option_menu);
        mProgramPanel = (ProgramPanel) findViewById(R.id.program_panel);
        mTipsView = (TipsView) findViewById(R.id.tips);
        mVolumeController = new VolumePopupController(mVideoView);

        mVideoView.setOnErrorListener(this);
        mVideoView.setOnStateChangeCallback(this);
        mChannelList.setArrowListener(this);
        mChannelListView.setAdapter(mAdapter);
        mChannelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                playChannel(mCategoryChannels.get(position));
                mHandler.sendEmptyMessage(MSG_HIDE_LIST);
            }
        });
        mOptionMenu.setCustomChannelHelper(this);
        mOptionMenu.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                    mHandler.sendEmptyMessage(MSG_HIDE_MENU);
                    return true;
                }
                return mVolumeController.handleKeyDown(event.getKeyCode(), event);
            }
        });
        registerReceiver(mLastChannelReceiver, new IntentFilter("intent.action.tv.UPDATE_LAST_CHANNEL"));
    }

    @Override
    protected void handlerIntent(Intent intent) {
        super.handlerIntent(intent);
        mChannelNum = intent == null ? -1 : intent.getIntExtra("intent.extra.channel_num", -1);
        Program epg = intent == null ? null : (Program) intent.getSerializableExtra("intent.extra.channel_epg");
        if (epg != null && mProgramPanel != null) {
            mProgramPanel.setCurrentProgram(epg.title);
        }
        if (mChannelNum > 0 && !mChannels.isEmpty()) {
            swicthChannelByNum(mChannelNum);
            mChannelNum = -1;
        }
    }

    @Override
    protected void onBindBackendService() {
        try {
            mBackendService.registerEventCallback(mChannelCallback);
            mBackendService.registerStatusCallback(mPlayerCallback);
            mBackendService.loadChannels();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        countUse();
        try {
            if (mBackendService != null) {
                mBackendService.unregisterEventCallback(mChannelCallback);
                mBackendService.unregisterStatusCallback(mPlayerCallback);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        unregisterReceiver(mLastChannelReceiver);
        mHandler.removeCallbacksAndMessages(null);
        mOptionMenu.destroyView();
        mVideoView.stopPlayback();
        mVideoView.exit();
        super.onDestroy();
    }

    @Override
    public View getMainView() {
        return mVideoView;
    }

    private void onChannelsLoaded() {
        showCategory(mCategoryIndex);
        mChannelTitle.setChannelList(mChannels);
        if (mChannelNum > 0) {
            swicthChannelByNum(mChannelNum);
            mChannelNum = -1;
        } else if (mCurrentChannel == null) {
            Channel last = findChannel(LauncherSettings.getLastChannelId(this));
            playChannel(last != null ? last : (mChannels.isEmpty() ? null : mChannels.get(0)));
        } else if (findChannel(mCurrentChannel.channelId) != null) {
            mCurrentChannel = findChannel(mCurrentChannel.channelId);
        }
    }

    private Channel findChannel(String channelId) {
        for (Channel channel : mChannels) {
            if (channel.channelId != null && channel.channelId.equals(channelId)) {
                return channel;
            }
        }
        return null;
    }

    /** plays the channel's chosen source (priorUrl), or its first one */
    private void playChannel(Channel channel) {
        if (channel == null) {
            return;
        }
        countUse();
        // the backend sends its own copy of a channel that the list may already hold
        Channel known = findChannel(channel.channelId);
        mCurrentChannel = known != null ? known : channel;
        mPlayStart = SystemClock.elapsedRealtime();
        String url = playUrl(mCurrentChannel);
        // the decoder chosen for this source (the option menu's, or one restored from the cloud)
        ChannelUrl saved = getChannelUrl(url);
        if (saved != null) {
            mCurrentChannel.decoderType = saved.codec;
            mVideoView.setDecoderType(saved.codec);
        }
        LauncherSettings.setLastChannelId(this, mCurrentChannel.channelId);
        Settings.System.putString(getContentResolver(), "doule_last_channel_url", url);
        mChannelTitle.setChannel(mCurrentChannel);
        mChannelTitle.setVisibility(View.VISIBLE);
        mProgramPanel.setProgramNum(mCurrentChannel.num);
        mProgramPanel.setProgramName(mCurrentChannel.name);
        mProgramPanel.setVisibility(View.VISIBLE);
        resetMessage(MSG_HIDE_PANEL);
        mOptionMenu.refreshState();
        if (url != null) {
            mVideoView.setVideoUri(url);
        }
        loadEpg(mCurrentChannel);
    }

    private static String playUrl(Channel channel) {
        String url = channel.priorUrl;
        if (url == null && channel.urls != null && !channel.urls.isEmpty()) {
            url = channel.urls.get(0);
        }
        return url;
    }

    private ChannelUrl getChannelUrl(String url) {
        try {
            return url == null || mBackendService == null ? null : mBackendService.getChannelUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** the time watched counts to the channel's use; past 30 s it is a common-use channel */
    private void countUse() {
        if (mCurrentChannel != null && mPlayStart > 0) {
            mCurrentChannel.usedTime += (SystemClock.elapsedRealtime() - mPlayStart) / 1000;
            saveChannel();
            if (mCurrentChannel.usedTime > 30) {
                saveCloudChannel("tv_common_use", "add");
            }
        }
        mPlayStart = 0;
    }

    /** the programme on now and next, from the EPG server's "H:M|title" lines */
    private void loadEpg(final Channel channel) {
        new Thread() {
            @Override
            public void run() {
                String epg = HttpBaseApi.fetchString(HttpSettings.epgUrl + channel.channelId);
                if (epg == null) {
                    return;
                }
                final List<EpgEntry> list = ChannelApi.parseEpgLines(new BufferedReader(new StringReader(epg)));
                final int index = ChannelApi.findCurrentEpgIndex(list, new Date());
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (channel == mCurrentChannel && index >= 0) {
                            mProgramPanel.setCurrentProgram(list.get(index).title);
                            mProgramPanel.setNextProgram(index + 1 < list.size() ? list.get(index + 1).title : "");
                        }
                    }
                });
            }
        }.start();
    }

    public void swicthChannelByNum(int num) {
        for (Channel channel : mChannels) {
            if (channel.num == num) {
                playChannel(channel);
                return;
            }
        }
        ((TextView) mTipsView.findViewById(R.id.text)).setText(R.string.unknow_channel);
        mTipsView.setVisibility(View.VISIBLE);
    }

    /** restarts the auto-hide timer of a panel */
    public void resetMessage(int what) {
        mHandler.removeMessages(what);
        mHandler.sendEmptyMessageDelayed(what, HIDE_DELAY);
    }

    public Channel getCurrentChannel() {
        return mCurrentChannel;
    }

    /** the ratio that VideoView keeps in the system setting (the option menu asks while it inflates) */
    public int getCurrentDisplayMode() {
        return Settings.System.getInt(getContentResolver(), "doule_screen_proportion", VideoView.SCREEN_NORMAL);
    }

    public void changeRatio(int mode) {
        mVideoView.setDisplayMode(mode);
    }

    public void changeSource(int index) {
        if (mCurrentChannel != null && index < mCurrentChannel.urls.size()) {
            mCurrentChannel.priorUrl = mCurrentChannel.urls.get(index);
            saveChannel();
            playChannel(mCurrentChannel);
        }
    }

    public void changeDecoderType(int type) {
        if (mCurrentChannel != null) {
            mCurrentChannel.decoderType = type;
            saveChannel();
            ChannelUrl url = new ChannelUrl(playUrl(mCurrentChannel), mCurrentChannel.channelId,
                    mCurrentChannel.num, mCurrentChannel.name, mCurrentChannel.categories);
            url.codec = type;
            try {
                mBackendService.addChannelUrl(url);
                mBackendService.saveCloudChannelUrl("tv_decode", "add", url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mVideoView.setDecoderType(type);
        playChannel(mCurrentChannel);
    }

    public void doFavorite() {
        if (mCurrentChannel == null) {
            return;
        }
        mCurrentChannel.favorite = !mCurrentChannel.favorite;
        saveChannel();
        saveCloudChannel("tv_favorite", mCurrentChannel.favorite ? "add" : "discard");
        sendBroadcast(new Intent(OptionMenuLayout.INTENT_ACTION_FAV));
    }

    public void reportInvalidSource(String url) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("session_type", "tv_play");
        map.put("event_type", "report_invalid_source");
        map.put("channel_id", mCurrentChannel.channelId);
        map.put("url", url);
        onStateChange(map);
    }

    /** the player's statistics go to the backend */
    @Override
    public void onStateChange(Map<String, Object> state) {
        try {
            mBackendService.postSessionEvent(state);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveChannel() {
        try {
            mBackendService.saveChannel(mCurrentChannel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveCloudChannel(String item, String operate) {
        try {
            mBackendService.saveCloudChannel(item, operate, mCurrentChannel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sync() {
        mWaitingDialog = new WaitingDialog(this);
        mWaitingDialog.initData(getString(R.string.custom_channel_syncing), 10000, null);
        mWaitingDialog.show();
        try {
            mBackendService.syncRemoteChannels(5);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isCustomChannel() {
        return mCurrentChannel != null && mCurrentChannel.num >= 1000;
    }

    /** a failing source shows the tip, and moves to the channel's next source when smart change is on */
    @Override
    public boolean onError(AbsMediaPlayer mp, int what, int extra) {
        ((TextView) mTipsView.findViewById(R.id.text)).setText(R.string.play_error_tip);
        mTipsView.setVisibility(View.VISIBLE);
        if (LauncherSettings.getTvSmartChangeSource(this) == 1 && mCurrentChannel != null
                && mCurrentChannel.urls != null && mCurrentChannel.urls.size() > 1) {
            int index = mCurrentChannel.urls.indexOf(mCurrentChannel.priorUrl);
            changeSource((index + 1) % mCurrentChannel.urls.size());
        }
        return true;
    }

    private void showCategory(int index) {
        mCategoryChannels = new CyclicList<Channel>(mChannels);
        if (mCategories != null && !mCategories.isEmpty()) {
            mCategoryIndex = (index + mCategories.size()) % mCategories.size();
            ChannelCategory category = mCategories.get(mCategoryIndex);
            // the leading category (-1) holds the favourite channels
            boolean favorites = category.category == -1;
            mCategoryView.setText(favorites ? getString(R.string.dc_tv_fav) : category.title);
            List<Channel> inCategory = new ArrayList<Channel>();
            for (Channel channel : mChannels) {
                if (favorites ? channel.favorite
                        : channel.categories != null && channel.categories.contains(String.valueOf(category.category))) {
                    inCategory.add(channel);
                }
            }
            mCategoryChannels = new CyclicList<Channel>(inCategory);
        }
        mAdapter.notifyDataSetChanged();
    }

    /** the first category after the favourites that holds the channel, else the favourites */
    private int categoryIndexOf(Channel channel) {
        for (int i = 1; channel != null && mCategories != null && i < mCategories.size(); i++) {
            if (channel.categories != null && channel.categories.contains(String.valueOf(mCategories.get(i).category))) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onLeftArrowClick() {
        showCategory(mCategoryIndex - 1);
        resetMessage(MSG_HIDE_LIST);
    }

    @Override
    public void onRightArrowClick() {
        showCategory(mCategoryIndex + 1);
        resetMessage(MSG_HIDE_LIST);
    }

    private void stepChannel(int step) {
        if (mChannels.isEmpty()) {
            return;
        }
        int index = mChannels.indexOf(mCurrentChannel);
        playChannel(mChannels.get((index + step + mChannels.size()) % mChannels.size()));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mChannelList.getVisibility() == View.VISIBLE) {
            resetMessage(MSG_HIDE_LIST);
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                onLeftArrowClick();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                onRightArrowClick();
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
        // digits build a channel number in the title; Enter while it shows submits it
        boolean enter = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER;
        if ((keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
                || (enter && mChannelTitle.getVisibility() == View.VISIBLE)) {
            return mChannelTitle.onKeyDown(keyCode, event);
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                stepChannel(-1);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                stepChannel(1);
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (LauncherSettings.getLeftRightKeySetting(this) == 1 && mCurrentChannel != null
                        && mCurrentChannel.urls != null && !mCurrentChannel.urls.isEmpty()) {
                    int index = mCurrentChannel.urls.indexOf(mCurrentChannel.priorUrl);
                    int step = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1;
                    int size = mCurrentChannel.urls.size();
                    changeSource(((index + step) % size + size) % size);
                } else {
                    mVolumeController.updateVolume(true, keyCode == KeyEvent.KEYCODE_DPAD_RIGHT);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                showCategory(categoryIndexOf(mCurrentChannel));
                mChannelList.setVisibility(View.VISIBLE);
                mChannelListView.requestFocus();
                mChannelListView.setSelection(Math.max(0, mCategoryChannels.indexOf(mCurrentChannel)));
                resetMessage(MSG_HIDE_LIST);
                return true;
            case KeyEvent.KEYCODE_MENU:
                mOptionMenu.refreshState();
                mOptionMenu.setVisibility(View.VISIBLE);
                mOptionMenu.requestFocus();
                resetMessage(MSG_HIDE_MENU);
                return true;
        }
        if (mVolumeController.handleKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mVolumeController.handleKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        if (mChannelList.getVisibility() == View.VISIBLE || mOptionMenu.getVisibility() == View.VISIBLE) {
            mHandler.sendEmptyMessage(MSG_HIDE_LIST);
            mHandler.sendEmptyMessage(MSG_HIDE_MENU);
            return;
        }
        super.onBackPressed();
    }

    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mCategoryChannels.size();
        }

        @Override
        public Object getItem(int position) {
            return mCategoryChannels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.tv_channel_item, parent, false);
            }
            Channel channel = mCategoryChannels.get(position);
            ((TextView) convertView.findViewById(R.id.channel_num)).setText(String.valueOf(channel.num));
            ((TextView) convertView.findViewById(R.id.channel_name)).setText(channel.name);
            return convertView;
        }
    };
}
