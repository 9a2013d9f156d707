/*
 * Shows either a rotating loading icon or a frame-animated "not favorited" icon, each with its own
 * message, and hides both when stopped. The icon and message views are found in onFinishInflate,
 * so the start, stop and resize calls need the view to have been inflated with those child ids;
 * before that, their exceptions are only printed. The drawables and the rotation are loaded once
 * into static fields shared by every instance. mIsLoadAnimRunning records whether the rotation is
 * active, so the two resize methods can restart it after the icon's size changes.
 */
package com.alvilin.music.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.widget.ScaleLayoutParamsLinearLayout;
import com.alvilin.common.widget.ViewScaler;

public class MusicLoadView extends ScaleLayoutParamsLinearLayout {
	private ImageView mIconView;
	private TextView mInfoView;
	/**
	 * Static caches load from resources on first use and are then shared by all instances, so
	 * stopping the frame drawable affects any instance showing it.
	 */
	private static Drawable sLoadDrawable;
	private static Animation sLoadAnim;
	private static AnimationDrawable sNoFavMusicDrawable;

	private int mFullSize;
	private int mNormalSize;
	
	/**
	 * True only while the rotation started by startLoadAnimation is running; the no-favorite and
	 * stop paths reset it.
	 */
	private boolean mIsLoadAnimRunning = false;
	
	public MusicLoadView(Context context) {
		super(context, null);
	}

	public MusicLoadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MusicLoadView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mIconView = (ImageView) findViewById(R.id.icon_view);
		mInfoView = (TextView) findViewById(R.id.load_info);
	}
	
	public void startLoadAnimation() {
		try {
			setVisibility(View.VISIBLE);
			Drawable drawable = getLoadDrawable();
			if (drawable != null) {
				// Stops the frame animation before the icon is swapped, so the shared drawable
				// does not keep cycling after it is replaced.
				stopNoFavMusicAnimation();
				mIconView.setImageDrawable(drawable);
				mInfoView.setText(R.string.music_load_info);
				Animation anim = getLoadAnimation();
				if (anim != null) {
					mIconView.startAnimation(anim);
					// The flag is set only if the rotation actually loaded and started.
					mIsLoadAnimRunning = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void startNoFavMusicAnimation() {
		try {
			setVisibility(View.VISIBLE);
			AnimationDrawable animDrawable = getNoFavMusicAminDrawable();
			if (animDrawable != null) {
				// Clears the rotation first, so the frame animation is not drawn rotating.
				mIconView.clearAnimation();
                mIsLoadAnimRunning = false;
				mInfoView.setText(R.string.music_not_faved);
				mIconView.setImageDrawable(animDrawable);
				animDrawable.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void stopAnimations() {
		try {
            // GONE removes the view from layout, not just from sight.
            setVisibility(View.GONE);
            stopNoFavMusicAnimation();
            mIconView.clearAnimation();
            mIsLoadAnimRunning = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void stopNoFavMusicAnimation() {
		try {
			if (sNoFavMusicDrawable != null) {
				sNoFavMusicDrawable.stop();
			}
		} catch (Exception e) {
            e.printStackTrace();
		}
	}
	
	private AnimationDrawable getNoFavMusicAminDrawable() {
		try {
			if (sNoFavMusicDrawable == null) {
				// The cast requires an animation drawable resource; if it fails, the exception is
				// caught, the field stays null, and the caller shows nothing new.
				sNoFavMusicDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.music_fav_amin_drawable);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sNoFavMusicDrawable;
	}
	
	private Animation getLoadAnimation() {
		try {
			if (sLoadAnim == null) {
				sLoadAnim = AnimationUtils.loadAnimation(getContext(),
		                R.anim.load_rotate);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sLoadAnim;
	}
	
	private Drawable getLoadDrawable() {
		try {
			if (sLoadDrawable == null) {
				sLoadDrawable = getResources().getDrawable(R.drawable.music_loading_icon);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sLoadDrawable;
	}
	
	private int getFullSize() {
		try {
			// A value of 0 or less means the size was not computed, so a failed or zero result is
			// retried on the next call; the 185 dip dimension is scaled by ViewScaler.
			if (mFullSize <= 0) {
				mFullSize = ViewScaler.scaleWidthPixels(getResources().getDimensionPixelSize(R.dimen.dip_185));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mFullSize;
	}
	
	private int getNormalSize() {
		try {
			if (mNormalSize <= 0) {
				// Uses the same lazy rule as getFullSize, with the 112 dip dimension.
				mNormalSize = ViewScaler.scaleWidthPixels(getResources().getDimensionPixelSize(R.dimen.dip_112));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mNormalSize;
	}
	
	public void changeLoadIcon2FullModel() {
		try {
			ViewGroup.LayoutParams param = mIconView.getLayoutParams();
			if (param != null) {
				int size = getFullSize();
				// If the size could not be computed, the old width and height stay, but the params
				// are still reapplied.
				if (size > 0) {
					param.width = size;
					param.height = size;
				}
				mIconView.setLayoutParams(param);
                refreshLoadAnim();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    private void refreshLoadAnim() {
        // Only a running rotation is restarted on the resized icon; a stopped one stays stopped.
        if (mIsLoadAnimRunning) {
            mIconView.clearAnimation();
            Animation anim = getLoadAnimation();
            if (anim != null) {
                mIconView.startAnimation(anim);
            }
        }
    }
	
	public void changeLoadIcon2NormalModel() {
		try {
			ViewGroup.LayoutParams param = mIconView.getLayoutParams();
			if (param != null) {
				int size = getNormalSize();
				if (size > 0) {
					param.width = size;
					param.height = size;
				}
				mIconView.setLayoutParams(param);
                // Reapplies the rotation after the size change, the same way as the full-size
                // path.
                refreshLoadAnim();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
