/*
 * A detail panel for one video that shows title, rating, year, genres, a scrolling actor list, an
 * intro and a watch-progress bar. onFinishInflate binds the child views and shows the loading bar.
 * setProgramInfo then fills each field from a VideoInfo, hides the loading bar, reveals the fav,
 * intro and play buttons, and gives focus to play. Actor names go through the inner ActorAdapter,
 * and a click on an actor is passed to the registered ArtistClickListener as the key "actors" with
 * the clicked position.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.graphics.Typeface;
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

public class MovieInfo extends ScaleLayoutParamsRelativeLayout implements AdapterView.OnItemClickListener {
    private static final String TAG = "MovieInfo";
    private TextView mTitle;
    private TextView mRating;
    private TextView mGenre;
    private TextView mProduceYear;
    private TextView mActor;
    private TextView mActorUnknow;
    private HorizontalScrollView mActorList;
    private TextView mIntro;
    private TextView mIntroBtn;
    private TextView mPlayBtn;
    private BookmarkBtn mFavBtn;
    private ImageView mPoster;
    private ProgressBar mLoadingBar;
    private TextView mLoadingText;
    private VolumeProgressBar mProgramProgress;
    /**
     * Kept for loading the rating font and for inflating actor rows in ActorAdapter.
     */
    private Context mContext;

    private ActorAdapter mActorAdapter;

    private ArtistClickListener mArtistClickListener;
    /**
     * Two spaces placed between joined genre names.
     */
    private static final String SPACE_SEPARATER = "  ";

    public MovieInfo(Context context, AttributeSet attrs,int defStyle) {
        super(context,attrs,defStyle);
        mContext = context;
    }

    public MovieInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public MovieInfo(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Every setter relies on these bindings, so none may run before this. The loading bar stays
     * visible until setProgramInfo hides it or showErrorMessage replaces it.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mPoster = (ImageView) findViewById(R.id.program_image);
        mTitle = (TextView) findViewById(R.id.program_title);
        mProduceYear = (TextView) findViewById(R.id.program_produce_year);
        mGenre = (TextView) findViewById(R.id.program_genre);
        mActor = (TextView) findViewById(R.id.program_actors_title);
        mActorUnknow = (TextView) findViewById(R.id.program_actors_unknow);
        mActorList = (HorizontalScrollView) findViewById(R.id.program_actor);
        mActorList.setOnItemClickListener(this);
        mIntro = (TextView) findViewById(R.id.program_intro);
        mLoadingBar = (ProgressBar) findViewById(R.id.loading_progressbar);
        mLoadingText = (TextView) findViewById(R.id.loadding_text);
        mFavBtn = (BookmarkBtn) findViewById(R.id.fav);
        mIntroBtn = (TextView) findViewById(R.id.intro);
        mPlayBtn = (TextView) findViewById(R.id.play);
        mRating = (TextView) findViewById(R.id.program_rating);

        mProgramProgress = (VolumeProgressBar) findViewById(R.id.program_progress);
        mProgramProgress.setOrientation(true);

        showLoadingIcon(true);
    }

    /**
     * The title, year and intro setters return early on blank values, so a blank field keeps
     * whatever text it already had. The poster is made unfocusable so that key focus stays on the
     * buttons.
     */
    public void setProgramInfo(VideoInfo programInfo){
        setTitle(programInfo.title);
        setRating(programInfo.rating);
        setProduceYear(programInfo.year);
        setGenre(programInfo.types);
        setActors(programInfo.actors);
        setIntro(programInfo.intro);

        showLoadingIcon(false);
        mFavBtn.setVisibility(VISIBLE);
        mIntroBtn.setVisibility(VISIBLE);
        mPlayBtn.setVisibility(VISIBLE);
        mPlayBtn.requestFocus();
        mPoster.setFocusable(false);
    }
    public void showLoadingIcon(boolean b){
        if (mLoadingBar != null){
            if (b){
                mLoadingBar.setVisibility(VISIBLE);
            }else {
                mLoadingBar.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * A null message changes nothing, so the loading bar keeps showing.
     */
    public void showErrorMessage(String errorMessage){
        if (mLoadingBar != null && mLoadingText != null && errorMessage != null){
            mLoadingBar.setVisibility(INVISIBLE);
            mLoadingText.setText(errorMessage);
            mLoadingText.setVisibility(VISIBLE);
        }
    }

    public void setTitle(String title){
        if (mTitle == null || StringUtil.isBlank(title)){
            return;
        }
        mTitle.setVisibility(View.VISIBLE);
        mTitle.setText(title);
    }

    /**
     * The typeface is set even when the rating ends up hidden. Values below 0.01 count as no
     * rating. Otherwise one decimal is shown; for example, 8.46 is shown as "8.5".
     */
    public void setRating(float rating){
        if (mRating == null || mContext == null){
            return;
        }
        Typeface font = Typeface.createFromAsset(mContext.getAssets(),"fonts/Helvetica Neue CE 35 Thin.ttf");
        mRating.setTypeface(font);
        if(rating < 0.01f){
            mRating.setVisibility(View.INVISIBLE);
            return;
        }
        mRating.setText(String.format("%1.1f",rating));
        mRating.setVisibility(View.VISIBLE);
    }

    public void setProduceYear(String produceYear) {
        if (mProduceYear == null || StringUtil.isBlank(produceYear)){
            return;
        }
        mProduceYear.setText(String.format("(%s)", produceYear));
    }

    /**
     * The text is the pi_loadding_failure string followed by the joined genres.
     */
    public void setGenre(List<String> genre) {
        if (mGenre == null || CollectionUtils.isEmpty(genre)){
            return;
        }
        String tmp = getContext().getResources().getString(
                R.string.pi_loadding_failure)
                + list2String(genre);
        mGenre.setText(tmp);
    }
    /**
     * Unlike the other setters, this one uses mActor and mActorUnknow without a null check. The
     * adapter is created on the first non-empty list and reused after that. A null or empty list
     * shows the unknown label but leaves the list's old items in place.
     */
    public void setActors(List<String> actors) {
        if(mActor.getVisibility() == View.INVISIBLE){
            mActor.setVisibility(View.VISIBLE);
        }
        if(mActorList != null && !CollectionUtils.isEmpty(actors)){
            if(mActorAdapter == null){
                mActorAdapter = new ActorAdapter();
                mActorList.setAdapter(mActorAdapter);
            }
            mActorAdapter.replaceItems(actors);
            mActor.setVisibility(View.VISIBLE);
            mActorUnknow.setVisibility(View.GONE);
        }else {
            mActorUnknow.setVisibility(View.VISIBLE);
        }
    }

    public void setIntro(String intro) {
        if (mIntro == null || StringUtil.isBlank(intro)){
            return;
        }
        mIntro.setText(intro);
    }

    public void setFaved(boolean fav){
        if (mFavBtn != null){
            mFavBtn.setFaved(fav);
        }
    }

    public void setOnArtistItemClickListener(ArtistClickListener listener){
        mArtistClickListener = listener;
    }
    /**
     * The percentage uses long arithmetic and is truncated: 45000 of 120000 gives 37. A zero
     * position, a non-positive duration, or a position past the end resets the bar and hides it.
     */
    public void setProgramProgress(long currentPosition, long totalDuration) {
        if(mProgramProgress != null){
            if(currentPosition > 0 && totalDuration > 0 && currentPosition <= totalDuration){
                int progress = (int)(100 * currentPosition / totalDuration);
                mProgramProgress.setProgress(progress);
                mProgramProgress.setVisibility(View.VISIBLE);
            }else{
                mProgramProgress.setProgress(0);
                mProgramProgress.setVisibility(View.INVISIBLE);
            }
        }
    }
    /**
     * ["Drama", "Crime"] becomes "Drama  Crime  ", and trim removes the trailing separator.
     */
    private String list2String(List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (String str : list) {
            sb.append(str).append(SPACE_SEPARATER);
        }
        return sb.toString().trim();
    }

    /**
     * Only clicks from the actor list are forwarded. With no listener set, clicks are logged and
     * dropped.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(mArtistClickListener == null){
            Log.i(TAG,"mArtistClickListener is null, return!");
            return;
        }
        if(parent.equals(mActorList)){
            Log.i(TAG,"actor item clicked!");
            mArtistClickListener.onArtistItemClick("actors",position);
        }
    }

    /**
     * replaceItems copies the given elements into its own list, so later changes to the caller's
     * list show up only after the next replace.
     */
    private final class ActorAdapter extends BaseAdapter {

        private List<String> items = new ArrayList<String>();

        public ActorAdapter() {
        }

        public final void replaceItems(List<String> list) {
            items.clear();
            items.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(int position) {
            // Out-of-range positions give null instead of throwing.
            return position >= 0 && position < items.size()? items.get(position) : null;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused. A new row is inflated with no parent, so the adapter view
            // attaches it.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.program_info_artist_item, null);
            }
            TextView artist = (TextView)(convertView.findViewById(R.id.artist));
            artist.setText(items.get(position));
            return convertView;
        }
    }
    /**
     * The key names the list that was clicked; this class only sends "actors". The index is the
     * clicked position.
     */
    public interface ArtistClickListener{
        void onArtistItemClick(String key, int index);
    }
}
