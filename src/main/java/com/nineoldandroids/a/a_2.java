package com.nineoldandroids.a;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * The renamed Animator of NineOldAndroids that the animation builder runs: a ValueAnimator whose
 * a_3 listener hears a() when it starts and b() when it ends.
 */
public class a_2 extends ValueAnimator {

    /** Start (a) and end (b) of an animation. */
    public interface a_3 {
        void a(a_2 animator);

        void b(a_2 animator);
    }

    public void addListener(final a_3 listener) {
        addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                listener.a(a_2.this);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.b(a_2.this);
            }
        });
    }
}
