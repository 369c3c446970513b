/*
 * Runs one repeating animator at a time over a single view. start cancels any earlier run,
 * switches the view's band on and feeds it positions every frame. stop cancels the animator and
 * switches the band off.
 */
package com.calbelix.ioslocker15.shimmer;

import android.animation.ValueAnimator;

/**
 * Sweeps the light band of a ShimmerTextView across its text, over and over, until stopped.
 */
public class ShimmerHelper {
    private ValueAnimator animator;
    private ShimmerTextView view;

    public void start(final ShimmerTextView view) {
        stop();
        this.view = view;
        view.setShimmering(true);
        // Values run from 0 to 2 and are multiplied by the width current at each frame. On a 200px
        // view, 1.0 puts the band at x = 200 and 2.0 carries it fully past the text before the
        // animation repeats.
        animator = ValueAnimator.ofFloat(0f, 2f);
        animator.setDuration(1500);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setGradientX((Float) animation.getAnimatedValue() * view.getWidth());
            }
        });
        animator.start();
    }

    public void stop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
            // view is assigned whenever animator is, so it is non-null here.
            view.setShimmering(false);
        }
    }
}
