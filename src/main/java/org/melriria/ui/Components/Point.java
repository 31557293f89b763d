package org.melriria.ui.Components;

/**
 * A point in pixels, with the size of the view it was taken in (0 when unknown), so it can be
 * turned into fractions of that view.
 */
public class Point {

    public float x;
    public float y;
    public int parentWidth;
    public int parentHeight;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
