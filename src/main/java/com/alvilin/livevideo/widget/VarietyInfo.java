/*
 * Shows one program's details (title, info text, genres, presenters, introduction and play
 * progress), with a loading state until the data arrives. onFinishInflate binds every child view
 * and shows the spinner. setProgramInfo then fills the fields through the individual setters,
 * hides the spinner, reveals the favourite, intro and play buttons and focuses play;
 * showErrorMessage instead replaces the spinner with an error text. Presenter names feed an
 * ActorAdapter, created on first use, inside a HorizontalScrollView, and clicks there reach
 * ArtistClickListener through onItemClick. setFaved and setProgramProgress update the favourite
 * button and the progress bar on their own.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

public class VarietyInfo extends ScaleLayoutParamsRelativeLayout implements AdapterView.OnItemClickListener {

    /**
     * Placed after each genre by list2String; trim then removes the copy after the last one.
     */
    private static final String SPACE_SEPARATER = "  ";
    private static final String TAG = "VarietyInfo";

    public interface ArtistClickListener {
        void onArtistItemClick(String artist, int position);
    };
    
    /**
     * Kept for ActorAdapter, which inflates the artist rows from it.
     */
    private Context mContext;
    
    private ImageView mPoster;
    private TextView mTitle;
    private TextView mInfoText;
    private TextView mGenre;
    private TextView mActor;
    private TextView mActorUnknow;
    private HorizontalScrollView mActorList;
    private TextView mIntro;
    private ProgressBar mLoadingBar; 
    private TextView mLoadingText;
    private BookmarkBtn mFavBtn;
    private TextView mIntroBtn;
    private TextView mPlayBtn;
    private VolumeProgressBar mProgramProgress;
    
    /**
     * Created on the first setActors call with a non-empty list and reused after that.
     */
    private ActorAdapter mActorAdapter;
    private ArtistClickListener mArtistClickListener;
    
    public VarietyInfo(Context context) {
        super(context);
        mContext = context;
    }
    
    public VarietyInfo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public VarietyInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mPoster = (ImageView) findViewById(R.id.program_image);
        mTitle = (TextView) findViewById(R.id.program_title);
        mInfoText = (TextView) findViewById(R.id.program_info_text);
        mGenre = (TextView) findViewById(R.id.program_genre);
        mActor = (TextView) findViewById(R.id.program_actors_title);
        mActorUnknow = (TextView) findViewById(R.id.program_actors_unknow);
        mActorList = (HorizontalScrollView) findViewById(R.id.program_actor);
        // Clicks on actors come back to onItemClick below.
        mActorList.setOnItemClickListener(this);
        mIntro = (TextView) findViewById(R.id.program_intro);
        mLoadingBar = (ProgressBar) findViewById(R.id.loading_progressbar);
        mLoadingText = (TextView) findViewById(R.id.loadding_text);
        mFavBtn = (BookmarkBtn) findViewById(R.id.fav);
        mIntroBtn = (TextView) findViewById(R.id.intro);
        mPlayBtn = (TextView) findViewById(R.id.play);
        mProgramProgress = (VolumeProgressBar) findViewById(R.id.program_progress);
        mProgramProgress.setOrientation(true);
        // The panel starts out loading until setProgramInfo or showErrorMessage runs.
        showLoadingIcon(true);
    }
    
    public void setProgramInfo(VideoInfo videoInfo) {
        // videoInfo must not be null. Each setter skips blank or empty values, so those fields
        // keep their previous text.
        setTitle(videoInfo.title);
        setInfoText(videoInfo.infoText);
        setGenre(videoInfo.types);
        setActors(videoInfo.presenters);
        setIntro(videoInfo.intro);
        
        // The spinner is hidden and the buttons revealed only after every field is filled. Focus
        // then goes to play, and the poster is made non-focusable.
        showLoadingIcon(false);
        mFavBtn.setVisibility(View.VISIBLE);
        mIntroBtn.setVisibility(View.VISIBLE);
        mPlayBtn.setVisibility(View.VISIBLE);
        mPlayBtn.requestFocus();
        mPoster.setFocusable(false);
    }
    
    public void showLoadingIcon(boolean show) {
        if (null != mLoadingBar) {
            if (show) {
                mLoadingBar.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the bar's space in the layout, so nearby views
                // do not shift.
                mLoadingBar.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    public void showErrorMessage(String error) {
        // A null error leaves the panel unchanged, spinner included.
        if (null != mLoadingBar && null != mLoadingText && null != error) {
            mLoadingBar.setVisibility(View.INVISIBLE);
            mLoadingText.setText(error);
            mLoadingText.setVisibility(View.VISIBLE);
        }
    }
    
    public void setTitle(String title) {
        // The title view is made visible only when there is text to show; a blank title leaves its
        // text and visibility as they were.
        if (null != mTitle && !StringUtil.isBlank(title)) {
            mTitle.setVisibility(View.VISIBLE);
            mTitle.setText(title);
        }
    }
    
    public void setInfoText(String infoText) {
        if (null != mInfoText && !StringUtil.isBlank(infoText)) {
            // Example: "45 min" is shown as "(45 min)".
            mInfoText.setText(String.format("(%s)", infoText));
        }
    }
    
    public void setGenre(List<String> genre) {
        if (null != mGenre && !CollectionUtils.isEmpty(genre)) {
            // The joined genres follow a prefix taken from resources; ["Talk", "Music"] becomes
            // "Talk  Music" after that prefix.
            String temp = getContext().getResources().getString(R.string.pi_loadding_failure) + list2String(genre);
            mGenre.setText(temp);
        }
    }
    
    public void setActors(List<String> artists) {
        // The actors heading ends up visible in both branches; only the list content and the
        // unknown label change.
        if (mActor.getVisibility() == View.INVISIBLE) {
            mActor.setVisibility(View.VISIBLE);
        }
        if (null != mActorList && !CollectionUtils.isEmpty(artists)) {
            if (null == mActorAdapter) {
                mActorAdapter = new ActorAdapter();
                mActorList.setAdapter(mActorAdapter);
            }
            // setItems copies the names into the adapter, so later changes to the artists list are
            // not seen.
            mActorAdapter.setItems(artists);
            mActor.setVisibility(View.VISIBLE);
            mActorUnknow.setVisibility(View.GONE);
        } else {
            // With no artists, the unknown label is shown.
            mActorUnknow.setVisibility(View.VISIBLE);
        }
    }
    
    public void setIntro(String intro) {
        if (null != mIntro && !StringUtil.isBlank(intro)) {
            mIntro.setText(intro);
        }
    }
    
    public void setFaved(boolean isFaved) {
        if (mFavBtn != null) {
            // Sets the two labels the button uses, then its favourite state.
            mFavBtn.setText(R.string.added_fav, R.string.add_zhuiju);
            mFavBtn.setFaved(isFaved);
        }
    }
    
    public void setOnArtistItemClickListener(ArtistClickListener listener) {
        mArtistClickListener = listener;
    }
    
    public void setProgramProgress(long positionTime, long duration) {
        if (mProgramProgress != null) {
            // Zero or negative values, or a position past the end, hide the bar and reset it to 0.
            // Example: 1800 of 3600 gives (1800 * 100) / 3600 = 50; the guard keeps the result
            // between 0 and 100, and the multiplication is done in long.
            if (positionTime > 0 && duration > 0 && positionTime <= duration) {
                int percentage = (int) ((positionTime * 100) / duration);
                mProgramProgress.setProgress(percentage);
                mProgramProgress.setVisibility(View.VISIBLE);
            } else {
                mProgramProgress.setProgress(0);
                mProgramProgress.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    private String list2String(List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (String string: list) {
            sb.append(string);
            sb.append(SPACE_SEPARATER);
        }
        return sb.toString().trim();
    }
    
    /**
     * Backs the horizontal actor list with its own copy of the names, one text row each.
     */
    private final class ActorAdapter extends BaseAdapter {
        private List<String> items = new ArrayList<String>();
        
        public final void setItems(List<String> obj) {
            items.clear();
            items.addAll(obj);
            notifyDataSetChanged();
        }
        
        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(int position) {
            // Out-of-range positions give null instead of throwing.
            return (position >= 0 && position < items.size()) ? items.get(position) : null;
        }

        @Override
        public final long getItemId(int position) {
            // The position doubles as the id, so an id names a different artist after setItems
            // changes the list.
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            
            // Recycled rows are reused; a new row is inflated only when none is given, with no
            // parent.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.program_info_artist_item, null);
            }
            
            ((TextView) convertView.findViewById(R.id.artist)).setText(items.get(position));
            
            return convertView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Without a listener, clicks are only logged.
        if (mArtistClickListener == null) {
            Log.i(TAG, "mArtistClickListener is null, return!");
            return;
        }
        // Only clicks from the actor list are passed on. The listener gets the fixed role
        // "presenter" and the index into the adapter's names, not the name itself.
        if (parent.equals(mActorList)) {
            Log.i(TAG, "actor item clicked!");
            mArtistClickListener.onArtistItemClick("presenter", position);
        }
    }
}
