/*
 * Records one playback session of a program: its source, its start time and, once setEndTime is
 * called, its end time. The object travels between components as a Parcelable. The public reported
 * flag is outside the Parcel data, so any copy rebuilt from a Parcel starts with reported false.
 */
package com.alvilin.common.entity.livevideo;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class VideoPlayLog implements Parcelable, Serializable {

	private long logId;
	private String programId;
	private int sourceType;
	private String sourceName;
	private long startTime;
	private long endTime;

	public boolean reported = false;// 是否已上报成功的标有

	public VideoPlayLog(String programId, int sourceType, String sourceName,
			long startTime) {
		// logId and endTime both start at 0; endTime keeps 0 until setEndTime is called.
		this.logId = 0;
		this.programId = programId;
		this.sourceType = sourceType;
		this.sourceName = sourceName;
		this.startTime = startTime;
		this.endTime = 0;
	}

	public final String getProgramId() {
		return programId;
	}

	public final int getSourceType() {
		return sourceType;
	}

	public final String getSourceName() {
		return sourceName;
	}

	public final long getStartTime() {
		return startTime;
	}

	public final long getEndTime() {
		return endTime;
	}

	public final void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Writes six fields in the order the Parcel constructor reads them; reported is left out.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(logId);
		dest.writeString(programId);
		dest.writeInt(sourceType);
		dest.writeString(sourceName);
		dest.writeLong(startTime);
		dest.writeLong(endTime);
	}

	public static final Parcelable.Creator<VideoPlayLog> CREATOR = new Parcelable.Creator<VideoPlayLog>() {

		public VideoPlayLog createFromParcel(Parcel source) {
			return new VideoPlayLog(source);
		}

		public VideoPlayLog[] newArray(int size) {
			return new VideoPlayLog[size];
		}
	};

	/**
	 * Reads in the same order writeToParcel writes, and reported keeps its initializer value
	 * false.
	 */
	public VideoPlayLog(Parcel source) {
		this.logId = source.readLong();
		this.programId = source.readString();
		this.sourceType = source.readInt();
		this.sourceName = source.readString();
		this.startTime = source.readLong();
		this.endTime = source.readLong();
	}

}
