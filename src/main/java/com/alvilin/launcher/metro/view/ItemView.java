/*
 * Wraps the view supplied by an ItemData in a focusable, clickable frame, draws a nine-patch focus
 * bound on top of its children while focused, and runs the item's linkTo action on click.
 * setItemData swaps in the data's view and registers this frame as the data's change listener, so
 * onChangeData rebinds it whenever the data reports a change. Focus changes reach the child view
 * when it implements the label-visibility listener. The package-level focusGain and focusClear
 * methods play 60 ms focus animations on the frame.
 */
package com.alvilin.launcher.metro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.doule.video.R;
import com.nineoldandroids.animation.Animator;
import com.alvilin.common.animation.AnimationHelper;
import com.alvilin.common.animation.effect.FocusGainAnimation;
import com.alvilin.common.animation.effect.FocusClearAnimation;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.launcher.model.ItemData;

public class ItemView extends FrameLayout implements ItemData.NotifyChangeListener {

	private final static String TAG = "ItemView";

	/**
	 * Shared match-parent params; addView(View) copies them into a fresh FrameLayout.LayoutParams
	 * each time, so no two children share one params object.
	 */
	final static private FrameLayout.LayoutParams PARAMS = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

	private NinePatchDrawable mBoundDrawable = null;
	private Rect mSelectRect;
	private Paint mSelectPaint;

	protected ItemData mData;

	private ItemData.LabelVisibilityListener mShowLabelListener;

	public ItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(getContext());
	}

	public ItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ItemView(Context context) {
		this(context, null);
	}

	@Override
	public void addView(View child) {
		addView(child, -1, new FrameLayout.LayoutParams((MarginLayoutParams) PARAMS));
	}
	
	/**
	 * Left empty so pressing the frame does not set every child pressed; setPressed below passes
	 * the state only to the child with id press_view.
	 */
	@Override
	protected void dispatchSetPressed(boolean pressed) {
	}

	@Override
	public boolean performClick() {
		playSoundEffect(android.view.SoundEffectConstants.CLICK);
		return linkTo();
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		View pressView = findViewById(R.id.press_view);
		if (pressView != null) {
			pressView.setPressed(pressed);
		}
	}

	/**
	 * Clears the cached focus rectangle and label listener first, since both belong to the
	 * previous child view. data must be non-null because it is dereferenced before the try block.
	 * If building the view throws, the error is printed and the frame stays empty with the new
	 * data attached.
	 */
	public void setItemData(ItemData data) {
		mSelectRect = null;
		mShowLabelListener = null;
		removeAllViewsInLayout();
		mData = data;
		mData.setNotifyChangeListener(this);
		try {
			View itemView = data.getView(getContext());
			// view 可能已经被addView() 过, 需要先将其remove出来,否则会异常
			ViewGroup parent = null;
			try {
				parent = (ViewGroup) itemView.getParent();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (parent != null) {
				// Empties the old parent completely, not just of this one view.
				parent.removeAllViews();
			}
			addView(itemView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			if (itemView instanceof ItemData.LabelVisibilityListener) {
				mShowLabelListener = (ItemData.LabelVisibilityListener) itemView;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	ItemData getItemData() {
		return mData;
	}
	
	void focusGain(Animator.AnimatorListener listener){

		AnimationHelper.Builder builder = AnimationHelper.with(FocusGainAnimation.class).duration(60L);
		builder.interpolator(new DecelerateInterpolator());
		builder.withListener(listener);
		builder.playOn(this);
	}
	
	void focusClear(){
		AnimationHelper.with(FocusClearAnimation.class).duration(60L).interpolator(new DecelerateInterpolator()).playOn(this);
	}

	void clear() {
		mData = null;
	}

	private void initView(Context context) {
		setClickable(true);
		setFocusable(true);
		
		setWillNotDraw(true);
	}

	private final void press(ItemView item, boolean pressed) {
		if (pressed) {
			setForeground(getResources().getDrawable(R.drawable.launcher_item_pressed));
		} else {
			setForeground(null);
		}
		if (getParent() != null)
			((View) getParent()).invalidate();
	}

	private boolean linkTo() {
		boolean actionPerformed = false;
		if (mData != null) {

			mData.linkTo(getContext());
			actionPerformed = true;
		}

		return actionPerformed;
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		boolean dofocus = isFocused();
		try {
			if (dofocus) {
				if (mSelectRect == null) {
					if (mBoundDrawable == null)
						mBoundDrawable = (NinePatchDrawable) getContext().getResources().getDrawable(R.drawable.launcher_item_bound);
					if (findViewById(R.id.tv_recommend_processbar) != null) {
						mSelectRect = new Rect(0, 0, getWidth(), mData.height + ViewScaler.scaleWidthRaw(1));
					} else {
						mSelectRect = new Rect(0, 0, getWidth(), mData.height);
					}
					mBoundDrawable.setBounds(mSelectRect);
				}
				mBoundDrawable.draw(canvas);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		// The label is shown on focus gain and hidden on focus loss.
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		if (mShowLabelListener != null) {
			mShowLabelListener.showLabel(gainFocus);
		}
	}

	@Override
	public void onChangeData(ItemData data) {
		if (data != null) {
			setItemData(data);
		}
	}

}
