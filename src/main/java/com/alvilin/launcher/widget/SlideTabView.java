/*
 * Shows a tab's label and draws an update marker at its right edge while any notification action
 * it watches is in the true state. It registers with NotificationDispatcher for the page's own
 * action and for each item's action, keeping one boolean per action in mStates. onNotify records
 * each incoming state and shows the marker when any stored value is true. Registrations follow the
 * window: attaching creates them for the current page, detaching removes them all, and
 * updatePageData swaps them for a new page. Selecting the tab clears its page's action, and a true
 * state that arrives for that action while the tab is selected is held back until it is
 * deselected.
 */
package com.alvilin.launcher.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Toast;

import com.doule.video.R;
import com.alvilin.common.Launcher;
import com.alvilin.common.notification.NotificationDispatcher;
import com.alvilin.common.notification.NotificationListener;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.widget.ScaleTextView;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.launcher.model.ItemData;
import com.alvilin.launcher.model.Page;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SlideTabView extends ScaleTextView implements NotificationListener {
    private static final String TAG = "SlideTabView";

    private Page mPageData;
    private Map<String, Boolean> mStates;
    private boolean mHasNotification;
    private boolean isDelayNotify = false;
    /**
     * The marker drawable and its size are static, computed once by the first instance and shared
     * by every tab.
     */
    private static int sIconWidth;
    private static int sIconHeight;
    private static Drawable sUpdateIcon;

    public SlideTabView(Context context, AttributeSet attrs,
                        int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SlideTabView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideTabView(Context context) {
        this(context, null, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawUpdateIcon(canvas);
    }

    private void init() {
        if (sUpdateIcon == null) {
            sUpdateIcon = getResources().getDrawable(R.drawable.update_icon);
            // Scales along whichever screen axis grows more against a 1280 by 720 base and derives
            // the other side from the drawable's aspect ratio. Example: a 1920 by 1080 screen
            // gives 1.5 on both axes, and the tie takes the height branch.
            if (Launcher.longSide / 1280f >= Launcher.shortSide / 720f) {
                sIconHeight = ViewScaler.scaleHeightPixels(sUpdateIcon.getIntrinsicHeight());
                sIconWidth = Math.round((sIconHeight * sUpdateIcon.getIntrinsicWidth() * 1f) / sUpdateIcon.getIntrinsicHeight());
            } else {
                sIconWidth = ViewScaler.scaleWidthPixels(sUpdateIcon.getIntrinsicWidth());
                sIconHeight = Math.round((sIconWidth * sUpdateIcon.getIntrinsicHeight() * 1f) / sUpdateIcon.getIntrinsicWidth());
            }
        }
    }

    private void drawUpdateIcon(Canvas canvas) {
        if (mHasNotification) {
            int width = getWidth();
            int height = getHeight();
            // The marker sits flush right and is centred vertically in the height less 4 pixels,
            // using integer division. Example: a height of 60 and an icon height of 20 give top 18
            // and bottom 38.
            sUpdateIcon.setBounds(width - sIconWidth, (height - sIconHeight - 4) / 2,
                    width, (height - sIconHeight - 4) / 2 + sIconHeight);
            sUpdateIcon.draw(canvas);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers again for the stored page after a detach; actions already in mStates are
        // skipped.
        createNotifications(mPageData);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        destroyNotifications();
    }

    @Override
    public void onNotify(String action, Bundle bundle) {
        if (bundle == null) {
            // prevent nullpointer here
            bundle = new Bundle();
        }
        // A missing state counts as false.
        boolean state = bundle.getBoolean("state", false);
        LogUtil.verbose(TAG, "&&&&&&&&&&& onNotify: " + action + "  " + state);
        if (action != null) {
            // we should display toast before reset the the state.
            boolean isChaseDrama = bundle.getBoolean("is_chase_drama", false);
            // The toast needs the chase-drama action, both flags true and the view shown on
            // screen, and it appears before the state is stored or held back below.
            if (state && "doule.intent.action.CHASE_DRAMA_NOTIFICATION".equals(action) && isChaseDrama && isShown()) {
                showNotification();
            }
            // A true state for the page's own action while this tab is selected is not stored;
            // isDelayNotify marks it so that setSelected(false) can replay it later.
            if (state && isSelected() && mPageData != null && mPageData.getNotificationAction() != null && mPageData.getNotificationAction().equals(action)) {
                isDelayNotify = true;
            } else {
                Map<String, Boolean> states = mStates;
                // States stay null until the first createNotification, so notifications that
                // arrive before any registration are dropped. An action not yet in the map is
                // added here without registering a listener.
                if (states != null) {
                    states.put(action, state);
                    // if any of the notification is true,
                    // we should show the notification indicator.
                    boolean hasNotification = false;
                    for (Boolean value : states.values()) {
                        if (value) {
                            hasNotification = true;
                            break;
                        }
                    }
                    // Redraws only when the any-true result changes.
                    if (hasNotification != mHasNotification) {
                        mHasNotification = hasNotification;
                        invalidate();
                    }
                }
            }
        }
    }

    void updatePageData(Page data) {
        // save current state of notification.
        boolean hasNotification = mHasNotification;
        // refresh state of notification condition.
        destroyNotifications();
        if (data == null) {
            setText("");
        } else {
            setText(data.label);
        }
        // restore
        mHasNotification = hasNotification;
        invalidate();

        createNotifications(data);

        // Only a change from one non-null page to a different one marks the new page's action
        // true. mPageData still holds the previous page here, so the selected-tab check in
        // onNotify compares against the previous page's action.
        if (mPageData != null && data != null && !mPageData.equals(data)) {
            // it's another page, mark the notification of the new page's action
            LogUtil.verbose(TAG, "send notify action: " + data.getNotificationAction());
            Bundle bundle = new Bundle();
            bundle.putBoolean("state", true);
            onNotify(data.getNotificationAction(), bundle);
        }

        mPageData = data;
    }

    private void createNotifications(Page data) {
        if (data != null) {
            // add listener
            createNotification(data.getNotificationAction());
            // Each item's notification action is tracked too, so any of them can show the marker.
            for (ItemData item : data.getItems()) {
                createNotification(item.getNotification());
            }
        }
    }

    private void createNotification(String action) {
        if (action != null) {
            Map<String, Boolean> states;
            // The map is created on the first non-null action.
            if ((states = mStates) == null) {
                states = new HashMap<String, Boolean>(2);
                mStates = states;
                states.put(action, false);
            } else {
                if (states.containsKey(action)) {
                    // avoid reset current state
                    return;
                }
                states.put(action, false);
            }
            // A listener is added only for an action new to the map, so this view does not
            // register the same action twice.
            NotificationDispatcher.addListener(action, this);
        }
    }

    private void destroyNotifications() {
        if (mHasNotification) {
            mHasNotification = false;
            invalidate();
        }
        Map<String, Boolean> states = mStates;
        if (states != null) {
            // Each tracked action is unregistered, then the map is emptied so later registrations
            // start fresh.
            Set<String> actions = states.keySet();
            for (String action : actions) {
                NotificationDispatcher.removeListener(action, this);
            }
            states.clear();
        }
    }


    private void showNotification() {
        Toast toast = new Toast(getContext());
        // The toast uses a custom layout inflated with no parent and sits at the bottom with a
        // scaled vertical offset.
        toast.setView(inflate(getContext(), R.layout.launcher_chase_drama_update_layout, null));
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0,
                ViewScaler.scaleHeightPixels((int) getResources().getDimension(R.dimen.ChaseDramaToastYOffset)));
        toast.show();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (selected && mPageData != null) {
            // the tab is selected, clear the notification of its action.
            LogUtil.verbose(TAG, "clear notify action: " + mPageData.getNotificationAction());
            Bundle bundle = new Bundle();
            bundle.putBoolean("state", false);
            onNotify(mPageData.getNotificationAction(), bundle);
        }
        // On deselection, a held-back true state is replayed with is_chase_drama set, so onNotify
        // stores it and can also show the toast.
        if (!selected && isDelayNotify && mPageData != null) {
            isDelayNotify = false;
            Bundle bundle = new Bundle();
            bundle.putBoolean("state", true);
            bundle.putBoolean("is_chase_drama", true);
            onNotify(mPageData.getNotificationAction(), bundle);
        }
    }
}
