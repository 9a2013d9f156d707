/*
 * Draws a round progress indicator in three layers: a full disc in the edge colour, an inner disc
 * in the bottom colour inset by PADDING pixels, and a pie wedge in the top colour. The wedge grows
 * clockwise from twelve o'clock in proportion to the progress out of 100. setProgress clamps the
 * value and requests a redraw. onSizeChanged sets both rectangles, which onDraw then uses.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.alvilin.livevideo.R;

public class CircleProgressView extends View {
	private static final int MAX_PROGRESS = 100;
	private static final int PADDING = 2;
	private Paint mEdgePaint;
	private Paint mBottomPaint;
	private Paint mTopPaint;
	private RectF mEdgeRect;
	private RectF mDrawRect;
	private int mProgress = 0;
	public CircleProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public CircleProgressView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public CircleProgressView(Context context) {
		this(context, null);
	}
	
	/**
	 * Clamps the value into 0..100, so 150 becomes 100 and -5 becomes 0. invalidate then schedules
	 * onDraw with the new value.
	 */
	public void setProgress(int progress) {
		if (progress < 0) {
			progress = 0;
		} else if (progress > MAX_PROGRESS){
			progress = MAX_PROGRESS;
		}
		mProgress = progress;
		invalidate();
	}
	
	public int getProgress() {
		return mProgress;
	}
	
	private void init(Context context) {
		mEdgeRect = new RectF(0, 0, 0, 0);
		mDrawRect = new RectF(0, 0, 0, 0);
		mEdgePaint = new Paint();
		mEdgePaint.setAntiAlias(true);
		mEdgePaint.setStyle(Paint.Style.FILL);
		mBottomPaint = new Paint();
		mBottomPaint.setAntiAlias(true);
		mBottomPaint.setStyle(Paint.Style.FILL);
		// Copies mEdgePaint's settings as they are at this point; its own colour is set further
		// down.
		mTopPaint = new Paint(mEdgePaint);
		mTopPaint.setAntiAlias(true);
		mTopPaint.setStyle(Paint.Style.FILL);
		mEdgePaint.setColor(context.getResources().getColor(
				R.color.circle_progress_edge));
		mBottomPaint.setColor(context.getResources().getColor(
				R.color.circle_progress_bottom));
		mTopPaint.setColor(context.getResources().getColor(
				R.color.circle_progress_top));
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mEdgeRect.set(0, 0, w, h);
		// Insets 2 px on each side, so the edge disc shows as a 2 px ring around the inner discs.
		mDrawRect.set(PADDING, PADDING, w - PADDING, h - PADDING);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawArc(mEdgeRect, 0, 360, true, mEdgePaint);
		canvas.drawArc(mDrawRect, 0, 360, true, mBottomPaint);
		// Float division keeps the fraction: progress 25 gives 360 * 0.25 = 90 degrees.
		float progressAngle = 360 * ((float) mProgress / MAX_PROGRESS);
		// Angle 0 points right and positive sweeps go clockwise, so starting at -90 begins the
		// wedge at the top.
		canvas.drawArc(mDrawRect, -90, progressAngle, true, mTopPaint);
	}
}
