/*
 * Keeps video bookmarks (favorites, chase-drama entries, watch history) and player cache entries
 * in a BookmarkDb. Each write method packs its argument into a Message with an integer code. The
 * object goes in obj, and only the decode mode goes in arg1. RecordHandler turns each code back
 * into one BookmarkDb call, and getMessageName gives the same codes readable names. The write
 * methods use the handler field directly, so createHandlers or getHandler must have run before the
 * first write. The constructor builds one BookmarkDb and passes it to CloudRecovery, so recovery
 * and local reads and writes share the same store.
 */
package com.alvilin.backend.cache;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.alvilin.backend.BackendService;
import com.alvilin.backend.BaseManager;
import com.alvilin.backend.cloudrecovery.BookmarkDb;
import com.alvilin.backend.cloudrecovery.CloudRecovery;
import com.alvilin.common.entity.livevideo.Bookmark;
import com.alvilin.common.entity.livevideo.BookmarkBundle;
import com.alvilin.common.entity.livevideo.VideoPlayerCacheData;
import com.alvilin.common.util.SystemUtil;

import java.util.List;

/**
 * Writes are posted as message codes to one background looper thread and run there in send order.
 * Reads call bookmarkDb directly on the caller's thread, so they may not yet see writes still
 * queued.
 */
public final class VideoRecordManager extends BaseManager
{
	private BackendService backendService;
	/**
	 * Set once by createHandlers and tied to the looper of a dedicated HandlerThread; every write
	 * message goes through it.
	 */
	private Handler handler;
	private CloudRecovery cloudRecovery;
	/**
	 * Shared with cloudRecovery, which receives the same instance in the constructor.
	 */
	private BookmarkDb bookmarkDb;

	public VideoRecordManager(BackendService backendService)
	{
		this.backendService = backendService;
		// bookmarkDb is created first because CloudRecovery.getInstance takes it as an argument.
		this.bookmarkDb = BookmarkDb.getInstance(this.backendService);
		this.cloudRecovery = CloudRecovery.getInstance(this.backendService, this.bookmarkDb);
	}

	public final void refreshFavorites()
	{
		this.cloudRecovery.start();
	}

	public final void recoverFavoritesAndDramas()
	{
		// Recovery is requested once per category key, favorites before chase-drama entries, both
		// through the same CloudRecovery instance.
		this.cloudRecovery.recoverData("video_favorite");
		this.cloudRecovery.recoverData("video_chase_drama");
	}

	@Override
	protected final void createHandlers()
	{
		// The null check makes repeated calls reuse the existing thread instead of starting
		// another.
		if (this.handler == null)
		{
			HandlerThread thread = new HandlerThread("VideoRecordManagerThread");
			// The thread is started before getLooper, because HandlerThread.getLooper returns null
			// for a thread that is not alive.
			thread.start();
			this.handler = new RecordHandler(thread.getLooper());
		}
	}

	@Override
	protected final void releaseHandlers()
	{
		if (this.handler != null)
		{
			// A null token removes every pending message and callback, so writes still queued at
			// release time are dropped rather than run.
			this.handler.removeCallbacksAndMessages(null);
			Looper looper = this.handler.getLooper();
			// The guard avoids calling quit on the main looper, which Looper refuses by throwing.
			if (looper != Looper.getMainLooper())
				looper.quit();
		}
	}

	@Override
	protected final Handler getHandler()
	{
		// Lazily creates the worker thread on first access, so callers going through getHandler
		// never see null.
		if (this.handler == null)
			createHandlers();
		return this.handler;
	}

	@Override
	protected final String getTag()
	{
		return "VideoRecordManager";
	}

	@Override
	protected final String getMessageName(int what)
	{
		String str;
		// The codes match the cases in RecordHandler.handleMessage. For example, what=13 gives
		// "ACTION_UPDATE_DECODE_MODE" and any unmapped code such as 20 gives "MSG_UNKNOW".
		switch (what)
		{
		case 1:
			str = "ACTION_INSERT_RECORD";
			break;
		case 2:
			str = "ACTION_INSERT_RECORDS";
			break;
		case 3:
			str = "ACTION_DELETE_RECORD";
			break;
		case 4:
			str = "ACTION_DELETE_FAVORITE_RECORD";
			break;
		case 5:
			str = "ACTION_DELETE_OR_UPDATE_FAVORITE_RECORD";
			break;
		case 6:
			str = "ACTION_DELETE_ALL_FAVORITE_RECORDS";
			break;
		case 7:
			str = "ACTION_DELETE_ALL_CHASE_DRAMA_RECORDS";
			break;
		case 8:
			str = "ACTION_DELETE_ALL_HISTORY_RECORDS";
			break;
		case 9:
			str = "ACTION_REMOVE_NEW_FLAG";
			break;
		case 10:
			str = "ACTION_REMOVE_RECOMMEND_FLAG";
			break;
		case 11:
			str = "ACTION_UPDATE_RECORD";
			break;
		case 19:
			str = "ACTION_UPDATE_RECORD_EPISODE_INDEX";
			break;
		case 12:
			str = "ACTION_UPDATE_RECORDS";
			break;
		case 13:
			str = "ACTION_UPDATE_DECODE_MODE";
			break;
		case 14:
			str = "ACTION_INSERT_VIDEO_PLAYER_CACHE";
			break;
		case 15:
			str = "ACTION_INSERT_VIDEO_PLAYER_CACHE_LIST";
			break;
		case 16:
			str = "ACTION_REMOVE_VIDEO_PLAYER_CACHE";
			break;
		case 17:
			str = "ACTION_REMOVE_VIDEO_PLAYER_CACHE_LIST";
			break;
		case 18:
			str = "ACTION_UPDATE_VIDEO_PLAYER_CACHE";
			break;
		default:
			str = "MSG_UNKNOW";
		}
		return str;
	}

	@Override
	public final void stop()
	{
		super.stop();
		// Base shutdown runs before the cloud recovery is stopped.
		this.cloudRecovery.stop();
	}

	public final void insertRecord(Bookmark bookmark)
	{
		// Code 1 with the bookmark in obj; the worker thread turns it into saveBookmark.
		this.handler.sendMessage(SystemUtil.obtainMessage(1, bookmark, 0));
	}

	public final void insertRecords(List<Bookmark> list)
	{
		// Code 2 carries the whole list as one message, so the list is saved in a single
		// saveBookmarks call on the worker thread.
		this.handler.sendMessage(SystemUtil.obtainMessage(2, list, 0));
	}

	public final void deleteRecord(String key)
	{
		this.handler.sendMessage(SystemUtil.obtainMessage(3, key, 0));
	}

	public final void deleteFavoriteRecord(String key)
	{
		this.handler.sendMessage(SystemUtil.obtainMessage(4, key, 0));
	}

	public final void updateFavoriteRecord(Bookmark bookmark)
	{
		this.handler.sendMessage(SystemUtil.obtainMessage(5, bookmark, 0));
	}

	public final void deleteAllFavorites()
	{
		// Codes 6, 7 and 8 carry no payload; the handler maps them to clearFavoritesInCategories,
		// clearFavoritesOutsideCategories and clearLastPositions.
		this.handler.sendMessage(SystemUtil.obtainMessage(6, null, 0));
	}

	public final void deleteAllChaseDramas()
	{
		this.handler.sendMessage(SystemUtil.obtainMessage(7, null, 0));
	}

	public final void deleteAllHistory()
	{
		this.handler.sendMessage(SystemUtil.obtainMessage(8, null, 0));
	}

	public final void removeNewFlag(String key)
	{
		// Code 9 becomes markAsRead for the key, which is how the new flag is cleared.
		this.handler.sendMessage(SystemUtil.obtainMessage(9, key, 0));
	}

	public final void removeRecommendFlag(String key)
	{
		this.handler.sendMessage(SystemUtil.obtainMessage(10, key, 0));
	}

	public final void updateRecord(Bookmark bookmark)
	{
		this.handler.sendMessage(SystemUtil.obtainMessage(11, bookmark, 0));
	}

	public final void updateRecordEpisodeIndex(Bookmark bookmark)
	{
		// Code 19 is the highest code and becomes saveBookmarkOrder rather than a full update.
		this.handler.sendMessage(SystemUtil.obtainMessage(19, bookmark, 0));
	}

	public final void updateRecords(List<Bookmark> list)
	{
		// Code 12 sends the raw list; the handler wraps it in a BookmarkBundle before updating.
		this.handler.sendMessage(SystemUtil.obtainMessage(12, list, 0));
	}

	public final void updateDecodeMode(int mode)
	{
		// The mode travels in arg1 with obj left null, because an int needs no boxing into obj;
		// the handler reads message.arg1.
		this.handler.sendMessage(SystemUtil.obtainMessage(13, null, mode));
	}

	public final Bookmark getRecord(String key)
	{
		return this.bookmarkDb.getBookmark(key);
	}

	public final List<Bookmark> getFavoriteRecords()
	{
		return this.bookmarkDb.getFavoriteBookmarks();
	}

	public final List<Bookmark> getHistoryRecords()
	{
		return this.bookmarkDb.getHistoryBookmarks();
	}

	public final List<Bookmark> queryRecords(List<Integer> ids, boolean flag)
	{
		// Selects favorite bookmarks by id, while queryRecordsFiltered selects chase bookmarks;
		// the flag is passed through unchanged to both.
		return this.bookmarkDb.getFavoriteBookmarksByIds(ids, flag);
	}

	public final List<Bookmark> queryRecordsFiltered(List<Integer> ids, boolean flag)
	{
		return this.bookmarkDb.getChaseBookmarksByIds(ids, flag);
	}

	public final Bookmark getLatestRecord()
	{
		return this.bookmarkDb.getLastBookmark();
	}

	public final int getFavoriteCount()
	{
		return this.bookmarkDb.getFavoriteCount();
	}

	public final int getHistoryCount()
	{
		return this.bookmarkDb.getHistoryCount();
	}

	public final int getChaseDramaCount()
	{
		return this.bookmarkDb.getChaseDramaCount();
	}

	public final int getNewFlagCount()
	{
		// The new-flag count is the number of bookmarks outside categories as counted by the
		// database.
		return this.bookmarkDb.countBookmarksOutsideCategories();
	}

	public final long getLastUpdateTime()
	{
		// The last update time is the largest position weight stored, returned as a long.
		return this.bookmarkDb.getMaxPosWeight();
	}

	public final void insertPlayerCacheList(List<VideoPlayerCacheData> list)
	{
		this.handler.sendMessage(SystemUtil.obtainMessage(15, list, 0));
	}

	public final void insertPlayerCache(VideoPlayerCacheData data)
	{
		this.handler.sendMessage(SystemUtil.obtainMessage(14, data, 0));
	}

	public final void removePlayerCacheList(List<VideoPlayerCacheData> list)
	{
		this.handler.sendMessage(SystemUtil.obtainMessage(17, list, 0));
	}

	public final void removePlayerCache(VideoPlayerCacheData data)
	{
		this.handler.sendMessage(SystemUtil.obtainMessage(16, data, 0));
	}

	public final void updatePlayerCache(VideoPlayerCacheData data)
	{
		this.handler.sendMessage(SystemUtil.obtainMessage(18, data, 0));
	}

	public final List<VideoPlayerCacheData> getPlayerCacheList()
	{
		return this.bookmarkDb.getCacheList();
	}

	public final VideoPlayerCacheData getPlayerCache(String key, int index)
	{
		return this.bookmarkDb.getCache(key, index);
	}

	public final List<VideoPlayerCacheData> getPlayerCacheRecords()
	{
		// Records map to unfinished cache data and history maps to pending cache data, as selected
		// by BookmarkDb.
		return this.bookmarkDb.getUnfinishedCacheData();
	}

	public final List<VideoPlayerCacheData> getPlayerCacheHistory()
	{
		return this.bookmarkDb.getPendingCacheData();
	}

	public final VideoPlayerCacheData queryPlayerCache(VideoPlayerCacheData data)
	{
		// Returns the cache entry that BookmarkDb ranks after the given one, not the given entry
		// itself.
		return this.bookmarkDb.getNextCacheData(data);
	}

	final class RecordHandler extends BaseManager.BackendHandler
	{
		public RecordHandler(Looper looper)
		{
			super(looper);
		}

		@Override
		public final void handleMessage(Message message)
		{
			// Base handling runs first for every message, including codes this switch ignores.
			super.handleMessage(message);
			try
			{
				switch (message.what)
				{
				// Unknown codes return without touching the database; the placement of default
				// does not change which case matches.
				default:
					return;
				case 1:
					VideoRecordManager.this.bookmarkDb.saveBookmark((Bookmark)message.obj);
					break;
				case 2:
					// The raw List cast does not check element types; a payload of the wrong type
					// throws ClassCastException, which the catch below handles.
					VideoRecordManager.this.bookmarkDb.saveBookmarks((List)message.obj);
					break;
				case 3:
					VideoRecordManager.this.bookmarkDb.deleteBookmark((String)message.obj);
					break;
				case 4:
					VideoRecordManager.this.bookmarkDb.removeBookmark((String)message.obj);
					break;
				case 5:
					VideoRecordManager.this.bookmarkDb.updateBookmark((Bookmark)message.obj);
					break;
				case 6:
					VideoRecordManager.this.bookmarkDb.clearFavoritesInCategories();
					break;
				case 7:
					VideoRecordManager.this.bookmarkDb.clearFavoritesOutsideCategories();
					break;
				case 8:
					VideoRecordManager.this.bookmarkDb.clearLastPositions();
					break;
				case 9:
					VideoRecordManager.this.bookmarkDb.markAsRead((String)message.obj);
					break;
				case 10:
					VideoRecordManager.this.bookmarkDb.markNotRecommended((String)message.obj);
					break;
				case 11:
					VideoRecordManager.this.bookmarkDb.markBookmarkChanged((Bookmark)message.obj);
					break;
				case 12:
					// Code 12 does not write directly: the list is wrapped in a BookmarkBundle and
					// handed to updateBookmarks.
					BookmarkBundle bundle = new BookmarkBundle((List)message.obj);
					VideoRecordManager.this.bookmarkDb.updateBookmarks(bundle);
					break;
				case 13:
					VideoRecordManager.this.bookmarkDb.updateDecoderAll(message.arg1);
					break;
				case 14:
					VideoRecordManager.this.bookmarkDb.saveCache((VideoPlayerCacheData)message.obj);
					break;
				case 15:
					VideoRecordManager.this.bookmarkDb.saveCacheList((List)message.obj);
					break;
				case 16:
					VideoRecordManager.this.bookmarkDb.deleteCacheData((VideoPlayerCacheData)message.obj);
					break;
				case 17:
					VideoRecordManager.this.bookmarkDb.deleteCacheDataList((List)message.obj);
					break;
				case 18:
					VideoRecordManager.this.bookmarkDb.updateCacheData((VideoPlayerCacheData)message.obj);
					break;
				case 19:
					// Code 19 is the last case, so no break is needed.
					VideoRecordManager.this.bookmarkDb.saveBookmarkOrder((Bookmark)message.obj);
				}
			}
			catch (Exception e)
			{
				// Any exception from a database call is printed and swallowed, so the looper keeps
				// running and later queued writes still execute; the caller is not told of the
				// failure.
				e.printStackTrace();
			}
		}
	}
}
