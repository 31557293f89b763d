package org.melriria.ui.Components;

import android.animation.TimeInterpolator;
import android.os.SystemClock;
import android.view.View;

/**
 * A float that moves towards the last value given to {@link #set(float)} over a fixed duration.
 * It is driven by drawing: each set() call returns the value for the current frame and, while the
 * value is still moving, invalidates the parent view so that the next frame calls set() again.
 */
public class AnimatedFloat {

    private final View parent;
    private final long delay;
    private final long duration;
    private final TimeInterpolator interpolator;

    private float value;
    private float startValue;
    private float targetValue;
    private long startTime;

    public AnimatedFloat(float initialValue, View parent, long delay, long duration, TimeInterpolator interpolator) {
        this.value = initialValue;
        this.startValue = initialValue;
        this.targetValue = initialValue;
        this.parent = parent;
        this.delay = delay;
        this.duration = duration;
        this.interpolator = interpolator;
    }

    /**
     * A new target starts a new animation from the current value. The returned value is where the
     * animation stands now.
     */
    public float set(float target) {
        long now = SystemClock.elapsedRealtime();
        if (target != targetValue) {
            startValue = value;
            targetValue = target;
            startTime = now;
        }
        if (value != targetValue) {
            long passed = now - startTime - delay;
            float progress = duration <= 0 ? 1f : Math.max(0f, Math.min(1f, passed / (float) duration));
            if (progress >= 1f) {
                value = targetValue;
            } else {
                float t = interpolator != null ? interpolator.getInterpolation(progress) : progress;
                value = startValue + (targetValue - startValue) * t;
                if (parent != null) {
                    parent.invalidate();
                }
            }
        }
        return value;
    }
}
