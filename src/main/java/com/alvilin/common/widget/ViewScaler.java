/*
 * Rescales layout sizes, margins, padding and drawable bounds from a 1280x720 design to the screen
 * described by the static Launcher.longSide, shortSide and density. Most helpers first turn pixels
 * into dp by dividing by density, then multiply by longSide/1280 for the horizontal axis or
 * shortSide/720 for the vertical one. An axis whose factor equals density is treated as unscaled
 * and skipped. Every method changes LayoutParams or padding in place, so running one twice on the
 * same view scales it twice.
 */
package com.alvilin.common.widget;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvilin.common.Launcher;

public final class ViewScaler {

	/**
	 * Scale the padding of a view
	 */
	public static final void scalePadding(View view) {
		// Only positive padding is scaled, so zero stays zero, and each side follows the flag for
		// its own axis.
		if (view != null) {
			int left = view.getPaddingLeft();
			int top = view.getPaddingTop();
			int right = view.getPaddingRight();
			int bottom = view.getPaddingBottom();

			if (left > 0 && isHorizontalScaled()) {
				left = scaleWidthPixels(left);
			}
			if (top > 0 && isVerticalScaled()) {
				top = scaleHeightPixels(top);
			}
			if (right > 0 && isHorizontalScaled()) {
				right = scaleWidthPixels(right);
			}
			if (bottom > 0 && isVerticalScaled()) {
				bottom = scaleHeightPixels(bottom);
			}

			view.setPadding(left, top, right, bottom);
		}
	}

	/**
	 * Scale margins of a view
	 */
	private final static void scaleMargins(ViewGroup.MarginLayoutParams lparams) {
		if (lparams != null) {
			// Margins are tested with != 0, so negative margins are scaled too, unlike padding,
			// which must be positive.
			if (lparams.leftMargin != 0 && isHorizontalScaled()) {
				lparams.leftMargin = scaleWidthPixels(lparams.leftMargin);
			}

			if (lparams.topMargin != 0 && isVerticalScaled()) {
				lparams.topMargin = scaleHeightPixels(lparams.topMargin);
			}

			if (lparams.rightMargin != 0 && isHorizontalScaled()) {
				lparams.rightMargin = scaleWidthPixels(lparams.rightMargin);
			}

			if (lparams.bottomMargin != 0 && isVerticalScaled()) {
				lparams.bottomMargin = scaleHeightPixels(lparams.bottomMargin);
			}
		}
	}

	/**
	 * Scale the view proportionally, based on current resolution, scaling both
	 * width and height.
	 */
	public static final void scaleLayoutProportionally(View view) {
		// If only one dimension is a fixed size, it is scaled on its own axis. If both are, the
		// width is scaled and the height is set to keep the ratio. For example, 200x100 with the
		// width scaled to 300 gives a height of round(100*300/200) = 150. MATCH_PARENT and
		// WRAP_CONTENT are negative and stay as they are.
		if (view != null && needsScaling()) {
			ViewGroup.LayoutParams lparams = view.getLayoutParams();

			if (lparams != null) {

				if (lparams != null) {
					int width = lparams.width;
					int height = lparams.height;

					if (width > 0 || height > 0) {
						if (width > 0 && height <= 0) {
							if (isHorizontalScaled()) {
								width = scaleWidthPixels(width);
							}

						} else if (width <= 0 && height > 0) {
							if (isVerticalScaled()) {
								height = scaleHeightPixels(height);
							}

						} else if (width > 0 && height > 0) {
							int scaledWidth = scaleWidthPixels(width);
							height = Math.round(height * scaledWidth * 1.0f / width);
							width = scaledWidth;
						}

						lparams.width = width;
						lparams.height = height;
					}
				}

				if (lparams instanceof ViewGroup.MarginLayoutParams) {
					scaleMargins((ViewGroup.MarginLayoutParams) lparams);
				}

				scalePadding(view);
			}
		}
	}

	/**
	 * Scale the view independently, based on current resolution, scaling width
	 * and height independently
	 */
	public static final void scaleLayoutIndependently(View view) {

		// Each positive dimension is scaled on its own axis, so the aspect ratio can change when
		// the two factors differ.
		if (view != null && needsScaling()) {
			ViewGroup.LayoutParams lparams = view.getLayoutParams();

			if (lparams != null) {

				if (lparams != null) {
					int width = lparams.width;
					int height = lparams.height;

					if (width > 0 || height > 0) {
						if (width > 0 && isHorizontalScaled()) {
							width = scaleWidthPixels(width);
						}

						if (height > 0 && isVerticalScaled()) {
							height = scaleHeightPixels(height);
						}

						lparams.width = width;
						lparams.height = height;
					}
				}

				if (lparams instanceof ViewGroup.MarginLayoutParams) {
					scaleMargins((ViewGroup.MarginLayoutParams) lparams);
				}

				scalePadding(view);
			}
		}
	}

	/**
	 * Only direct children are scaled, and each one proportionally; grandchildren are not visited.
	 */
	public static final void scaleChildren(ViewGroup view) {
		if (view != null && needsScaling()) {
			int childCount = view.getChildCount();

			for (int i = 0; i < childCount; ++i) {
				scaleLayoutProportionally(view.getChildAt(i));
			}
		}
	}

	/**
	 * Width, height, every margin and every padding side all use the width factor, so each child
	 * grows uniformly with the long side. Children are skipped as a whole when the horizontal
	 * factor equals density.
	 */
	public static final void scaleChildrenHorizontally(ViewGroup view) {
		if (view != null && needsScaling()) {
			int childCount = view.getChildCount();

			for (int i = 0; i < childCount; ++i) {
				View child = view.getChildAt(i);

				if (child != null && isHorizontalScaled()) {
					ViewGroup.LayoutParams lparams = child.getLayoutParams();

					if (lparams != null) {

						if (lparams != null) {
							int width = lparams.width;
							int height = lparams.height;

							if (width > 0 || height > 0) {
								if (width > 0) {
									width = scaleWidthPixels(width);
								}

								if (height > 0) {
									height = scaleWidthPixels(height);
								}

								lparams.width = width;
								lparams.height = height;
							}
						}

						if (lparams instanceof ViewGroup.MarginLayoutParams) {
							ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) lparams;

							if (margins.leftMargin != 0) {
								margins.leftMargin = scaleWidthPixels(margins.leftMargin);
							}

							if (margins.topMargin != 0) {
								margins.topMargin = scaleWidthPixels(margins.topMargin);
							}

							if (margins.rightMargin != 0) {
								margins.rightMargin = scaleWidthPixels(margins.rightMargin);
							}

							if (margins.bottomMargin != 0) {
								margins.bottomMargin = scaleWidthPixels(margins.bottomMargin);
							}
						}
					}

					// Padding is scaled even when the child has no LayoutParams.
					int paddingLeft = child.getPaddingLeft();
					int paddingTop = child.getPaddingTop();
					int paddingRight = child.getPaddingRight();
					int paddingBottom = child.getPaddingBottom();

					if (paddingLeft > 0) {
						paddingLeft = scaleWidthPixels(paddingLeft);
					}

					if (paddingTop > 0) {
						paddingTop = scaleWidthPixels(paddingTop);
					}

					if (paddingRight > 0) {
						paddingRight = scaleWidthPixels(paddingRight);
					}

					if (paddingBottom > 0) {
						paddingBottom = scaleWidthPixels(paddingBottom);
					}

					child.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
				}
			}
		}
	}

	/**
	 * This mirrors scaleChildrenHorizontally, but every value uses the height factor.
	 */
	public static final void scaleChildrenVertically(ViewGroup view) {
		if (view != null && needsScaling()) {
			int childCount = view.getChildCount();

			for (int i = 0; i < childCount; ++i) {
				View child = view.getChildAt(i);

				if (child != null && isVerticalScaled()) {
					ViewGroup.LayoutParams lparams = child.getLayoutParams();
					if (lparams != null) {
						if (lparams != null) {
							int width = lparams.width;
							int height = lparams.height;

							if (width > 0 || height > 0) {
								if (width > 0) {
									width = scaleHeightPixels(width);
								}

								if (height > 0) {
									height = scaleHeightPixels(height);
								}

								lparams.width = width;
								lparams.height = height;
							}
						}

						if (lparams instanceof ViewGroup.MarginLayoutParams) {
							ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) lparams;

							if (margins.leftMargin != 0) {
								margins.leftMargin = scaleHeightPixels(margins.leftMargin);
							}

							if (margins.topMargin != 0) {
								margins.topMargin = scaleHeightPixels(margins.topMargin);
							}

							if (margins.rightMargin != 0) {
								margins.rightMargin = scaleHeightPixels(margins.rightMargin);
							}

							if (margins.bottomMargin != 0) {
								margins.bottomMargin = scaleHeightPixels(margins.bottomMargin);
							}
						}
					}

					int paddingLeft = child.getPaddingLeft();
					int paddingTop = child.getPaddingTop();
					int paddingRight = child.getPaddingRight();
					int paddingBottom = child.getPaddingBottom();

					if (paddingLeft > 0) {
						paddingLeft = scaleHeightPixels(paddingLeft);
					}

					if (paddingTop > 0) {
						paddingTop = scaleHeightPixels(paddingTop);
					}

					if (paddingRight > 0) {
						paddingRight = scaleHeightPixels(paddingRight);
					}

					if (paddingBottom > 0) {
						paddingBottom = scaleHeightPixels(paddingBottom);
					}

					child.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
				}
			}
		}
	}

	private final static boolean needsScaling() {
		return isVerticalScaled() || isHorizontalScaled();
	}

	private static boolean isHorizontalScaled() {
		// The comparison is an exact float equality. A longSide of 1280 at density 1.0 gives 1.0
		// == 1.0, so no horizontal scaling.
		return Launcher.longSide / 1280.0f != Launcher.density;
	}

	private static boolean isVerticalScaled() {
		return Launcher.shortSide / 720.0f != Launcher.density;
	}

	/**
	 * Get the scaled pixels of a source image pixels
	 */
	public static final int toScaledPixels(float pixels) {
		// Negative input becomes 0, and with no scaling needed the value is simply truncated.
		if (pixels < 0) {
			return 0;
		}

		if (!needsScaling()) {
			return (int) pixels;
		}

		// The smaller of the two axis factors is used, so the result fits both axes. At 1920x1200,
		// 1.5 is less than about 1.667, so the width factor of 1.5 applies.
		return Launcher.longSide / 1280.0f >= Launcher.shortSide / 720.0f ? scaleHeightPixels((int) pixels) : scaleWidthPixels((int) pixels);
	}

	/**
	 * Get the scaled width pixels of a source image pixels
	 */
	public static final int scaleWidthPixels(int pixels) {
		// Example: 30 px at density 2.0 and longSide 1920 gives a dp value of (int)(15+0.5) = 15,
		// then round(15*1.5) = round(22.5) = 23.
		return Math.round(pixelsToDp(pixels) * Launcher.longSide / 1280.0f);
	}

	/**
	 * Unlike scaleWidthPixels, there is no dp conversion. For example, 100 with longSide 1920
	 * gives 150.
	 */
	public static final int scaleWidthRaw(int width) {
		return Math.round(width * Launcher.longSide / 1280.0f);
	}

	/**
	 * Scales by the short-side factor.
	 */
	public static final int scaleHeightRaw(int height) {
		return Math.round(height * Launcher.shortSide / 720.0f);
	}
	
	/**
	 * Get the scaled height pixels of a source image pixels
	 */
	public static final int scaleHeightPixels(int pixels) {
		return Math.round(pixelsToDp(pixels) * Launcher.shortSide / 720.0f);
	}

	private static int pixelsToDp(float sizeInPixels) {
		// Adding 0.5 before the int cast rounds positive values half up. For example, 45 px at
		// density 2 gives (int)(23.0) = 23.
		return (int) (sizeInPixels / Launcher.density + 0.5f);
	}

	public static final void scaleCompoundDrawables(TextView textView) {
		if (textView != null) {
			// getCompoundDrawables returns four slots (left, top, right, bottom). Each non-null
			// drawable gets new bounds, and all four are set back so the TextView picks up the
			// sizes.
			Drawable[] drawables = textView.getCompoundDrawables();

			for (Drawable drawable : drawables) {
				scaleDrawableBounds(drawable);
			}

			textView.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);

			int drawablePadding = textView.getCompoundDrawablePadding();

			if (drawablePadding > 0) {
                // Like toScaledPixels, the padding uses whichever axis factor is smaller.
                drawablePadding = Launcher.longSide / 1280.0f >= Launcher.shortSide / 720.0f ? 
                        scaleHeightPixels(drawablePadding) : scaleWidthPixels(drawablePadding);
                textView.setCompoundDrawablePadding(drawablePadding);
			}
		}
	}

	public static final void scaleDrawableBounds(Drawable drawable) {
		if (drawable != null) {
			final int widthOrig = drawable.getIntrinsicWidth();
			final int heightOrig = drawable.getIntrinsicHeight();
			int width = 0, height = 0;

            // The intrinsic aspect ratio is kept by scaling along the axis with the smaller factor
            // and deriving the other side. For example, a 40x20 drawable at density 1 on 1920x1080
            // has both factors at 1.5, so height = 30 and width = round(40*30/20) = 60.
            if (Launcher.longSide / 1280.0f >= Launcher.shortSide / 720.0f) {
                height = scaleHeightPixels(heightOrig);
                width = Math.round(widthOrig * height * 1.0f / heightOrig);
            } else {
                width = scaleWidthPixels(widthOrig);
                height = Math.round(heightOrig * width * 1.0f / widthOrig);
            }
            drawable.setBounds(0, 0, width, height);
		}
	}

	/**
	 * Scale the heights of the children, together with their margins and
	 * padding.
	 */
	public static void scaleChildrenHeights(ViewGroup view) {
		if (view != null && needsScaling()) {
			int count = view.getChildCount();

			for (int i = 0; i < count; i++) {
				final View childView = view.getChildAt(i);

				if (childView != null && needsScaling()) {
					ViewGroup.LayoutParams lparams = childView.getLayoutParams();
					if (lparams != null) {
						if (lparams != null) {
							int height = lparams.height;

							if (height > 0) {
								if (height > 0 && isVerticalScaled()) {
									height = scaleHeightPixels(height);
								}
								lparams.height = height;
							}
						}

						if (lparams instanceof ViewGroup.MarginLayoutParams) {
							scaleMargins((ViewGroup.MarginLayoutParams) lparams);
						}
						scalePadding(childView);
					}
				}
			}
		}
	}
}
