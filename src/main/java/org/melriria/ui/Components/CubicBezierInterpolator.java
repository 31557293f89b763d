package org.melriria.ui.Components;

import android.view.animation.Interpolator;

/**
 * Timing curve given by a cubic bezier from (0, 0) to (1, 1) with the control points (x1, y1) and
 * (x2, y2), as in CSS. For an input time x it finds the curve parameter t whose x(t) equals x and
 * returns y(t).
 */
public class CubicBezierInterpolator implements Interpolator {

    public static final CubicBezierInterpolator EASE_BOTH = new CubicBezierInterpolator(0.42, 0.0, 0.58, 1.0);
    public static final CubicBezierInterpolator EASE_OUT_QUINT = new CubicBezierInterpolator(0.22, 1.0, 0.36, 1.0);

    private final double x1, y1, x2, y2;

    private CubicBezierInterpolator(double x1, double y1, double x2, double y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    @Override
    public float getInterpolation(float input) {
        if (input <= 0f) {
            return 0f;
        }
        if (input >= 1f) {
            return 1f;
        }
        return (float) bezier(solveT(input), y1, y2);
    }

    /**
     * One coordinate of the curve at t: 3(1-t)^2 t p1 + 3(1-t) t^2 p2 + t^3.
     */
    private static double bezier(double t, double p1, double p2) {
        double u = 1 - t;
        return 3 * u * u * t * p1 + 3 * u * t * t * p2 + t * t * t;
    }

    private static double bezierDerivative(double t, double p1, double p2) {
        double u = 1 - t;
        return 3 * u * u * p1 + 6 * u * t * (p2 - p1) + 3 * t * t * (1 - p2);
    }

    /**
     * x(t) rises from 0 to 1 on [0, 1]. Newton steps are tried first; if they do not settle,
     * bisection finds t.
     */
    private double solveT(double x) {
        double t = x;
        for (int i = 0; i < 8; i++) {
            double err = bezier(t, x1, x2) - x;
            if (Math.abs(err) < 1e-6) {
                return t;
            }
            double d = bezierDerivative(t, x1, x2);
            if (Math.abs(d) < 1e-6) {
                break;
            }
            t -= err / d;
        }
        double lo = 0, hi = 1;
        t = x;
        for (int i = 0; i < 40; i++) {
            double value = bezier(t, x1, x2);
            if (Math.abs(value - x) < 1e-6) {
                break;
            }
            if (value < x) {
                lo = t;
            } else {
                hi = t;
            }
            t = (lo + hi) / 2;
        }
        return t;
    }
}
