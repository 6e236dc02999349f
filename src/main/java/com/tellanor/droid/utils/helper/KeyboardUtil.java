package com.tellanor.droid.utils.helper;

import android.app.Activity;
import android.graphics.Rect;
import android.support.annotation.IdRes;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells an activity when the soft keyboard opens or closes, judged from how much of the root
 * view the window still shows.
 */
public class KeyboardUtil {

    /**
     * The window must shrink by at least this much (in dp) before the keyboard counts as shown.
     */
    private static final int KEYBOARD_MIN_HEIGHT_DP = 100;

    private KeyboardUtil() {
    }

    public interface KeyboardVisibilityListener {
        void onKeyboardVisibilityChanged(boolean keyboardVisible);
    }

    /**
     * Listens on the layout of the view with the given id; the listener hears of each change of
     * the keyboard's state, starting from hidden.
     */
    public static void setKeyboardVisibilityListener(Activity activity, @IdRes int rootId, final KeyboardVisibilityListener listener) {
        final View rootView = activity.findViewById(rootId);
        if (rootView == null) {
            return;
        }
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean wasVisible = false;
            private final Rect visibleFrame = new Rect();
            private final int minKeyboardHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    KEYBOARD_MIN_HEIGHT_DP, rootView.getResources().getDisplayMetrics()));

            @Override
            public void onGlobalLayout() {
                rootView.getWindowVisibleDisplayFrame(visibleFrame);
                int hiddenHeight = rootView.getRootView().getHeight() - visibleFrame.height();
                boolean isVisible = hiddenHeight >= minKeyboardHeight;
                if (isVisible != wasVisible) {
                    wasVisible = isVisible;
                    listener.onKeyboardVisibilityChanged(isVisible);
                }
            }
        });
    }
}
