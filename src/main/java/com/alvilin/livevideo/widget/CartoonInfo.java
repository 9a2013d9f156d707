/*
 * Displays one program's details. onFinishInflate looks up each child view once and shows the
 * loading spinner. setProgramInfo later copies a VideoInfo into the text views, hides the spinner,
 * reveals the four action buttons and gives focus to play. Most setters skip a missing view or a
 * blank value, so the view keeps what it showed before. showErrorMessage replaces the spinner with
 * a message, while setFaved and setProgramProgress are driven separately from the program data.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvilin.common.api.impl.types.VideoInfo;
import com.alvilin.common.util.CollectionUtils;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.widget.ScaleLayoutParamsRelativeLayout;
import com.alvilin.livevideo.R;

import java.util.List;

/**
 * CartoonInfo stands for the program info of Cartoon
 * */
public class CartoonInfo extends ScaleLayoutParamsRelativeLayout {
    private static final String TAG = "CartoonInfo";
    private static final String SPACE_SEPARATER = "  ";
    /**
     * Child views stay null until onFinishInflate runs, which is why most setters check for null
     * before writing.
     */
    private TextView mTitle, mAgetTitle, mGenre, mAgeInfo, mAageInfoUnknow, mIntro, mInfoText;
    private ImageView mPoster;
    private ProgressBar mLoadingBar;
    private BookmarkBtn mFavBtn;
    private TextView mSelBtn, mPlayBtn, mIntroBtn, mLoadingText;
    private VolumeProgressBar mProgramProgress;
    private Context mContext;

    public CartoonInfo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public CartoonInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public CartoonInfo(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mPoster = (ImageView)findViewById(R.id.program_image);
        mTitle = (TextView)findViewById(R.id.program_title);
        mInfoText = (TextView)findViewById(R.id.program_info_text);
        mGenre = (TextView)findViewById(R.id.program_genre);

        mAgetTitle = (TextView)findViewById(R.id.program_age_title);
        mAgeInfo = (TextView)findViewById(R.id.program_age_info);
        mAageInfoUnknow = (TextView)findViewById(R.id.program_actors_unknow);
        mIntro = (TextView)findViewById(R.id.program_intro);
        mLoadingBar = (ProgressBar)findViewById(R.id.loading_progressbar);
        mLoadingText = (TextView)findViewById(R.id.loadding_text);

        mFavBtn = (BookmarkBtn)findViewById(R.id.fav);
        mSelBtn = (TextView)findViewById(R.id.episode_selection);
        mIntroBtn = (TextView)findViewById(R.id.intro);
        mPlayBtn = (TextView)findViewById(R.id.play);

        mProgramProgress = (VolumeProgressBar)findViewById(R.id.program_progress);
        mProgramProgress.setOrientation(true);

        // The spinner stays visible until setProgramInfo or showErrorMessage hides it.
        showLoadingIcon(true);
    }

    /**
     * Expects a non-null VideoInfo and an already inflated layout, because the buttons, the poster
     * and focus are handled without null checks.
     */
    public void setProgramInfo(VideoInfo videoInfo) {
        setTitle(videoInfo.title);
        setInfoText(videoInfo.infoText);
        setGenre(videoInfo.types);
        setAgeInfo(videoInfo.mark);
        setIntro(videoInfo.intro);
        showLoadingIcon(false);
        mFavBtn.setVisibility(VISIBLE);
        mSelBtn.setVisibility(VISIBLE);
        mIntroBtn.setVisibility(VISIBLE);
        mPlayBtn.setVisibility(VISIBLE);
        // Play takes focus and the poster is made unfocusable, so D-pad navigation starts on play
        // and cannot land on the image.
        mPlayBtn.requestFocus();
        mPoster.setFocusable(false);

    }

    public void showLoadingIcon(boolean show) {
        if (mLoadingBar != null) {
            if (show) {
                mLoadingBar.setVisibility(VISIBLE);
            } else {
                mLoadingBar.setVisibility(INVISIBLE);
            }
        }
    }

    public void showErrorMessage(String errorMsg) {
        // A null message leaves both the spinner and the text untouched.
        if (mLoadingBar != null && mLoadingText != null && errorMsg != null) {
            mLoadingBar.setVisibility(INVISIBLE);
            mLoadingText.setText(errorMsg);
            mLoadingText.setVisibility(VISIBLE);
        }
    }

    public void setTitle(String title) {
        if (mTitle != null && !StringUtil.isBlank(title)) {
            mTitle.setVisibility(VISIBLE);
            mTitle.setText(title);
        }
    }

    public void setInfoText(String infoText) {
        if (mInfoText != null && !StringUtil.isBlank(infoText)) {
            // Wraps the text in parentheses, so "HD" is shown as "(HD)".
            mInfoText.setText(String.format("(%s)", infoText));
        }
    }

    public void setGenre(List<String> types) {
        if (mGenre != null && !CollectionUtils.isEmpty(types)) {
            // The joined genres are appended to a string resource read here, and the result
            // replaces the view's text.
            String prefix = getContext().getResources().getString(R.string.pi_loadding_failure);
            String GenreText = prefix + list2String(types);
            mGenre.setText(GenreText);
        }
    }

    public void setAgeInfo(String age) {
        // Requires the age title and both age views to exist. The title is made visible whenever
        // it was INVISIBLE.
        if (mAgetTitle.getVisibility() == INVISIBLE) {
            mAgetTitle.setVisibility(VISIBLE);
        }

        // A blank age shows the separate unknown view instead of setting the age text.
        if (StringUtil.isBlank(age)) {
            mAageInfoUnknow.setVisibility(VISIBLE);
        } else {
            mAgeInfo.setText(age);
        }

    }

    public void setIntro(String intro) {
        if (mIntro != null && !StringUtil.isBlank(intro)) {
            mIntro.setText(intro);
        }
    }

    public void setFaved(boolean favInfo) {
        if (mFavBtn != null) {
            mFavBtn.setText(R.string.added_fav, R.string.add_zhuiju);
            mFavBtn.setFaved(favInfo);
        }
    }

    public void setProgramProgress(long updateTime, long towatchTime) {
        if (mProgramProgress != null) {
            // Either time being zero or negative, or updateTime exceeding towatchTime, resets and
            // hides the bar, so a shown value always lies between 0 and 100.
            if (updateTime <= 0 || towatchTime <= 0 || updateTime > towatchTime) {
                mProgramProgress.setProgress(0);
                mProgramProgress.setVisibility(View.INVISIBLE);
            } else {
                // Multiplying by 100 in long arithmetic before dividing keeps the ratio from
                // truncating to 0. For example, updateTime 30 and towatchTime 120 give 25.
                final int progress = (int)(100L * updateTime / towatchTime);
                mProgramProgress.setProgress(progress);
                mProgramProgress.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Joins items with two spaces and then trims the ends, so ["Comedy","Family"] becomes "Comedy
     * Family".
     */
    private String list2String(List<String> types) {
        StringBuilder sb = new StringBuilder();
        for (String str : types) {
            sb.append(str).append(SPACE_SEPARATER);
        }
        return sb.toString().trim();
    }

}
