package com.alvilin.livetv2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.alvilin.common.entity.livetv.Channel;
import com.alvilin.common.entity.livetv.ChannelCategory;
import com.alvilin.common.entity.livetv.ChannelUrl;
import com.alvilin.common.notification.NotificationDispatcher;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Data model of LiveTv.<br>
 * Store and process data of categories, channels and channel-urls
 * 
 */
public final class ChannelDatabase {

	private static ChannelDatabase instance;

	private static Object instanceLock = new Object();
	private static Object writeLock = new Object();
	
	private SQLiteDatabase database;
	private LiveTvDbHelper dbHelper;
	
	private Context context;

	/**
	 * If opening fails, the helper is asked to delete the database and the database field stays
	 * null. Every later query then throws inside its own try, which calls reopenDatabase and
	 * returns the method's fallback value.
	 */
	private ChannelDatabase(Context context) {
		this.context = context;
		try {
			dbHelper = LiveTvDbHelper.getInstance(context);
			database = dbHelper.getWritableDatabase();
		} catch (Exception ex) {
			ex.printStackTrace();
			if(dbHelper != null){
				dbHelper.deleteDb();
			}	
		}
	}

	/**
	 * The first context passed in is kept for the life of the process; contexts passed by later
	 * calls are ignored. The null check sits inside instanceLock, so two threads racing on the
	 * first call still build only one instance.
	 */
	public static ChannelDatabase getInstance(Context context) {
		synchronized (instanceLock) {
			if (instance == null) {
				instance = new ChannelDatabase(context);
			}
		}
		return instance;
	}
	
	/**
	 * This acts only when the database file is missing from disk. Any other failure leaves the
	 * existing handle as it is. It is synchronized on this instance, which is a different monitor
	 * from instanceLock and writeLock.
	 */
	private synchronized void reopenDatabase(){
		File dbFile =  context.getDatabasePath("livetv.db");
		if(dbFile == null || !dbFile.exists()){
			try {
				if(database != null){
					database.close();
				}
				if(dbHelper == null) dbHelper = LiveTvDbHelper.getInstance(context);
				if(dbHelper != null) database = dbHelper.getWritableDatabase();
				// the recovery index refers to the lost database, so drop it
				try {
					context.getSharedPreferences("live_tv_recovery_index_pref", Context.MODE_PRIVATE).edit().clear().commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Throwable e) {
				e.printStackTrace();
				Log.w("DbIO", "create dabase failed ????????????");
			}
		}
	}

	// Category
	
	/**
	 * Return whether a channel-category list of a specific type is empty or not
	 * 
	 * @param categoryType
	 *            a specific type of category
	 * @return true of the category list is empty, otherwise false
	 */
	public final boolean isCategoryEmpty(int categoryType) {
		// categoryType 1 selects the custom table, and any other value selects the standard table.
		// A failed query leaves count at 0, so failure reports the list as empty.
		boolean empty = true;
		int count = 0;
		String sql = categoryType == 1 ? "SELECT COUNT(*) FROM tvcustomchannelcategories"
													: "SELECT COUNT(*) FROM tvchannelcategories";
		try {
			Cursor cursor = database.rawQuery(sql, null);
			cursor.moveToFirst();
			count = cursor.getInt(0);
			cursor.close();
		} catch (Throwable e) {
			e.printStackTrace();
			reopenDatabase();
		}

		if(count == 0) {
			empty = true;
		} else {
			empty = false;
		}
		return empty;
	}
	
	/**
	 * Update channel-category list of a specific type
	 * 
	 * @param categoryType
	 *            type the of channel-category list to update expect
	 * @param categories
	 *            new channel-category list
	 * @return true if update successfully, otherwise false
	 */
	public final boolean replaceCategories(int categoryType,List<ChannelCategory> categories) {
		boolean success = false;
		// An empty list returns false before anything is cleared, so the stored categories are
		// kept.
		if (categories.size() <= 0)
			return success;
		try {
			database.beginTransaction();
			clearCategories(categoryType);
			// insertCategory catches its own errors, so a row that fails to insert is skipped
			// while the clear and the other inserts still commit.
			for (ChannelCategory category : categories) {
				if (ChannelCategory.isSupported(category.model)) {
					insertCategory(categoryType,category);
				} else {
					Log.v("DbIO", "category model: " + category.model
							+ " is not support");
				}
			}

			database.setTransactionSuccessful();
			success = true;
		} catch (Throwable ex) {
			ex.printStackTrace();
			reopenDatabase();
		} finally {
			try{
				database.endTransaction();
			}catch (Exception e) {
				reopenDatabase();
			}		
		}
		return success;
	}

	/**
	 * Remove a channel-category list of a specific type
	 * 
	 * @param categoryType
	 *            type of the channel-category list to remove
	 * @return number of channel-category removed
	 */
	public final int clearCategories(int categoryType) {
		int count = 0;
		try {
			if (categoryType == 1) {
				count = database.delete("tvcustomchannelcategories", null,  null);
			} else {
				count = database.delete("tvchannelcategories", null, null);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			reopenDatabase();
		}		
		return count;
	}

	/**
	 * Return a channel-category list of a specific type
	 * 
	 * @param categoryType
	 *            a specific channel-category type
	 * @return a list of channel-category
	 */
	public final List<ChannelCategory> getCategories(int categoryType) {
		List<ChannelCategory> list = new ArrayList<ChannelCategory>();
		String sql = categoryType == 1 ? "SELECT * FROM tvcustomchannelcategories order by ordinal asc"
				: "SELECT * FROM tvchannelcategories order by ordinal asc";
		try {
			// Index 0 always holds a synthetic entry with type 0 and category -1, even when the
			// query fails. Stored rows follow in ordinal order with type numbered from 1. For
			// example, three rows get types 1, 2 and 3.
			ChannelCategory cateFav = new ChannelCategory();
			cateFav.type = 0;
			cateFav.category = -1;
			list.add(cateFav);

			Cursor cursor = database.rawQuery(sql, null);
			int type = 1;
			while (cursor.moveToNext()) {
				ChannelCategory category = new ChannelCategory();
				category.ordinal = cursor.getInt(cursor
						.getColumnIndex("ordinal"));
				category.category = cursor.getInt(cursor
						.getColumnIndex("category"));
				category.title = cursor.getString(cursor
						.getColumnIndex("title"));
				category.model = cursor.getString(cursor
						.getColumnIndex("model"));

				category.type = type;
				type++;
				list.add(category);
			}
			cursor.close();
		} catch (Throwable e) {
			e.printStackTrace();
			reopenDatabase();
		}
		
		return list;
	}

	/**
	 * Insert a category to database
	 * 
	 * @param category
	 *            category to insert
	 * @return true if insert successfully, otherwise false
	 */
	private boolean insertCategory(int categoryType,ChannelCategory category) {
		boolean success = false;
		if (category == null)
			return success;
		// The values are positional and must follow the table's column order: ordinal, category,
		// title, model.
		Object[] objects = new Object[4];

		try {
			objects[0] = Integer.valueOf(category.ordinal);
			objects[1] = Integer.valueOf(category.category);
			objects[2] = category.title;
			objects[3] = category.model;
			if (categoryType == 1) {
				database.execSQL("INSERT INTO tvcustomchannelcategories VALUES(?, ?, ?, ?)", objects);
			} else {
				database.execSQL("INSERT INTO tvchannelcategories VALUES(?, ?, ?, ?)", objects);
			}
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
			reopenDatabase();
		}

		return success;
	}

	// ChannelUrl
	/**
	 * Return whether the channel-url list is empty or not
	 * 
	 * @return true if the channel-url list is empty, otherwise false
	 */
	public final boolean isUrlTableEmpty() {
		// A failed query leaves count at 0, so failure reports the table as empty.
		int count = 0;
		try {
			String sql = "SELECT COUNT(*) FROM tvchannelurls";
			Cursor cursor = database.rawQuery(sql, null);
			if(cursor != null){
				cursor.moveToFirst();
				count = cursor.getInt(0);
				cursor.close();
			}
		} catch (Throwable e) {
			e.printStackTrace();
			reopenDatabase();
		}

		return count == 0 ;
	} 

	/**
	 * Add a channel-url to channel-url list
	 * 
	 * @param channelUrl
	 *            channel-url to add
	 * @return true if add the channel-url successfully, otherwise false
	 */
	public final boolean insertUrl(ChannelUrl channelUrl) {
		boolean success = false;
		if (channelUrl != null) {
			try {
				long now = SystemUtil.getServerTimeMillis();
				// There are 13 positional values in table column order. After the codec come fixed
				// initial values, and the last two columns both get the same server time.
				database.execSQL(
						"INSERT INTO tvchannelurls VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
						new Object[] { channelUrl.url, channelUrl.channelId,
								channelUrl.num, channelUrl.title,
								StringUtil.join(channelUrl.categories),
								channelUrl.codec,
								3,
								0,
								0,
								0,
								0, now, now });
				
				success = true;
			} catch (Throwable e) {
				e.printStackTrace();
				reopenDatabase();
			}
		}
		return success;
	}

	/**
	 * Delete a channel-url from channel-list
	 * 
	 * @param url
	 *            channel-url to delete
	 * @return number of of channel-url removed
	 */
	public final int deleteUrl(String url) {
		// The result is -1 only when the delete throws. Otherwise it is the number of rows
		// removed, which is 0 for an unknown url.
		int num = -1;
		try {
			String where = "url = ?";
			String[] whereValues = new String[]{url};
			num = database.delete("tvchannelurls", where, whereValues);
		} catch (Throwable e) {
			e.printStackTrace();
			reopenDatabase();
		}
		return num;
	}
	
	/**
	 * Delete a list of channel-urls from channel-url list
	 * 
	 * @param urls
	 *            the list of channel-url to delete
	 * @return number of channel-urls removed
	 */
	public final int deleteUrls(List<ChannelUrl> urls) {
		int count = 0;
		if (null != urls && urls.size() > 0) {
			// The return value is the size of the input list, not the number of rows deleted. Urls
			// that are not stored still count. On any failure it is -1 and the whole batch is
			// rolled back.
			count = urls.size();
			synchronized (writeLock) {
				try {
					database.beginTransaction();
					String url;
					int size = urls.size();
					for (int i = 0; i < size; i++) {
						url = urls.get(i).url;
						if (hasUrl(url)) {
							database.delete("tvchannelurls","url = ?",new String[] { url });
						}
					}
					database.setTransactionSuccessful();
				} catch (Throwable e) {
					count = -1;
					e.printStackTrace();
					reopenDatabase();
				} finally {
					try{
						database.endTransaction();
					} catch (Throwable e) {
						reopenDatabase();
					}
				}
			}
		}
		return count;
	}
	
	/**
	 * Delete urls which has categories of five
	 * 
	 * @return 0 if deleted successfully, otherwise -1
	 */
	public final int deleteCustomChannelUrls(){
		int count = 0;
		synchronized (writeLock) {
			try {
				database.beginTransaction();
				// LIKE '%5%' matches any category text containing the digit, so "15" matches as
				// well as "5|2". containsFive applies the same substring rule in memory.
				database.execSQL("DELETE FROM tvchannelurls WHERE channel_category like '%5%'");
				database.setTransactionSuccessful();
				Log.v("DbIO", "delete all custom channel urls success");
			} catch (Throwable e) {
				count = -1;
				e.printStackTrace();
				reopenDatabase();
				Log.v("DbIO", "delete all custom channels urls failed");
			} finally {
				try {
					database.endTransaction();
				} catch (Throwable e) {
					reopenDatabase();
				}
			}
		}		
		return count;
	}

	/**
	 * Remove all channel-urls
	 * 
	 * @return number of channel-urls removed
	 */
	public final int deleteAllUrls() {
		int count = 0;
		try {
			synchronized (writeLock) {
				count = database.delete("tvchannelurls", null,  null);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			reopenDatabase();
		}
		return count;
	}

	/**
	 * Update stored channel-urls that are not in the custom category
	 * 
	 * @return true if update successfully, otherwise false
	 */
	public final boolean updateUrls(List<ChannelUrl> urls) {
		boolean success = true;
		if (urls.size() <= 0) return false;
		
		synchronized (writeLock) {
			try {
				database.beginTransaction();
				ContentValues values = new ContentValues();
				for (ChannelUrl channelUrl : urls) {
					// Urls that are not stored are skipped rather than inserted. Urls whose
					// categories contain 5 are also left untouched. The result stays true even
					// when no row matched.
					if (channelUrl != null && hasUrl(channelUrl.url) && !containsFive(channelUrl.categories)) {
						values.put("channel_id",
								channelUrl.channelId);
						values.put("channel_title", channelUrl.title);
						values.put("channel_num", channelUrl.num);
						values.put("channel_category",StringUtil.join(channelUrl.categories));
						values.put("update_time",
								SystemUtil.getServerTimeMillis());
	
						database.update("tvchannelurls",
								values,
								"url = ?",
								new String[] { channelUrl.url });
						// One ContentValues object is reused for every row, so it must be cleared
						// before the next row. Otherwise columns from this row would carry over.
						values.clear();
					}
				}
	
				database.setTransactionSuccessful();
			} catch (Throwable e) {
				success = false;
				e.printStackTrace();
				reopenDatabase();
				Log.v("DbIO", "update remote channel list failed");
			} finally {
				try{
					database.endTransaction();
				} catch (Throwable e) {
					reopenDatabase();
				}
			}
		}

		return success;
	}

	public final boolean updateUrlCodec(ChannelUrl url) {
		boolean success = false;
		if (url != null) {
			synchronized (writeLock) {
				try {
					database.beginTransaction();
					// A url that is not stored is skipped, and the method still returns true.
					if (hasUrl(url.url)) {
						ContentValues values = new ContentValues();
						values.put("codec", url.codec);
						values.put("update_time",SystemUtil.getServerTimeMillis());
						database.update("tvchannelurls" , values,"url = ?", new String[] { url.url });
					}
					database.setTransactionSuccessful();
					success = true;
				} catch (Throwable e) {
					e.printStackTrace();
					reopenDatabase();
				} finally {
					try{
						database.endTransaction();
					} catch (Throwable e) {
						reopenDatabase();
					}
				}
			}
		}
		return success;
	}

	/**
	 * Return whether the channel-url list has a specific url or not
	 * 
	 * @param url
	 *            a specific url
	 * @return true if the channel-url list has the url, otherwise false
	 */
	public final boolean hasUrl(String url) {
		boolean found = false;
		// A blank url returns false without querying. A failed query also returns false.
		if (!StringUtil.isBlank(url)) {
			try {
				String sql = "SELECT * FROM tvchannelurls WHERE url = ?";
				Cursor cursor = database.rawQuery(sql, new String[] { url });
				if (cursor.getCount() > 0) {
					found = true;
				}
				cursor.close();
			} catch (Throwable e) {
				e.printStackTrace();
				reopenDatabase();
			}
		}
		return found;
	}
	
	/**
	 * Return a channel-url by a specific url
	 * 
	 * @param url
	 *            a specific url
	 * @return null if the url does not exits, otherwise return the channel-url
	 */
	public final ChannelUrl getUrl(String url) {
		ChannelUrl channelUrl = null;
		if (!StringUtil.isBlank(url)) {
			try {
				String sql = "SELECT * FROM tvchannelurls WHERE url = ?";
				Cursor cursor = database.rawQuery(sql, new String[] { url });
				// Only the first matching row is read. The categories field is not filled from the
				// row.
				if (cursor.getCount() > 0) {
					cursor.moveToNext();
					channelUrl = new ChannelUrl();
					channelUrl.url = cursor.getString(cursor.getColumnIndex("url"));
					channelUrl.channelId = cursor.getString(cursor.getColumnIndex("channel_id"));
					channelUrl.num = cursor.getInt(cursor.getColumnIndex("channel_num"));
					channelUrl.title = cursor.getString(cursor.getColumnIndex("channel_title"));
					channelUrl.codec = cursor.getInt(cursor.getColumnIndex("codec"));
					channelUrl.ratio = cursor.getInt(cursor.getColumnIndex("ratio"));
					channelUrl.volume = cursor.getInt(cursor.getColumnIndex("volume"));
					channelUrl.accessCount = cursor.getInt(cursor.getColumnIndex("access_count"));
					channelUrl.usedTime = cursor.getLong(cursor.getColumnIndex("used_time"));
				}
				cursor.close();
			} catch (Throwable e) {
				e.printStackTrace();
				reopenDatabase();
			}
		}
		return channelUrl;
	}

	/**
	 * Return all channel-urls in channel-url list
	 * 
	 * @return all channel-urls in channel-url list
	 */
	public final List<ChannelUrl> getAllUrls() {
		List<ChannelUrl> list = new ArrayList<ChannelUrl>();
		Cursor cursor = null;
		try {
			String sql = "SELECT * FROM tvchannelurls";
			cursor = database.rawQuery(sql, null);
			// Only url, channelId and codec are filled. The other fields keep their defaults.
			while (cursor.moveToNext()) {
				ChannelUrl url = new ChannelUrl();
				url.url = cursor.getString(cursor.getColumnIndex("url"));
				url.channelId = cursor.getString(cursor.getColumnIndex("channel_id"));
				url.codec = cursor.getInt(cursor.getColumnIndex("codec"));
				list.add(url);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			reopenDatabase();
		} finally{
			if (cursor != null) {
				cursor.close();
			}
		}
	
		return list;
	}

	/**
	 * Return channel-urls of a specific channel
	 * 
	 * @param channel
	 *            a specific channel
	 * @return channel-urls of the specific channel
	 */
	public static List<ChannelUrl> toChannelUrls(Channel channel) {
		// A null channel gives null. A channel with no urls gives an empty list. Otherwise there
		// is one entry per url, and all entries share the channel's id, num, title and categories.
		List<ChannelUrl> channelUrlList = null;
		if (channel != null) {
			channelUrlList = new ArrayList<ChannelUrl>();
			if (null != channel.urls && channel.urls.size() > 0) {
				int size = channel.urls.size();
				for (int i = 0; i < size; i++) {
					channelUrlList.add(new ChannelUrl(channel.urls.get(i),channel.channelId, channel.num, channel.name, channel.categories));
				}

			}
		}
		return channelUrlList;
	}
	
	/**
	 * A null list or null elements count as not containing 5.
	 */
	private static boolean containsFive(List<String> categories){
		if(categories != null){
			int size = categories.size();
			String category = null;
			for(int i = 0;i < size;i++){
				category = categories.get(i);
				if(category != null && category.contains(String.valueOf(5))){
					return true;
				}
			}
		}	
		return false;
	}

	// Channel
	/**
	 * Return whether channel-list is empty or not
	 * 
	 * @return true if channel-list is empty, otherwise false
	 */
	public final boolean isChannelTableEmpty() {
		// Only channels with status 1 are counted, so a table holding only inactive rows reports
		// empty.
		return countActiveChannels() == 0;
	}

	/**
	 * Delete invalid channels. Valid channels with STATUS equals 1, otherwise
	 * channels are invalid.
	 * 
	 * @return 0 if deleted successfully, otherwise -1
	 */
	public final int deleteInvalidChannels() {
		// The result is 0 or -1, not the number of rows removed.
		int count = 0;
		synchronized (instanceLock) {
			try {
				database.beginTransaction();
				database.execSQL("DELETE FROM tvchannels WHERE status <> 1");
				database.setTransactionSuccessful();
			} catch (Throwable e) {
				count = -1;
				e.printStackTrace();
				reopenDatabase();
			} finally {
				try {
					database.endTransaction();
				} catch (Throwable e) {
					reopenDatabase();
				}
			}
		}

		return count;
	}
	
	/**
	 * Delete invalid custom channels with channel-num below 1000
	 * @return 0 if deleted successfully, otherwise -1
	 */
	public final int deleteCustomChannelsBelow1000() {
		int count = 0;
		synchronized (instanceLock) {
			try {
				String sql = "DELETE FROM tvchannels WHERE status <> 1";
				sql += " and category like '%5%'";
				sql += " and num < '1000'";
				database.beginTransaction();
				database.execSQL(sql);
				database.setTransactionSuccessful();
			} catch (Throwable e) {
				count = -1;
				e.printStackTrace();
				reopenDatabase();
			} finally {
				try {
					database.endTransaction();
				} catch (Throwable e) {
					reopenDatabase();
				}
			}
		}

		return count;
	}

	/**
	 * Remove all channels in the custom category (including favorite)
	 * 
	 * @return 0 if deleted successfully, otherwise -1
	 */
	public final int deleteAllCustomChannels() {
		int count = 0;
		synchronized (instanceLock) {
			try {
				database.beginTransaction();
				// These four patterns match 5 only as a whole element of a '|' separated value:
				// "5", "5|2", "2|5|7" or "2|5". Unlike a '%5%' match, "15" does not match.
				database.execSQL("DELETE FROM tvchannels WHERE category like '5' OR category like '5|%' OR category like '%|5|%' OR category like '%|5'");
				database.setTransactionSuccessful();
				Log.v("DbIO", "delete all custom channels success");
			} catch (Throwable e) {
				count = -1;
				e.printStackTrace();
				reopenDatabase();
				Log.v("DbIO", "delete all custom channels failed");
			} finally {
				try {
					database.endTransaction();
				} catch (Throwable e) {
					reopenDatabase();
				}
			}
		}
		return count;
	}

	/**
	 * Remove favorite from all channels
	 * 
	 * @return number of channels updated
	 */
	public final int clearFavorites() {
		int count = 0;
		ContentValues values = new ContentValues();
		// Android stores the boolean as 0, which is the value the favorite = 1 queries test
		// against.
		values.put("favorite", false);
		synchronized (instanceLock) {
			try {
				count += database.update("tvchannels", values,null, null);
			} catch (Throwable e) {
				e.printStackTrace();
				reopenDatabase();
			}
		}

		return count;
	}

	/**
	 * Clear access time and used time of all channels
	 * 
	 * @return number of channels reset
	 */
	public final int resetUsage() {
		int count = 0;

		ContentValues values = new ContentValues();
		values.put("access_time", 0);
		values.put("used_time", 0);
		synchronized (instanceLock) {
			try {
				count += database.update("tvchannels", values,null, null);
			} catch (Throwable e) {
				e.printStackTrace();
				reopenDatabase();
			}
		}
		return count;
	}

	/**
	 * Update a list of channels in channel-list, adding missing normal channels
	 * 
	 * @param channels
	 *            the list of channels to update or add
	 * @return true if add channnels successfully, otherwise false
	 */
	public final boolean updateChannels(List<Channel> channels) {
		boolean success = true;
		if(channels.size() <= 0) return false;
		// Channel writes lock on instanceLock, the same monitor getInstance uses, while url writes
		// lock on writeLock. A channel write and a url write can therefore run at the same time.
		// Reads take no lock at all.
		synchronized (instanceLock) {
			try {
				database.beginTransaction();
				ContentValues values = new ContentValues();
				for (Channel channel : channels) {
					// getChannel runs on the same connection inside the open transaction, so it
					// sees rows inserted earlier in this loop. A list with a duplicate id inserts
					// it once and then updates it.
					Channel mChannel = getChannel(channel.channelId);
					if (mChannel != null && mChannel.channelId != null && mChannel.channelId.equals(channel.channelId)) {
						long now = SystemUtil.getServerTimeMillis();
						values.put("oid", channel.oid);
						values.put("num", channel.num);
						values.put("title", channel.name);
						values.put("icon", channel.logo);
						values.put("resolution", channel.resolution);
						values.put("category", StringUtil.join(channel.categories));
						values.put("urls", StringUtil.join(channel.urls));
						values.put("province", channel.province);
						values.put("status", channel.enabled);
						values.put("update_time", now);
						database.update("tvchannels", values,"id = ?",new String[] { channel.channelId });
						values.clear();
					// Create this channel if it is a normal channel
					} else if(channel != null && channel.enabled) {
						insertChannel(channel);
					}
				}

				database.setTransactionSuccessful();
				
				// This runs after setTransactionSuccessful but before endTransaction commits. The
				// count comes from the same connection, so it already includes the rows written
				// above.
				NotificationDispatcher.updateTvNotification
					(context, countActiveChannels());
			} catch (Throwable e) {
				success = false;
				e.printStackTrace();
				reopenDatabase();
				Log.v("DbIO", "update remote channel list failed");
			} finally {
				try{
					database.endTransaction();
				} catch (Throwable e) {
					reopenDatabase();
				}
			}
		}

		return success;
	}
	
	/**
	 * update favorite list
	 */
	public final boolean updateFavorites(List<Channel> channels){
		boolean success = true;
		if(channels.size() <= 0) return false;
		synchronized (instanceLock) {
			try {
				database.beginTransaction();
				ContentValues values = new ContentValues();
				for (Channel channel : channels) {
					Channel mChannel = getChannel(channel.channelId);
					if (mChannel != null && mChannel.channelId != null && mChannel.channelId.equals(channel.channelId)) {
						values.put("favorite", channel.favorite);
						database.update("tvchannels", values,"id = ?",new String[] { channel.channelId });
						values.clear();
					} 
				}

				database.setTransactionSuccessful();
				
				NotificationDispatcher.updateTvNotification
					(context, countActiveChannels());
			} catch (Throwable e) {
				success = false;
				e.printStackTrace();
				reopenDatabase();
				Log.v("DbIO", "update remote channel list failed");
			} finally {
				try{
					database.endTransaction();
				} catch (Throwable e) {
					reopenDatabase();
				}
			}
		}

		return success;
	}
	
	/**
	 * update channel usages
	 * @param channels channels carrying favorite and used time
	 * @return true if update successfully, otherwise false
	 */
	public final boolean updateChannelUsage(List<Channel> channels){
		boolean success = true;
		if (channels.size() <= 0) return false;
		synchronized (instanceLock) {
			try {
				database.beginTransaction();
				ContentValues values = new ContentValues();
				for (Channel remoteChannel : channels) {
					Channel localChannel = getChannel(remoteChannel.channelId);
					// A favorite flag of true sets only the favorite column, and this method never
					// clears favorite. Otherwise used_time is overwritten with the remote value,
					// and access_time is filled in only if the local row has never been accessed.
					if (localChannel != null && localChannel.channelId != null && localChannel.channelId.equals(remoteChannel.channelId)) {
						if(remoteChannel.favorite){
							values.put("favorite", remoteChannel.favorite);
						} else {
							if (localChannel.accessTime <= 0) {
								values.put("access_time",SystemUtil.getServerTimeMillis());
							}
							values.put("used_time", remoteChannel.usedTime);
						}	
						LogUtil.info("CloudStore", "favorite :" + remoteChannel.favorite + " used_time:" + remoteChannel.usedTime);
						
						database.update("tvchannels", values, "id = ?",new String[] { remoteChannel.channelId });
						values.clear();
					}
				}

				database.setTransactionSuccessful();
				NotificationDispatcher.updateTvNotification
					(context, countActiveChannels());
			} catch (Throwable e) {
				success = false;
				e.printStackTrace();
				reopenDatabase();
				Log.v("DbIO", "update remote channel list failed");
			} finally {
				try {
					database.endTransaction();
				} catch (Throwable e) {
					reopenDatabase();
				}
			}
		}

		return success;
	}

	/**
	 * Update information of a specific channel
	 * 
	 * @param channel
	 *            new information of the channel
	 * @return true if update successfully, otherwise false
	 */
	public final boolean updateChannel(Channel channel) {
		boolean success = true;
		synchronized (instanceLock) {
			try {
				database.beginTransaction();
				// A channel that is not stored is skipped and the result stays true. access_time
				// and update_time are both set to the current server time.
				if (hasChannel(channel.channelId)) {
					long now = SystemUtil.getServerTimeMillis();
					ContentValues values = new ContentValues();
					values.put("favorite",channel.favorite);
					values.put("access_count",channel.accessCount);
					values.put("access_time", now);
					values.put("prior_url",channel.priorUrl);
					values.put("used_time",channel.usedTime);
					values.put("update_time", now);
					database.update("tvchannels", values,"id = ?",new String[] { channel.channelId });
				}
				database.setTransactionSuccessful();
			} catch (Throwable e) {
				success = false;
				e.printStackTrace();
				reopenDatabase();
			} finally {
				try{
					database.endTransaction();
				} catch (Throwable e) {
					reopenDatabase();
				}
			}
		}
		return success;
	}

	/**
	 * Update favorite setting of a specific channel
	 * 
	 * @param enabled
	 *            if true then the channel will be set as favorite, otherwise
	 *            unset the channel from favorit list
	 * @param channelId
	 *            of the specific channel
	 * @return true if update successfully, otherwise false
	 */
	public final boolean setFavorite(boolean enabled, String channelId) {
		boolean success = true;
		synchronized (instanceLock) {
			try {
				database.beginTransaction();
				// An unknown or blank id is skipped and the result stays true.
				if (hasChannel(channelId)) {
					ContentValues values = new ContentValues();
					values.put("favorite", enabled);
					database.update("tvchannels", values,"id = ?",new String[] { channelId });
				}
				database.setTransactionSuccessful();
			} catch (Throwable e) {
				success = false;
				e.printStackTrace();
				reopenDatabase();
			} finally {
				try{
					database.endTransaction();
				} catch (Throwable e) {
					reopenDatabase();
				}
			}
		}
		return success;
	}

	/**
	 * Return boolean indicates that whether a channel with the given channel-id
	 * is in the channel-list or not
	 * 
	 * @param channelId
	 *            channel-id of the channel to find
	 * @return true if there is a channel with the given id, or false
	 */
	public final boolean hasChannel(String channelId) {
		boolean found = false;
		int count = 0;
		// A blank id returns false without querying. A failed query also returns false.
		if (!StringUtil.isBlank(channelId)) {
			String sql = "SELECT count(*) FROM tvchannels WHERE id = ?";

			try {
				Cursor cursor = database.rawQuery(sql, new String[] { channelId });
				cursor.moveToFirst();
				count = cursor.getInt(0);
				cursor.close();
			} catch (Throwable e) {
				e.printStackTrace();
				reopenDatabase();
			}
			if(count != 0) {
				found = true;
			} else {
				found = false;
			}
		}
		return found;
	}

	public final boolean hasHighNumCustomChannel() {
		boolean found = false;
		String sql = "SELECT id FROM tvchannels WHERE status = 1 ";
		sql += " and category like '%5%'";
		sql += " and num >= '1000'";
		try {
			Cursor cursor = database.rawQuery(sql, null);
			if(cursor != null){
				// This checks only whether at least one row exists. No fields are read.
				found = cursor.moveToNext();
				cursor.close();
			}			
		} catch (Throwable e) {
			e.printStackTrace();
			reopenDatabase();
		}
		
		return found;
	}
	
	public final boolean hasNonCustomChannel(){
		boolean found = false;
		String sql = "SELECT id FROM tvchannels WHERE status = 1 ";
		sql += " and category not like '%5%'";
		try {
			Cursor cursor = database.rawQuery(sql, null);
			if(cursor != null){
				found = cursor.moveToNext();
				cursor.close();
			}	
		} catch (Throwable e) {
			e.printStackTrace();
			reopenDatabase();
		}
		
		return found;
	}

	/**
	 * Return the number of channels in channel-list
	 * 
	 * @return the number of channels
	 */
	public final int countActiveChannels() {
		// Only channels with status 1 are counted. A failed query returns 0.
		int count = 0;
		try {
			String sql = "SELECT COUNT(*) FROM tvchannels WHERE status = 1";
			Cursor cursor = database.rawQuery(sql, null);
			cursor.moveToFirst();
			count = cursor.getInt(0);
			cursor.close();
		} catch (Throwable e) {
			e.printStackTrace();
			reopenDatabase();
		}
		return count;
	}
	
	/**
	 * Return the number of favorite channels
	 * 
	 * @return the number of favorite channels
	 */
	public final int countFavoriteChannels() {
		int count = 0;
		try {
			String sql = "SELECT COUNT(*) FROM tvchannels WHERE status = 1 and favorite = 1 ";
			Cursor cursor = database.rawQuery(sql, null);
			cursor.moveToFirst();
			count = cursor.getInt(0);
			cursor.close();
		} catch (Throwable e) {
			e.printStackTrace();
			reopenDatabase();
		}
		return count;
	}
	
	/**
	 * Return the number of recently used channels
	 * 
	 * @return the number of recently used channels
	 */
	public final int countRecentChannels() {
		// This is capped at 20 because of the limit in getRecentlyUsedChannels.
		return getRecentlyUsedChannels().size();
	}

	/**
	 * Return channel which has the latest access time
	 * 
	 * @param onlyfavorite
	 *            if true, only channels with an access time above zero are
	 *            considered
	 * @return last accessed channel
	 */
	public final Channel getLastAccessedChannel(boolean onlyfavorite) {
		Channel channel = null;
		String sql;
		// Despite the parameter name, this filters on access_time, not on favorite. With false,
		// never-accessed rows (access_time 0) also qualify, so any active channel can be returned.
		if (onlyfavorite) {
			sql = "SELECT * FROM tvchannels WHERE status = 1 and "
					+ "access_time > 0";
		} else {
			sql = "SELECT * FROM tvchannels WHERE status = 1 and "
					+ "access_time >= 0";
		}
		sql += " order by access_time desc"
				+ " limit 1";
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(sql, null);
			if (cursor.moveToNext()) {
				channel = cursorToChannel(cursor);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			reopenDatabase();
		} finally {
			if(cursor != null){
				cursor.close();
			}	
		}
		
		return channel;
	}
	
	/**
	 * This returns the lowest-numbered active channel whose category text contains 2 and whose
	 * province matches exactly. A blank province returns null without querying.
	 */
	public final Channel getChannelByProvince(String province){
		Channel channel = null;
		try{
			if (!StringUtil.isBlank(province)) {
				String sql = "SELECT * FROM tvchannels WHERE status = 1";
				sql +=" and category like '%2%'";
				sql += " and province = ?";
				sql += " order by num asc";
				sql += " limit 1";
				Cursor cursor = database.rawQuery(sql, new String[] { province });
				if (cursor.moveToNext()) {
					channel = cursorToChannel(cursor);
				}
				cursor.close();
			}			
		} catch (Throwable e) {
			e.printStackTrace();
			reopenDatabase();
		}
		return channel;
	}
	
	/**
	 * Return the channel with the given channel-id
	 * @param channelId channel-id of the channel to find
	 * @return the channel, or null if there is none
	 */
	public final Channel getChannel(String channelId) {
		Channel channel = null;
		try{
			// A blank id, no match, or a failed query all return null.
			if (!StringUtil.isBlank(channelId)) {
				String sql = "SELECT * FROM tvchannels WHERE id = ?";
				Cursor cursor = database.rawQuery(sql, new String[] { channelId });
				if (cursor.moveToNext()) {
					channel = cursorToChannel(cursor);
				}
				cursor.close();
			}			
		} catch (Throwable e) {
			e.printStackTrace();
			reopenDatabase();
		}
		
		return channel;
	}

	/**
	 * Return all channels with channel-num < 1000
	 * 
	 * @return channels ordered by channel-num
	 */
	public final List<Channel> getChannelsBelow1000() {
		List<Channel> channels = new ArrayList<Channel>();
		try {
			String sql = "SELECT * FROM tvchannels WHERE status = 1";
			sql += " and num < '1000'";
			sql += " order by num asc";
			Cursor cursor = database.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				channels.add(cursorToChannel(cursor));
			}
			cursor.close();
		} catch (Throwable e) {
			e.printStackTrace();
			reopenDatabase();
		}
		return channels;
	}
	
	/**
	 * Return all channels with category of five
	 * 
	 * @return channels ordered by channel-num
	 */
	public final List<Channel> getCustomChannels() {
		List<Channel> channels = new ArrayList<Channel>();
		try {
			String sql = "SELECT * FROM tvchannels WHERE status = 1";
			sql += " and category like '%5%'";
			sql += " and num >= '1000'";
			sql += " order by num asc";
			Cursor cursor = database.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				channels.add(cursorToChannel(cursor));
			}
			cursor.close();
		} catch (Throwable e) {
			e.printStackTrace();
			reopenDatabase();
		}
		return channels;
	}

	/**
	 * Return favorite channels
	 * 
	 * @return favorite channel list
	 */
	public final List<Channel> getFavoriteChannels() {
		List<Channel> channels = new ArrayList<Channel>();
		try {
			String sql = "SELECT * FROM tvchannels WHERE status = 1 and favorite = 1";
			sql += " order by num asc";
			Cursor cursor = database.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				channels.add(cursorToChannel(cursor));
			}
			cursor.close();
		} catch (Throwable e) {
			e.printStackTrace();
			reopenDatabase();
		}
		return channels;
	}
	
	/**
	 * Return favorite and normal channels excluding custom channel
	 * @return channels ordered by channel-num
	 */
	public final List<Channel> getFavoriteChannelsBelow1000() {
		List<Channel> channels = new ArrayList<Channel>();
		try {
			String sql = "SELECT * FROM tvchannels WHERE status = 1";
			sql += " and num < '1000'";
			sql += " and favorite = 1";
			sql += " order by num asc";
			Cursor cursor = database.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				channels.add(cursorToChannel(cursor));
			}
			cursor.close();
		} catch (Throwable e) {
			e.printStackTrace();
			reopenDatabase();
		}
		return channels;
	}
	
	/**
	 * Return favorite custom channels 
	 * @return channels ordered by channel-num
	 */
	public final List<Channel> getFavoriteCustomChannels(){
		List<Channel> channels = new ArrayList<Channel>();
		try {
			String sql = "SELECT * FROM tvchannels WHERE status = 1";
			sql += " and category like '%5%'";
			sql += " and num >= '1000'";	
			sql += " and favorite = 1";
			sql += " order by num asc";
			Cursor cursor = database.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				channels.add(cursorToChannel(cursor));
			}
			cursor.close();
		} catch (Throwable e) {
			e.printStackTrace();
			reopenDatabase();
		}
		return channels;
	}

	/**
	 * Return recently used channels
	 * 
	 * @return recently used channels
	 */
	public final List<Channel> getRecentlyUsedChannels() {
		// 30 days is 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms. A channel qualifies if it was
		// accessed after that boundary and has used_time above 30. At most 20 channels are
		// returned, the largest used_time first.
		long timeBoundary = SystemUtil.getServerTimeMillis() - 30L * 24 * 60 * 60 * 1000;
		List<Channel> channels = new ArrayList<Channel>();
		try {
			String sql = "SELECT * FROM tvchannels WHERE status = 1"
					+ " and access_time > " + timeBoundary
					+ " and used_time > 30";
			sql += " order by used_time"
					+ " desc limit 20";
			Cursor cursor = database.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				channels.add(cursorToChannel(cursor));
			}
			cursor.close();
		} catch (Throwable e) {
			e.printStackTrace();
			reopenDatabase();
		}
		return channels;
	}

	/**
	 * Add a channel to channel-list
	 * 
	 * @param channel
	 *            channel to add
	 * @return true if returns successfully, otherwise returns false
	 */
	private boolean insertChannel(Channel channel) {
		boolean success = false;
		// The values are positional and must follow the table's column order, 19 columns. The
		// fields not taken from the channel start as zero or an empty string. The last two columns
		// both get the same server time.
		Object[] objects = new Object[19];
		try {
			long now = SystemUtil.getServerTimeMillis();
			objects[0] = channel.channelId;
			objects[1] = Integer.valueOf(channel.oid);
			objects[2] = Integer.valueOf(channel.num);
			objects[3] = channel.name;
			objects[4] = channel.logo;
			objects[5] = channel.resolution;
			objects[6] = StringUtil.join(channel.categories);
			objects[7] = StringUtil.join(channel.urls);
			objects[8] = channel.province;
			objects[9] = Boolean.valueOf(channel.enabled);
			objects[10] = Integer.valueOf(0);
			objects[11] = "";
			objects[12] = Integer.valueOf(0);
			objects[13] = Integer.valueOf(0);
			objects[14] = Integer.valueOf(0);
			objects[15] = Integer.valueOf(0);
			objects[16] = Integer.valueOf(0);
			objects[17] = now;
			objects[18] = now;
			database.execSQL("INSERT INTO tvchannels VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", objects);

			success = true;
		} catch (Throwable e) {
			e.printStackTrace();
			reopenDatabase();
		}

		return success;
	}

	private static Channel cursorToChannel(Cursor cursor) {
		Channel channel = new Channel();
		try{
			channel.channelId = cursor.getString(cursor.getColumnIndex("id"));
			channel.oid = cursor.getInt(cursor.getColumnIndex("oid"));
			channel.name = cursor.getString(cursor.getColumnIndex("title"));
			channel.num = cursor.getInt(cursor.getColumnIndex("num"));
			channel.logo = cursor.getString(cursor.getColumnIndex("icon"));
			channel.urls = StringUtil.split(cursor.getString(cursor.getColumnIndex("urls")));
			channel.resolution = cursor.getString(cursor.getColumnIndex("resolution"));
			channel.categories = StringUtil.split(cursor.getString(cursor.getColumnIndex("category")));
			channel.province = cursor.getString(cursor.getColumnIndex("province"));
			channel.favorite = cursor.getInt(cursor.getColumnIndex("favorite")) > 0;
			// prior_url is read only for channels numbered 1000 or above. Lower numbers keep the
			// field's default.
			if (channel.num >= 1000) {
				channel.priorUrl = cursor.getString(cursor.getColumnIndex("prior_url"));
			}
			channel.accessCount = cursor.getInt(cursor.getColumnIndex("access_count"));
			channel.accessTime = cursor.getLong(cursor.getColumnIndex("access_time"));
			channel.usedTime = cursor.getLong(cursor.getColumnIndex("used_time"));
			channel.createdTime = cursor.getLong(cursor.getColumnIndex("create_time"));
			channel.enabled = cursor.getInt(cursor.getColumnIndex("status")) > 0;
		}catch(Exception ex){
			// keep the fields read so far
		}
		return channel;
	}

}
