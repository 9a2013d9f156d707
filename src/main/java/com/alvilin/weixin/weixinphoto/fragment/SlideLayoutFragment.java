/*
 * Hosts the photo viewer, forwarding calls to the PhotoLayout it inflates and turning
 * remote-control keys into browse, rotate and slideshow actions. The controller, media list and
 * listeners may be set before the view exists; they are held in fields and handed to the layout in
 * onCreateView. Queries answer false or -1 while the layout is absent, and several actions also
 * require it to be shown. Slideshow start and stop are posted to a main-thread Handler after short
 * delays, and leaving a rotated image first saves it through SaveRotateListener, which completes
 * the pending move when the save ends.
 */
package com.alvilin.weixin.weixinphoto.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.doule.video.R;
import com.alvilin.weixin.weixinphoto.cache2.ShareController;
import com.alvilin.weixin.weixinphoto.data.WeixinMediaData;
import com.alvilin.weixin.weixinphoto.widget.PhotoLayout;
import com.alvilin.weixin.weixinphoto.widget.ReminderDialog;

import java.util.List;

public class SlideLayoutFragment extends Fragment {

	public static final String TAG = "SlideLayoutFragment";

	private Context mContext;

	private PhotoLayout mPhotoLayout;

	private ShareController mController;
	/**
	 * Used by onKeyDown to tell when the rotated image is first or last; may be null until set.
	 */
	private List<WeixinMediaData> mMedias;

	/**
	 * Held so listeners set before onCreateView still reach the new layout.
	 */
	private PhotoLayout.PhotoLayoutListener mPhotoItemListener;
	private PhotoLayout.PhotoSaveToSDListener mPhotoSaveToSDListner;

	public SlideLayoutFragment() {
	}

	public SlideLayoutFragment(Context context) {
		mContext = context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
		// attachToRoot is false, so the returned tree is attached by the fragment manager.
		ViewGroup photoLayout = (ViewGroup) inflater.inflate(R.layout.layout_weixin_photo_view, viewGroup, false);
		mPhotoLayout = (PhotoLayout) photoLayout.findViewById(R.id.photo_layout);
		mPhotoLayout.setImageController(mController);
		mPhotoLayout.setWeixinMediaData(mMedias);
		mPhotoLayout.setOnPhotoItemListener(mPhotoItemListener);
		mPhotoLayout.setOnPhotoSaveToSDListner(mPhotoSaveToSDListner);
		return photoLayout;
	}

	public boolean isShown() {
		return mPhotoLayout != null ? mPhotoLayout.isShown() : false;
	}

	/**
	 * Gives -1 without asking the layout when it is missing or hidden; slideSwitch reads -1 as no
	 * later image.
	 */
	public int setStartPlayImagePosition(int startPosition) {
		return mPhotoLayout != null && mPhotoLayout.isShown() ? mPhotoLayout.setStartPlayImagePosition(startPosition) : -1;
	}

	public void startPlayImage() {
		if (mPhotoLayout != null && mPhotoLayout.isShown()) {
			mPhotoLayout.startPlayImage();
		}
	}

	public void showStartPlayReminder() {
		if (mPhotoLayout != null && mPhotoLayout.isShown()) {
			mPhotoLayout.showStartPlayReminder();
		}
	}

	public void setWeixinMediaData(List<WeixinMediaData> medias) {
		mMedias = medias;
	}

	public void showImageAtPosition(int position) {
		if (mPhotoLayout != null) {
			mPhotoLayout.showImageAtPosition(position);
		}
	}

	public void setImageController(ShareController controller) {
		mController = controller;
	}

	public void setPhotoLayoutVisible(int visibility) {
		if (mPhotoLayout != null) {
			mPhotoLayout.setVisibility(visibility);
		}
	}

	public boolean isPlaying() {
		return mPhotoLayout != null ? mPhotoLayout.isPlaying() : false;
	}

	public void stopPlayImage() {
		stopPlayImage(true);
	}

	public void stopPlayImage(boolean hidePhotoLayout) {
		if (mPhotoLayout != null) {
			mPhotoLayout.stopPlayImage(hidePhotoLayout);
		}
	}

	public void setPlayMode(PhotoLayout.PlayMode mode) {
		if (mPhotoLayout != null) {
			mPhotoLayout.setPlayMode(mode);
		}
	}

	public void rotateImageClockwise(int position) {
		if (mPhotoLayout != null) {
			mPhotoLayout.rotateImage(position, 90);
		}
	}

	public void rotateImageAnticlockwise(int position) {
		if (mPhotoLayout != null) {
			mPhotoLayout.rotateImage(position, -90);
		}
	}

	public boolean isExistRotateImage() {
		return mPhotoLayout != null ? mPhotoLayout.isExistRotateImage() : false;
	}

	public void saveRotateBitmap2SD() {
		if (mPhotoLayout != null) {
			mPhotoLayout.saveRotateBitmap2SD();
		}
	}

	public boolean isRotateState() {
		return mPhotoLayout != null ? mPhotoLayout.isRotateState() : false;
	}

	/**
	 * Stored and applied at once so it also survives a later onCreateView; onKeyDown installs a
	 * fresh SaveRotateListener before each save.
	 */
	public void setOnPhotoSaveToSDListener(PhotoLayout.PhotoSaveToSDListener photoSaveToSDListner) {
		mPhotoSaveToSDListner = photoSaveToSDListner;
		if (mPhotoLayout != null) {
			mPhotoLayout.setOnPhotoSaveToSDListner(mPhotoSaveToSDListner);
		}
	}

	public void setOnPhotoItemListner(PhotoLayout.PhotoLayoutListener photoItemListener) {
		mPhotoItemListener = photoItemListener;
		if (mPhotoLayout != null) {
			mPhotoLayout.setOnPhotoItemListener(mPhotoItemListener);
		}
	}

	public int getRotateImagePosition() {
		return mPhotoLayout != null ? mPhotoLayout.getRotateImagePosition() : -1;
	}

	public int getNextShowPhotoPosition() {
		return mPhotoLayout != null ? mPhotoLayout.getNextShowPhotoPosition() : -1;
	}

	public int getPreviousShowPhotoPosition() {
		return mPhotoLayout != null ? mPhotoLayout.getPreviousShowPhotoPosition() : -1;
	}

	public int getCurrentShowPhotoPosition() {
		return mPhotoLayout != null ? mPhotoLayout.getCurrentShowPhotoPosition() : -1;
	}

	public void updateRotateImagePosition(int position) {
		if (mPhotoLayout != null) {
			mPhotoLayout.updateRotateImagePosition(position);
		}
	}

	public void updateCurrentShowImagePosition(int currentSelection) {
		if (mPhotoLayout != null) {
			mPhotoLayout.updateCurrentShowImagePosition(currentSelection);
		}
	}

	public void showReminder(int imageId, int stringId) {
		if (mPhotoLayout != null) {
			mPhotoLayout.showReminder(imageId, stringId);
		}
	}

	/**
	 * The layout's -1 means no next image, so the last-image reminder shows instead.
	 */
	private void showNext() {
		int nextShowPhotoPosition = getNextShowPhotoPosition();
		if (nextShowPhotoPosition != -1) {
			showImageAtPosition(nextShowPhotoPosition);
		} else {
			showReminder(R.drawable.icon_weixin_photo_last_image_reminder, R.string.weixin_photo_toast9);
		}
	}

	/**
	 * Mirror of showNext, using the first-image reminder.
	 */
	private void showPre() {
		int previousShowPhotoPosition = getPreviousShowPhotoPosition();
		if (previousShowPhotoPosition != -1) {
			showImageAtPosition(previousShowPhotoPosition);
		} else {
			showReminder(R.drawable.icon_weixin_photo_first_image_reminder, R.string.weixin_photo_toast10);
		}
	}

	private final int MSG_PLAY_IMAGE = 1;
	private final int MSG_STOP_PLAY_IMAGE = 2;

	/**
	 * Bound to the main looper, so play and stop run on the UI thread whichever thread posts them.
	 */
	private Handler mUiHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PLAY_IMAGE:
				doPlayImage(msg.arg1);
				break;

			case MSG_STOP_PLAY_IMAGE:
				doStopPlayImage();
				break;
			}
		};
	};

	public void doPlayImage(int position) {
		// Position only gates the start; playback runs in REPEAT mode from the position set
		// earlier by setStartPlayImagePosition.
		if (position != -1) {
			setPlayMode(PhotoLayout.PlayMode.REPEAT);
			startPlayImage();
			showStartPlayReminder();
		}
	}

	private void sendPlayImageMessage(int position) {
		// Both pending play and stop are cancelled, so only the newest request runs, 50 ms later.
		mUiHandler.removeMessages(MSG_PLAY_IMAGE);
		mUiHandler.removeMessages(MSG_STOP_PLAY_IMAGE);
		Message msg = mUiHandler.obtainMessage(MSG_PLAY_IMAGE, position, 0);
		mUiHandler.sendMessageDelayed(msg, 50);
	}

	public void doStopPlayImage() {
		stopPlayImage();
	}

	private void sendStopPlayImageMessage() {
		// Replaces a pending stop and runs after 300 ms; a later play request cancels it.
		mUiHandler.removeMessages(MSG_STOP_PLAY_IMAGE);
		Message msg = mUiHandler.obtainMessage(MSG_STOP_PLAY_IMAGE);
		mUiHandler.sendMessageDelayed(msg, 300);
	}

	private void slideSwitch() {
		// When idle, playback starts from the image after the current one, e.g. current 3 asks for
		// 4; a -1 answer shows the last-image reminder. When playing, a delayed stop is posted.
		if (!isPlaying()) {
			int currentSelection = getCurrentShowPhotoPosition();
			if (currentSelection != -1) {
				int startPlayImagePosition = setStartPlayImagePosition(currentSelection + 1);
				if (startPlayImagePosition != -1) {
					sendPlayImageMessage(startPlayImagePosition);
				} else {
					showReminder(R.drawable.icon_weixin_photo_last_image_reminder, R.string.weixin_photo_toast9);
				}
			}
		} else {
			sendStopPlayImageMessage();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true for every key code, including unhandled ones, so each key is reported as
		// consumed.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Stops a slideshow; otherwise saves a rotated image before hiding (direction 2), or
			// hides straight away.
			if (isShown()) {
				if (isPlaying()) {
					stopPlayImage();
				} else {
					boolean existRotateImage = isExistRotateImage();
					if (existRotateImage) {
						setOnPhotoSaveToSDListener(new SaveRotateListener(2));
						saveRotateBitmap2SD();
					} else {
						setPhotoLayoutVisible(View.GONE);
					}
				}
			}
			break;

		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			// Enter and centre do nothing while a rotated image awaits saving.
			boolean existRotateImage = isExistRotateImage();
			if (!existRotateImage) {
				if (isShown()) {
					slideSwitch();
				}
			}
			break;

		case KeyEvent.KEYCODE_DPAD_LEFT:
			// During playback, stops without hiding and steps back; when idle with a rotated
			// image, saves it and steps back afterwards, except at index 0 where only the reminder
			// shows.
			if (isShown() && isPlaying()) {
				stopPlayImage(false);
				showPre();
			} else if (isShown() && !isPlaying()) {
				boolean hasSaveImage = isExistRotateImage();

				if (hasSaveImage) {
					if (mMedias != null && getRotateImagePosition() == 0) {
						showReminder(R.drawable.icon_weixin_photo_first_image_reminder, R.string.weixin_photo_toast10);
					} else {
						setOnPhotoSaveToSDListener(new SaveRotateListener(0));
						saveRotateBitmap2SD();
					}
				} else {
					showPre();
				}
			}
			break;

		case KeyEvent.KEYCODE_DPAD_UP:
			// When idle, turns the current image 90 degrees anticlockwise; during playback it
			// stops and hides the layout.
			if (isShown()) {
				if (!isPlaying()) {
					int currentSelection = getCurrentShowPhotoPosition();
					if (currentSelection != -1) {
						rotateImageAnticlockwise(currentSelection);
					}
				} else {
					stopPlayImage();
				}
			}
			break;

		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (isShown() && isPlaying()) {
				stopPlayImage(false);
				showNext();
			} else if (isShown() && !isPlaying()) {
				boolean hasSaveImage = isExistRotateImage();

				if (hasSaveImage) {
					// Compares with the last index, e.g. 5 photos give index 4; there the save is
					// skipped and only the reminder shows.
					if (mMedias != null && getRotateImagePosition() == mMedias.size() - 1) {
						showReminder(R.drawable.icon_weixin_photo_last_image_reminder, R.string.weixin_photo_toast9);
					} else {
						setOnPhotoSaveToSDListener(new SaveRotateListener(1));
						saveRotateBitmap2SD();
					}
				} else {
					showNext();
				}
			}
			break;

		case KeyEvent.KEYCODE_DPAD_DOWN:
			// Mirrors the up key with a clockwise turn.
			if (isShown()) {
				if (!isPlaying()) {
					int currentSelection = getCurrentShowPhotoPosition();
					if (currentSelection != -1) {
						rotateImageClockwise(currentSelection);
					}
				} else {
					stopPlayImage();
				}
			}
			break;
		}
		return true;
	}

	/**
	 * Shows a dialog while the rotated image is saved, then finishes the triggering move: 0 shows
	 * the previous image, 1 the next, 2 hides the layout.
	 */
	private final class SaveRotateListener implements PhotoLayout.PhotoSaveToSDListener {
		int iconRes = R.drawable.icon_weixin_photo_image_save;
		int messageRes = R.string.weixin_photo_toast8;
		ReminderDialog dialog;
		int direction;

		public SaveRotateListener(int direction) {
			this.direction = direction;
		}

		@Override
		public void onRotateSaveStart() {
			// Relies on getActivity(), so the fragment must still be attached when the save
			// starts.
			dialog = new ReminderDialog(getActivity(), R.dimen.weixin_reminder_dialog_width, R.dimen.weixin_reminder_dialog_height);
			dialog.setContent(messageRes, iconRes);
			dialog.show();
		}

		@Override
		public void onRotateSaveFinish() {
			// Null if the save finishes without onRotateSaveStart having run.
			if (dialog != null) {
				dialog.dismiss();
			}
			if (direction == 2) {
				setPhotoLayoutVisible(View.GONE);
			} else if (direction == 1) {
				showNext();
			} else if (direction == 0) {
				showPre();
			}
		}
	}

}
