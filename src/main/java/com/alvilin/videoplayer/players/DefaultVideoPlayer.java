/*
 * Adapts the AbstractVideoPlayer contract onto one VideoView widget built in the constructor.
 * Nearly every override forwards its arguments or return value straight to that view, so
 * listeners, playback control and queries all reach the same instance. getVideoView hands out that
 * same view, so whoever places it in a layout shows the surface these calls act on. The pre-ad
 * prepared listener and the resume, stop and detach hooks do nothing. Only setDataSource filters
 * its input, and only onAttachedToVideo does any lifecycle work.
 */
package com.alvilin.videoplayer.players;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;

import com.alvilin.datacenter.statistic.OnStateChangeCallback;
import com.alvilin.mediacenter.server.MediaCachingServer;
import com.alvilin.plugincenter.livevideo.videoplayer.AbstractVideoPlayer;
import com.alvilin.videoplayer.widget.VideoView;

import org.json.JSONObject;

public class DefaultVideoPlayer extends AbstractVideoPlayer {
	/**
	 * The single view that receives every forwarded call, listener and query; it is assigned once
	 * in the constructor and never replaced.
	 */
	private VideoView mVideoView;

	public DefaultVideoPlayer(Context context) {
		super(context);
		// Created eagerly so the forwarding methods can use it without null checks.
		mVideoView = new VideoView(context);
	}

	@Override
	public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
		mVideoView.setOnInfoListener(listener);
	}

	@Override
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		mVideoView.setOnPreparedListener(listener);
	}

	/**
	 * Pre-ad prepared events are dropped: the listener is neither stored nor passed on, so this
	 * player never calls it.
	 */
	@Override
	public void setOnPreAdPreparedListener(OnPreAdPreparedListener listener) {
		// do nothing
	}

	@Override
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		mVideoView.setOnCompletionListener(listener);
	}

	@Override
	public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
		mVideoView.setOnVideoSizeChangedListener(listener);
	}

	@Override
	public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
		mVideoView.setOnSeekCompleteListener(listener);
	}

	@Override
	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
		mVideoView.setOnBufferingUpdateListener(listener);
	}

	@Override
	public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		mVideoView.setOnErrorListener(listener);
	}

	@Override
	public void setOnCachingListener(MediaCachingServer.OnCachingListener listener) {
		mVideoView.setOnCachingListener(listener);
	}

	@Override
	public void setOnStateChangeCallback(OnStateChangeCallback callback) {
		mVideoView.setOnStateChangeCallback(callback);
	}

	@Override
	public void start() {
		mVideoView.start();
	}

	@Override
	public void pause() {
		mVideoView.pause();
	}

	@Override
	public void seekTo(int position) {
		// The interface's seekTo maps onto the view's seek method, with the position passed
		// unchanged.
		mVideoView.seek(position);
	}

	@Override
	public void stop() {
		mVideoView.stop();
	}

	@Override
	public void setDataSource(JSONObject jsonObject) {
		// A null data source is ignored rather than forwarded, so any source set earlier stays in
		// place.
		if (jsonObject != null) {
			mVideoView.setDataSource(jsonObject);
		}
	}

	@Override
	public void setDecoderType(int mediaType) {
		mVideoView.setDecoderType(mediaType);
	}

	@Override
	public void setRatio(int ratio) {
		mVideoView.setRatio(ratio);
	}

	@Override
	public void setHistoryPlayPostion(int postion) {
		mVideoView.setHistoryPlayPostion(postion);
	}

	@Override
	public boolean isPaused() {
		return mVideoView.isPaused();
	}

	@Override
	public boolean isPlaying() {
		return mVideoView.isPlaying();
	}

	@Override
	public boolean isAdPlaying() {
		return mVideoView.isAdPlaying();
	}

	@Override
	public int getDecoderType() {
		return mVideoView.getDecoderType();
	}

	@Override
	public long getDuration() {
		return mVideoView.getDuration();
	}

	@Override
	public long getCurrentPosition() {
		return mVideoView.getCurrentPosition();
	}

	@Override
	public void setVisibility(int visibility) {
		mVideoView.setVisibility(visibility);
	}

	@Override
	public float getFrameRate() {
		return mVideoView.getFrameRate();
	}

	@Override
	public View getVideoView() {
		// Returns the same widget that receives all forwarded calls, not a wrapper, so embedding
		// it shows this player's actual output.
		return mVideoView;
	}

	@Override
	public void setHeaders(JSONObject jsonObject) {
		mVideoView.setHeaders(jsonObject);
	}

	@Override
	public boolean isInPlaybackState() {
		return mVideoView.isInPlaybackState();
	}

	@Override
	public void setOnAdChangeCallback(OnAdChangeCallback callback) {
		mVideoView.setOnAdChangeCallback(callback);
	}

	@Override
	public void setOnPositionChangeListener(OnPositionChangeListener listener) {
		mVideoView.setOnPositionChangeListener(listener);
	}

	@Override
	public long getVideoHeader() {
		return mVideoView.getVideoHeader();
	}

	@Override
	public long getVideoTailer() {
		return mVideoView.getVideoTailer();
	}

	@Override
	public void setVideoHeaderAndTailer(long videoHeader, long videoTailer) {
		mVideoView.setVideoHeaderAndTailer(videoHeader, videoTailer);
	}

	@Override
	public void setIsSkipHeaderAndTailer(boolean isAllowdSkip) {
		mVideoView.setIsSkipHeaderAndTailer(isAllowdSkip);
	}

	@Override
	public void setOnSkipVideoHeaderAndTailerListener(
			OnSkipVideoHeaderAndTailerListener listener) {
		mVideoView.setOnSkipVideoHeaderAndTailerListener(listener);
	}

	@Override
	public void realse() {
		// Release is routed to the view's onDestroy with true; the field is not cleared, so later
		// calls on this player still reach the destroyed view.
		mVideoView.onDestroy(true);
	}

	@Override
	public void onAttachedToVideo(Activity activity) {
		// When the player is attached to a video, the view re-checks its caching state; the
		// resume, stop and detach hooks below do nothing.
		if (mVideoView != null) {
			mVideoView.checkCachingState();
		}
	}

	@Override
	public void onActivityResume(Activity activity) {
		//Do nothing
	}

	@Override
	public void onActivityStop(Activity activity) {
		//Do nothing
	}

	@Override
	public void onDetachedFromVideo(Activity activity) {
		//Do nothing
	}

}
