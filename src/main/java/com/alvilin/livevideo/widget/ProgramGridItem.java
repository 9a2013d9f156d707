/*
 * Renders one program tile in a grid: a poster, a title, an episode line, a colored corner tag and
 * a mark that is shown only while the tile is selected. After inflation, onFinishInflate binds the
 * child views and loads the zoom animations. A caller must then give the tile an ImageFetcher
 * before any setItemData call, because updateView uses it without a null check. While the grid
 * scrolls, refreshImg decides whether the tile is near the screen and posts delayed messages to
 * mHandler. The handler swaps the ImageView between the real poster and the placeholder, with
 * mIsDefImg recording which one is showing, while drawChild reloads the poster if its cached
 * bitmap was recycled.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvilin.common.api.impl.types.Category;
import com.alvilin.common.api.impl.types.VideoInfo;
import com.alvilin.common.cache.CategoryCache;
import com.alvilin.common.entity.livevideo.Bookmark;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.widget.CachedBitmapDrawable;
import com.alvilin.common.widget.ScaleLayoutParentRelativeLayout;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.livevideo.R;
import com.alvilin.livevideo.support.LiveVideoUtils;

public class ProgramGridItem extends ScaleLayoutParentRelativeLayout {

    private static final String TAG = "ProgramItem";
    
    /**
     * Zoom animations played on mImagePanel when selection changes, but only while mIsShowAnim is
     * true.
     */
    protected Animation mSelectAnim;
    protected Animation mDeselectAnim;
    
    protected boolean mIsShowAnim = false;

    /**
     * Modes for setItemData(VideoInfo, int): NORMAL_MODE loads the poster at once, and any other
     * value shows the placeholder and leaves the loading to refreshImg.
     */
    public static final int NORMAL_MODE = 0;
    public static final int FAST_FORWARD_MODE = 1;

    public ProgramGridItem(Context context) {
        this(context, null);
    }
    public ProgramGridItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public ProgramGridItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    @Override
    public void setSelected(boolean selected) {
        // The visual changes are applied before the framework selected state is updated.
        setSelected(this, selected);
        super.setSelected(selected);
    }

    /**
     * Selected tiles get a white title, the zoom-in animation and the mark; unselected tiles get
     * the default title color, the zoom-out animation and a hidden mark.
     */
    protected void setSelected(ProgramGridItem item, boolean selected) {
        TextView title = (TextView) item.findViewById(R.id.program_title);
        if (selected) {
            title.setTextColor(Color.WHITE);
            if(mIsShowAnim){
            	mImagePanel.startAnimation(mSelectAnim);
            }
            showMark();
        } else {
            title.setTextColor(getResources().getColor(R.color.program_item_title_default));
            if(mIsShowAnim){
            	mImagePanel.startAnimation(mDeselectAnim);
            }
            hideMark();
        }
    }

    private void hideMark() {
        if (mMark != null && mMark.isShown()) {
            mMark.setVisibility(View.INVISIBLE);
        }
    }

    private void showMark() {
        // The mark becomes visible only when it has text, and showInfo always leaves it invisible,
        // so a mark appears only while the tile is selected.
        if (mMark != null && mMark.getText().length() > 0) {
            mMark.setVisibility(View.VISIBLE);
        }
    }

    protected float mDefaultTextSize;
    protected float mSelectedTextSize;
    /**
     * Runs from the constructor, before inflation, so it can only read resources and must not
     * touch child views.
     */
    protected void init() {
        mDefaultTextSize = getResources().getDimension(R.dimen.program_title_default_textsize);
        mSelectedTextSize = getResources().getDimension(R.dimen.program_title_focus_textsize);
    }

    protected RelativeLayout mImagePanel;
    protected ImageView mImage;
    protected TextView mEpisode;
    protected TextView mTitle;
    protected TextView mProgramTag;
    protected TextView mMark;
    
    private static final int MSG_LOAD_IMG = 1;
    private static final int MSG_RECYCLE_IMG = 2;
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mImagePanel = (RelativeLayout) findViewById(R.id.program_image_panel);
        mImage = (ImageView) findViewById(R.id.program_image);
        mEpisode = (TextView) findViewById(R.id.program_eps);
        mTitle = (TextView) findViewById(R.id.program_title);
        mProgramTag = (TextView) findViewById(R.id.program_tag);
        mMark = (TextView) findViewById(R.id.program_mark);
        
        Context context = getContext();
       
        // The animations are loaded once per tile and reused on every selection change.
        mSelectAnim = AnimationUtils.loadAnimation(context, R.anim.bottom_zoom_in);
        mDeselectAnim = AnimationUtils.loadAnimation(context, R.anim.bottom_zoom_out);
    
    }
    
    protected ImageFetcher mImageFetcher;
    public boolean hasImageFetcher(){
    	return mImageFetcher != null;
    }
    public void setImageFetcher(ImageFetcher fetcher){
    	mImageFetcher = fetcher;
    }
    
    private String mImageUrl;
    public String getImageUrl(){
    	return mImageUrl;
    }
    public ImageView getImageView(){
    	return mImage;
    }
    
    /**
     * Fills the poster, text and corner tag, then looks up the video's category in CategoryCache;
     * if no category is found, the single-source flag is false.
     */
    public void setItemData(VideoInfo video) {
    	updateView(video.getPosterUrl(), video.title, video.infoText, video.mark);
    	updateTag(video.cornerTagType, video.cornerTagText);
    	
    	Category collection = CategoryCache.getInstance().get(getContext(), video.categoryId);
    	boolean isSingleSource = (collection != null ? LiveVideoUtils.isSingleSource(collection.isFav) : false);
    	
    	setEpisodeGravityRight(isSingleSource);
    }
    
    public void setItemData(VideoInfo video, int mode){
    	updateView(video.getPosterUrl(), video.title, video.infoText, video.mark, mode);
    	updateTag(video.cornerTagType, video.cornerTagText);
    	
    	Category collection = CategoryCache.getInstance().get(getContext(), video.categoryId);
    	boolean isSingleSource = (collection != null ? LiveVideoUtils.isSingleSource(collection.isFav) : false);
    	
    	setEpisodeGravityRight(isSingleSource);
    }
    /**
     * Bookmarks have no mark or corner tag, so the mark is cleared and the tag view is left as it
     * is.
     */
    public void setItemData(Bookmark bookmark){
    	updateView(bookmark.imageUrl,bookmark.title, bookmark.description,"");
    }

    protected void updateView(String imgUrl, String title, String episode) {
    	updateView(imgUrl, title, episode, "");
    }
    
    protected void updateView(String imgUrl, String title, String episode, String mark) {
    	// mImageUrl is stored so that drawChild and mHandler can reload the same poster later.
    	mImageFetcher.displayImageWithPlaceholder(imgUrl,mImage, getLoadingBgId());
    	mImageUrl = imgUrl;
        setTitle(title);
        showInfo(episode, mark);
	}

    /**
     * The mark text is set while the mark is hidden, and a blank episode string is shown as an
     * empty string.
     */
    private void showInfo(String episode, String mark) {
		if (mMark != null) {
			mMark.setVisibility(View.INVISIBLE);
			mMark.setText(mark); // set visibility in selected state
		}

		if (mEpisode != null) {
			mEpisode.setText(StringUtil.isBlank(episode) ? "" : episode);
			mEpisode.setVisibility(View.VISIBLE);
		}
    }
	protected void setTitle(String title){
    	mTitle.setText(title);
    }
	protected int getLoadingBgId(){
		return R.drawable.program_grid_item_bg;
	}
    protected void updateView(String imgUrl, String title, String episode, String mark, int mode) {
    	if(mode == NORMAL_MODE){
    		mImageFetcher.displayImageWithPlaceholder(imgUrl,mImage, getLoadingBgId());
    	}else{
    		// An empty URL gives only the placeholder, and setting mIsDefImg to true lets
    		// refreshImg load the real poster once the tile comes near the screen.
    		mImageFetcher.displayImageWithPlaceholder("",mImage, getLoadingBgId());
    		mIsDefImg = true;
    	}
    	mImageUrl = imgUrl;
    	setTitle(title);
    	showInfo(episode, mark);
    }

	protected void updateTag(String tagType, String text) {
        // With a missing tag view or blank text, the tag is set to GONE so it takes no space; when
        // text is present, tagType must be non-null because equalsIgnoreCase is called on it.
        if (mProgramTag == null || StringUtil.isBlank(text)) {
            if (mProgramTag != null) {
                mProgramTag.setVisibility(View.GONE);
            }
            return;
        }

        mProgramTag.setVisibility(View.VISIBLE);

        // Color names are compared ignoring case, and any unknown name falls back to the purple
        // background.
        if (tagType.equalsIgnoreCase("green")) {
            mProgramTag.setBackgroundResource(R.drawable.program_tag_green_bg);
        } else if (tagType.equalsIgnoreCase("red")) {
            mProgramTag.setBackgroundResource(R.drawable.program_tag_red_bg);
        } else if (tagType.equalsIgnoreCase("blue")) {
            mProgramTag.setBackgroundResource(R.drawable.program_tag_blue_bg);
        } else if (tagType.equalsIgnoreCase("orange")) {
            mProgramTag.setBackgroundResource(R.drawable.program_tag_red_bg);
        } else if (tagType.equalsIgnoreCase("purple")) {
            mProgramTag.setBackgroundResource(R.drawable.program_tag_purple_bg);
        } else {
            mProgramTag.setBackgroundResource(R.drawable.program_tag_purple_bg);
        }

        mProgramTag.setText(text);
        // A single-character tag gets 16 scaled units of padding on each side, and a longer tag
        // gets 7.
        if(text.length() == 1){
        	mProgramTag.setPadding(ViewScaler.scaleWidthRaw(16), 0, ViewScaler.scaleWidthRaw(16), 0);
        }else{
        	mProgramTag.setPadding(ViewScaler.scaleWidthRaw(7), 0, ViewScaler.scaleWidthRaw(7), 0);
        }
    }
    
    /**
     * Before each child is drawn, the poster is checked: if its bitmap was recycled, it is
     * requested again with the grid placeholder. Any exception or error during drawing is printed,
     * and the method still returns true.
     */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
    	try{
    		final Drawable drawable = mImage.getDrawable();
    		
    		if (drawable instanceof CachedBitmapDrawable) {
				CachedBitmapDrawable cbd = (CachedBitmapDrawable) drawable;
				if (cbd.getBitmap().isRecycled()) {
					Log.v(TAG, "bitmap: " + cbd.getBitmap() + " is recycled");
					mImageFetcher.displayImageWithPlaceholder(mImageUrl, mImage, R.drawable.program_grid_item_bg);
				}
			}
    		
    		return super.drawChild(canvas, child, drawingTime);
    	}catch(RuntimeException e){
    		e.printStackTrace();
    	}catch(Exception e){
    		e.printStackTrace();
    	}catch(Error e){
    		e.printStackTrace();
    	}
		return true;
    }
    private void setEpisodeGravityRight(boolean right){
    	if(mEpisode == null) return;
    }

	public void setIsShowAnimation(boolean isShowAnim) {
		this.mIsShowAnim = isShowAnim;
		
	}
	
	/**
     * 局部更新视频图片
     */
	public void refreshImg(int width, int moveLeft, int moveRight){
		// Nothing happens until a poster URL exists and the image view is bound.
		if(!StringUtil.isBlank(mImageUrl) && mImage != null){
			int location[] = new int[2]; 
		    getLocationOnScreen(location);
		    int gridWidth = getWidth();
		    
		    // Visibility test with scroll margins: for width 1920, a tile 200 wide and both moves
		    // 0, x = -250 gives -250 + 200 = -50 < 0, so it is off screen. x = 1800 gives 1800 -
		    // 200 = 1600 <= 1920, so it is near the screen.
		    if( (location[0] + gridWidth + moveLeft + moveRight) >= 0 
		    		&& location[0] - gridWidth <= width){
		    	// A load is queued only if the placeholder is showing and no load is pending.
		    	// Clearing the queue first drops any pending recycle, so the latest decision wins
		    	// after the 100 ms delay.
		    	if(mIsDefImg && !mHandler.hasMessages(MSG_LOAD_IMG)){
					mHandler.removeCallbacksAndMessages(null);
					mHandler.sendEmptyMessageDelayed(MSG_LOAD_IMG, 100);
				}
		    }else if(!mIsDefImg && !mHandler.hasMessages(MSG_RECYCLE_IMG)){
				mHandler.removeCallbacksAndMessages(null);
				mHandler.sendEmptyMessageDelayed(MSG_RECYCLE_IMG, 100);
			}
		}
	}
	private boolean mIsDefImg = true;
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the view, so image
	 * swaps run on that thread.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case MSG_LOAD_IMG:
				// Loads the stored URL, then marks the real poster as shown.
				mImageFetcher.displayImageWithPlaceholder(mImageUrl, mImage, getLoadingBgId()); 
				mIsDefImg = false;
				break;
			case MSG_RECYCLE_IMG:
				// An empty URL shows the placeholder in place of the poster.
				mImageFetcher.displayImageWithPlaceholder("", mImage, getLoadingBgId());
				mIsDefImg = true;
				break;
			default:
				break;
			}
		}
	};
}
