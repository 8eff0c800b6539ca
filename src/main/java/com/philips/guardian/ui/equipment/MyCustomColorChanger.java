/*
 * Animates a view's background from one colour to another over a set duration. applyColorChange
 * runs a ValueAnimator from 0 to 1. On each frame it blends the two colours channel by channel at
 * the current fraction and sets the result as the background. The fields are fixed at
 * construction, so each call starts another run of the same transition.
 */
package com.philips.guardian.ui.equipment;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.view.View;

public class MyCustomColorChanger {
    private View mView;
    private int mDuration; // Duration of the color change animation in milliseconds
    private int mFromColor; // Starting color
    private int mToColor;   // Ending color

    public MyCustomColorChanger(View view, int duration, int fromColor, int toColor) {
        mView = view;
        mDuration = duration;
        mFromColor = fromColor;
        mToColor = toColor;
    }

    public void applyColorChange() {
        ValueAnimator colorAnimation = ValueAnimator.ofFloat(0, 1);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // The fraction follows the animator's interpolator, so with the default one the
                // change speeds up and then slows down.
                float fraction = animator.getAnimatedFraction();
                int blendedColor = blendColors(mFromColor, mToColor, fraction);
                mView.setBackgroundColor(blendedColor);
            }
        });
        colorAnimation.setDuration(mDuration).start();
    }

    /**
     * Blends each channel linearly and truncates it to an int; alpha is dropped, so the result is
     * opaque. Example: red (255,0,0) to blue (0,0,255) at 0.5 gives 127.5 for red and blue, so the
     * result is (127,0,127).
     */
    private int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color2) * ratio) + (Color.red(color1) * inverseRatio);
        float g = (Color.green(color2) * ratio) + (Color.green(color1) * inverseRatio);
        float b = (Color.blue(color2) * ratio) + (Color.blue(color1) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }
}
