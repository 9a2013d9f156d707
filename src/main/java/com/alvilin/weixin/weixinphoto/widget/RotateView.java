/*
 * Shows an image that turns in quarter steps with a 300 ms animation, rotating about the view
 * centre while rescaling so the turned image still fits the view. checkWidth fits the bitmap's
 * aspect ratio into the cached view size, and getMultiple derives the turn scale from that fitted
 * size. mAngle tracks the total turn until reset clears it along with the held animation.
 */
package com.alvilin.weixin.weixinphoto.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.alvilin.common.Launcher;

public class RotateView extends ImageView {

	/**
	 * Always a multiple of 90 from -270 to 270, because each step is 90 and a full turn resets it
	 * to 0.
	 */
	private float mAngle = 0.0f;
	private AnimationSet mAnimationSet;
	private RotateAnimation mRotateAnimation;
	private ScaleAnimation mScaleAnimation;
	private int mViewWidth;
	private int mViewHeight;
	/**
	 * Fitted display size of the image inside the view, not the raw bitmap size.
	 */
	private int mBmpWidth;
	private int mBmpHeight;

	public RotateView(Context context) {
		super(context);
	}

	public RotateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RotateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		checkWidth();
	}

	/**
	 * The view size is read only while it is still 0, so a call before layout leaves it 0 and
	 * onDraw retries later. A null or recycled bitmap falls back to Launcher's long and short
	 * side.
	 */
	private void checkWidth() {
		final Drawable drawable = getDrawable();
		if (drawable != null && drawable instanceof BitmapDrawable) {
			if (mViewWidth == 0) {
				mViewWidth = getWidth();
				mViewHeight = getHeight();
			}
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			if (bitmap == null || bitmap.isRecycled()) {
				mBmpWidth = (int) Launcher.longSide;
				mBmpHeight = (int) Launcher.shortSide;
			} else {
				mBmpWidth = bitmap.getWidth();
				mBmpHeight = bitmap.getHeight();
			}
			float scaleX = mBmpWidth / (float) (mBmpHeight);
			// Cross-multiplied ratio test: a relatively wider bitmap is fitted to the view width,
			// otherwise to the height. For example, 1600x900 in an 800x600 view gives 960000 >
			// 720000, so the fitted size is 800x450.
			if (mBmpWidth * mViewHeight > mBmpHeight * mViewWidth) {
				mBmpWidth = mViewWidth;
				mBmpHeight = (int) (mBmpWidth / scaleX);
			} else {
				mBmpHeight = mViewHeight;
				mBmpWidth = (int) (mBmpHeight * scaleX);
			}
		}
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			Drawable drawable = getDrawable();
			if (drawable instanceof BitmapDrawable) {
				Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
				// Drawing is skipped for a null or recycled bitmap; any throwable from this check
				// is only printed and drawing goes on.
				if (bitmap == null || bitmap.isRecycled()) {
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		try {
			super.onDraw(canvas);
			// The first draw after layout captures the view size and fits the bitmap if that has
			// not happened yet.
			if (mViewWidth == 0) {
				mViewWidth = getWidth();
				mViewHeight = getHeight();
				if (mBmpWidth == 0) {
					checkWidth();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void rotateLeft() {
		mAnimationSet = new AnimationSet(true);
		// At an odd quarter turn the image is currently shrunk, so this step scales back to 1;
		// otherwise it shrinks from 1. Java's % keeps the sign, hence both the negative and
		// positive checks.
		if (mAngle % 360 == -90 || mAngle % 360 == -270 || mAngle % 360 == 90 || mAngle % 360 == 270) {
			mScaleAnimation = new ScaleAnimation(getMultiple(), 1, getMultiple(), 1,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		} else {
			mScaleAnimation = new ScaleAnimation(1, getMultiple(), 1, getMultiple(),
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		}
		mRotateAnimation = new RotateAnimation(mAngle, mAngle - 90, getMidX(), getMidY());
		mAnimationSet.addAnimation(mScaleAnimation);
		mAnimationSet.addAnimation(mRotateAnimation);
		mAnimationSet.setDuration(300);
		// Keeps the final transform after the animation ends, since the view's own properties are
		// never changed.
		mAnimationSet.setFillAfter(true);
		mAnimationSet.setStartOffset(0);
		startAnimation(mAnimationSet);

		// Updated only after the animations are built, because they start from the old angle.
		mAngle -= 90;
		if (mAngle % 360 == 0) {
			mAngle = 0;
		}

	}

	public void rotateRight() {
		mAnimationSet = new AnimationSet(true);
		if (mAngle % 360 == -90 || mAngle % 360 == -270 || mAngle % 360 == 90 || mAngle % 360 == 270) {
			mScaleAnimation = new ScaleAnimation(getMultiple(), 1, getMultiple(), 1,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		} else {
			mScaleAnimation = new ScaleAnimation(1, getMultiple(), 1, getMultiple(),
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		}
		mRotateAnimation = new RotateAnimation(mAngle, mAngle + 90, getMidX(), getMidY());
		mAnimationSet.addAnimation(mScaleAnimation);
		mAnimationSet.addAnimation(mRotateAnimation);
		mAnimationSet.setDuration(300);
		mAnimationSet.setFillAfter(true);
		mAnimationSet.setStartOffset(0);
		startAnimation(mAnimationSet);

		mAngle += 90;
		if (mAngle % 360 == 0) {
			mAngle = 0;
		}
	}

	/**
	 * Once turned, the fitted width spans the view height and the fitted height spans the view
	 * width, and the smaller ratio wins. For example, 800x450 in an 800x600 view gives 600/800 =
	 * 0.75, which beats 800/450 ≈ 1.78.
	 */
	private float getMultiple() {
		float multiple;
		float multX = mViewHeight / (float) (mBmpWidth);
		float multY = mViewWidth / (float) (mBmpHeight);
		if (multX > multY) {
			multiple = multY;
		} else {
			multiple = multX;
		}
		return multiple;
	}

	private float getMidX() {
		return getWidth() / 2;
	}

	private float getMidY() {
		return getHeight() / 2;
	}

	/**
	 * Clearing the animation drops the filled-after transform, so the image shows unturned again.
	 */
	public void reset() {
		mAngle = 0.0f;
		clearAnimation();
	}

	/**
	 * @return the mAngle
	 */
	public float getAngle() {
		return mAngle;
	}

}
