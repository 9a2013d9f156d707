/*
 * Option panel shown during video playback that lets the user pick a screen ratio and a decoder
 * and open the video's source link. setData fills the two ArrowView pickers from a map, and each
 * picker reports changes to the OptionMenuListener; a click on the source link is reported the
 * same way. Key events go first to the listener stored by setOnKeyListener, and every touch and
 * each source click also call that listener with a null event. onDestory passes the teardown on to
 * both pickers.
 */
package com.alvilin.prevue.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.Launcher;
import com.alvilin.common.widget.ArrowView;
import com.alvilin.launcher.util.LauncherSettings;
import com.alvilin.mediacenter.player.AbsMediaPlayer;
import com.alvilin.plugincenter.livevideo.videoplayer.AbstractVideoPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 视频播放中设置面板
 */
public class PrevueVideoMenuLayout extends LinearLayout {
	public static final String TAG = "PrevueVideoMenuLayout";

	// 屏幕尺寸
	private static final ArrayList<Integer> SCREEN_MODES = new ArrayList<Integer>();
	/**
	 * Parallel to SCREEN_MODES: the label at index i names the mode at index i. It is filled from
	 * Launcher.appContext when the class loads, so that context must exist by then.
	 */
	private static final ArrayList<String> SCREEN_NOTICE = new ArrayList<String>();

	static {
		SCREEN_MODES.add(AbstractVideoPlayer.SURFACE_FULL);
		SCREEN_MODES.add(AbstractVideoPlayer.SURFACE_AUTO);
		SCREEN_MODES.add(AbstractVideoPlayer.SURFACE_ORIG);
		SCREEN_MODES.add(AbstractVideoPlayer.SURFACE_4_3);
		SCREEN_MODES.add(AbstractVideoPlayer.SURFACE_16_9);

		SCREEN_NOTICE.add(Launcher.appContext.getString(R.string.full));
		SCREEN_NOTICE.add(Launcher.appContext.getString(R.string.auto));
		SCREEN_NOTICE.add(Launcher.appContext.getString(R.string.original));
		SCREEN_NOTICE.add(Launcher.appContext.getString(R.string.s43));
		SCREEN_NOTICE.add(Launcher.appContext.getString(R.string.s169));
	}

	// 解码器列表
	private List<String> mDecoderNameList;

	// UI
	private ArrowView mRatioView;
	private ArrowView mDecoderView;
	private LinearLayout mDecoderLayout;
	private TextView mDecoderText;
	private TextView mSourceView;

	private OptionMenuListener mListener;

	public boolean mIsBookmark;

	private View.OnKeyListener mOnKeyListener;

	public PrevueVideoMenuLayout(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public PrevueVideoMenuLayout(Context context) {
		super(context);
	}

	/**
	 * Expects Integer "ratio", Integer "decoder" and Boolean "showDecoder". A missing key or a
	 * wrong type throws, the exception is printed, and the remaining steps are skipped; for
	 * example, a missing ratio leaves the decoder and source views unset.
	 */
	public void setData(Map<String, Object> data) {
		try {
			initRatioView((Integer) data.get("ratio"));
			initDecoderView(((Integer) data.get("decoder")), (Boolean) data.get("showDecoder"));
			initSourceView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setOptionMenuDataChangeListener(OptionMenuListener listener) {
		mListener = listener;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mRatioView = (ArrowView) findViewById(R.id.ratio);
		mDecoderView = (ArrowView) findViewById(R.id.decoder);
		mDecoderLayout = (LinearLayout) findViewById(R.id.decoder_layout);
		mDecoderText = (TextView) findViewById(R.id.decoder_text);
		mSourceView = (TextView) findViewById(R.id.source_link);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		dismissMenuDelay();

		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The stored listener sees each key before the child views do, and returning true consumes
		// it.
		if (onKey(event)) {
			return true;
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public void setOnKeyListener(View.OnKeyListener onKeyListener) {
		// The listener is kept here rather than handed to View, so it is called from
		// dispatchKeyEvent with key code 0 instead of through the normal view key path.
		mOnKeyListener = onKeyListener;
	}

	private boolean onKey(KeyEvent event) {
		if (mOnKeyListener != null) {
			return mOnKeyListener.onKey(PrevueVideoMenuLayout.this, 0, event);
		} else {
			return false;
		}
	}

	// 初始化尺寸
	private void initRatioView(int ratio) {
		mRatioView.setData(SCREEN_NOTICE, getRatioIndex(ratio));
		mRatioView.setOnItemSelectedLinstener(new ArrowView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(ArrowView view, final int position) {
				if (mListener != null) {
					mListener.onRatioChange(SCREEN_MODES.get(position), SCREEN_NOTICE.get(position));
				}
			}
		});
	}

	/**
	 * Linear search mapping a mode constant to its list position; e.g. SURFACE_ORIG gives 2. An
	 * unknown value falls back to 0, the full-screen entry.
	 */
	private int getRatioIndex(int ratio) {
		for (int i = 0; i < SCREEN_MODES.size(); i++) {
			if (ratio == SCREEN_MODES.get(i)) {
				return i;
			}
		}

		return 0;
	}

	// 解码器
	private void initDecoderView(int decoder, boolean showDecoder) {
		int visibility = showDecoder ? View.VISIBLE : View.GONE;
		mDecoderLayout.setVisibility(visibility);
		mDecoderText.setVisibility(visibility);
		if (showDecoder) {
			// Only 0 and 1 are taken as given; any other value is replaced by the decoder stored
			// in the launcher settings.
			if (decoder != 1 && decoder != 0) {
				decoder = LauncherSettings.getVideoDecoder(getContext());
			}

			int index = 0;
			// 如果所有解码器不支持软解的话直接设置硬解
			if (!AbsMediaPlayer.isSupportSoftDecode()) {
				mDecoderNameList = new ArrayList<String>();
				mDecoderNameList.addAll(Arrays.asList(getContext().getResources().getStringArray(R.array.SettingDecoderNames)[1]));
			} else {
				mDecoderNameList = Arrays.asList(getContext().getResources().getStringArray(R.array.SettingDecoderNames));
				index = decoder == 1 ? 1 : 0;
			}
			mDecoderView.setData(mDecoderNameList, index);
			mDecoderView.setOnItemSelectedLinstener(new ArrowView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(ArrowView view, final int position) {
					if (view.getCount() == 1) {
						return;
					}
					if (mListener != null) {
						mListener.onDecoderChange(position);
					}
				}
			});
		}
	}

	// 视频源
	private void initSourceView() {
		mSourceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Passes a null event to the key listener before notifying, as dispatchTouchEvent
				// does.
				onKey(null);
				if (mListener != null) {
					mListener.onClickSourceUrl();
				}
			}
		});
	}

	public void onDestory() {
		if (mDecoderView != null) {
			mDecoderView.onDestory();
		}
		if (mRatioView != null) {
			mRatioView.onDestory();
		}
	}

	private void dismissMenuDelay() {
		onKey(null);
	}

	public interface OptionMenuListener {
		void onRatioChange(int ratio, String tips);

		void onDecoderChange(int decoder);

		void onClickSourceUrl();
	}
}
