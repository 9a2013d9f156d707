/*
 * Hosts the launcher's paged home screen. It builds the view pager, tab strip and status bar, asks
 * MetroController for the first page set, and then follows the backend service's page, layout,
 * image and notification callbacks. Those callbacks arrive off the UI thread, so each one prepares
 * its data where it is called and posts the view changes through runOnUiThread, checking
 * mActivityDestroyFlag first. Image URLs from the backend are decoded on a shared worker thread,
 * with retries that back off. The backgrounds on screen are tracked so that images dropped from
 * the page list are evicted from the metro memory cache.
 */
package com.alvilin.launcher;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.doule.video.R;
import com.alvilin.backend.MetroCallback;
import com.alvilin.backend.NotificationCallback;
import com.alvilin.backend.ProcessExitCallback;
import com.alvilin.common.activity.EntranceActivity;
import com.alvilin.common.api.impl.types.Category;
import com.alvilin.common.cache.CategoryCache;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.image.cache.MemCache;
import com.alvilin.common.notification.NotificationDispatcher;
import com.alvilin.common.util.FileUtil;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.common.widget.ToastPopup;
import com.alvilin.launcher.loader.MetroController;
import com.alvilin.launcher.metro.MetroAdapter;
import com.alvilin.launcher.model.Page;
import com.alvilin.launcher.model.Pages;
import com.alvilin.launcher.util.ItemLinkUtil;
import com.alvilin.launcher.util.LauncherSettings;
import com.alvilin.launcher.widget.SlideTabLayout;
import com.alvilin.launcher.widget.StatusBar;
import com.alvilin.launcher.widget.VersionText;
import com.alvilin.mediacenter.player.AbsMediaPlayer;
import com.alvilin.onlineparams.OnlineParamsManager;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends EntranceActivity implements MetroController.PagesListener {
	private final String TAG = "MetroActivity";

	private Handler mHandler = new Handler();
	private ViewPager mViewPager;
	private SlideTabLayout mTabLayout;
	private MetroAdapter mMetroAdapter;
	private StatusBar mStatus;
	private VersionText mVersionView;
	private RelativeLayout mRootView;
	private List<Category> mCategoryList = new ArrayList<Category>();
	/**
	 * Background URLs currently treated as on screen; clearImageCache evicts whatever drops out of
	 * this list. Callbacks and the UI thread both touch it, so access is synchronized on the list
	 * itself.
	 */
	private List<String> mImagesInCache = new ArrayList<String>();

	/**
	 * Set only by onBackPressed; onDestroy then stops the upgrade service and kills this process.
	 */
	private boolean mBackPressed = false;
	/**
	 * Set on rebind and cleared when the next full page list is applied on the UI thread.
	 */
	private boolean mIsFirstTimeAfterRebindService = false;
	
	/**
	 * Sent to the backend only as false, once every URL in a decode pass has loaded.
	 */
	private boolean mForceRefreshAllPages = false;
	/**
	 * Set from mProcessExitCallback; makes onDestroy kill the backend process.
	 */
	private boolean mKillBackendProcess = false;
	/**
	 * Volatile because onLoadAllPages may set it off the UI thread while registerCallback reads
	 * it. It also keeps onLoadAllPages from applying a page set twice.
	 */
	private volatile boolean mLoadPagesFinished = false;
	
	// Retry decode bitmap 
	private int mRetryDecodeBitmapCount = 0;
	/**
	 * From this retry count on, the delay stops doubling and stays at MAX_RETRY_INTERVAL.
	 */
	private static final int MAX_RETRY_COUNT = 8;
	private static final int MAX_RETRY_INTERVAL = 1800; //s
	private static final int RETRY_INTERVAL = 10; //s
	private static final int ACTION_DECODE_BITMAP = 0;
	
	// Work thread
	private static HandlerThread mWorkerThread = new HandlerThread("WorkerThread");
	/**
	 * Bound to the static worker thread's looper, so decode passes from every instance share one
	 * background thread.
	 */
	private Handler mWorkerHandler;
	
	private ImageFetcher mImageFetcher;
	static {
		// Started when the class loads. The constructor needs this thread's looper, and a
		// HandlerThread only has one after it has started.
		mWorkerThread.start();
	}
	
	public MainActivity() {
		// Each URL is decoded through mImageFetcher. If any decode fails, the same message list is
		// queued again after getRetryDecodeBitmapTime seconds. A pass with no failures resets the
		// backoff counter.
		mWorkerHandler = new Handler(mWorkerThread.getLooper()) {
			@Override
			public final void handleMessage(Message msg) {
				switch (msg.what) {
				case ACTION_DECODE_BITMAP:
					LogUtil.verbose(TAG, "handle ACTION_DECODE_BITMAP");
					try {
						if(null != msg.obj) {
							@SuppressWarnings("unchecked")
							List<String> urls = (List<String>) msg.obj;
							List<String> faildUrls = new ArrayList<String>();
							int length = urls.size();
							for (int i=0; i < length; i++) {
								// A null from loadBitmap counts as a failed decode.
								if (mImageFetcher.loadBitmap(urls.get(i), true) == null)
									faildUrls.add(urls.get(i));
							}
							if (faildUrls.size() > 0) {
								// The whole urls list goes back on the queue, so images that
								// already loaded are requested again on the retry.
								Message message = mWorkerHandler.obtainMessage(ACTION_DECODE_BITMAP, urls);
								mWorkerHandler.sendMessageDelayed(message, getRetryDecodeBitmapTime() * 1000);
								mForceRefreshAllPages = true;
								
								LogUtil.verbose(TAG, "decode bitmap failed");
								for(int index = 0; index < faildUrls.size(); index ++) {
									LogUtil.verbose(TAG, "decode bitmap failed"+ index + faildUrls.get(index));
								}
							} else {
								LogUtil.verbose(TAG, "load bitmap finish, total size: "+ 0);
								mForceRefreshAllPages = false;
								mBackendService.setForceRefreshAllPages(mForceRefreshAllPages);
								// With the counter at zero, the next failure retries with no
								// delay.
								mRetryDecodeBitmapCount = 0;
							}	
						}
					} catch (Throwable e) {
						e.printStackTrace();
						// Any exception, including one from the backend call, queues the message
						// again with the next backoff delay.
						if (null != msg.obj)
							mWorkerHandler.sendMessageDelayed(mWorkerHandler.obtainMessage(ACTION_DECODE_BITMAP, msg.obj), getRetryDecodeBitmapTime() * 1000);
					}
					break;
				default:
					break;
				}
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AbsMediaPlayer.isWeboxDevice())
			OnlineParamsManager.getInstance().executeOnlineParams(this);
		setContentView(R.layout.activity_metro);

		mRootView = (RelativeLayout) findViewById(R.id.main_view);
		mViewPager = (ViewPager) findViewById(R.id.pagers);
		mTabLayout = (SlideTabLayout) findViewById(R.id.tab);
		mStatus = (StatusBar) findViewById(R.id.status);
		mVersionView = (VersionText) findViewById(R.id.version_view);
		
		// The adapter holds both the pager and the tab strip, so the pages it receives drive both
		// views.
		mMetroAdapter = new MetroAdapter(this, mViewPager, mTabLayout);
		mViewPager.setAdapter(mMetroAdapter);
		if (FileUtil.hasEnoughCacheSpace(this))
			showNoticeTip();
		
		mImageFetcher = ImageFetcher.getMetro(this);
		// init runs before requestAllPages. The result comes back through onLoadAllPages, because
		// this activity is passed as the PagesListener.
		MetroController.getInstance().init(this);
		MetroController.getInstance().requestAllPages(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mMetroAdapter != null) {
			mMetroAdapter.notifyDataSetChanged();
			mMetroAdapter.checkCurrentPage();
		}
		mStatus.onResume();
		Drawable bg = mRootView.getBackground();
		// A background whose bitmap is missing or recycled is cancelled through ItemLinkUtil, so
		// the view does not keep drawing a recycled bitmap.
		if(bg != null && bg instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable)bg).getBitmap();
			if (null == bitmap || bitmap.isRecycled())
				ItemLinkUtil.cancelImage(this, mRootView);
		}
		
		checkDownloadState();
		
		Log.v(TAG,"release all bitmaps which not used on metro launcher in onResume() function");
		// Only the metro fetcher's memory cache keeps running here. The quarter-size and full-size
		// fetchers' caches are paused before System.gc is requested.
		ImageFetcher imageFetcher = ImageFetcher.getImageQuarter(this);
		if (imageFetcher != null)
			imageFetcher.pauseMemCache();
		imageFetcher = ImageFetcher.getImage(this);
		if (imageFetcher != null)
			imageFetcher.pauseMemCache();
		System.gc();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mStatus.onPause();
	}

	@Override
	protected void onDestroy() {
		// Both handlers are emptied first, so no queued decode retry or posted task runs after
		// destruction.
		mHandler.removeCallbacksAndMessages(null);
		mWorkerHandler.removeCallbacksAndMessages(null);
		try {
			mBackendService.onLauncherDestroyed();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// The backend process is killed if it reported an exit through mProcessExitCallback or if
		// LauncherSettings reports an updated plugin .so file.
		if (mKillBackendProcess || LauncherSettings.isPluginSoFileUpdate(this)) {
			try {
				mBackendService.killBackendProcess();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		// Only an exit through the back key stops the upgrade service and kills this process.
		if (mBackPressed) {
			try {
				if (mUpgradeService != null)
					mUpgradeService.stopService();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				SystemUtil.killProcess(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onBindBackendService() {
		try {
			OnlineParamsManager.getInstance().updateParamsToBackend(mBackendService);
			registerCallback();
			mBackendService.initBackend();
			mBackendService.syncState();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onRebindBackendService() {
		// Consumed and cleared by the next full page refresh.
		mIsFirstTimeAfterRebindService = true;
		LogUtil.debug(TAG, "Backend service has been rebinded.");
	}

	@Override
	protected void onUnbindBackendService() {
		try {
			// State is synced while the service is still usable, and only then are the callbacks
			// dropped.
			mBackendService.syncState();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		unregisterCallback();
	}

	@Override
	protected void disconnectedUpgradeService() {
		if (mVersionView != null)
			mVersionView.changeToDefaultState();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back is handled on key-up. When mExitDirectly is set, the default handling runs at once;
		// otherwise handleBack may consume the key first.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mExitDirectly)
				return super.onKeyUp(keyCode, event);
			if (handleBack()) 
				return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void handlerIntent(Intent intent) {
		super.handlerIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		handlerResult(data);
	}

	public void onNotify(String action, Bundle data) {
		NotificationDispatcher.dispatch(action, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		mBackPressed = true;
	}
	
	@Override
	public View getMainView() {
		return mRootView;
	}

	/**
	 * The first back moves focus from page content to the tab strip, and the next one switches to
	 * tab 0. Only a back on tab 0 with the tabs already focused returns false, leaving it to the
	 * default handling.
	 */
	private boolean handleBack() {
		if (!mTabLayout.hasFocus()) {
			mMetroAdapter.resetCurrentFragment();
			mTabLayout.requestFocus();
		} else if (mTabLayout.getCurrentTab() != 0) {
			mTabLayout.setCurrentTab(0);
		} else
			return false;
		return true;
	}

	private void handlerResult(Intent result) {
		// The decoder setting changes only when the result carries the extra and its value
		// differs. The current decoder is the default for getIntExtra, so equal values write
		// nothing.
		if (result != null && result.hasExtra("doule_tv_decoder")) {
			int decoder = LauncherSettings.getTvDecoder(this);
			int targetDecoder = result.getIntExtra("doule_tv_decoder", decoder);
			if (targetDecoder != decoder)
				LauncherSettings.setTvDecoder(this, targetDecoder);
		}
	}

	/**
	 * A dialog with a single OK button that dismisses it. The button is given focus so it can be
	 * pressed without first moving focus.
	 */
	private void showNoticeTip() {
		final Dialog dialog = new Dialog(this,R.style.TranslucentNoTitle);
		dialog.setContentView(R.layout.out_of_space_warning);
		dialog.show();
		final Button btn = (Button) dialog.findViewById(R.id.btn_ok);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btn.requestFocus();
	}

	/**
	 * Sizes the tab strip and status bar from fields of pages. The tab height comes from columns,
	 * with padding from rows and spacing. The status bar height comes from marginLeft, with
	 * padding from marginTop and marginRight.
	 */
	private void refreshLayout(Pages pages) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTabLayout.getLayoutParams();
		params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		params.height = pages.columns;
		mTabLayout.setLayoutParams(params);
		mTabLayout.setPadding(pages.rows, pages.spacing, pages.rows, pages.spacing);
		
		params = (RelativeLayout.LayoutParams) mStatus.getLayoutParams();
		params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		params.height = pages.marginLeft;
		mStatus.setLayoutParams(params);
		mStatus.setPadding(pages.marginTop, pages.marginRight, pages.marginTop, pages.marginRight);
	}
	
	/**
	 * The metro callback is registered here only if pages have already loaded; otherwise
	 * onLoadAllPages registers it. Either way, whichever of binding and loading finishes second
	 * does the registration.
	 */
	private void registerCallback() {
		if (mActivityDestroyFlag || mBackendService == null)
			return;
		try {
			LogUtil.verbose(TAG, "register callback");
			if (mLoadPagesFinished)
				mBackendService.registerMetroCallback(mMetroCallback, MetroController.getInstance().getPages());
			mBackendService.setLauncherRunning(true);
			mBackendService.registerNotificationCallback(mNotificationCallback);
			mBackendService.registerProcessExitCallback(mProcessExitCallback);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Called from onLoadAllPages. It returns quietly while the service is not yet bound, leaving
	 * registration to registerCallback.
	 */
	private void registerMetroCallback() {
		if (mActivityDestroyFlag || mBackendService == null)
			return;
		try {
			LogUtil.verbose(TAG, "register metro callback");
			mBackendService.registerMetroCallback(mMetroCallback, MetroController.getInstance().getPages());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void unregisterCallback() {
		if (mBackendService == null)
			return;
		try {
			LogUtil.verbose(TAG, "unregister metro callback");
			mBackendService.unregisterMetroCallback(mMetroCallback);
			mBackendService.unregisterNotificationCallback(mNotificationCallback);
			mBackendService.unregisterProcessExitCallback(mProcessExitCallback);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Evicts images that are tracked but absent from currentList, then makes currentList the
	 * tracked set. Example: tracked [a, b, c] with current [b, d] removes a and c from the metro
	 * memory cache and leaves [b, d]. Callers hold the mImagesInCache lock.
	 */
	private void clearImageCache(List<String> currentList) {
		LogUtil.debug(TAG, "try to clear unused images.");
		LogUtil.debug(TAG, "mImagesInCache = " + mImagesInCache + "\n" + "currImages = " + currentList);
		try {
			mImagesInCache.removeAll(currentList);
			MemCache cache = ImageFetcher.getMetro(this).getMemCache();
			for (String url : mImagesInCache) {
				// Blank URLs are never passed to removeBitmap.
				if (!StringUtil.isBlank(url)) {
					LogUtil.debug(TAG, "removeAndRecycle image " + url + " from cache.");
					cache.removeBitmap(url);
				}
			}
			LogUtil.debug(TAG, "cache.size = " + cache.size());
			LogUtil.debug(TAG, "cache = " + cache.snapshot().toString());
			mImagesInCache.clear();
			mImagesInCache.addAll(currentList);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always shows page 0. With a single page (scrollTo true), the tab strip is made
	 * non-focusable; otherwise it takes focus, first from touch mode on webox devices.
	 */
	private void autoMoveFocusToTab0(boolean scrollTo) {
		try {
			if (mViewPager != null && mTabLayout != null) {
				mViewPager.setCurrentItem(0);
				if (scrollTo) {
					mTabLayout.setFocusable(false);
				} else {
					if (AbsMediaPlayer.isWeboxDevice() && mTabLayout.isInTouchMode())
						mTabLayout.requestFocusFromTouch();
					mTabLayout.requestFocus();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null or empty category cache leaves the previous mCategoryList in place.
	 */
	private void loadCategorys() {
		try {
			List<Category> list = CategoryCache.getInstance().getAll(this);
			if(list == null || list.size() == 0)
				return;
			mCategoryList.clear();
			mCategoryList.addAll(list);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void refreshPageParams(Page page) {
		if (page == null)
			return;
		try {
			page.scaleLayout();
			page.applyCategories(mCategoryList);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void refreshPagesParams(Pages pages) {
		if (pages == null)
			return;
		try {
			// Scaling is skipped when pages.adjusted is already set, but categories are applied
			// every time.
			if (!pages.adjusted)
				pages.scaleLayout();
			pages.applyCategories(mCategoryList);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void checkDownloadState() {
		try {
			if (mUpgradeService != null)
				mUpgradeService.checkUpgrade();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the backoff delay in seconds for the next decode retry. The counter is
	 * post-incremented, so the later branches see the new value. Successive calls give 0, 40, 80,
	 * 160, 320, 640 and 1280 (10 × 2^count), then 1800 from the eighth call on.
	 */
	private int getRetryDecodeBitmapTime() {
		int time;
		if (mRetryDecodeBitmapCount++ <= 0) {
			time = 0;
		} else if ( mRetryDecodeBitmapCount < MAX_RETRY_COUNT) {
			LogUtil.verbose(TAG, "retry decode bitmap " + mRetryDecodeBitmapCount + " times");
			time = (int) (RETRY_INTERVAL * Math.pow(2, mRetryDecodeBitmapCount)); 
		} else {
			LogUtil.verbose(TAG, "retry decode bitmap after " + MAX_RETRY_INTERVAL + "s");
			time = MAX_RETRY_INTERVAL;
		}
		return time;
	}
	
	/**
	 * The backend calls this stub on its own threads. Each method does the model work on the
	 * calling thread and moves view changes to the UI thread, where they are skipped once
	 * mActivityDestroyFlag is set.
	 */
	private MetroCallback.Stub mMetroCallback = new MetroCallback.Stub() {
		@Override
		public final void onLoadFailed() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!mActivityDestroyFlag)
						ToastPopup.show(mRootView, R.string.loading_failed);
				}
			});
		}
		
		@Override
		public void onBackgroundChanged(final String background) {
			runOnUiThread(new Runnable() {
				public final void run() {
					try {
						if (mActivityDestroyFlag)
							return;
						ItemLinkUtil.preloadImage(MainActivity.this, background);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			});
		}

		@Override
		public void onAllPagesRefreshed(final Pages pages) {
			LogUtil.verbose(TAG, "callback onRefreshAllPages()");
			try {
				loadCategorys();
				refreshPagesParams(pages);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			runOnUiThread(new Runnable() {
				public final void run() {
					try {
						if (mActivityDestroyFlag || pages == null)
							return;
						LogUtil.verbose(TAG, "refresh all pages");
						if (mIsFirstTimeAfterRebindService)
							mIsFirstTimeAfterRebindService = false;

						List<Page> list = pages.getPages();
						if (mMetroAdapter != null)
							mMetroAdapter.setPages(list);
						// Backgrounds are appended without clearing the list; onPageListChanged
						// later prunes it through clearImageCache.
						synchronized (mImagesInCache) {
							for (Page page : list)
								mImagesInCache.addAll(page.getBackgrounds());
						}

						mTabLayout.setTabs(list);
						refreshLayout(pages);
						autoMoveFocusToTab0(list.size() == 1);
						ItemLinkUtil.preloadImage(MainActivity.this, pages.background);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			});
		}

		@Override
		public void onLayoutChanged(final Pages pages) {
			try {
				refreshPagesParams(pages);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			runOnUiThread(new Runnable() {
				public final void run() {
					try {
						if (mActivityDestroyFlag)
							return;
						refreshLayout(pages);
						ItemLinkUtil.preloadImage(MainActivity.this, pages.background);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			});
		}

		@Override
		public void onPageReplaced(final int index, final Page page) {
			Log.v(TAG, "callback onReplacePage()  index = " + index);
			try {
				refreshPageParams(page);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			runOnUiThread(new Runnable() {
				public final void run() {
					try {
						if (mActivityDestroyFlag)
							return;
						if (mMetroAdapter != null)
							mMetroAdapter.replacePage(index, page);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			});
		}

		@Override
		public void onPageInserted(final int index, final Page page) {
			Log.v(TAG, "callback onInsertPage()");
			refreshPageParams(page);
			runOnUiThread(new Runnable() {
				public final void run() {
					if (mActivityDestroyFlag)
						return;
					if (mMetroAdapter != null)
						mMetroAdapter.insertPage(index, page);
				}
			});
		}

		@Override
		public void onPageRemoved(final int index, final Page page) {
			runOnUiThread(new Runnable() {
				public final void run() {
					if (mActivityDestroyFlag)
						return;
					if (mMetroAdapter != null)
						mMetroAdapter.removePage(index, page);
				}
			});
		}

		@Override
		public void onImageUrls(List<String> values) {
			if (values != null && values.size() > 0) {
				Message message = mWorkerHandler.obtainMessage(ACTION_DECODE_BITMAP, values);
				mWorkerHandler.sendMessage(message);
			}
		}

		@Override
		public void onPageListChanged(List<Page> pages) {
			if (pages != null) {
				List<String> currentList = new ArrayList<String>();
				try {
					for (Page page : pages) {
						if (page != null)
							currentList.addAll(page.getBackgrounds());
					}
					synchronized (mImagesInCache) {
						clearImageCache(currentList);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	};

	private NotificationCallback.Stub mNotificationCallback = new NotificationCallback.Stub() {
		@Override
		public void onNotify(final String action, final Bundle data) throws RemoteException {
			runOnUiThread(new Runnable() {
				public final void run() {
					LogUtil.verbose(TAG, "get notification from backend service: " + data.getBoolean("state", false));
					NotificationDispatcher.dispatch(action, data);
				}
			});
		}
	};
	
	private ProcessExitCallback.Stub mProcessExitCallback = new ProcessExitCallback.Stub() {		
		@Override
		public void onExit() throws RemoteException {
			// Read in onDestroy to decide whether to kill the backend process.
			mKillBackendProcess = true;
		}
	};

	@Override
	public void onLoadAllPages(Pages pages) {
		LogUtil.verbose(TAG, "callback onRefreshAllPages()");
		if (pages == null) {
			LogUtil.error(TAG, "load all pages failed");
		} else if (!mLoadPagesFinished) {
			mLoadPagesFinished = true;
			try {
				registerMetroCallback();
				loadCategorys();
				refreshPagesParams(pages);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			runOnUiThread(new Runnable() {
				public final void run() {
					try {
						if (mActivityDestroyFlag || pages == null)
							return;
						LogUtil.verbose(TAG, "refresh all pages");
						if (mIsFirstTimeAfterRebindService)
							mIsFirstTimeAfterRebindService = false;

						List<Page> list = pages.getPages();
						if (mMetroAdapter != null)
							mMetroAdapter.setPages(list);
						synchronized (mImagesInCache) {
							for (Page page : list) {
								if (page != null)
									mImagesInCache.addAll(page.getBackgrounds());
							}
						}

						mTabLayout.setTabs(list);
						refreshLayout(pages);
						autoMoveFocusToTab0(list.size() == 1);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
}
