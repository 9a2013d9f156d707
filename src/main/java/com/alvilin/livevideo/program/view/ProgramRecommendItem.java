/*
 * A focusable, scaled tile that shows a cover image, a title, an episode or info line, a
 * recommendation mark and a coloured corner tag. Callers must call setImageFetcher before any
 * setItemData or updateView call, because those use the fetcher with no null check.
 * onFinishInflate binds the child views and resizes the tile. setSelected then changes the title
 * size, optionally animates the image panel, and swaps the mark with the episode line. refreshImg
 * and the Handler load or unload the cover as the tile moves on or off screen, with mIsDefImg
 * recording which one is shown, while drawChild reloads a cover whose bitmap was recycled.
 */
package com.alvilin.livevideo.program.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvilin.common.cache.CategoryCache;
import com.alvilin.common.api.impl.types.Category;
import com.alvilin.common.entity.livevideo.Bookmark;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.widget.CachedBitmapDrawable;
import com.alvilin.common.widget.ScaleLayoutParamsRelativeLayout;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.livevideo.R;
import com.alvilin.livevideo.program.label.ProgramInfo;
import com.alvilin.livevideo.support.LiveVideoUtils;

public class ProgramRecommendItem extends ScaleLayoutParamsRelativeLayout {
    
    /**
     * Message codes for mHandler: the first shows the real cover from mImageUrl, the second puts
     * back only the placeholder.
     */
    private final static int MSG_LOAD_IMG = 1;
    private final static int MSG_RECYCLE_IMG= 2;
    /**
     * Modes for the five-argument updateView; any value other than NORMAL_MODE shows only the
     * placeholder.
     */
    public final static int NORMAL_MODE = 0;
    public final static int FAST_FORWARD_MODE = 1;
    
    protected RelativeLayout mImagePanel;
    protected ImageFetcher mImageFetcher;
    protected ImageView mImage;
    protected TextView mEpisode;
    protected TextView mTitle;
    protected TextView mProgramTag;
    protected TextView mMark;
    
    protected float mDefaultTextSize;
    protected float mSelectedTextSize;

    /**
     * Design size in unscaled units; onFinishInflate passes it through ViewScaler to get the real
     * pixel size.
     */
    private final int WIDTH = 340;
    private final int HEIGHT = 315;
    private static final String TAG = "ProgramItem";
    
    private String mImageUrl;
    /**
     * Set through setIsShowAnimation; when false, selection changes text and mark but does not
     * animate the image panel.
     */
    private boolean mIsShowAnim = false;
    /**
     * True while the tile is taken to show only the placeholder; the Handler flips it and
     * refreshImg reads it, so a load or recycle is queued only when the state would change.
     */
    private boolean mIsDefImg = true;
    private Animation mBottomInAnim;
    private Animation mBottomOutAnim;
    
    /**
     * Built with the no-argument constructor, so messages run on the looper of the thread that
     * creates the view. refreshImg posts them with a 100 ms delay.
     */
    Handler mHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_LOAD_IMG:
                // Uses whatever URL the last updateView stored, so a delayed load shows the
                // current item even if the URL changed while it waited.
                mImageFetcher.displayImageWithPlaceholder(
                        mImageUrl, mImage, getLoadingBgId());
                mIsDefImg = false;
                break;
            case MSG_RECYCLE_IMG:
                // An empty URL makes the fetcher show only the placeholder, which lets the cover
                // leave the view while the tile is off screen.
                mImageFetcher.displayImageWithPlaceholder(
                        "", mImage, getLoadingBgId());
                mIsDefImg = true;
                break;
            default:
                break;
            }
        }
    };
    
    public ProgramRecommendItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgramRecommendItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ProgramRecommendItem(Context context) {
        this(context, null);
    }

    @Override
    public void setSelected(boolean selected) {
        // Updates the children first, then lets the superclass record the state and propagate it.
        setSelected(this, selected);
        super.setSelected(selected);
    }
    
    /**
     * Looks up the title through the given item but animates and toggles the mark on this
     * instance. Selected grows the title and plays the bottom zoom-in; deselected restores the
     * default size and plays the zoom-out.
     */
    protected void setSelected(ProgramRecommendItem item, boolean selected) {
        TextView t = (TextView) item.findViewById(R.id.program_title);
        if (selected) {
            t.setTextSize(item.mSelectedTextSize);
            if (mIsShowAnim)
                mImagePanel.startAnimation(mBottomInAnim);
            showMark();
        } else {
            t.setTextSize(item.mDefaultTextSize);
            if (mIsShowAnim)
                mImagePanel.startAnimation(mBottomOutAnim);
            hideMark();
        }
    }
    
    /**
     * Acts only when the mark is currently shown (isShown also needs every ancestor visible).
     * INVISIBLE keeps the mark's layout space, and the episode line is brought back in its place.
     */
    private void hideMark() {
        if (mMark != null && mMark.isShown()) {
            mMark.setVisibility(View.INVISIBLE);
            if (mEpisode != null && !mEpisode.isShown()) {
                mEpisode.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Acts only when a mark text was set through showInfo; the episode line is set to GONE so the
     * mark takes over its spot.
     */
    private void showMark() {
        if (mMark != null && mMark.getText().length() > 0) {
            mMark.setVisibility(View.VISIBLE);
            if (mEpisode != null && mEpisode.isShown()) {
                mEpisode.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Called from the three-argument constructor, which every constructor reaches. getDimension
     * returns pixel values.
     */
    protected void init() {
        final Resources res = getResources();
        mDefaultTextSize = res.getDimension(R.dimen.program_nomal);
        mSelectedTextSize = res.getDimension(R.dimen.program_focused);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mImagePanel = (RelativeLayout) findViewById(R.id.program_image_panel);
        mImage = (ImageView) findViewById(R.id.program_image);
        mEpisode = (TextView) findViewById(R.id.program_eps);
        mTitle = (TextView) findViewById(R.id.program_title);
        mProgramTag = (TextView) findViewById(R.id.program_tag);
        mMark = (TextView) findViewById(R.id.program_mark);
        mBottomInAnim = AnimationUtils.loadAnimation(getContext(), 
                R.anim.bottom_zoom_in);
        mBottomOutAnim = AnimationUtils.loadAnimation(getContext(), 
                R.anim.bottom_zoom_out);
        
        // Resizes only when layout params already exist; they must be LinearLayout params or the
        // cast throws.
        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = ViewScaler.scaleWidthRaw(WIDTH);
            layoutParams.height = ViewScaler.scaleHeightRaw(HEIGHT);
            setLayoutParams(layoutParams);
        }
    }

    /**
     * Lets a caller see whether setImageFetcher has run, since updateView and the Handler
     * dereference the fetcher directly.
     */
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
     * 设置item信息，包括图片、标题和简介
     */
    public void setItemData(ProgramInfo info) {
        updateView(info.coverImage, info.title, info.infoText, info.recommendMark);
        updateTag(info.cornerTagType, info.cornerTagText);
        // When the category is not in the cache, singleSource stays false and the episode line is
        // left-aligned.
        Category c = CategoryCache.getInstance().get(getContext(), info.categoryId);
        boolean singleSource = false;
        if (c != null) {
            singleSource = LiveVideoUtils.isSingleSource(c.isFav);
        }
        setEpisodeGravityRight(singleSource);
    }

    /**
     * 设置item信息，包括图片、标题和简介
     */
    public void setItemData(ProgramInfo info, int seq) {
        updateView(info.coverImage, info.title, info.infoText, info.recommendMark);
        updateTag(info.cornerTagType, info.cornerTagText);
        Category c = CategoryCache.getInstance().get(getContext(), info.categoryId);
        boolean singleSource = false;
        if (c != null) {
            singleSource = LiveVideoUtils.isSingleSource(c.isFav);
        }
        setEpisodeGravityRight(singleSource);
    }
    
    /**
     * The bookmark path sets an empty mark and does not touch the corner tag or the episode
     * gravity, which keep their earlier state.
     */
    public void setItemData(Bookmark info) {
        updateView(info.imageUrl, info.title, info.description, "");
    }

    protected void updateView(String imgUrl, String title, String sub) {
        updateView(imgUrl, title, sub, "");
    }
    
    /**
     * Shows the image at once and stores the URL that refreshImg, the Handler and drawChild reuse
     * later.
     */
    protected void updateView(String imgUrl, String title, String sub, String mark) {
        mImageFetcher.displayImageWithPlaceholder(
                imgUrl, mImage, getLoadingBgId());
        mImageUrl = imgUrl;
        setTitle(title);
        showInfo(sub, mark);
    }
    
    private void showInfo(String sub, String mark) {
        if (mMark != null) {
            mMark.setText(mark);
        }
        if (mEpisode != null) {
            // A blank sub becomes an empty string, so the episode view never keeps text from an
            // earlier item.
            sub = StringUtil.isBlank(sub) ? "" : sub;
            mEpisode.setText(sub);
        }
    }

    protected void setTitle(String title) {
        mTitle.setText(title);
    }
    
    protected int getLoadingBgId() {
        return R.drawable.program_fetcher_item_bg;
    }
    
    /**
     * With a mode other than NORMAL_MODE the URL is still stored while only the placeholder is
     * drawn, so a later MSG_LOAD_IMG can show the real image.
     */
    protected void updateView(String imgUrl,
            String title, String sub, String mark, int mode) {
        if (mode == NORMAL_MODE) {
            mImageFetcher.displayImageWithPlaceholder(
                    imgUrl, mImage, getLoadingBgId());
        } else {
            mImageFetcher.displayImageWithPlaceholder(
                    "", mImage, getLoadingBgId());
        }
        mImageUrl = imgUrl;
        setTitle(title);
        showInfo(sub, mark);
    }
    
    protected void updateTag(String tagType, String text) {
        // The tag is shown only for a non-blank text, and then tagType must be non-null. Unknown
        // colour names fall back to the last background below.
        if (mProgramTag != null && !StringUtil.isBlank(text)) {
            mProgramTag.setVisibility(View.VISIBLE);
            if(tagType.equalsIgnoreCase("green")){
                mProgramTag.setBackgroundResource(R.drawable.program_tag_green_bg);
            } else if (tagType.equalsIgnoreCase("red")){
                mProgramTag.setBackgroundResource(R.drawable.program_tag_red_bg);
            } else if (tagType.equalsIgnoreCase("blue")){
                mProgramTag.setBackgroundResource(R.drawable.program_tag_blue_bg);
            } else if (tagType.equalsIgnoreCase("orange")){
                mProgramTag.setBackgroundResource(R.drawable.program_tag_red_bg);
            } else if (tagType.equalsIgnoreCase("purple")) {
                mProgramTag.setBackgroundResource(R.drawable.program_tag_purple_bg);
            } else {
                mProgramTag.setBackgroundResource(R.drawable.program_tag_purple_bg);
            }
            mProgramTag.setText(text);
            // A one-character tag gets 16 scaled units of padding on each side; longer text gets
            // 7.
            if (text.length() == 1) {
                mProgramTag.setPadding(ViewScaler.scaleWidthRaw(16), 
                        0,
                        ViewScaler.scaleWidthRaw(16),
                        0);
            } else {
                mProgramTag.setPadding(ViewScaler.scaleWidthRaw(7), 
                        0,
                        ViewScaler.scaleWidthRaw(7), 
                        0);
            }
        } else if (mProgramTag != null) {
            mProgramTag.setVisibility(View.GONE);
        }
    }

    /**
     * Runs for every child draw. Before drawing, it checks the cover's CachedBitmapDrawable and
     * re-requests mImageUrl with a transparent placeholder if the bitmap has been recycled.
     */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // 确保不会在生命周期中使用一个被回收的图片导致崩溃;
        try {
            Drawable d = mImage.getDrawable();
            if (d instanceof CachedBitmapDrawable) {
                Bitmap b = ((CachedBitmapDrawable) d).getBitmap();
                if (b.isRecycled()) {
                    Log.v(TAG, "bitmap: " + b + " is recycled");
                    mImageFetcher.displayImageWithPlaceholder(mImageUrl, mImage,
                            R.drawable.program_item_tran);
                }
            }
            return super.drawChild(canvas, child, drawingTime);
        } catch (RuntimeException e) {
            // Any exception or error thrown while drawing is printed and swallowed; the method
            // then returns true instead of the superclass result.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        
        return true;
    }

    /**
     * true aligns the episode text to the bottom right, false to the bottom left.
     */
    private void setEpisodeGravityRight(boolean sigle) {
        if(mEpisode!=null){
            if(sigle)
                mEpisode.setGravity(Gravity.RIGHT|Gravity.BOTTOM);
            else
                mEpisode.setGravity(Gravity.LEFT|Gravity.BOTTOM);
        }
    };
    
    public void setIsShowAnimation(boolean isShowAnim) {
        this.mIsShowAnim = isShowAnim;
    }
    
    /**
     * 刷新图片
     * 
     * @param rootBottomOrRight
     *            根节点右侧坐标
     * 
     * @param offset
     *            附加偏移量
     * 
     * @param rollBack 
     *            回弹偏移量
     */
    public void refreshImg(int rootBottomOrRight, int offset, int rollBack) {
        // With no stored URL there is nothing to load or recycle.
        if (StringUtil.isBlank(mImageUrl) || mImage == null)
            return;
        
        int[] rect = new int[2];
        getLocationOnScreen(rect);
        int width = getWidth();
        // Only the x coordinate is tested. For example, with width 300, offset 0 and rollBack 100:
        // x = -350 gives -350+300+100 = 50 ≥ 0, so the tile counts as visible; x = -500 gives
        // -100, so it counts as off screen. The right-hand test allows one extra width beyond
        // rootBottomOrRight.
        if (rect[0] + width + offset + rollBack >= 0
                && rect[0] - width <= rootBottomOrRight) {
            // A load is queued only if the placeholder is showing and no load is already pending,
            // so repeated calls do not restart the 100 ms delay.
            if (mIsDefImg && !mHandler.hasMessages(MSG_LOAD_IMG)) {
                // Clearing all pending messages first drops any queued recycle, so only the newest
                // decision runs.
                mHandler.removeCallbacksAndMessages(null);
                mHandler.sendEmptyMessageDelayed(MSG_LOAD_IMG, 100);
            }
        } else {
            // Mirrors the load branch: a recycle is queued only when the real image is showing and
            // none is already waiting.
            if (!mIsDefImg  && !mHandler.hasMessages(MSG_RECYCLE_IMG)) {
                mHandler.removeCallbacksAndMessages(null);
                mHandler.sendEmptyMessageDelayed(MSG_RECYCLE_IMG, 100);
            }
        }
    }
    
    /**
     * 将焦点请求到其内部的panel。
     * 
     * 非强制性请求。
     */
    public void requestImageFocus() {
        // Does nothing if called before onFinishInflate has bound the panel.
        if (mImagePanel != null) {
            mImagePanel.requestFocus();
        }
    }
}
