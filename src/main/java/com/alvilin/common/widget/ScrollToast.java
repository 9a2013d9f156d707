/*
 * Shows a message, with an optional user icon, in a full-width popup at the top of the anchor's
 * window, slides it leftward at constant speed from the anchor's width until it is past the left
 * edge, then dismisses it. One static instance is reused while calls come from the same Context.
 * show opens the popup and posts a task to the anchor's Handler. That task polls every 100 ms
 * until the content has a width, starts the Scroller, and then runs a frame loop that lays the
 * content out at each new x. mSticky is set on each show and cleared once the loop is posted, so
 * the first pass never dismisses.
 */
package com.alvilin.common.widget;

import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.LinearInterpolator;
import android.widget.PopupWindow;
import android.widget.Scroller;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.util.StringUtil;

public final class ScrollToast {
    PopupWindow mPopupWindow;
    private View mRootView;
    View mContentView;
    TextView mMessageView;
    CircleImageView mUserIcon;
    Handler mHandler;
    View mAnchorView;
    
    /**
     * True from each show until the first scroll pass has posted the frame loop; while it is true,
     * a finished scroll leaves the popup open.
     */
    boolean mSticky = false;
    
    float mCurrentX;
    /**
     * mContentTop, mContentWidth and mContentHeight are read once layout has run and reused for
     * every layout call, so the content keeps its measured size while it moves.
     */
    int mContentTop;
    int mContentWidth;
    int mContentHeight;
    Scroller mScroller;
    
    /**
     * Cleared by the dismiss listener and replaced when show receives a view from another Context.
     */
    private static ScrollToast sInstance;
    
    /**
     * Last value given to setVisible, so a toast built after the previous one was dismissed is
     * hidden as well.
     */
    private static boolean sVisible = true;
    
    // 滚动的总时长
    int scrollDuration = 10000;
    
    private ScrollToast(View view, String msg, String iconUrl) {
        mAnchorView = view;
        mHandler = mAnchorView.getHandler();
        mRootView = View.inflate(view.getContext(), R.layout.layout_weixin_scroll_toast_view, null);
        if(!sVisible)
            mRootView.setVisibility(View.INVISIBLE);
        mContentView = mRootView.findViewById(R.id.content_view);
        mUserIcon = (CircleImageView) mRootView.findViewById(R.id.user_icon);
        if(!StringUtil.isBlank(iconUrl)) {
            ImageFetcher.getImage(view.getContext()).displayImage(iconUrl, mUserIcon);
        }
        mMessageView = (TextView) mRootView.findViewById(R.id.toast_msg);
        mMessageView.setText(msg);
        if(mUserIcon != null)
            mUserIcon.setVisibility(View.INVISIBLE);
        mMessageView.setVisibility(View.INVISIBLE);
        mPopupWindow = new PopupWindow(mRootView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Clears sInstance only while it still points to this toast, so an older popup dismissed
        // late does not drop a newer instance.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if(sInstance == ScrollToast.this) {
                    sInstance = null;
                }
            }
        });
        mSticky = true;
        // Both sizes read 0 here because the inflated view has not been laid out yet; the delayed
        // task in show reads them again.
        mContentWidth = mContentView.getWidth();
        mContentHeight = mContentView.getHeight();
        mContentTop = 0;
        mCurrentX = 0;
        mScroller = new Scroller(view.getContext(), new LinearInterpolator());
    }
    
    public static void show(View view, String text, String iconUrl) {
        // A view from another Context dismisses the old popup and builds a new toast; a view from
        // the same Context reuses the popup and its views and only resets the text, icon and
        // sizes.
        if(sInstance == null || sInstance.mAnchorView.getContext() != view.getContext()) {
            if(sInstance != null) {
                sInstance.mPopupWindow.dismiss();
            }
            sInstance = new ScrollToast(view, text, iconUrl);
        } else {
            sInstance.mAnchorView = view;
            sInstance.mHandler = sInstance.mAnchorView.getHandler();
            // Later calls without an icon URL fall back to the default picture.
            if(!StringUtil.isBlank(iconUrl) && sInstance.mUserIcon != null) {
                ImageFetcher.getImage(view.getContext()).displayImage(iconUrl, sInstance.mUserIcon);
            } else if(sInstance.mUserIcon != null) {
                sInstance.mUserIcon.setImageResource(R.drawable.ic_weixin_user);
            }
            sInstance.mMessageView.setText(text);
            sInstance.mMessageView.requestLayout();
            if(sInstance.mUserIcon != null)
                sInstance.mUserIcon.setVisibility(View.INVISIBLE);
            sInstance.mMessageView.setVisibility(View.INVISIBLE);
            sInstance.mPopupWindow.setContentView(sInstance.mRootView);
            sInstance.mSticky = true;
            sInstance.mContentWidth = 0;
            sInstance.mContentHeight = 0;
            sInstance.mCurrentX = 0;
            sInstance.mContentTop = 0;
        }
        // Width is MATCH_PARENT and height is WRAP_CONTENT, so this places a full-width strip at
        // the top of the anchor's window.
        sInstance.mPopupWindow.showAtLocation(sInstance.mAnchorView, Gravity.TOP, 0, 0);
        sInstance.mSticky = true;
        // Held in a final local so the posted tasks keep working on this toast even after
        // sInstance is replaced or nulled.
        final ScrollToast toast = sInstance;
        if(toast.mHandler != null) {
            // 等待内容完成布局后开始滚动
            toast.mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    toast.mContentWidth = toast.mContentView.getWidth();
                    toast.mContentHeight = toast.mContentView.getHeight();
                    toast.mCurrentX = toast.mAnchorView.getWidth();
                    toast.mContentTop = toast.mContentView.getTop();
                    // A zero width means layout has not run yet; the else branch tries again in
                    // 100 ms and keeps doing so until a width appears.
                    if (toast.mContentWidth != 0) {
                        // Example: an anchor width of 1080 and a content width of 400 scroll from
                        // x 1080 by -1480 to -400, where the content's right edge sits at 0, over
                        // scrollDuration ms, which is about 0.148 px per ms.
                        toast.mScroller.startScroll((int) toast.mCurrentX, 0,
                                -(int) (toast.mCurrentX + toast.mContentWidth), 0, toast.scrollDuration);
                        if (toast.mUserIcon != null)
                            toast.mUserIcon.setVisibility(View.VISIBLE);
                        toast.mMessageView.setVisibility(View.VISIBLE);
                        if (toast.mHandler != null && toast.mContentView != null) {
                            // The width is nonzero at this point, so the else branch runs:
                            // mCurrentX moves one pixel left, with 0 turned into -1, and while the
                            // Scroller is running computeScrollOffset replaces that value with the
                            // scroller's position.
                            if (toast.mContentWidth == 0 && toast.mContentHeight == 0) {
                                toast.mContentWidth = toast.mContentView.getWidth();
                                toast.mContentHeight = toast.mContentView.getHeight();
                                toast.mCurrentX = toast.mAnchorView.getWidth();
                                toast.mContentTop = toast.mContentView.getTop();
                            } else {
                                if (toast.mCurrentX != 0) {
                                    toast.mCurrentX -= 1;
                                }
                                if (toast.mCurrentX == 0) {
                                    toast.mCurrentX = -1;
                                }
                            }
                            // Moves the content by laying it out directly at the new left edge
                            // with its stored size; at 5000 ms in the example above, x is 1080 -
                            // 740 = 340.
                            if (toast.mScroller.computeScrollOffset()) {
                                toast.mCurrentX = toast.mScroller.getCurrX();
                                toast.mContentView.layout((int) toast.mCurrentX, toast.mContentTop,
                                        (int) (toast.mCurrentX + toast.mContentWidth), toast.mContentTop
                                                + toast.mContentHeight);
                            }
                            // mSticky is still true on this first pass, so a scroll that has
                            // already finished here leaves the popup open.
                            if (toast.mScroller.isFinished()) {
                                if (!toast.mSticky) {
                                    if (toast.mPopupWindow != null) {
                                        toast.mPopupWindow.dismiss();
                                    }
                                }
                            } else {
                                // The frame loop reposts itself with no delay until the Scroller
                                // finishes; the Scroller derives x from elapsed time, so the speed
                                // does not depend on how often the loop runs.
                                toast.mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (toast.mHandler != null && toast.mContentView != null) {
                                            if (toast.mContentWidth == 0 && toast.mContentHeight == 0) {
                                                toast.mContentWidth = toast.mContentView.getWidth();
                                                toast.mContentHeight = toast.mContentView.getHeight();
                                                toast.mCurrentX = toast.mAnchorView.getWidth();
                                                toast.mContentTop = toast.mContentView.getTop();
                                            } else {
                                                if (toast.mCurrentX != 0) {
                                                    toast.mCurrentX -= 1;
                                                }
                                                if (toast.mCurrentX == 0) {
                                                    toast.mCurrentX = -1;
                                                }
                                            }
                                            if (toast.mScroller.computeScrollOffset()) {
                                                toast.mCurrentX = toast.mScroller.getCurrX();
                                                toast.mContentView.layout((int) toast.mCurrentX, toast.mContentTop,
                                                        (int) (toast.mCurrentX + toast.mContentWidth),
                                                        toast.mContentTop + toast.mContentHeight);
                                            }
                                            if (toast.mScroller.isFinished()) {
                                                // By this point mSticky is false, so the end of the
                                                // scroll dismisses the popup unless a newer show has
                                                // set it back to true.
                                                if (!toast.mSticky) {
                                                    if (toast.mPopupWindow != null) {
                                                        toast.mPopupWindow.dismiss();
                                                    }
                                                }
                                            } else {
                                                toast.mHandler.post(this);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                        // This runs before the frame loop that is queued on the same Handler, so
                        // the loop sees false.
                        toast.mSticky = false;
                    } else {
                        toast.mHandler.postDelayed(this, 100L);
                    }
                }
            }, 100L);
        }
    }
    
    /**
     * Stores the flag for toasts built later and applies it to the current root; INVISIBLE keeps
     * the popup's space, and the scroll loop keeps running.
     */
    public static void setVisible(boolean visible) {
        sVisible = visible;
        if(sInstance != null) {
            if(visible && sInstance.mRootView != null) {
                sInstance.mRootView.setVisibility(View.VISIBLE);
            } else if(sInstance != null && sInstance.mRootView != null) {
                sInstance.mRootView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
