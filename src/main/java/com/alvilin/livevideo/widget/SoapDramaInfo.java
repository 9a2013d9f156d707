/*
 * Shows the detail panel for one video: poster, title, info text, genres, a horizontal list of
 * actors, an intro and a row of action buttons, plus a loading spinner and a progress bar. Views
 * are looked up once in onFinishInflate, and the panel starts in the loading state. setProgramInfo
 * then fills the text fields and switches to the loaded state. Clicks on actor entries come back
 * through onItemClick and go to the registered ArtistClickListener. setFaved and
 * setProgramProgress update the bookmark button and the progress bar on their own.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvilin.common.api.impl.types.VideoInfo;
import com.alvilin.common.util.CollectionUtils;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.widget.HorizontalScrollView;
import com.alvilin.common.widget.ScaleLayoutParamsRelativeLayout;
import com.alvilin.livevideo.R;

import java.util.ArrayList;
import java.util.List;

public class SoapDramaInfo extends ScaleLayoutParamsRelativeLayout implements
        OnItemClickListener {
    private static final String TAG = "SoapDramaInfo";
    
    /**
     * Two spaces go between joined genre names; list2String trims the one left after the last
     * name.
     */
    private static final String SPACE_SEPARATER = "  ";
    private ImageView mPoster;
    private TextView mTitle, mInfoText;
    private TextView mGenre, mActor, mActorUnknow;
    private TextView mIntro;
    private HorizontalScrollView mActorList;
    private ProgressBar mLoadingBar;
    private TextView mLoadingText;
    private BookmarkBtn mFavBtn;
    private TextView mSelBtn;
    private TextView mIntroBtn;
    private TextView mPlayBtn;
    
    /**
     * Created on the first non-empty actor list and reused for every later list.
     */
    private ActorAdapter mActorAdapter;
    private ArtistClickListener mArtistClickListener;
    private VolumeProgressBar mProgramProgress;
    /**
     * Kept from the constructor so the actor adapter can inflate item views with it.
     */
    private Context mContext;

    /**
     * Receives taps on actor entries as a fixed category key plus the tapped position.
     */
    public interface ArtistClickListener {
        public void onArtistItemClick(String artistString, int index);
    }

    public SoapDramaInfo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public SoapDramaInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public SoapDramaInfo(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        // Each lookup relies on the inflated layout having these ids; setProgramInfo and setActors
        // use several of the results without null checks.
        mPoster = (ImageView) findViewById(R.id.program_image);
        mTitle = (TextView) findViewById(R.id.program_title);
        mInfoText = (TextView) findViewById(R.id.program_info_text);
        mGenre = (TextView)  findViewById(R.id.program_genre);
        mActor = (TextView) findViewById(R.id.program_actors_title);
        mActorUnknow = (TextView) findViewById(R.id.program_actors_unknow);
        mActorList = (HorizontalScrollView) findViewById(R.id.program_actor);
        // The panel handles actor-list clicks itself and forwards them from onItemClick.
        mActorList.setOnItemClickListener(this);
        mIntro = (TextView) findViewById(R.id.program_intro);

        mLoadingBar = (ProgressBar) findViewById(R.id.loading_progressbar);
        mLoadingText = (TextView) findViewById(R.id.loadding_text);
        mFavBtn = (BookmarkBtn) findViewById(R.id.fav);
        mSelBtn = (TextView) findViewById(R.id.episode_selection);
        mIntroBtn = (TextView) findViewById(R.id.intro);
        mPlayBtn = (TextView) findViewById(R.id.play);
        mProgramProgress = (VolumeProgressBar) findViewById(R.id.program_progress);
        mProgramProgress.setOrientation(true);
        // The spinner stays up until setProgramInfo or showErrorMessage replaces it.
        showLoadingIcon(true);
    }

    /**
     * Each setter skips blank or empty values, so those fields keep their earlier text. After
     * filling, the spinner is hidden and the four buttons are shown. Focus moves to play and the
     * poster is made unfocusable so focus cannot land on it.
     */
    public void setProgramInfo(VideoInfo info){
        setTitle(info.title);
        setInfoText(info.infoText);
        setGenre(info.types);
        setActors(info.actors);
        setIntro(info.intro);

        // Show UI
        showLoadingIcon(false);
        mFavBtn.setVisibility(View.VISIBLE);
        mSelBtn.setVisibility(View.VISIBLE);
        mIntroBtn.setVisibility(View.VISIBLE);
        mPlayBtn.setVisibility(View.VISIBLE);
        mPlayBtn.requestFocus();
        mPoster.setFocusable(false);
    }
    
    /**
     * INVISIBLE rather than GONE keeps the spinner's space in the layout.
     */
    public void showLoadingIcon(boolean isVisibility){
        if(mLoadingBar != null){
            if(isVisibility){
                mLoadingBar.setVisibility(View.VISIBLE);
            }else{
                mLoadingBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void showErrorMessage(String errorMsg) {
        // A null message leaves the spinner and text as they were.
        if (mLoadingBar != null && mLoadingText != null && errorMsg != null) {
            mLoadingBar.setVisibility(View.INVISIBLE);
            mLoadingText.setText(errorMsg);
            mLoadingText.setVisibility(View.VISIBLE);
        }
    }
    
    public void setTitle(String title){
        if(mTitle != null && !StringUtil.isBlank(title)){
            mTitle.setVisibility(View.VISIBLE);
            mTitle.setText(title);
        }
    }
    
    public void setInfoText(String txt){
        if(mInfoText != null && !StringUtil.isBlank(txt)){
            // For example, "HD" is shown as "(HD)".
            mInfoText.setText(String.format("(%s)", txt));
        }
    }
    
    public void setGenre(List<String> genre){
        if(mGenre != null && !CollectionUtils.isEmpty(genre)){
            // The resource string is followed directly by the joined genres, e.g. ["Drama",
            // "Family"] gives the prefix plus "Drama  Family".
            String temp = getContext().getResources().getString(R.string.pi_loadding_failure)
                    + list2String(genre);
            mGenre.setText(temp);
        }
    }
    
    public void setActors(List<String> actors){
        // The actors heading is shown whether or not any actors are known.
        if(mActor.getVisibility() == View.INVISIBLE){
            mActor.setVisibility(View.VISIBLE);
        }
        if(mActorList != null && !CollectionUtils.isEmpty(actors)){
            if (mActorAdapter == null) {
                mActorAdapter = new ActorAdapter();
                mActorList.setAdapter(mActorAdapter);
            }
            // The adapter copies the entries, so later changes to the caller's list do not reach
            // the view.
            mActorAdapter.replaceItems(actors);
            mActor.setVisibility(View.VISIBLE);
            mActorUnknow.setVisibility(View.GONE);
        }else{
            // Shows the unknown-actors text; entries from an earlier call stay in the adapter.
            mActorUnknow.setVisibility(View.VISIBLE);
        }
    }
    
    public void setIntro(String intro){
        if(mIntro != null && !StringUtil.isBlank(intro)){
           mIntro.setText(intro); 
        }
    }
    
    public void setFaved(boolean isFaved) {
        if (mFavBtn != null) {
            mFavBtn.setText(R.string.added_fav, R.string.add_zhuiju);
            mFavBtn.setFaved(isFaved);
        }
    }
    
    public void setOnArtistItemClickListener(ArtistClickListener listener){
        mArtistClickListener = listener;
    }
    
    public void setProgramProgress(long playPosition, long duration) {
        if (mProgramProgress != null) {
            // A zero or negative position, a zero or negative duration, or a position past the end
            // resets the bar to 0 and hides it.
            if (playPosition > 0 && duration > 0 && playPosition <= duration) {
                // Multiplying before dividing keeps precision: 30000 of 120000 gives 3000000 /
                // 120000 = 25, while dividing first would give 0.
                int progress = (int) ((playPosition * 100) / duration);
                mProgramProgress.setProgress(progress);
                mProgramProgress.setVisibility(View.VISIBLE);
            } else {
                mProgramProgress.setProgress(0);
                mProgramProgress.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    /**
     * Joins the strings of a list, separated by spaces.
     */
    private String list2String(List<String> list){
        StringBuilder builder = new StringBuilder();
        // An empty list gives an empty string.
        for(String s : list){
            builder.append(s).append(SPACE_SEPARATER);
        }
        // trim removes the trailing separator, and also any leading or trailing whitespace of the
        // first or last entry.
        return builder.toString().trim();
    }
    
    private final class ActorAdapter extends BaseAdapter {
        /**
         * Owned by the adapter and refilled only through replaceItems.
         */
        private List<String> items = new ArrayList<String>();

        public final void replaceItems(final List<String> src) {
            items.clear();
            items.addAll(src);
            notifyDataSetChanged();
        }
        
        @Override
        public final int getCount() {
            return items.size();
        }
        
        @Override
        public final Object getItem(int position) {
            // Out-of-range positions return null instead of throwing.
            return (position < 0 || position >= items.size()) ? null
                    : items.get(position);
        }
        
        @Override
        public final long getItemId(int position) {
            return position;
        }
        
        @Override
        public final View getView(final int position, final View convertView,
                final ViewGroup parent) {
            // A recycled row is reused as is; a new row is inflated without a parent, and the list
            // applies its own layout params.
            final View view = (convertView == null) ? LayoutInflater
                    .from(mContext).inflate(
                            R.layout.program_info_artist_item, null)
                    : convertView;
            final TextView textView = (TextView) view
                    .findViewById(R.id.artist);
            textView.setText(items.get(position));
            return view;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        if(mArtistClickListener == null){
            Log.i(TAG, "mArtistClickListener is null, return!");
            return;
        }
        // Only clicks from the actor list are forwarded, always with the key "actors" and the
        // tapped position.
        if(parent.equals(mActorList)){
            Log.i(TAG, "actor item clicked!");
            mArtistClickListener.onArtistItemClick("actors", position);
        }
    }
}
