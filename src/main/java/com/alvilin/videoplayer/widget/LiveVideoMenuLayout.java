/*
 * Options menu for the video player with rows for screen ratio, provider, decoder, bookmark,
 * episode and source link, which reports the user's choices to a MenuChangeListener.
 * onFinishInflate looks up the child views, so setData can only fill the rows from a
 * VideoQueryParams after inflation. Each row's selection callback turns the index chosen in its
 * ArrowView into a listener call, and ratio indexes are mapped through two parallel static lists.
 * Key events go first to the key listener stored by setOnKeyListener, and touches and button
 * clicks also call that listener, with a null event.
 */
package com.alvilin.videoplayer.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.Launcher;
import com.alvilin.common.api.impl.types.VideoInfo;
import com.alvilin.common.api.impl.types.Sources;
import com.alvilin.common.entity.livevideo.VideoQueryParams;
import com.alvilin.common.widget.ArrowView;
import com.alvilin.launcher.util.LauncherSettings;
import com.alvilin.livevideo.support.LiveVideoUtils;
import com.alvilin.mediacenter.player.AbsMediaPlayer;
import com.alvilin.plugincenter.livevideo.videoplayer.AbstractVideoPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LiveVideoMenuLayout extends LinearLayout {
    public static final String TAG = "OptionMenuLayout";
    
    /**
     * Each callback fires only when a listener has been set. The int arguments are positions in
     * the lists this layout gave its ArrowViews, except in onRatioChange, which receives the
     * player surface constant and its label.
     */
    public static interface MenuChangeListener {
        public void onEpisodeChange(int episodeIndex);
        public void onProviderChange(int providerIndex);
        public void onDecoderChange(int decoderIndex);
        public void onFavChange(boolean isFav);
        public void onRatioChange(int mode, String text);
        public void onClickSourceUrl();
    }
    
    private TextView mDescriptionView;
    private ArrowView mRatioView;
    private ArrowView mProviderView;
    private ImageView mFavView;
    private ArrowView mDecoderView;
    private LinearLayout mDecoderLayout;
    private TextView mDecoderText;
    private TextView mSelectEpisodeTextView;
    private LinearLayout mSelectEpisodeLayout;
    private ArrowView mSelectEpisodeView;
    private TextView mSourceView;
    /**
     * Kept here instead of being passed to View, so only onKey ever consults it.
     */
    private OnKeyListener mOnKeyListener;
    private MenuChangeListener mListener;

    public LiveVideoMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initEnv(context);
    }

    public LiveVideoMenuLayout(Context context) {
        super(context);
        initEnv(context);
    }

    private void initEnv(Context context) {
    }
    
    /**
     * Every init step uses views found in onFinishInflate, so this must run after inflation. The
     * second argument to initDecoderView is params.supportHardDecoder, and the episode row is
     * hidden when params.isMovie is true.
     */
    public void setData(VideoQueryParams params) {
        initRatioView(params.ratio);
        initDecoderView(params.decoder, params.supportHardDecoder);
        initFavButton(params.isBookmark, params.isMovie, params.showFav);
        initProviderView(params.sources, params.providerIndex);
        initSelectEpisode(params.providerNames, params.episodeIndex, params.isMovie,
                params.episodeLoadState);
        initSourceView();
    }
    
    public void setOptionMenuDataChangeListener(MenuChangeListener listeners) {
        mListener = listeners;
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // findViewById returns null for an id missing from the layout, and that would only surface
        // later as a NullPointerException in setData.
        mRatioView = (ArrowView) this.findViewById(R.id.ratio);
        mProviderView = (ArrowView) this.findViewById(R.id.source);
        mDescriptionView = (TextView) this.findViewById(R.id.descriptionText);
        mFavView = (ImageView) this.findViewById(R.id.fav);
        mDecoderView = (ArrowView) this.findViewById(R.id.decoder);
        mDecoderLayout = (LinearLayout) this.findViewById(R.id.decoder_layout);
        mDecoderText = (TextView) this.findViewById(R.id.decoder_text);
        mSelectEpisodeTextView = (TextView) this
                .findViewById(R.id.select_episodes_description);
        mSelectEpisodeLayout = (LinearLayout) this
                .findViewById(R.id.episodes_layout);
        mSelectEpisodeView = (ArrowView) this.findViewById(R.id.episodes);
        mSourceView = (TextView) this.findViewById(R.id.source_link);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch anywhere in the menu first reaches the key listener, with a null event.
        dismissMenuDelay();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The stored key listener sees every key event first. When it returns true, the children,
        // including the ArrowViews, never receive the event.
        return onKey(event) || super.dispatchKeyEvent(event);
    }
    
    @Override
    public void setOnKeyListener(OnKeyListener l) {
        mOnKeyListener = l;
    }
    
    private boolean onKey(KeyEvent event) {
        if (mOnKeyListener != null) {
            return mOnKeyListener.onKey(this, 0, event);
        }
        return false;
    }

    /**
     * Parallel lists: the label at each index describes the surface mode at the same index, so
     * both lists must be edited together. The static block reads Launcher.appContext, which must
     * already be set when this class is first loaded.
     */
    private static final ArrayList<Integer> SCREEN_MODES;
    private static final ArrayList<String> SCREEN_NOTICE;
    static {
        SCREEN_MODES = new ArrayList<Integer>();
        SCREEN_MODES.add(AbstractVideoPlayer.SURFACE_FULL);
        SCREEN_MODES.add(AbstractVideoPlayer.SURFACE_AUTO);
        SCREEN_MODES.add(AbstractVideoPlayer.SURFACE_ORIG);
        SCREEN_MODES.add(AbstractVideoPlayer.SURFACE_4_3);
        SCREEN_MODES.add(AbstractVideoPlayer.SURFACE_16_9);
        SCREEN_NOTICE = new ArrayList<String>();
        SCREEN_NOTICE.add(Launcher.appContext.getString(R.string.full));
        SCREEN_NOTICE.add(Launcher.appContext.getString(R.string.auto));
        SCREEN_NOTICE.add(Launcher.appContext.getString(R.string.original));
        SCREEN_NOTICE.add(Launcher.appContext.getString(R.string.s43));
        SCREEN_NOTICE.add(Launcher.appContext.getString(R.string.s169));
    }
    
    private void initRatioView(int mode) {
        // Worked case: a mode equal to SURFACE_4_3 selects index 3 and shows the s43 label.
        // Picking index 1 later reports SURFACE_AUTO together with the auto label.
        mRatioView.setData(SCREEN_NOTICE, getRatioIndex(mode));
        mRatioView.setOnItemSelectedLinstener(new ArrowView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(ArrowView view, int index) {
                if (mListener != null) {
                    mListener.onRatioChange(SCREEN_MODES.get(index), SCREEN_NOTICE.get(index));
                }
            }
        });
    }
    
    /**
     * Linear search of SCREEN_MODES. A mode that is not in the list falls back to index 0, the
     * SURFACE_FULL entry.
     */
    private int getRatioIndex(int mode) {
        int index = 0;
        for (int i = 0; i < SCREEN_MODES.size(); i++) {
            if (mode == SCREEN_MODES.get(i)) {
                index = i;
                break;
            }
        }
        return index;
    }
    
    /**
     * Builds a provider label by passing the site name and a definition label into the
     * provider_definition format string. Values of 5 or more get the 4k label before any VideoInfo
     * check runs. Otherwise blue-ray, super and high are tried in that order, and a value matching
     * none of them gets the standard label.
     */
    private String providerWithDefinition(Sources data) {
        Resources resources = getContext().getResources();
        String siteName = LiveVideoUtils.getSiteName(getContext(), data);
        int definition = data.alvilin_definition;
        int definitionRes = R.string.definition_standard;
        if (definition >= 5) {
            definitionRes = R.string.definition_4k;
        } else if (VideoInfo.isBlueRayDefinition(definition)) {
            definitionRes = R.string.definition_blue_ray;
        } else if (VideoInfo.isSuperDefinition(definition)) {
            definitionRes = R.string.definition_super;
        } else if (VideoInfo.isHighDefinition(definition)) {
            definitionRes = R.string.definition_high;
        }
        return resources.getString(
                R.string.provider_definition,
                siteName,
                getContext().getResources().getString(definitionRes)
                );
    }
    
    private void initProviderView(List<Sources> list, int index) {
        // A null list or an index outside it leaves the provider row as it was and installs no
        // selection listener.
        if (list == null || index >= list.size() || index < 0) {
            Log.v(TAG, "illegal argument in init video source");
            return;
        }
        List<String> sourceName = new ArrayList<String>();
        for (Sources data : list) {
            sourceName.add(providerWithDefinition(data));
        }
        mProviderView.setNotifyPolicy(ArrowView.NOTIFY_DELAYED);
        mProviderView.setData(sourceName, index);
        mProviderView.setOnItemSelectedLinstener(new ArrowView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(ArrowView view, int index) {
                if (mListener != null) {
                    mListener.onProviderChange(index);
                }
            }
        });
    }
    
    /**
     * The row is shown only when the second argument is true. A decoder value other than 0 or 1 is
     * replaced by the saved setting. Without soft decode support, the list holds only the second
     * name from SettingDecoderNames, at index 0. Otherwise the full array is shown, with index 1
     * chosen for decoder 1 and index 0 for any other value.
     */
    private void initDecoderView(int decoder, boolean failed) {
        int visibility = failed ? VISIBLE : GONE;
        mDecoderLayout.setVisibility(visibility);
        mDecoderText.setVisibility(visibility);
        if (failed) {
            if(decoder != 1
                    && decoder != 0) {
                decoder = LauncherSettings.getVideoDecoder(getContext());
            }
            List<String> data = null;
            int index = 0;
            if(!AbsMediaPlayer.isSupportSoftDecode()){
                data = new ArrayList<String>();
                String[] names = getContext().getResources().getStringArray(R.array.SettingDecoderNames);
                data.addAll(Arrays.asList(names[1]));
            }else{
                data = Arrays.asList(getContext().getResources().getStringArray(R.array.SettingDecoderNames));
                index = decoder == 1 ? 1 : 0;
            }
            mDecoderNameList = data;
            mDecoderView.setData(data, index);
            mDecoderView.setOnItemSelectedLinstener(new ArrowView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(ArrowView view, int index) {
                    // A one-item list offers no real choice, so selections from it are not
                    // reported.
                    if(view.getCount() != 1)
                        if (mListener != null) {
                            mListener.onDecoderChange(index);
                        }
                }
            });
        }
    }
    
    /**
     * Index 0 is the icon for a bookmarked item and index 1 the icon for an item that is not
     * bookmarked.
     */
    private int[] mImageRes = {R.drawable.icon_faved, R.drawable.icon_unfav};
    /**
     * Current bookmark state, set by setData and flipped by each click on the fav icon.
     */
    public boolean mIsBookmark;
    private List<String> mDecoderNameList;
    private void initFavButton(boolean isBookmark, boolean isMovie, boolean showFav) {
        // When the fav row is hidden, no click listener is installed and mIsBookmark keeps its
        // previous value.
        if (!showFav) {
            hideFavLayout();
        }else{
            mFavView.setVisibility(VISIBLE);
            mDescriptionView.setVisibility(VISIBLE);
            findViewById(R.id.fav_layout).setVisibility(VISIBLE);
            if (isMovie) {
                mDescriptionView.setText(getContext().getString(R.string.add_fav));
            } else {
                mDescriptionView.setText(getContext().getString(R.string.add_zhuiju));
            }
            mIsBookmark = isBookmark;
            mFavView.setImageResource(isBookmark ? mImageRes[0] : mImageRes[1]);
            mFavView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click reaches the key listener with a null event before the bookmark
                    // toggles.
                    dismissMenuDelay();
                    addOrDelBookmark();
                }
            });
        }
    }
    
    private void showSelectEpisode(boolean isShow) {
        int visibility = isShow ? VISIBLE : GONE;
        mSelectEpisodeTextView.setVisibility(visibility);
        mSelectEpisodeLayout.setVisibility(visibility);
    }
    
    private void initSelectEpisode(List<String> list, int index, boolean load, int state) {
        // The flag is params.isMovie, so movies hide the episode row entirely.
        if (!load) {
            showSelectEpisode(true);
            mSelectEpisodeView.setNotifyPolicy(ArrowView.NOTIFY_DELAYED);
            List<String> data = new ArrayList<String>();
            int currentIndex = index;
            // state: 0 loading, 1 failed, 2 loaded
            switch (state) {
                case 2:
                    data = list;
                    currentIndex = index;
                    break;
                case 1:
                    data.add(getResources().getString(R.string.menu_loading_episode_failed));
                    currentIndex = 0;
                    break;
                case 0:
                    data.add(getResources().getString(R.string.menu_loading_episode));
                    currentIndex = 0;
                    break;
                default:
                    currentIndex = 0;
                    break;
            }
            mSelectEpisodeView.setData(data, currentIndex);
            // Indexes are forwarded unchanged, so any index reported in a placeholder state refers
            // to the placeholder list, not to an episode.
            mSelectEpisodeView.setOnItemSelectedLinstener(new ArrowView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(ArrowView view, int index) {
                    if (mListener != null) {
                        mListener.onEpisodeChange(index);
                    }
                }
            });
        } else {
            showSelectEpisode(false);
        }
    }
    
    private void addOrDelBookmark() {
        // The state and icon change before the listener is called, so the icon flips even when no
        // listener is set.
        mIsBookmark = !mIsBookmark;
        mFavView.setImageResource(mIsBookmark ? mImageRes[0] : mImageRes[1]);
        if (mListener != null) {
            mListener.onFavChange(mIsBookmark);
        }
    }

    private void initSourceView() {
        // As with the fav icon, a click first calls the key listener with a null event and then
        // reports the source link click.
        mSourceView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissMenuDelay();
                if (mListener != null) {
                    mListener.onClickSourceUrl();
                }
            }
        });
    }
    
    private void hideFavLayout() {
        mFavView.setVisibility(GONE);
        mDescriptionView.setVisibility(GONE);
        findViewById(R.id.fav_layout).setVisibility(GONE);
    }
    
    /**
     * Only the four ArrowViews are torn down here. Each is null-checked because this may run
     * before inflation.
     */
    public void onDestory() {
        if (mDecoderView !=null) {
            mDecoderView.onDestory();
        }
        if (mSelectEpisodeView != null) {
            mSelectEpisodeView.onDestory();
        }
        if (mProviderView !=null) {
            mProviderView.onDestory();
        }
        if (mRatioView !=null) {
            mRatioView.onDestory();
        }
    }
    
    /**
     * Delegates to the provider ArrowView without a null check, so it must not be called before
     * inflation.
     */
    public boolean isProviderSwitchByUser() {
        return mProviderView.isContentSwitch();
    }
    
    /**
     * Calls the key listener with a null event and key code 0, so any listener set here must
     * accept a null KeyEvent.
     */
    private void dismissMenuDelay() {
        onKey(null);
    }
}
