/*
 * Backs a grid or list of photos, optionally preceded by a single QR code cell at position 0.
 * Callers supply the media list, the user list and the cell size. getCount, getItemViewType,
 * getItem, getView and removeMedia all share one mapping: when the QR cell is shown, adapter
 * position p is media index p-1. Media cells load their picture through the shared
 * DownloadImageCache, either from a local path or from a URL keyed by the media id. They also show
 * the creator's name and avatar by matching the media's openid against the user list, while the QR
 * cell encodes qrcodeUrl into a bitmap on each bind.
 */
package com.alvilin.weixin.weixinphoto.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.cache.validate.TimeUtil;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.qrcode.QrCodeEncoder;
import com.alvilin.common.qrcode.QrCodeException;
import com.alvilin.weixin.WeixinManager;
import com.alvilin.weixin.data.WeixinUser;
import com.alvilin.weixin.weixinphoto.cache.DownloadImageCache;
import com.alvilin.weixin.weixinphoto.data.WeixinMediaData;

import java.util.List;

/**
 * 微信照片墙
 */
public final class WeixinPhotoAdapter extends BaseAdapter {
	/** 二维码*/
	private final int TYPE_QRCODE = 0;
	/** 图片view*/
	private final int TYPE_MEDIA = 1;
	
	/**
	 * Used to inflate both cell layouts and to get the ImageFetcher that loads avatars.
	 */
	private Context context = null;
	/** 资源的宽*/
	private int itemWidth;
	/** 资源的高*/
	private int itemHeight;
	/** 是否显示二维码*/
	private boolean showQrcode = false;
	/** 二维码url*/
	private String qrcodeUrl = "";
	/** 图片列表*/
	private List<WeixinMediaData> mediaList;
	/** 联系人列表*/
	private List<WeixinUser> userList = null;
	/** 图片缓存*/
	private DownloadImageCache imageCache;
	
	// ===================================================================
	// inner class : QrcodeViewHolder
	// ===================================================================
	/**
	 * 显示二维码
	 */
	private final class QrcodeViewHolder {
        /** 二维码Bitmap*/
        ImageView qrcodeView;
        /** 二维码图片Loading*/
        ProgressBar loadingView;
    }
	
	// ===================================================================
	// inner class : MediaViewHolder
	// ===================================================================
	/**
	 * 图片
	 */
	private final class MediaViewHolder {
		/** 图片Bitmap*/
        ImageView mediaView;
        /** 创建者头像Bitmap*/
        ImageView userView;
        /** 创建者名字*/
        TextView nameView;
        /** 创建时间*/
        TextView timeView;
    }
	
	// ===================================================================
	// Constructor
	// ===================================================================
	/**
	 * 构造函数
	 * @param context
	 * @param imageCache
	 * @param showQrcode	是否显示二维码
	 */
	public WeixinPhotoAdapter(Context context, DownloadImageCache imageCache, 
			boolean showQrcode) {
		this.context = context;
		this.imageCache = imageCache;
		this.showQrcode = showQrcode;
	}
	
	// ===================================================================
	// Public Methods
	// ===================================================================
	/**
	 * 设置图片列表
	 * @param list
	 */
	public void setMediaList(List<WeixinMediaData> list) {
		// A null list is ignored and the previous list kept. The list is held by reference, not
		// copied, and no change notification is sent, so callers must notify the adapter
		// themselves.
		if (list != null) {
			mediaList = list;
		}
	}
	
	/**
	 * 设置联系人列表
	 * @param list
	 */
	public void setUserList(List<WeixinUser> list) {
		// Null is ignored. The list is only read when getView matches a media's openid, so a
		// change shows on the next bind.
		if (list != null) {
			userList = list;
		}
	}
	
	/**
	 * 判断联系人列表是否为null或长度为0
	 * @return
	 */
	public boolean isUserListEmpty() {
		return (userList == null || userList.size() == 0);
	}
	
	/**
	 * 替换图片列表
	 * @param list
	 */
	public void replaceMediaList(List<WeixinMediaData> list) {
		// Unlike setMediaList, this invalidates the data set so the view rebuilds every cell.
		if (list != null) {
			mediaList = list;
			this.notifyDataSetInvalidated();
		}
	}
	
	/**
	 * 删除图片
	 * @param position
	 * @return 是否删除成功
	 */
	public boolean removeMedia(int position) {
		// Converts an adapter position to a media index: with the QR cell at position 0, position
		// 3 removes media index 2.
		if (showQrcode) {
			position --;
		}
		boolean ret = false;
		// An index past the end returns false and leaves the list alone. A successful removal
		// edits the list the caller passed in.
		if (mediaList != null && mediaList.size() > position) {
			mediaList.remove(position);
			this.notifyDataSetChanged();
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * 设置Item的宽高
	 * @param width
	 * @param height
	 */
	public void setItemSize(int width, int height) {
		// These values are read only when a cell is first inflated, so recycled cells keep the
		// size they were created with.
		this.itemWidth = width;
		this.itemHeight = height;
	}
	
	/**
	 * 设置二维码url
	 * @param url
	 */
	public void setQrcodeUrl(String url) {
		this.qrcodeUrl =  url;
	}
	
	@Override
	public int getCount() {
		int count = 0;
		// Example: with the QR cell shown, 5 media give 6 cells and an absent or empty list still
		// gives 1; without it, 5 media give 5 cells and null gives 0.
		if (showQrcode) {
			if (mediaList != null && mediaList.size() > 0) {
				count = mediaList.size() + 1;
			} else {
				// 二维码
				count = 1;
			}
		} else {
			count = mediaList == null ? 0 : mediaList.size();
		}
		
		return count;
	}

	@Override
	public Object getItem(int position) {
		try {
			// The QR cell has no media object, so position 0 falls through and returns the
			// position itself as an Integer. A failing list lookup is logged and returns the
			// position the same way.
			if (!showQrcode) {
				return mediaList.get(position);
			} else if (position != 0) {
				return mediaList.get(position - 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Separate view types keep the two layouts apart, so a recycled convertView always carries
		// the holder class that matches its type.
		if (WeixinPhotoAdapter.this.getItemViewType(position) == TYPE_QRCODE) {
			// ===================================================================
			// 二维码
			// ===================================================================
			QrcodeViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.layout_weixin_qrcode_itemview, null);
				if (itemWidth != 0 && itemHeight != 0) {
					convertView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
				}
				
				holder = new QrcodeViewHolder();
				holder.loadingView = (ProgressBar) convertView.findViewById(R.id.qrcode_loading);
				holder.qrcodeView = (ImageView) convertView.findViewById(R.id.qrcode_view);
				convertView.setTag(holder);
			} else {
				holder = (QrcodeViewHolder) convertView.getTag();
			}
			
			// Runs on every bind of the QR cell, so the bitmap is encoded again each time.
			loadQrcode(holder, qrcodeUrl);
		} else {
			// ===================================================================
			// 图片
			// ===================================================================
			MediaViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.layout_weixin_media_view, null);
				// Media cells always take itemWidth and itemHeight, so setItemSize should run
				// before the first media cell is created.
				convertView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
				holder = new MediaViewHolder();
				holder.mediaView = (ImageView) convertView.findViewById(R.id.media_view);
				holder.userView = (ImageView) convertView.findViewById(R.id.user_view);
				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				holder.timeView = (TextView) convertView.findViewById(R.id.creat_time);
				convertView.setTag(holder);
			} else {
				holder = (MediaViewHolder) convertView.getTag();
			}
			
			WeixinMediaData media = null;
			// Same position-to-index shift as getItem and removeMedia.
			if (showQrcode) {
				media = mediaList.get(position - 1);
			} else {
				media = mediaList.get(position);
			}
			
			if (imageCache != null && media != null) {
				if (imageCache != null && media != null) {
					// updateFlag 1 marks a media whose local file has changed. The cached bitmaps
					// under both its path and url keys are dropped and recycled so the new file
					// gets decoded, and the flag is cleared so this happens once per update.
					if (media.updateFlag == 1 && !StringUtil.isBlank(media.path)) {
						imageCache.evictBitmap(media.path);
						imageCache.evictBitmap(media.url);
						media.updateFlag = 0;
					}
					
					// Without a local path, the image is fetched by url and cached on disk under
					// the media id; otherwise it is decoded straight from the file.
					if (StringUtil.isBlank(media.path)) {
						imageCache.loadImage(media.url, 
								holder.mediaView, media.mediaId);
					} else {
						imageCache.loadImageFromPath(media.path, 
								holder.mediaView, media.mediaId);
					}
				}
			}
			
			// 创建时间
			holder.timeView.setText(TimeUtil.format(
					media.createTime * 1000L, TimeUtil.DEFAULT_FORMAT));
			
			// 创建者
			holder.nameView.setText("");
			// Cleared first because a recycled cell may still show the previous media's creator
			// when no user matches.
			holder.userView.setImageDrawable(null);
			if (!StringUtil.isBlank(media.openid)) {
				// Looks up the creator by openid in the current user list; with no match, the name
				// and avatar stay empty.
				WeixinUser user = WeixinManager.findUser(userList, media.openid);
				if (user != null) {
					holder.nameView.setText(user.nickName);
					ImageFetcher.getImage(context).displayImage(user.iconUrl, holder.userView);
				}
			}
		}
		
		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		// Only position 0 can be the QR cell, and only while showQrcode is set.
		if (showQrcode && position == 0) {
			return TYPE_QRCODE;
		} else {
			return TYPE_MEDIA;
		}
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	// ===================================================================
	// Private Methods
	// ===================================================================
	/**
	 * 加载二维码
	 * @param holder
	 * @param url
	 */
	private static void loadQrcode(final QrcodeViewHolder holder, String url) {
		if (holder == null) {
			return;
		}
		
		// With a blank url, the loading spinner stays visible and only an error is logged.
		if (StringUtil.isBlank(url)) {
			Log.e("weixin", "qrcode isEmptyString-------------------------");
		} else {
			holder.loadingView.setVisibility(View.GONE);
			try {
				if (!StringUtil.isBlank(url)) {
					final int defaultWidth = 300;
					// 300 is passed as the encoder's width argument. An encoding failure is logged
					// and leaves the image unchanged, with the spinner already hidden.
					Bitmap bitmap = QrCodeEncoder.encode(url, defaultWidth);
					holder.qrcodeView.setImageBitmap(bitmap);
				}
			} catch (QrCodeException e) {
				e.printStackTrace();
			}
		}
	}
}
