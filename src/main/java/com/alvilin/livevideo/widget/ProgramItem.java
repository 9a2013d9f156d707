/*
 * A poster tile for a video or bookmark, showing a poster image, a title, episode text, a mark
 * label and a corner tag. The setItemData overloads copy data into these views through updateView
 * and updateTag, and every updateView path needs mImageFetcher to be set first. Selection changes
 * the title size, can play zoom animations on the image panel, and swaps the episode text for the
 * mark. refreshImg works with mHandler and mIsDefImg to swap the real image for the placeholder as
 * the tile moves off screen and back, and drawChild reloads the image if its cached bitmap has
 * been recycled.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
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
import com.alvilin.common.widget.ScaleLayoutParamsRelativeLayout;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.livevideo.R;
import com.alvilin.livevideo.support.LiveVideoUtils;

public class ProgramItem extends ScaleLayoutParamsRelativeLayout {

	private static final String TAG = "ProgramItem";
	public static final int NORMAL_MODE = 0;
	public static final int FAST_FORWARD_MODE = 1;

	protected ImageFetcher mImageFetcher;
	protected RelativeLayout mImagePanel;
	protected ImageView mImage;
	protected TextView mEpisode;
	protected TextView mTitle;
	protected TextView mProgramTag;
	protected TextView mMark;
	private Animation mSelectedAnim;
	private Animation mDeselectedAnim;
	private String mImageUrl;
	/**
	 * Defaults to false, so selection changes only the title size and the mark until
	 * setIsShowAnimation(true) is called.
	 */
	private boolean mIsShowAnim = false;
	/**
	 * True while mImage shows the placeholder rather than the image at mImageUrl; refreshImg reads
	 * it to choose between scheduling a load or a recycle. Only the MSG_LOAD_IMG handler sets it
	 * to false.
	 */
	private boolean mIsDefImg = true;
	protected float mDefaultTextSize;
	protected float mSelectedTextSize;

	public ProgramItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ProgramItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ProgramItem(Context context) {
		this(context, null);
	}

	@Override
	public void setSelected(boolean selected) {
		// The helper runs before super.setSelected, so the title size, animation and mark are
		// already updated when the selected state changes.
		setSelected(this, selected);
		super.setSelected(selected);
	}

	/**
	 * Reads the title view and the text sizes from item, but the animations, mark and episode
	 * views it uses belong to this instance.
	 */
	protected void setSelected(ProgramItem item, boolean selected) {
		TextView tview = (TextView) item.findViewById(R.id.program_title);
		if (selected) {
			tview.setTextSize(item.mSelectedTextSize);
			if (mIsShowAnim) {
				mImagePanel.startAnimation(mSelectedAnim);
			}
			showMark();
		} else {
			tview.setTextSize(item.mDefaultTextSize);
			if (mIsShowAnim) {
				mImagePanel.startAnimation(mDeselectedAnim);
			}
			hideMark();
		}
	}

	/**
	 * Acts only when the mark is actually on screen; INVISIBLE keeps its space, and the episode
	 * text is brought back if it was hidden.
	 */
	private void hideMark(){
		if (mMark != null && mMark.isShown()) {
			mMark.setVisibility(INVISIBLE);
			if (mEpisode != null && !mEpisode.isShown()) {
				mEpisode.setVisibility(VISIBLE);
			}
		}
	}

	private void showMark() {
		// A mark with empty text, such as the "" passed for bookmarks, is never shown, so the
		// episode text stays visible.
		if (mMark != null && mMark.getText().length() > 0) {
			mMark.setVisibility(VISIBLE);
			if (mEpisode != null && mEpisode.isShown()) {
				mEpisode.setVisibility(GONE);
			}
		}
	}

	/**
	 * Runs from the constructor, before inflation, so only resources are read here; child views
	 * are looked up in onFinishInflate.
	 */
	protected void init() {
		mDefaultTextSize = getResources().getDimension(R.dimen.program_nomal);
		mSelectedTextSize = getResources()
				.getDimension(R.dimen.program_focused);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// mEpisode, mMark and mProgramTag are null-checked wherever they are used, but mTitle,
		// mImage and mImagePanel are used without checks, so the layout must contain them.
		mImagePanel = (RelativeLayout) findViewById(R.id.program_image_panel);
		mImage = (ImageView) findViewById(R.id.program_image);
		mEpisode = (TextView) findViewById(R.id.program_eps);
		mTitle = (TextView) findViewById(R.id.program_title);
		mProgramTag = (TextView)findViewById(R.id.program_tag);
		mMark = (TextView)findViewById(R.id.program_mark);
		setSelectedAnimation(R.anim.bottom_zoom_in);
		setDeselectedAnimation(R.anim.bottom_zoom_out);
	}

	public void setSelectedAnimation(int id) {
		mSelectedAnim = AnimationUtils.loadAnimation(getContext(), id);
	}

	public void setDeselectedAnimation(int id) {
		mDeselectedAnim = AnimationUtils.loadAnimation(getContext(), id);
	}

	public boolean hasImageFetcher() {
		return mImageFetcher != null;
	}

	public void setImageFetcher(ImageFetcher imageFetcher) {
		mImageFetcher = imageFetcher;
	}
	
	public String getImageUrl() {
		return mImageUrl;
	}
	
	public ImageView getImageView() {
		return mImage;
	}

	/**
	 * The episode text aligns right only when the category is found in CategoryCache and
	 * LiveVideoUtils.isSingleSource(isFav) is true; a cache miss aligns it left.
	 */
	public void setItemData(VideoInfo vInfo) {
		/**
		 * 添加角标：新视频显示新视频标记，否则显示清晰度
		 */
		updateView(vInfo.getPosterUrl(), vInfo.title, vInfo.infoText, vInfo.mark);
		updateTag(vInfo.isNew, vInfo.definition);
		// update episode gravity
		CategoryCache categoryCache = CategoryCache.getInstance();
		Category collection = categoryCache.get(getContext(),vInfo.categoryId);
		boolean right = collection != null ? LiveVideoUtils.isSingleSource(collection.isFav) : false;
		setEpisodeGravityRight(right);
	}
	
	/**
	 * A non-zero status shows the placeholder instead of the poster (see the five-argument
	 * updateView).
	 */
	public void setItemData(VideoInfo vInfo, int status) {
		/**
		 * 添加角标：角标为动态下发，cornerTagText为空，则不显示
		 */
		updateView(vInfo.getPosterUrl(), vInfo.title, vInfo.infoText, vInfo.mark, status);
		updateTag(vInfo.cornerTagType, vInfo.cornerTagText);
		// update episode gravity
		CategoryCache categoryCache = CategoryCache.getInstance();
		Category collection = categoryCache.get(getContext(),vInfo.categoryId);
		boolean right = collection != null ? LiveVideoUtils.isSingleSource(collection.isFav) : false;
		setEpisodeGravityRight(right);
	}
	
	/**
	 * Sets no corner tag and no episode gravity, so a reused tile keeps whatever an earlier
	 * VideoInfo binding set for those.
	 */
	public void setItemData(Bookmark bInfo) {
		updateView(bInfo.imageUrl, bInfo.title, bInfo.description, "");
	}

	protected void updateView(String imageUrl, String title, String infoText) {
		updateView(imageUrl, title, infoText, "");
	}
	
	/**
	 * mImageFetcher must already be set, since it is used without a null check.
	 */
	protected void updateView(String imageUrl, String title, String infoText,String mark) {
		mImageFetcher.displayImageWithPlaceholder(imageUrl,mImage, getLoadingBgId());
		mImageUrl = imageUrl;
		setTitle(title);
		showInfo(infoText, mark);
	}

	/**
	 * Hides the mark on every bind so a reused tile does not show an old mark before it is
	 * selected; a blank infoText becomes an empty string.
	 */
	private void showInfo(String infoText, String mark){
		if (mMark != null) {
			mMark.setVisibility(INVISIBLE);
			mMark.setText(mark);
		}
		if (mEpisode != null) {
			mEpisode.setText(StringUtil.isBlank(infoText) ? "" : infoText);
			mEpisode.setVisibility(VISIBLE);
		}
	}

	protected void setTitle(String title){
		mTitle.setText(title);
	}
	
	/**
	 * Subclasses can override this to change the loading placeholder; drawChild always uses
	 * program_item_tran.
	 */
	protected int getLoadingBgId() {		
		return R.drawable.program_item_tran;
	}
	
	/**
	 * Only status 0 requests the real image; any other status passes an empty URL with the
	 * placeholder. mImageUrl still keeps imageUrl, so refreshImg or drawChild can load it later.
	 */
	protected void updateView(String imageUrl, String title, String infoText,String mark, int status) {
		if (status == 0) {
			mImageFetcher.displayImageWithPlaceholder(imageUrl, mImage, getLoadingBgId());
		} else {
			mImageFetcher.displayImageWithPlaceholder("", mImage, getLoadingBgId());
			// Marks the tile as showing the placeholder so that a later refreshImg, while the tile
			// is on screen, schedules the real load.
			mIsDefImg = true;
		}
		mImageUrl = imageUrl;
		setTitle(title);
		showInfo(infoText, mark);
	}

	/**
	 * @param isNew 是否是新视频
	 * @param definition 数字类型角标
	 */
	protected void updateTag(boolean isNew, int definition){
		// Changes only the background and never the visibility: isNew picks my_fav_zy, otherwise
		// the drawable comes from VideoInfo for the definition number.
		if(mProgramTag != null) {
			if(isNew){
				mProgramTag.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.my_fav_zy));
			} else {
				mProgramTag.setBackgroundDrawable(VideoInfo.getDefinitionDrawable(getContext(), definition));
			}
		} 
	}
	
	/**
	 * The tag shows only when mProgramTag exists and cornerTagText is not blank. cornerTagType is
	 * dereferenced, so it must not be null in that case. Colours match case-insensitively, and an
	 * unknown type falls back to purple.
	 */
	protected void updateTag(String cornerTagType, String cornerTagText){
		if(mProgramTag != null && !StringUtil.isBlank(cornerTagText)){
			mProgramTag.setVisibility(VISIBLE);
			if (cornerTagType.equalsIgnoreCase("green")) {
				mProgramTag.setBackgroundResource(R.drawable.program_tag_green_bg);
			} else if (cornerTagType.equalsIgnoreCase("red")) {
				mProgramTag.setBackgroundResource(R.drawable.program_tag_red_bg);
			} else if (cornerTagType.equalsIgnoreCase("blue")) {
				mProgramTag.setBackgroundResource(R.drawable.program_tag_blue_bg);
			} else if (cornerTagType.equalsIgnoreCase("orange")) {
				mProgramTag.setBackgroundResource(R.drawable.program_tag_red_bg);
			} else if (cornerTagType.equalsIgnoreCase("purple")) {
				mProgramTag.setBackgroundResource(R.drawable.program_tag_purple_bg);
			} else {
				//default
				mProgramTag.setBackgroundResource(R.drawable.program_tag_purple_bg);
			}
			mProgramTag.setText(cornerTagText);
			// A one-character tag gets 16 scaled units of horizontal padding on each side and
			// longer text gets 7, which keeps a single glyph from looking cramped.
			if(cornerTagText.length() == 1){
				mProgramTag.setPadding(
						ViewScaler.scaleWidthRaw(16),
						0,
						ViewScaler.scaleWidthRaw(16),
						0);
			} else{
				mProgramTag.setPadding(
						ViewScaler.scaleWidthRaw(7),
						0,
						ViewScaler.scaleWidthRaw(7),
						0);
			}
		} else {
			if(mProgramTag != null){
				mProgramTag.setVisibility(GONE);
			}
		}
		
	}
	
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// Starts as true, so if anything below throws, drawing reports true and goes on.
		boolean b= true;
		try {
			Drawable drawable = mImage.getDrawable();
			// Drawing a recycled bitmap throws, so when the cache has recycled the bitmap, the
			// image is requested again from mImageUrl before the child is drawn.
			if (drawable instanceof CachedBitmapDrawable) {
				if (((CachedBitmapDrawable) drawable).getBitmap().isRecycled()) {
					Log.v(TAG, "bitmap: "
							+ ((CachedBitmapDrawable) drawable).getBitmap()
							+ " is recycled");
					mImageFetcher.displayImageWithPlaceholder(mImageUrl, mImage, R.drawable.program_item_tran);
				}
			}
			b = super.drawChild(canvas, child, drawingTime);
		} catch (RuntimeException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		return b;
	}
	
	private void setEpisodeGravityRight(boolean right) {
		if (mEpisode != null) {
			if (right) {
				this.mEpisode.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
			} else {
				this.mEpisode.setGravity(Gravity.LEFT | Gravity.BOTTOM);
			}
		}
	}

	/**
	 * Built with no Looper, so it runs on the thread that creates the view. Both messages change
	 * the image only after refreshImg's 100 ms delay.
	 */
	Handler mHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_LOAD_IMG: {
				mImageFetcher.displayImageWithPlaceholder(mImageUrl, mImage, getLoadingBgId());
				mIsDefImg = false;
				break;
			}
			case MSG_RECYCLE_IMG: {
				// An empty URL leaves only the placeholder in mImage, dropping the poster while
				// the tile is off screen.
				mImageFetcher.displayImageWithPlaceholder("", mImage, getLoadingBgId());
				mIsDefImg = true;
				break;
			}
			default:
				break;
			}
		}
	};

	private static final int MSG_LOAD_IMG = 1;
	private static final int MSG_RECYCLE_IMG = 2;
	
	public void setIsShowAnimation(boolean isShow) {
		mIsShowAnim = isShow;
	}
	
	/**
	 * Off-screen test: the tile is off when location[0] + width + preLeft + preRight < 0 or
	 * location[0] - width > screenWidth. With width 200, screenWidth 1920 and no margins, x = -250
	 * gives -50 (recycle) and x = -150 gives 50 (load). x = 2130 gives 1930 > 1920 (recycle) and x
	 * = 2100 gives 1900 (load), so the right test allows one width past the edge.
	 */
	public void refreshImg(int screenWidth, int preLeft, int preRight) {
		// With no URL there is nothing to load or recycle.
		if (StringUtil.isBlank(mImageUrl) || mImage ==  null) {
			return;
		}
		int[] location = new int[2];
		getLocationOnScreen(location);
		int width = getWidth();
		// 离开可见区域时换回默认图，进入时再加载
		if ((location[0] + width + preLeft + preRight) < 0
				|| (location[0]  - width )> screenWidth) {
			// Schedules only when the state would flip and the same message is not already
			// pending. Clearing all messages first cancels a pending opposite request, so a quick
			// scroll out and back leaves just the latest decision to fire after 100 ms.
			if (!mIsDefImg && !mHandler.hasMessages(MSG_RECYCLE_IMG)) {
				mHandler.removeCallbacksAndMessages(null);
				mHandler.sendEmptyMessageDelayed(
						MSG_RECYCLE_IMG,
						100);
			}
		} else {
			if (mIsDefImg && !mHandler.hasMessages(MSG_LOAD_IMG)) {
				mHandler.removeCallbacksAndMessages(null);
				mHandler.sendEmptyMessageDelayed(
						MSG_LOAD_IMG,
						100);
			}
		}
	}
}
