/*
 * Captures the device's logcat output into rotating text files in a "logcache" directory, then
 * either uploads them or discards them. The public calls and timers post messages to a handler on
 * its own HandlerThread. That handler stops any running capture, wipes cached logs and starts a
 * worker thread that runs run(), which spawns the logcat process and copies its lines into files.
 * The worker and the handler share logcatProcess, logReader, logOutput and useSdcard; stopCatch
 * closes them from the handler side to end the worker's read loop. logcatCommand stays null until
 * loadConfig runs, so loadConfig must be called before a capture starts.
 */
package com.alvilin.backend.cache;

import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;

import com.alvilin.backend.BackendService;
import com.alvilin.backend.BaseManager;
import com.alvilin.backend.CallbackList;
import com.alvilin.backend.CatchLogcatCallback;
import com.alvilin.common.api.AccountApi;
import com.alvilin.common.config.AppSettings;
import com.alvilin.common.config.HttpSettings;
import com.alvilin.common.util.DateUtils;
import com.alvilin.common.util.FileUtil;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public final class LogcatManager extends BaseManager implements Runnable {
	private static final String TAG = "LogcatManager";
	/*** 清除日志任务间隔时间 */
	private static int clearIntervalMs = 1000 * 60 * 60;
	/*** 日志文件大小最大值 */
	private static int maxFileSize = 1024 * 1024 * 2;

	private BackendService service;
	private static String logcatCommand;
	private Process logcatProcess = null;
	private BufferedReader logReader = null;
	private FileOutputStream logOutput = null;
	/**
	 * Volatile because the handler thread writes it while the worker thread reads it in its catch
	 * block, to tell whether it is still the current capture thread.
	 */
	private volatile Thread catchThread;
	private String timestamp;
	/**
	 * Server time when the capture started; it is used for the file-name timestamp and is sent
	 * with every uploaded file.
	 */
	private long startTime;
	/**
	 * Elapsed seconds of the current capture, counted by MSG_REFRESH_TICK_TIME and zeroed by
	 * resetTickTimer.
	 */
	private int tickCount;

	private int state = STATE_IDLE;
	public static final int STATE_IDLE = 1;
	public static final int STATE_READING = 2;
	public static final int STATE_SAVING = 3;
	public static final int STATE_UPLOADING = 4;
	public static final int STATE_FINISH = 5;
	public static final int STATE_TRY_AGAIN = 6;

	// msg
	private static final int MSG_BEGIN_CATCH_LOGCAT = 0x6001;
	private static final int MSG_UPLOAD_LOGCAT_TO_SERVER = 0x6002;
	private static final int MSG_CANCEL_CATCH_LOGCAT = 0x6003;

	private static final int MSG_CHECK_DISK_SHORTAGE = 0x6004;
	private static final int MSG_DISK_SHORTAGE = 0x6005;
	private static final int MSG_REFRESH_TICK_TIME = 0x6006;

	private final CallbackList callbacks = new CallbackList();
	/**
	 * Every createLogFile call overwrites this, so it records the storage of the newest file; the
	 * disk check, rotation and upload all read it.
	 */
	private boolean useSdcard = true;
	private Handler handler;
	/**
	 * Suffix of the log file name; it is reset to 1 for each capture and incremented on each
	 * rotation.
	 */
	private int fileIndex = 1;
	private String currentFileName;
	/**
	 * Name of the last file whose upload succeeded during the current upload pass, used for the
	 * final result report.
	 */
	private String uploadedFileName;

	public LogcatManager(BackendService service) {
		this.service = service;
	}

	/**
	 * Rebuilds the command from the base string on every call, so repeated calls never stack
	 * filters. A missing JSON key makes optInt return 0, which keeps the default. A parse error
	 * keeps any values already applied. With filter *:E the command becomes "logcat -v time *:E";
	 * a blank filter or the literal two-quote string is ignored.
	 */
	public static void loadConfig() {
		logcatCommand = "logcat -v time";
		String newLogcatConfig = AppSettings.newLogcatConfig;
		try {
			if (!StringUtil.isBlank(newLogcatConfig)) {
				JSONObject jObject = new JSONObject(newLogcatConfig);
				int value = jObject.optInt("logcat_clear_time");
				if (value > 0) {
					clearIntervalMs = value;
				}
				String url = jObject.optString("logcat_server");
				if (!StringUtil.isBlank(url)) {
					HttpSettings.logcatUrl = url;
				}
				value = jObject.optInt("logcat_file_size");
				if (value > 0) {
					maxFileSize = value;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String logcatFilter = AppSettings.logcatFilter;
		if (!StringUtil.isBlank(logcatFilter) && !"\"\"".equals(logcatFilter)) {
			logcatCommand += " " + logcatFilter;
		}
	}

	@Override
	protected final void createHandlers() {
		// Creates the thread and handler only once; later calls reuse them.
		if (handler == null) {
			HandlerThread mHandlerThread = new HandlerThread("logcat_Task_Thread");
			mHandlerThread.start();

			handler = new LogcatHandler(mHandlerThread.getLooper());
		}
	}

	@Override
	protected final void releaseHandlers() {
		if (handler != null) {
			// Stops the capture before the looper quits, so the worker is not left writing with no
			// handler to stop it; the main looper is never quit.
			stopCatch();
			handler.removeCallbacksAndMessages(null);
			Looper looper = handler.getLooper();
			if (looper != Looper.getMainLooper()) {
				looper.quit();
			}
		}
	}

	@Override
	protected final Handler getHandler() {
		if (handler == null) {
			createHandlers();
		}
		return handler;
	}

	@Override
	protected final String getTag() {
		return TAG;
	}

	@Override
	protected final String getMessageName(int what) {
		String mDesc = "";
		switch (what) {
		case MSG_BEGIN_CATCH_LOGCAT:
			mDesc = "MSG_BEGIN_CATCH_LOGCAT";
			break;
		case MSG_UPLOAD_LOGCAT_TO_SERVER:
			mDesc = "MSG_UPLOAD_LOGCAT_TO_SERVER";
			break;
		case MSG_CANCEL_CATCH_LOGCAT:
			mDesc = "MSG_CANCEL_CATCH_LOGCAT";
			break;
		case MSG_CHECK_DISK_SHORTAGE:
			mDesc = "MSG_CHECK_DISK_SHORTAGE";
			break;
		case MSG_DISK_SHORTAGE:
			mDesc = "MSG_DISK_SHORTAGE";
			break;
		case MSG_REFRESH_TICK_TIME:
			mDesc = "MSG_REFRESH_TICK_TIME";
			break;
		default:
			mDesc = "MSG_UNKNOW";
			break;
		}
		return mDesc;
	}

	final class LogcatHandler extends BaseManager.BackendHandler {
		public LogcatHandler(Looper looper) {
			super(looper);
		}

		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_TICK_TIME:
				String timeStr = DateUtils.formatSeconds(tickCount);
				try {
					for (IInterface callback : callbacks.getCallbacks()) {
						((CatchLogcatCallback) callback).onRecordingTime(timeStr);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The tick re-arms itself every second until resetTickTimer removes it. Callbacks
				// receive the elapsed time, formatted from the tick count, through onRecordingTime.
				tickCount++;
				scheduleMessage(MSG_REFRESH_TICK_TIME, 1000);

				break;
			case MSG_CHECK_DISK_SHORTAGE:
				// Stays -1 when the SD card is chosen but unmounted, which falls into the shortage
				// branch.
				long availableSize = -1;
				if (useSdcard) {
					if (FileUtil.isExternalStorageMounted()) {
						availableSize = FileUtil.getUsableSpace(Environment
								.getExternalStorageDirectory());
					}
				} else {
					availableSize = FileUtil.getUsableSpace(service.getFilesDir());
				}
				LogUtil.info(TAG, "use Sdcard :" + useSdcard + " size :" + availableSize);
				// The threshold is 15 MiB (15,728,640 bytes); above it the check repeats every 60
				// seconds, and at or below it the capture is reset.
				if (availableSize > 15 * 1024 * 1024) {
					scheduleMessage(MSG_CHECK_DISK_SHORTAGE, 60 * 1000);
				} else {
					scheduleMessage(MSG_DISK_SHORTAGE, 0);
				}

				break;

			case MSG_DISK_SHORTAGE:
				// Restarts the capture with an empty cache and posts another cancel timer for the
				// new capture.
				stopCatch();
				deleteAllLogCache();

				scheduleMessage(MSG_BEGIN_CATCH_LOGCAT, 0);
				scheduleMessage(MSG_CANCEL_CATCH_LOGCAT, clearIntervalMs);

				break;
			case MSG_BEGIN_CATCH_LOGCAT:
				// Wiping the cache first means each capture's files are the only ones the upload
				// later finds.
				stopCatch();
				deleteAllLogCache();

				catchThread = new Thread(LogcatManager.this);
				catchThread.start();
				break;

			case MSG_CANCEL_CATCH_LOGCAT:
				// A cancel that arrives while saving or uploading is dropped, so a timer cannot
				// wipe files that are being sent.
				if (state != STATE_UPLOADING && state != STATE_SAVING) {
					stopCatch();
					deleteAllLogCache();
					state = STATE_IDLE;
					resetTickTimer();
					notifyState(state);
				}

				break;
			case MSG_UPLOAD_LOGCAT_TO_SERVER:
				// SAVING covers stopCatch, which flushes and closes the current file; only then is
				// the directory read for upload.
				state = STATE_SAVING;
				resetTickTimer();
				notifyState(state);
				stopCatch();

				state = STATE_UPLOADING;
				notifyState(state);
				// Only the storage holding the newest file is uploaded. Each file is sent with the
				// total file count and startTime. After the last listing entry, callbacks get the
				// last successful name with true, or a null name with false.
				String logPath = getLogCacheDir(useSdcard);
				if (!StringUtil.isBlank(logPath)) {
					File cacheDir = new File(logPath);
					if (cacheDir.exists()) {
						File[] files = cacheDir.listFiles();
						for (int j = 0; j < files.length; j++) {
							if (files[j] != null && files[j].exists() && files[j].isFile()) {
								currentFileName = files[j].getName();
								boolean isLastFile = false;
								if (j == files.length - 1) {
									isLastFile = true;
								}
								notifyFile(currentFileName);

								if (uploadFile(files[j].getAbsolutePath(), files.length, startTime)) {
									uploadedFileName = currentFileName;
								}
								if (isLastFile) {
									if (!StringUtil.isBlank(uploadedFileName)) {
										notifyFileResult(uploadedFileName, true);
									} else {
										notifyFileResult(uploadedFileName, false);
									}
									currentFileName = null;
									uploadedFileName = null;
								}

							}
						}
					}
				}
				// The cache is wiped after the upload whether or not any file succeeded.
				state = STATE_FINISH;
				notifyState(state);
				// delete all log
				deleteAllLogCache();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public final void run() {
		Process process = null;
		try {
			// catch logcat to a file
			LogUtil.info(TAG, "command :" + logcatCommand);
			process = Runtime.getRuntime().exec(logcatCommand);
			logcatProcess = process;
			InputStream mIS = logcatProcess.getInputStream();
			startTime = SystemUtil.getServerTimeMillis();
			// Minute resolution, so names follow MODEL_RELEASE_yyyy.MM.dd_HH:mm_index.txt.
			SimpleDateFormat mSDF = new SimpleDateFormat("yyyy.MM.dd_HH:mm");
			timestamp = mSDF.format(new Date(startTime));
			fileIndex = 1;
			logOutput = openLogFile(android.os.Build.MODEL + "_" + android.os.Build.VERSION.RELEASE
					+ "_" + timestamp + "_" + fileIndex + ".txt");
			// openLogFile returns null when no storage has more than 15 MiB free; the process is
			// then destroyed and callbacks get STATE_TRY_AGAIN.
			if (logOutput != null) {
				logReader = new BufferedReader(new InputStreamReader(mIS));
				int totalDataSize = 0;
				// when init catch thread, send CheckDiskSize message first
				scheduleMessage(MSG_CHECK_DISK_SHORTAGE, 60 * 1000);
				state = STATE_READING;
				notifyState(state);
				scheduleMessage(MSG_REFRESH_TICK_TIME, 0);
				while (true) {
					// Blocks until logcat prints a line; the loop ends when the stream ends or
					// throws after stopCatch destroys the process or closes the reader.
					String line = logReader.readLine();
					if (line == null) {// read file end
						break;
					}
				
					line = line + "\n";
					// The size is checked before writing, so a file can go over the limit by one
					// line. With a limit of 100 and 95 counted, a 10-character line is written
					// (total 105), and the next line starts file 2.
					if (totalDataSize < maxFileSize) {
						logOutput.write(line.getBytes());
					} else {
						logOutput.flush();
						logOutput.close();
						fileIndex++;
						String newName = android.os.Build.MODEL + "_" + android.os.Build.VERSION.RELEASE
								+ "_" + timestamp + "_" + fileIndex + ".txt";
						// Rotation reuses the current storage and does not check free space again.
						File nextFile = createLogFile(useSdcard, newName);
						logOutput = nextFile != null ? new FileOutputStream(nextFile, true) : null;
						if (logOutput != null) {
							logOutput.write(line.getBytes());
							totalDataSize = 0;
						} else {
							scheduleMessage(MSG_CANCEL_CATCH_LOGCAT, 0);
							totalDataSize = 0;
						}
					}
					// The count uses String length in characters, so files with multibyte text
					// exceed maxFileSize in bytes.
					totalDataSize += line.length();
				}
				logOutput.flush();
			} else {
				process.destroy();
				state = STATE_TRY_AGAIN;
				resetTickTimer();
				notifyState(state);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (process != null) {
				process.destroy();
			}
			try {
				// Streams are closed only by the current capture's worker; a superseded worker
				// must not close streams that a newer capture has reopened in the shared fields.
				if (logReader != null && Thread.currentThread() == catchThread) {
					logReader.close();
				}
				if (logOutput != null && Thread.currentThread() == catchThread) {
					logOutput.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

	}

	public final void registerCallback(CatchLogcatCallback cb) {
		callbacks.register(cb);
	}

	public final void unregisterCallback(CatchLogcatCallback cb) {
		// When removal succeeds, the callbacks still registered are sent the current state and
		// file name again.
		if (callbacks.unregister(cb)) {
			notifyState(state);
			if (!StringUtil.isBlank(currentFileName)) {
				notifyFile(currentFileName);
			}
		}
	}

	public final void startCatch() {
		scheduleMessage(MSG_BEGIN_CATCH_LOGCAT, 0);
		// stop catching automatically after the clear interval
		scheduleMessage(MSG_CANCEL_CATCH_LOGCAT, clearIntervalMs);
	}

	public final void uploadLog() {
		scheduleMessage(MSG_UPLOAD_LOGCAT_TO_SERVER, 0);
	}

	private void resetTickTimer() {
		// Removing pending ticks is what stops the self-rearming tick loop.
		tickCount = 0;
		handler.removeMessages(MSG_REFRESH_TICK_TIME);
	}

	/**
	 * Notifies all callbacks of the current state.
	 * 
	 * @param level
	 */
	private void notifyState(int level) {
		try {
			for (IInterface callback : callbacks.getCallbacks()) {
				((CatchLogcatCallback) callback).onLevel(level);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized so file-name and file-result notifications do not interleave across threads.
	 */
	private synchronized void notifyFile(String msg) {
		try {
			for (IInterface callback : callbacks.getCallbacks()) {
				((CatchLogcatCallback) callback).onMessage(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized void notifyFileResult(String msg, boolean result) {
		try {
			for (IInterface callback : callbacks.getCallbacks()) {
				((CatchLogcatCallback) callback).onMessageFlagged(msg, result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stop catch thread , stop logcat task
	 */
	private void stopCatch() {
		// All steps share one try block, so a failure in one step skips the ones after it. The
		// fields are not cleared, so a later call acts on the same objects again. Destroying the
		// process and closing the reader ends the worker's readLine loop.
		try {
			handler.removeMessages(MSG_CHECK_DISK_SHORTAGE);
			if (logcatProcess != null) {
				LogUtil.info(TAG, "destory mLogcatProc @@@@@");
				logcatProcess.destroy();
			}
			if (logOutput != null) {
				LogUtil.info(TAG, "close mLogOut @@@@@");
				logOutput.flush();
				logOutput.close();
			}
			if (logReader != null) {
				LogUtil.info(TAG, "close mLogReader @@@@@");
				logReader.close();
			}
			if (catchThread != null) {
				LogUtil.info(TAG, "interrupt mCatchLogcatThread @@@@@");
				catchThread.interrupt();
			}
			LogUtil.info(TAG, "stop catch logcat @@@@@@@@@@@");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Delete the log cache directory under the given root
	 */
	private static void deleteLogCache(String logCacheDir) {
		// Joins the root and "logcache" with exactly one slash, whether or not the root ends in
		// one.
		if (!StringUtil.isBlank(logCacheDir)) {
			final String CACHE_DIR_NAME = "logcache";
			String filePath = "";
			if (!logCacheDir.endsWith("/")) {
				filePath = logCacheDir + "/" + CACHE_DIR_NAME;
			} else {
				filePath = logCacheDir + CACHE_DIR_NAME;
			}
			LogUtil.info(TAG, "deleteLogCacheFile file path :" + filePath);

			File file = new File(filePath);
			if (file.exists()) {
				FileUtil.deleteFilesInDir(file);
			}
		}
	}

	private void deleteAllLogCache() {
		try {
			// Both storages are cleared whichever one is in use; if the first deletion throws, the
			// second is skipped.
			deleteLogCache(service.getFilesDir().getAbsolutePath());
			deleteLogCache(Environment.getExternalStorageDirectory().getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Open log file
	 * 
	 * @return if a file with enough free space is available, return its stream. else return null;
	 */
	private FileOutputStream openLogFile(String name) {
		FileOutputStream fiOutputStream = null;
		try {
			File file = null;
			long availableSize = FileUtil.getUsableSpace(service.getFilesDir());
			if (FileUtil.isExternalStorageMounted()) {
				long externalSize = FileUtil.getUsableSpace(Environment
						.getExternalStorageDirectory());

				// prefer the storage with more free space
				if (availableSize > 1024 * 1024 * 15) {
					if (externalSize > availableSize) {
						file = createLogFile(true, name);
						// fall back to internal storage
						if (file == null) {
							file = createLogFile(false, name);
						}
					} else {
						file = createLogFile(false, name);
					}
				} else if (externalSize > 1024 * 1024 * 15) {
					file = createLogFile(true, name);
				}
			} else if (availableSize > 1024 * 1024 * 15) {
				file = createLogFile(false, name);
			}

			if (file != null) {
				// Opened in append mode, so a file that already exists with the same name is
				// extended, not truncated.
				fiOutputStream = new FileOutputStream(file, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fiOutputStream;
	}

	/**
	 * Returns null only when the root path is blank.
	 */
	private String getLogCacheDir(final boolean isSDCard) {
		final String CACHE_DIR_NAME = "logcache";
		String rootPath = "";
		if (isSDCard) {
			rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			rootPath = service.getFilesDir().getAbsolutePath();
		}

		if (StringUtil.isBlank(rootPath)) {
			return null;
		} else if (!rootPath.endsWith("/")) {
			rootPath += "/" + CACHE_DIR_NAME;
		} else {
			rootPath += CACHE_DIR_NAME;
		}

		return rootPath;
	}

	private File createLogFile(final boolean isSDCard, final String name) {

		File file = null;
		String rootPath = "";
		// Storage is recorded before creation, so useSdcard changes even when creating the file
		// fails.
		useSdcard = isSDCard;
		rootPath = getLogCacheDir(isSDCard);
		if (rootPath != null) {
			File cacheDir = new File(rootPath);
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
			String fPath = rootPath + "/" + name;
			file = new File(fPath);
			if (!file.exists()) {
				try {
					// An existing file is returned as is; null is returned only when creation
					// throws.
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					file = null;
				}
			}
		}
		return file;
	}

	private boolean uploadFile(final String fName, final int fileCount, long time) {
		int res = -1;
		// Tries up to three times; any response other than -1 counts as success and stops the
		// retries.
		for (int i = 0; i < 3; i++) {
			res = AccountApi.uploadLogFile(fName, AccountApi.getDeviceId(service), fileCount, time);
			LogUtil.info(TAG, "uploadFileToServer response :" + res);
			if (res != -1) {
				return true;
			}
		}
		return false;
	}

}
