/*
 * A tile in the favorites grid. It shows one of four things: a bookmark (poster, owner avatar and
 * name, title, info line, progress ring and a tag), a Weixin binding QR code, a Weixin image, or
 * an ad. onFinishInflate scales the padding and binds the children, so the data setters must come
 * after it. In key navigation, selection hides the shadow layer and plays a zoom-in animation, and
 * deselection brings the shadow back. The two Weixin variants disable the tile, while bookmarks
 * and ads enable it. A separate delete-mode flag shows or hides the delete icon.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alvilin.common.api.impl.types.Category;
import com.alvilin.common.cache.CategoryCache;
import com.alvilin.common.entity.livevideo.Bookmark;
import com.alvilin.common.entity.livevideo.VideoDetailInfo;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.qrcode.QrCodeException;
import com.alvilin.common.qrcode.QrCodeEncoder;
import com.alvilin.common.util.DateUtils;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.widget.MarqueeTextView;
import com.alvilin.common.widget.ScaleLayoutParamsRelativeLayout;
import com.alvilin.common.widget.ScaleTextView;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.livevideo.R;
import com.alvilin.livevideo.support.LiveVideoUtils;
import com.alvilin.weixin.WeixinManager;
import com.alvilin.weixin.data.WeixinUser;

import java.util.List;

public class MyFavItemView extends ScaleLayoutParamsRelativeLayout {
    private static final String TAG = "MyFavItemView";
    private ImageView mTag;
    private ImageView mPoster;
    private ImageView mUsrIcon;
    private RelativeLayout mUsrLayout;
    private ImageView mLikeIcon;
    private MarqueeTextView mUsrName;

    private RelativeLayout mBottomLayout;
    private ScaleTextView mProgramInfo;
    private MarqueeTextView mProgramTitle;
    private CircleProgressView mProgress;

    private View mDeleteIcon;
    /**
     * Changed only through setDeleteMode, and updateFocus calls that method.
     */
    private boolean mIsInDeleteMode = false;
    /**
     * Shown while the tile is not selected, hidden while it is selected, and shown again during a
     * press.
     */
    private View mShadowLayer;

    public MyFavItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyFavItemView(Context context) {
        this(context, null, 0);
    }

    public MyFavItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();        
        ViewScaler.scalePadding(this);
        initView();
    }
    
    private void initView() {
        mTag = (ImageView) findViewById(R.id.tag);
        mPoster = (ImageView) findViewById(R.id.poster);
        mUsrIcon = (ImageView) findViewById(R.id.usr_icon);
        mUsrLayout = (RelativeLayout) findViewById(R.id.usr_icon_layout);
        mLikeIcon = (ImageView) findViewById(R.id.like_icon);
        mUsrName = (MarqueeTextView) findViewById(R.id.usr_name);
        mBottomLayout = (RelativeLayout) findViewById(R.id.bottom_layout);
        mProgramTitle = (MarqueeTextView) findViewById(R.id.program_title);
        mProgramInfo = (ScaleTextView) findViewById(R.id.program_info);
        mUsrName.setIsRefreshRootView(true);
        mProgramTitle.setIsRefreshRootView(true);
        
        mProgress = (CircleProgressView) findViewById(R.id.progress);
        mDeleteIcon = findViewById(R.id.delete_icon);
        mShadowLayer = findViewById(R.id.shadow_layer);
        // Outside touch mode the tile starts unselected, so the shadow starts visible.
        if(!isInTouchMode()) {
            mShadowLayer.setVisibility(View.VISIBLE);
        }
        
        // Alpha runs from 0 to 255. The delete icon background gets 200 and the shadow background
        // gets 150.
        Drawable drawable = mDeleteIcon.getBackground();
        if (drawable != null) {
            drawable.setAlpha(200);
        }

        drawable = mShadowLayer.getBackground();
        if (drawable != null) {
            drawable.setAlpha(100+50);
        }
    }

    /**
     * In touch mode the shadow and animation are left unchanged.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        // 是否进入 touch 模式
        final boolean isInTouchMode = isInTouchMode();
        if (selected) { // 获取焦点
            if (!isInTouchMode) {
                mShadowLayer.setVisibility(View.INVISIBLE);
                final Context context = getContext();
                setVisibility(View.VISIBLE);
                Animation shadowIn = AnimationUtils.loadAnimation(context,
                        R.anim.my_fav_zoom_in);
                startAnimation(shadowIn);
            }
        } else { // 失去焦点
            if (!isInTouchMode) {
                mShadowLayer.setVisibility(View.VISIBLE);
                clearAnimation();
            }
        }
    }
    
    /**
     * Does nothing unless the tile is selected. Invalidating the parent makes it redraw around the
     * changed shadow.
     */
    @Override
    public void setPressed(boolean pressed) {
        if (isSelected()) {
            if (isEnabled() && pressed) {
                mShadowLayer.setVisibility(View.VISIBLE);
            } else {
                mShadowLayer.setVisibility(View.INVISIBLE);
            }
            if (getParent() != null) {
                ((View) getParent()).invalidate();
            }
        }
    }
    
    /**
     * Changes fields of the given bookmark in place before showing it.
     */
    public void setData(final Bookmark bookmark, final ImageFetcher imageFetcher, final List<WeixinUser> weixinUsers){
        Log.i(TAG, "setData title : "+bookmark.title + "; type : "+bookmark.type);
        
        // A record with type -1 and no Weixin id takes its owner fields from the device. A Weixin
        // record takes its name and avatar from the matching user, if one is found, and its type
        // from the device. Any other record is left as it is.
        if(bookmark.type == -1 && StringUtil.isBlank(bookmark.wxOpenId)){//TV收藏记录
            bookmark.type = LiveVideoUtils.getDeviceLevel();
            bookmark.typeId = LiveVideoUtils.getDeviceCode();
            bookmark.name = LiveVideoUtils.getDeviceSuffix();
            bookmark.avatarUrl = LiveVideoUtils.getDeviceTag();
        } else if(!StringUtil.isBlank(bookmark.wxOpenId)){//微信收藏记录
            WeixinUser weixinUser = WeixinManager.findUser(weixinUsers, bookmark.wxOpenId);
            if(weixinUser != null){
                bookmark.name = weixinUser.nickName;
                bookmark.avatarUrl = weixinUser.iconUrl;
            }
            bookmark.type = LiveVideoUtils.getDeviceLevel();
            bookmark.typeId = LiveVideoUtils.getDeviceCode();
        }

        // The avatar values "tv" and "webox" select built-in drawables; any other value is loaded
        // as a URL.
        if (bookmark.avatarUrl.equals("tv")){
            mUsrIcon.setImageResource(R.drawable.default_forum_photo);
        } else if(bookmark.avatarUrl.equals("webox")){
            mUsrIcon.setImageResource(R.drawable.default_user_icon);
        } else {
            final int errorResId = R.drawable.ic_webview_error;
            imageFetcher.displayImageWithPlaceholder(bookmark.avatarUrl, mUsrIcon, errorResId);
        }
        final int errorResId = R.drawable.my_fav_like_tag;
        imageFetcher.displayImageWithPlaceholder(bookmark.imageUrl, mPoster, errorResId);
        mUsrName.setText(bookmark.name);
        
        // 是否可以进入详情页面
        boolean showDetail = false;
        // 从缓存中查询分类信息
        final Category category = CategoryCache.getInstance().get(getContext(), bookmark.categoryId);
        if (category != null) {
            showDetail = LiveVideoUtils.canShowDetail(category.showDetail);
        }
        
        handleTitle(bookmark, showDetail);
        
        // The tags are checked in order, and each later one overwrites the image, so invalid beats
        // recommended, which beats new.
        mTag.setVisibility(View.GONE);
        if (bookmark.isNew) {
            mTag.setImageResource(R.drawable.update_icon);
            mTag.setVisibility(View.VISIBLE);
        }
        
        if (bookmark.isRecommend == 1) {
            mTag.setImageResource(R.drawable.left_type_bg);
            mTag.setVisibility(View.VISIBLE);
        }
        
        if(!bookmark.isValid()){
            mTag.setImageResource(R.drawable.input_bg);
            mTag.setVisibility(View.VISIBLE);
        }

        // For example, lastPosition 30000 and duration 120000 give 25. A zero duration, or
        // anything under 1, is raised to 1 so the ring never shows as empty.
        float p = 0;
        if (bookmark.duration > 0) {
            p = (float) bookmark.lastPosition / bookmark.duration * 100;
        }
        if (p < 1) {
            p = 1;
        }
        mProgress.setProgress((int) p);

        if (bookmark.isLike == 1 && bookmark.type == LiveVideoUtils.getDeviceLevel()) {
            mLikeIcon.setVisibility(View.VISIBLE);
            mLikeIcon.setImageResource(R.drawable.fault_checking);
        } else {
            mLikeIcon.setVisibility(View.INVISIBLE);
        }

        setEnabled(true);
    }
    
    private String getString(int id, String arg) {
        return getContext().getString(id, arg);
    }

    /**
     * A blank URL is only logged: the texts and icon still change, but no QR code is drawn. The
     * tile is disabled in both cases.
     */
    public void setWeixinData(String sUrl) {
        if (StringUtil.isBlank(sUrl)) {
            Log.e("weixin", "qrcode isEmptyString-------------------------");
        }
        mUsrIcon.setImageResource(R.drawable.weixin_bind_bg);
        mProgress.setVisibility(View.GONE);
        mProgramTitle.setText(getContext().getString(R.string.bind_weixin));
        mProgramInfo.setText(getContext().getString(R.string.weixin_bind_title));
        try {
            if(!StringUtil.isBlank(sUrl)) {
                // The poster becomes a square sized from weixin_qrview_width, scaled by screen
                // height, centered horizontally and given a scaled top margin.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewScaler.scaleHeightPixels(getContext().getResources()
                        .getDimensionPixelSize(R.dimen.weixin_qrview_width)), 
                        ViewScaler.scaleHeightPixels(getContext().getResources()
                        .getDimensionPixelSize(R.dimen.weixin_qrview_width)));
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params.topMargin = ViewScaler.scaleHeightPixels(getContext().getResources()
                        .getDimensionPixelSize(R.dimen.weixin_qrview_magin_top));
                mPoster.setLayoutParams(params);
                Bitmap qrcode = QrCodeEncoder.encode(sUrl, 300);
                mPoster.setImageBitmap(qrcode);
            }
        } catch (QrCodeException e) {
            e.printStackTrace();
        }
        setEnabled(false);
    }

    /**
     * Hides the user and bottom rows so the image fills the tile. A null or recycled bitmap cannot
     * be drawn, so a drawable is shown instead.
     */
    public void setWeixinData(Bitmap bmp) {
        mUsrLayout.setVisibility(View.GONE);
        mBottomLayout.setVisibility(View.GONE);
        if(bmp != null && !bmp.isRecycled()) {
            mPoster.setImageBitmap(bmp);
        } else {
            mPoster.setImageResource(R.drawable.weixin_msg_dot);
        }
        setEnabled(false);
    }

    /**
     * A missing description or page URL falls back to string resources. Exceptions are printed,
     * and the tile is enabled either way.
     */
    public void setAdData(VideoDetailInfo detailInfo, Bitmap bitmap) {
        try{
            mUsrIcon.setImageResource(R.drawable.default_user_icon);
            mProgress.setVisibility(View.GONE);
            if(detailInfo != null && !StringUtil.isBlank(detailInfo.description))
                mProgramTitle.setText(detailInfo.description);
            else
                mProgramTitle.setText(getContext().getString(R.string.weixin_photo_toast10));        
            if(detailInfo != null && !StringUtil.isBlank(detailInfo.pageUrl))
                mProgramInfo.setText(detailInfo.pageUrl);
            else
                mProgramInfo.setText(getContext().getString(R.string.webox_ad_title)); 
            if(bitmap != null && !bitmap.isRecycled())
                mPoster.setImageBitmap(bitmap);
        }catch(Exception e){
            e.printStackTrace();
        }
        setEnabled(true);
    }
    
    /**
     * The info line is "<formatted episodeTitle>/<description>", or just the description. When
     * showDetail is true, both are replaced by the played time, with "/total" added if the
     * duration is known.
     */
    private void handleTitle(Bookmark bookmark, boolean showDetail) {
        String episode = (bookmark.description == null) ? "" : bookmark.description;

        mProgramTitle.setText(bookmark.title);

        if(!StringUtil.isBlank(bookmark.episodeTitle)){
            String categoryText = getString(R.string.mf_notice_itemclick, bookmark.episodeTitle);
            mProgramInfo.setText(categoryText+"/"+episode);
        }else {
            mProgramInfo.setText(episode);
        }

        if (showDetail) {
            String progressText = getString(R.string.mf_notice_itemclick,
                    DateUtils.formatHms(bookmark.lastPosition));

            if (bookmark.duration > 0) {
                progressText += "/" + DateUtils.formatHms(bookmark.duration);
            }
            mProgramInfo.setText(progressText);
        }
    }
    public void setDeleteMode(boolean deleteMode){
        mIsInDeleteMode = deleteMode;
        if(mIsInDeleteMode){
            mDeleteIcon.setVisibility(View.VISIBLE);
        }else {
            mDeleteIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Delete mode is on only while the tile has focus and is available.
     */
    public void updateFocus(boolean hasFocus, boolean availible){
        setDeleteMode(hasFocus && availible);
    }
    public boolean isDeleteMode(){
        return mIsInDeleteMode;
    }
}
