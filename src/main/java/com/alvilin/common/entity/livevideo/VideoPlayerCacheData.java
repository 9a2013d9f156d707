/*
 * Describes one cached or downloading video episode: its source, storage path, timing, priority
 * and download state. Objects move between components as Parcelables, and compareTo orders them
 * for display. Finished entries come first, then higher priority, then earlier doneTime.
 * isPromptCache checks either the download state or the real size of the file at storePath against
 * half of VideoPlayerCacheManager.WEBOX_CACHE_SIZE. shouldRetry counts attempts on a per-object
 * counter that the Parcel data does not carry.
 */
package com.alvilin.common.entity.livevideo;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.alvilin.backend.cache.VideoPlayerCacheManager;
import com.alvilin.common.util.FileUtil;

import java.io.Serializable;

public class VideoPlayerCacheData implements Parcelable, Serializable,
		Comparable {

	public String programId; // 节目id

	public int episodesIndex; // 视频索引

	public int definition; // 清晰度

	public long startTime; // 开始时间

	/**
	 * -1 marks a download that has not finished; compareTo depends on this value to sort
	 * unfinished entries last.
	 */
	public long doneTime; // 缓存完成时间

	public long updateTime; // 更新时间

	public float fileSize; // 文件大小

	public String providerSite; // 资源网站

	public String storePath; // 存储路径

	public int priority; // 下载优先级

	public String providerUrl; // 视频地址

	public String providerPlayerUrl; // 视频播放地址

	public int parseMethod; // 解析方法

	public String qqVid; // vid

	public int qqDefinition; // 清晰度

	/*
	 * for download state
	 */
	public int downloadState; // 下载状态

	public int downloadType; // 缓存类型

	/**
	 * Not written to the Parcel, so a copy rebuilt from one starts counting retries from 0 again.
	 */
	private int retryCount = 0; // 重试计数

	/**
	 * Times, fileSize, priority and definition start at -1; a default doneTime of -1 makes a new
	 * entry sort as unfinished.
	 */
	public VideoPlayerCacheData() {
		this.programId = "";
		this.episodesIndex = 0;
		this.definition = -1;
		this.startTime = -1;
		this.doneTime = -1;
		this.updateTime = -1;
		this.fileSize = -1;
		this.providerSite = "";
		this.storePath = "";
		this.priority = -1;

		this.providerUrl = "";
		this.providerPlayerUrl = "";
		this.parseMethod = -1;
		this.qqVid = "";
		this.qqDefinition = -1;

		/*
		 * for download state
		 */
		this.downloadState = 0;
		this.downloadType = 0;
	}

	public static final Parcelable.Creator<VideoPlayerCacheData> CREATOR = new Parcelable.Creator<VideoPlayerCacheData>() {

		public VideoPlayerCacheData createFromParcel(Parcel source) {
			return new VideoPlayerCacheData(source);
		}

		public VideoPlayerCacheData[] newArray(int size) {
			return new VideoPlayerCacheData[size];
		}
	};

	/**
	 * Reads fields in the exact order writeToParcel writes them; retryCount is not read and stays
	 * 0.
	 */
	public VideoPlayerCacheData(Parcel source) {
		this.programId = source.readString();
		this.episodesIndex = source.readInt();
		this.definition = source.readInt();
		this.startTime = source.readLong();
		this.doneTime = source.readLong();
		this.updateTime = source.readLong();
		this.fileSize = source.readFloat();
		this.providerSite = source.readString();
		this.storePath = source.readString();
		this.priority = source.readInt();

		this.providerUrl = source.readString();
		this.providerPlayerUrl = source.readString();
		this.parseMethod = source.readInt();
		this.qqVid = source.readString();
		this.qqDefinition = source.readInt();

		/*
		 * for download state
		 */
		this.downloadState = source.readInt();
		this.downloadType = source.readInt();
	}

	/**
	 * 检查是否需要提示此缓存数据，只提示大于缓存大小一半的文件，以及下载状态为1的数据。
	 * @return 是否需要提示, True-需要 False-不需要
	 */
	public final boolean isPromptCache() {

		// State 1 prompts at once, without touching the file system.
		if (downloadState == 1) {
			return true;
		} else {
			// Measures the file on disk at storePath instead of using the fileSize field, which
			// this local variable shadows.
			float fileSize = (float) FileUtil.getFileSizeMb(storePath);
			Log.i("VideoPlayerCacheData", "isPromptCache fileSize = "
					+ fileSize);
			// For example, with WEBOX_CACHE_SIZE 200 the file must be over 100 to prompt.
			if (fileSize > VideoPlayerCacheManager.WEBOX_CACHE_SIZE / 2) {
				return true;
			}
		}
		return false;
	}

	public int describeContents() {
		return 24578;
	}

	/**
	 * Write order must match the Parcel constructor's read order; retryCount is not included.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(programId);
		dest.writeInt(episodesIndex);
		dest.writeInt(definition);
		dest.writeLong(startTime);
		dest.writeLong(doneTime);
		dest.writeLong(updateTime);
		dest.writeFloat(fileSize);
		dest.writeString(providerSite);
		dest.writeString(storePath);
		dest.writeInt(priority);

		dest.writeString(providerUrl);
		dest.writeString(providerPlayerUrl);
		dest.writeInt(parseMethod);
		dest.writeString(qqVid);
		dest.writeInt(qqDefinition);

		/*
		 * for download state
		 */
		dest.writeInt(downloadState);
		dest.writeInt(downloadType);
	}

	/**
	 * 比较大小，逻辑：<br>
	 * 1. 优先对比未下载完成的缓存数据<br>
	 * 2. 优先对比优先级，优先级高的优先展示<br>
	 * 3. 如果优先级相同，按时间将新的缓存数据往后排<br>
	 */
	public int compareTo(Object o) {

		// Unfinished entries (doneTime == -1) sort after finished ones.
		VideoPlayerCacheData other = (VideoPlayerCacheData) o;
		if (other.doneTime == -1 && this.doneTime != -1) {
			return -1;
		} else if (this.doneTime == -1 && other.doneTime != -1) {
			return 1;
		}

		// Equal finished state falls through to priority, where the higher value sorts first; for
		// example, priority 5 against 2 returns -1.
		if (this.priority > other.priority) {
			return -1;
		} else if (this.priority < other.priority) {
			return 1;
		}

		// Ties on priority sort by earlier doneTime first; for example, 100 against 200 returns
		// -1. Two unfinished entries with equal priority both hold -1 and compare as 0.
		if (this.doneTime < other.doneTime) {
			return -1;
		} else if (this.doneTime > other.doneTime) {
			return 1;
		}

		return 0;
	}

	/**
	 * 记录重试的次数，如果重试的次数已经超过了最大次数，则不再重试。如果需要重试则计数器会自动加1。
	 * @return 是否需要重试, True-需要 False-不需要
	 */
	public final boolean shouldRetry() {
		// Pre-increment makes calls one to three return true and every later call return false,
		// since the counter keeps rising and is never reset here.
		if (++retryCount > 3) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "program_id : " + programId + "; episodes_index : "
				+ episodesIndex + "definition : " + definition
				+ "; start_time : " + startTime + "done_time : " + doneTime
				+ "; update_time : " + updateTime + "file_size : " + fileSize
				+ "; provider_site : " + providerSite + "store_path : "
				+ storePath + "; priority : " + priority + "provider_url : "
				+ providerUrl + "; provider_parse_method : " + parseMethod
				+ "; qq_vid : " + qqVid + "; qq_definition : " + qqDefinition
				+ "; download_state : " + downloadState
				+ "; download_type : " + downloadType;
	}
}
