package com.tellanor.droid.view;

import android.view.animation.Interpolator;

/**
 * A damped oscillation that settles at 1: the smaller the amplitude the faster it settles, the
 * higher the frequency the more it bounces.
 */
public class CustomBounceInterpolator implements Interpolator {
    private double mAmplitude = 1;
    private double mFrequency = 10;

    public CustomBounceInterpolator(double amplitude, double frequency) {
        mAmplitude = amplitude;
        mFrequency = frequency;
    }

    @Override
    public float getInterpolation(float time) {
        return (float) (-1 * Math.pow(Math.E, -time / mAmplitude) * Math.cos(mFrequency * time) + 1);
    }
}
