package com.alvilin.common.animation;

import android.view.View;
import android.view.animation.Interpolator;

import com.alvilin.common.animation.effect.BaseEffect;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * Plays an effect (common.animation.effect) on a view:
 * AnimationHelper.with(effect).duration(ms).interpolator(i).withListener(l).playOn(view).
 */
public final class AnimationHelper {

    private AnimationHelper() {
    }

    /** A builder for a new instance of the effect class. */
    public static Builder with(Class<?> effectClass) {
        try {
            return new Builder((BaseEffect) effectClass.newInstance());
        } catch (Exception e) {
            throw new IllegalArgumentException("not an effect: " + effectClass, e);
        }
    }

    public static Builder with(BaseEffect effect) {
        return new Builder(effect);
    }

    public static final class Builder {
        private final BaseEffect mEffect;
        private long mDuration = 300;
        private Interpolator mInterpolator;
        private Animator.AnimatorListener mListener;

        Builder(BaseEffect effect) {
            mEffect = effect;
        }

        public Builder duration(long duration) {
            mDuration = duration;
            return this;
        }

        public Builder interpolator(Interpolator interpolator) {
            mInterpolator = interpolator;
            return this;
        }

        public Builder withListener(Animator.AnimatorListener listener) {
            mListener = listener;
            return this;
        }

        /** Starts the effect on target, from the values target has now where the effect allows. */
        public ValueAnimator playOn(final View target) {
            ValueAnimator animator = new ValueAnimator();
            animator.setFloatValues(0f, 1f);
            animator.setDuration(mDuration);
            if (mInterpolator != null) {
                animator.setInterpolator(mInterpolator);
            }
            if (mListener != null) {
                animator.addListener(mListener);
            }
            mEffect.start(target);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mEffect.update(target, animation.getAnimatedFraction());
                }
            });
            animator.start();
            return animator;
        }
    }
}
