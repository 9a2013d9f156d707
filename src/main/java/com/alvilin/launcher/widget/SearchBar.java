/*
 * Implements a focusable search entry that calls ItemLinkUtil.openBox with the "Search" key when
 * clicked, and animates its parts when focus changes. onFinishInflate looks up five child views by
 * id, and onFocusChanged then drives them: gaining focus plays five show effects and losing focus
 * plays five hide effects, all with the same duration and a decelerate interpolator. Left and
 * right D-pad keys are swallowed in dispatchKeyEvent, so horizontal presses get no further
 * handling.
 */
package com.alvilin.launcher.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.animation.AnimationHelper;
import com.alvilin.common.animation.effect.GreenBgHideEffect;
import com.alvilin.common.animation.effect.GreenBgShowEffect;
import com.alvilin.common.animation.effect.IconHideEffect;
import com.alvilin.common.animation.effect.IconShowEffect;
import com.alvilin.common.animation.effect.ShadowHideEffect;
import com.alvilin.common.animation.effect.ShadowShowEffect;
import com.alvilin.common.animation.effect.TextHideEffect;
import com.alvilin.common.animation.effect.TextShowEffect;
import com.alvilin.common.animation.effect.WhiteBgHideEffect;
import com.alvilin.common.animation.effect.WhiteBgShowEffect;
import com.alvilin.common.widget.ScaleLayoutParentRelativeLayout;
import com.alvilin.launcher.util.ItemLinkUtil;

public class SearchBar extends ScaleLayoutParentRelativeLayout {
    /**
     * Duration passed to all ten effects, so each show set and each hide set runs in step;
     * changing it here changes both directions.
     */
    private static final int ANIM_ACTION_DURATION = 250;
    private TextView mText;
    private ImageView mIconBgGreen;
    private ImageView mIconBgWhite;
    private ImageView mShadow;
    private ImageView mIcon;

    public SearchBar(Context context, AttributeSet attrs,
                     int defStyle) {
        super(context, attrs, defStyle);
    }

    public SearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchBar(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The ids must exist in the inflated layout, because every field set here is used without
        // a null check in onFocusChanged.
        mText = (TextView) findViewById(R.id.search_label);
        mIconBgGreen = (ImageView) findViewById(R.id.search_bg_green);
        mIconBgWhite = (ImageView) findViewById(R.id.search_bg_white);
        mShadow = (ImageView) findViewById(R.id.search_shadow);
        mIcon = (ImageView) findViewById(R.id.search_icon);

        // The listener is attached to the bar itself and takes its context from this view.
        setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View view) {
                ItemLinkUtil.openBox(getContext(), "Search", null);
            }
        });
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction,
                                  Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus) {
            // The green background, white text and alternate icon are applied only while the green
            // background is still INVISIBLE; this class never sets it back to INVISIBLE, so the
            // setup happens at most once.
            if (mIconBgGreen.getVisibility() == View.INVISIBLE) {
                mIconBgGreen.setVisibility(View.VISIBLE);
                mText.setTextColor(Color.WHITE);
                mIcon.setImageResource(R.drawable.metro_search_icon_100);
            }

            // The shadow is made visible before ShadowShowEffect starts so the effect plays on a
            // drawn view.
            mShadow.setVisibility(View.VISIBLE);

            AnimationHelper.with(GreenBgShowEffect.class)
                    .duration(ANIM_ACTION_DURATION)
                    .interpolator(new DecelerateInterpolator())
                    .playOn(mIconBgGreen);
            AnimationHelper.with(WhiteBgShowEffect.class)
                    .duration(ANIM_ACTION_DURATION)
                    .interpolator(new DecelerateInterpolator())
                    .playOn(mIconBgWhite);
            AnimationHelper.with(ShadowShowEffect.class)
                    .duration(ANIM_ACTION_DURATION)
                    .interpolator(new DecelerateInterpolator())
                    .playOn(mShadow);
            AnimationHelper.with(IconShowEffect.class)
                    .duration(ANIM_ACTION_DURATION)
                    .interpolator(new DecelerateInterpolator())
                    .playOn(mIcon);
            AnimationHelper.with(TextShowEffect.class)
                    .duration(ANIM_ACTION_DURATION)
                    .interpolator(new DecelerateInterpolator())
                    .playOn(mText);
        } else {
            // Hiding the shadow at once, before its hide effect starts, makes it vanish
            // immediately on focus loss instead of fading with the other parts.
            mShadow.setVisibility(View.INVISIBLE);

            AnimationHelper.with(GreenBgHideEffect.class)
                    .duration(ANIM_ACTION_DURATION)
                    .interpolator(new DecelerateInterpolator())
                    .playOn(mIconBgGreen);
            AnimationHelper.with(WhiteBgHideEffect.class)
                    .duration(ANIM_ACTION_DURATION)
                    .interpolator(new DecelerateInterpolator())
                    .playOn(mIconBgWhite);
            AnimationHelper.with(ShadowHideEffect.class)
                    .duration(ANIM_ACTION_DURATION)
                    .interpolator(new DecelerateInterpolator())
                    .playOn(mShadow);
            AnimationHelper.with(IconHideEffect.class)
                    .duration(ANIM_ACTION_DURATION)
                    .interpolator(new DecelerateInterpolator())
                    .playOn(mIcon);
            AnimationHelper.with(TextHideEffect.class)
                    .duration(ANIM_ACTION_DURATION)
                    .interpolator(new DecelerateInterpolator())
                    .playOn(mText);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both key-down and key-up for left and right are consumed before they reach the
        // superclass, so a horizontal press neither moves focus away nor reaches the children; all
        // other keys take the normal path.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT ||
                event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
