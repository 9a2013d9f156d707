package com.alvilin.common.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static file, storage and size helpers. Most methods report failure through the return value or a
 * printed stack trace, not by throwing.
 */
public final class FileUtil {
	/**
	 * 根据路径删除文件
	 * @param path
	 */
	public static final void deleteFileByPath(String path){
		// A blank path is ignored. The delete result is discarded, so a file that can't be deleted
		// goes unnoticed.
		if(!StringUtil.isBlank(path)){
			final File file = new File(path);
			if(file.exists()){
				file.delete();
			}
		}
	}
	
	/** 
	 * 删除file
	 */
	public static final void deleteFile(File file){
		if(file != null && file.exists()){
			file.delete();
		}
	}
	
	/** 安静地关闭资源，异常只打印不抛出 **/
	public static final void closeQuietly(Closeable c){
		if(c != null){
			try{
				c.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	/** 拷贝文件流到本地 **/
	public static boolean copyStreamToFile(InputStream is, File dst){
		boolean success = false;
		if(is != null) {
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(dst);
				byte[] buf = new byte[1024];
				int len = 0;
				while((len = is.read(buf)) != -1){
					out.write(buf, 0, len);
				}
				success = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				closeQuietly(out);
			}
		}
		return success;
	}
	
	public static boolean inputStreamToFile(InputStream is, File dst){
		return copyStreamToFile(is, dst);
	}

	/**
	 * 设置文件的最后修改时间
	 * @param f
	 * @param webTime
	 */
	public static final boolean setFileModifiedTime(File f, String webTime){
		if(!StringUtil.isBlank(webTime) && f != null && f.exists()){
			final Date time = DateUtils.parseHttpDate(webTime);
			if(time != null){
				return f.setLastModified(time.getTime());
			}
		}
		return false;
	}
	/**
	 * 获取缓存文件相关时间
	 * @param c
	 * @param filename
	 */
	public static final String getCacheFileTime(Context c, String filename){
		if (!StringUtil.isBlank(filename)) {
			final File f = c.getFileStreamPath(filename);
			if(f != null && f.exists()){
				final long time = f.lastModified();
				return DateUtils.formatHttpDate(time);
			}
		}
		return null;
	}
	/** 写入缓存文件并更新修改时间**/
	public static final boolean writeCacheFileWithTime(Context c, String filename, String content, String modifiedTime){
		FileOutputStream fos = null;
		boolean success = false;
		try {
			fos = c.openFileOutput(filename, Context.MODE_PRIVATE);
			// getBytes uses the platform default charset. A null content throws here, is caught,
			// and the method returns false.
			fos.write(content.getBytes());
			fos.flush();
			// The time is set only after the content is written and flushed, because writing
			// updates the mtime and would overwrite it. A failed time update still counts as
			// success.
			if(modifiedTime != null){
				FileUtil.setFileModifiedTime(c.getFileStreamPath(filename), modifiedTime);
			}
			success = true;
		} catch (Exception e) {
			LogUtil.warn("FileUtil", "can't write cache file: " + filename);
		}finally{
			closeQuietly(fos);
		}
		return success;
	}
	/** 写入缓存文件 **/
	public static final boolean writeCacheFile(Context c, String filename, String content, int writeMode){
		FileOutputStream fos = null;
		boolean success = false;
		try {
			// writeMode goes straight to openFileOutput, so Context.MODE_APPEND appends instead of
			// replacing.
			fos = c.openFileOutput(filename, writeMode);
			fos.write(content.getBytes());
			fos.flush();
			success = true;
		} catch (Exception e) {
			LogUtil.warn("FileUtil", "can't write cache file: " + filename);
		}finally{
			closeQuietly(fos);
		}
		return success;
	}
	/* write string to {@code file}. */
	public static final boolean writeStringToFile(String content, File file) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			fos.write(content.getBytes());
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			closeQuietly(fos);
		}
		return true;
	}
	
	/**
	 * get storage path list from system property.
	 */
	public static List<String> getMountedStoragePaths() {
		List<String> storagePathList = new ArrayList<String>();

		// The primary external storage comes first when mounted. It may appear again below from
		// /proc/mounts, so the list can hold duplicates.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File externalStorageDir = Environment.getExternalStorageDirectory();
			String externalPath = externalStorageDir.getPath();
			storagePathList.add(externalPath);
		}
		
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader("/proc/mounts"));
			String line = null;
			String[] lineSplit;
			while ((line = br.readLine()) != null) {
				Log.d("FileUtil", "read line:" + line);
				// Only vold-managed block devices count. In a /proc/mounts line the second
				// space-separated field is the mount point; the length check skips lines too short
				// to have a type field.
				if (line.startsWith("/dev/block/vold/")) {
					lineSplit = line.split(" ");
					if (lineSplit != null && lineSplit.length > 2) {
						storagePathList.add(lineSplit[1]);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(br);
		}

		return storagePathList;
	}
	
	/** get a file in the app's files dir on external storage */
	public static File getExternalAppFile(Context context, String filename) {
		// Only the path is built. Neither the directory nor the file is created.
		final String externalFileInternalPath = "/Android/data/" + context.getPackageName() + "/files/" + filename;
		return new File(Environment.getExternalStorageDirectory().getPath() + externalFileInternalPath);
	}
	/**
	 * 
	 * Check if external storage is built-in or removable.
	 * 
	 * @return True if external storage is removable (like an SD card), false otherwise.
	 */
	private static boolean isExternalStorageRemovable() {
		// Below API 9 the platform can't tell, so storage is assumed removable.
		if (VERSION.SDK_INT >= VERSION_CODES.GINGERBREAD) {
			return Environment.isExternalStorageRemovable();
		} else {
			return true;
		}
	}
	
	public static File getLiveTvCacheDir(Context context) {
		final String cachePath = context.getCacheDir().getPath();
		File dir = new File(cachePath + File.separator + "livetv");
		if (!dir.exists()) {
			// mkdir, not mkdirs: only the last level is created. A failure is ignored and the File
			// is returned anyway.
			dir.mkdir();
		}
		return dir;
	}

	public static long getUsableSpace(File path) {
		long usableSpace = 0;
		// Returns 0 for a null or missing path, so a return of 0 can't tell "full" from "unknown".
		if (path != null && path.exists()){
			if (VERSION.SDK_INT >= VERSION_CODES.GINGERBREAD) {
				usableSpace = path.getUsableSpace();
			} else {
				StatFs stats = new StatFs(path.getPath());
				// Both factors are cast to long before multiplying so the product can't overflow
				// int. For example, 4096 × 1,000,000 blocks is 4,096,000,000, which is above
				// Integer.MAX_VALUE.
				usableSpace = (long) stats.getBlockSize() * (long) stats.getAvailableBlocks();
			}
		}
		return usableSpace;
	}
	
	/**
	 * 
	 * Get a file in the external app cache directory.
	 * 
	 * @param context
	 *            The context to use
	 * @param filename
	 *            The file name inside the cache dir
	 * @return The file, or null if the external cache dir can't be used
	 */
	public static File getExternalCacheFile(Context context, String filename) {
		try {
			File externalFilesDir = context.getExternalFilesDir(null);
			// If externalFilesDir is null, this becomes a relative path "cache". The directory is
			// never created here.
			final File cacheDir =  new File(externalFilesDir, "cache");
			// dir may be null if external storage is not mounted
			final String externalStorageState = Environment.getExternalStorageState();
			// Usable when mounted, or when the storage is built in and the cache dir is writable.
			if (Environment.MEDIA_MOUNTED.equals(externalStorageState) || (!isExternalStorageRemovable() && cacheDir.canWrite())) {
				return new File(cacheDir.getPath() + File.separator + filename);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Get a file in the internal app cache directory.
	 * 
	 * @param context
	 *            The context to use
	 * @param filename
	 *            The file name inside the cache dir
	 * @return The file
	 */
	public static File getInternalCacheFile(Context context, String filename) {
		File file = null;
		try{
			// This is a "cache" subfolder of the files dir, not Context.getCacheDir(). It is not
			// created here.
			final File cacheDir = new File(context.getFilesDir(), "cache");
			return new File(cacheDir.getPath() + File.separator + filename);
		}catch (Throwable e) {
			e.printStackTrace();
		}
		return file;
	}
	
	/**
	 * Returns the memory class of the current device.
	 * 
	 * @param context
	 * @return total memory class of the current device
	 */
	public static int getMemoryClass(Context context) {
		return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	}
	
	/**
	 * Get the size in bytes of a bitmap.
	 */
	public static int getBitmapSize(Bitmap bitmap) {
		if(bitmap == null){
			return 0;
		}
		if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB_MR1) {
			return bitmap.getByteCount();
		}
		// Pre HC-MR1
		return bitmap.getRowBytes() * bitmap.getHeight();
	}
	
	/**
	 * 根据路径递归删除文件或文件夹
	 */
	public static final void deleteRecursivelyByPath(String path){
		if(!StringUtil.isBlank(path)){
			deleteRecursively(new File(path));
		}
	}
	/**
	 * 递归删除文件或文件夹
	 */
	public static final void deleteRecursively(File file){
		if(file != null && file.exists()){
			if(file.isFile()){
				file.delete();
			}else if(file.isDirectory()){
				// Children are deleted first because File.delete fails on a non-empty directory.
				// If listing fails (null), deleting the directory is still tried.
				final File[] files = file.listFiles();
				if(files != null && files.length != 0){
					for (File f : files) {
						deleteRecursively(f);
					}
					file.delete();
				}else{
					file.delete();
				}
			}
		}
	}

	/**
	 * 创建父文件夹
	 */
	public static final void createParentDirs(String filePath){
		if(!StringUtil.isBlank(filePath)){
			// The path must contain "/", or substring(0, -1) throws.
			final String parentPath = filePath.substring(0, filePath.lastIndexOf("/"));
			final File parent = new File(parentPath);
			if(!parent.exists()){
				parent.mkdirs();
			}
		}
	}
	
	private static boolean canWritePath(String path) {
		if(!StringUtil.isBlank(path)){
			final File pathFile = new File(path);
			return pathFile.canWrite();
		}
		return false;
	}
	/**
	 * 判断外存是否已挂载
	 */
	public static final boolean isExternalStorageMounted(){
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	/**
	 * 
	 * Get the available/usable bytes of a specified path
	 * 
	 * @return
	 */
	public static final long getAvailableSize(String path) {
		long available = 0;
		try {
			if (!StringUtil.isBlank(path) && new File(path).exists()) {
				StatFs stat = new StatFs(path);
				long availableBlocks = stat.getAvailableBlocks();
				// The long cast keeps the product from overflowing int. A blank or missing path
				// returns 0.
				available = (long) stat.getBlockSize() * availableBlocks;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return available;
	}
	/**
	 * 
	 * Get the total bytes of a specified path
	 * 
	 * @return
	 */
	public static final long getTotalSize(String path) {
		long totalSize = 0;
		try {
			// A null path throws inside the try and yields 0.
			if (new File(path).exists()) {
				StatFs stat = new StatFs(path);
				long blockCount = stat.getBlockCount();
				totalSize = (long) stat.getBlockSize() * blockCount;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return totalSize;
	}
	/**
	 * 获取外存的总空间
	 * @return
	 */
	public static final long getExternalStorageTotalSize(){
		if(isExternalStorageMounted()){
			return getTotalSize(Environment.getExternalStorageDirectory().getAbsolutePath());
		}
		return 0;
	}
	
	/**
	 * Checks internal and external cache and returns <code>true</code> if one of them has less than 10 MB usable space
	 * 
	 * @param context
	 * @return true if the internal cache or the external storage is short of space, false otherwise or on error
	 */
	public static boolean hasEnoughCacheSpace(Context context) {
		try {
			// 10 MB = 10,485,760 bytes. A true result means short of space, not enough space.
			int enough = 10 * 1024 * 1024;
			File internalCacheFile = context.getCacheDir();
			long usableSapce = getUsableSpace(internalCacheFile);
			if (usableSapce < enough) {
				Log.v("FileUtil", "internal cache dir: " + internalCacheFile.toString() + " has usable space: " + usableSapce);
				return true;
			}
			final String externalStorageState = Environment.getExternalStorageState();
			// only check external cache if external storage is mounted or is built-in
			if (Environment.MEDIA_MOUNTED.equals(externalStorageState) || (!isExternalStorageRemovable())) {
				File externalCacheFile = Environment.getExternalStorageDirectory();
				usableSapce = getUsableSpace(externalCacheFile);
				// Usable space of 0 is taken as unknown (missing path) and does not count as
				// short. The check runs against the external storage root, not a cache dir.
				if (usableSapce > 0 && usableSapce < enough) {
					Log.v("FileUtil", "external cache dir: " + externalCacheFile.toString() + " has usable space: " + usableSapce);
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
	
  /**
   * delete all files of a directory. (not delete this folder)
   * @param path
   *            the directory to delete files from
   */
  public static void deleteFilesInDir(File path) {
      // Deletes only the direct files. Subfolders and their contents stay.
      if ( path!= null && path.exists() && path.isDirectory()) {
          final File[] files = path.listFiles();
          if (files != null) {
              for (File file: files) {
              	if (file != null && file.isFile()){
                      file.delete();
                  }
              }
          }
      }
  }
	
	public static boolean copyStream(InputStream inputStream, OutputStream outputStream) {
		boolean copysuccess = false;
		try {
			// 没有可拷贝的流时视为成功
			if (inputStream == null || outputStream == null) {
				return true;
			}
			byte[] buf = new byte[4096];
			int len = -1;
			// Stops on 0 as well as -1. Both streams are always closed, even on success, so the
			// caller can't reuse them.
			while ((len = inputStream.read(buf)) > 0) {
				outputStream.write(buf, 0, len);
			}
			outputStream.flush();
			copysuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(outputStream);
			closeQuietly(inputStream);
		}
		return copysuccess;
	}
	
	/**
	 * 
	 * Checks if there is enough space in external storage.
	 * 
	 * @param requiredSpace
	 *            The space requires to check
	 */
	public static boolean hasEnoughExternalSpace(long requiredSpace){
		try{
			if (isExternalStorageMounted()) {
				final String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
				// The storage must be both mounted and writable at its root before the size is
				// compared.
				if(canWritePath(externalPath) && getAvailableSize(externalPath) >= requiredSpace){
					return true;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	public static boolean hasEnoughInternalSpace(Context c,long size){
		try{
			final String filePath = c.getFilesDir().getAbsolutePath();
			// The space is measured on the partition holding the files dir.
			if(canWritePath(filePath) && getAvailableSize(filePath)>=size)
				return true;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	 /**
     * 获取指定文件大小(MB)
     * @param filePath
     * @return
     */
	public static double getFileSizeMb(String filePath) {
		long s = 0;
		if (!StringUtil.isBlank(filePath)) {
			try {
				File f = new File(filePath);
				if (f.isDirectory()) {
					s = getDirSize(f);
				} else {
					s = getFileLength(f);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Rounded to two decimals. For example, 1,572,864 bytes is 1.5 MB, formatted "1.50",
		// giving 1.5. For 0 bytes, "#.00" gives ".00", which parses to 0.0.
		DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US)); 
		return Double.valueOf(df.format(s/(1024.0 * 1024.0)));
	}
	
	/**
	 * A missing file or null gives 0. The size comes from the file's length.
	 */
	private static long getFileLength(File f) throws Exception {
		long size = 0;
		if (f != null && f.exists()) {
			size = f.length();
		}
		return size;
	}
	
	/**   
	* 取得目录下所有文件的总大小   
	* @param dir   
	* @return   
	*/   
	public static long getDirSize(File dir) throws Exception {   
		if (dir == null) {  
			return 0;   
		}  
		long size = 0;   
		File[] list = dir.listFiles();
		if(list != null){
			int l = list.length;   
			for (int i = 0; i < l; i++) {   
				// Recurses into subfolders. Null entries fall through to getFileLength, which
				// counts them as 0.
				if (list[i] != null && list[i].isDirectory()) {   
					size += getDirSize(list[i]);   
				} else {   
					size += getFileLength(list[i]);
				}   
			}   
		}
		return size;   
	}  
	
}
