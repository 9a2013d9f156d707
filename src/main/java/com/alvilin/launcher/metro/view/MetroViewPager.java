/*
 * Makes this ViewPager's page change run for a fixed duration and passes drags that no child
 * handles to its own touch handling. Both constructors use reflection on ViewPager's private
 * mScroller field to install a Scroller subclass. For every startScroll call, that subclass
 * ignores the duration passed in and uses the one set by setScrollerTime, 400 ms by default.
 * dispatchTouchEvent switches to a blocked mode after a move that nothing handled.
 */
package com.alvilin.launcher.metro.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class MetroViewPager extends ViewPager {
   
    private final int SCROLLER_DURATION = 400;
    private boolean mBlockMoveAction;
    private DurationScroller scroller = null;
    public MetroViewPager(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	mBlockMoveAction = false;
    	setScrollerTime(SCROLLER_DURATION);
    }
    
    public MetroViewPager(Context context){
    	super(context);
    	mBlockMoveAction = false;
    	setScrollerTime(SCROLLER_DURATION);
    }
    
    
    /**
     * After a move event comes back unhandled from normal dispatch, children stop seeing the
     * gesture. Later events go straight to onTouchEvent, and the first non-move event, such as up
     * or cancel, restores normal dispatch. Any exception is swallowed and the event is reported as
     * unhandled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
    	boolean retValue = false;
    	try {
			if (!mBlockMoveAction) {
				/**
				 * notify the children of the current touch operation
				 */
				retValue = super.dispatchTouchEvent(ev);
				
				if(!retValue && ev.getAction() == MotionEvent.ACTION_MOVE){
					mBlockMoveAction = true;
				}
			}else{
				retValue = onTouchEvent(ev);
				if(ev.getAction() != MotionEvent.ACTION_MOVE){
					mBlockMoveAction = false;
				}
			}
		} catch (Exception e) {
			
		}
        return retValue;
    }
    
    /**
     * control viewpager's scrolling duration by java reflect
     */
    public void setScrollerTime(int duration){
    	Field scrollerField = null;
    	try {
    		// Reflection runs only on the first call; later calls only update the scroller already
    		// installed. If the field lookup fails, the error is printed and the stock scroller
    		// stays in place.
    		if (scroller != null) {
				scroller.setDuration(duration);
			}else{
				scrollerField = ViewPager.class.getDeclaredField("mScroller");
	            scrollerField.setAccessible(true);
	            scroller = new DurationScroller(
	                    getContext(), new DecelerateInterpolator());
	            scroller.setDuration(duration);
	            scrollerField.set(this, scroller);
			}
    		
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * customize scroller, control the scrolling duration
     */
    public final class DurationScroller extends Scroller{

        /**
         * Duration in milliseconds used for each scroll; 500 until setDuration is called.
         */
        private int duration = 500;

        public DurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        public final void setDuration(int duration) {
            this.duration = duration;
        }

        /**
         * The duration argument is replaced by the configured value, so ViewPager's own
         * distance-based durations have no effect.
         */
        @Override
        public final void startScroll(int startX, int startY, int dx,
                int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        @Override
        public final void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, duration);
        }
    }
}
