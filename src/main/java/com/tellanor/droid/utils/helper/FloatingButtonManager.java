package com.tellanor.droid.utils.helper;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * Shows and hides a floating add button with a short scale animation. A hidden button is
 * INVISIBLE, so callers can tell its state from getVisibility().
 */
public class FloatingButtonManager {

    private static final long ANIMATION_DURATION = 200;

    private FloatingButtonManager() {
    }

    /**
     * Makes the button visible and grows it from its centre; does nothing when it is already
     * visible.
     */
    public static void showFloatingButton(Context context, View view) {
        if (view == null || view.getVisibility() == View.VISIBLE) {
            return;
        }
        view.setVisibility(View.VISIBLE);
        view.startAnimation(getScaleAnimation(0f, 1f));
    }

    /**
     * Shrinks the button to its centre and leaves it INVISIBLE.
     */
    public static void hideFloatingButton(Context context, View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        // An INVISIBLE view still draws while its animation runs.
        view.startAnimation(getScaleAnimation(1f, 0f));
        view.setVisibility(View.INVISIBLE);
    }

    private static Animation getScaleAnimation(float from, float to) {
        ScaleAnimation animation = new ScaleAnimation(from, to, from, to,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(ANIMATION_DURATION);
        return animation;
    }
}
