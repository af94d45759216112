/*
 * Stores a point with x clamped to -150..150, derives its distance from the origin, squared
 * distance and angle from the y axis, and flags the sign of x. fromString parses "x,y" and returns
 * null for anything else.
 */
package com.mimelio.dxbat;

import android.graphics.Point;

class PolarPoint {

    private Point point;
    private float angle = 0;
    private int magnitude = 0;       // distance from center
    private int squaredMagnitude = 0;
    private boolean positive = false;
    private boolean negative = false;

    static PolarPoint fromString(String value) {
        String[] parts = value.split(",");
        if (parts.length == 2) {
            try {
                // Parse errors are printed and fall through to null.
                return new PolarPoint(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    PolarPoint(int x, int y) {
        // Only x is clamped; y is kept as given.
        if (x > 150) {
            x = 150;
        } else if (x < -150) {
            x = -150;
        }
        setPoint(x, y);
        computePolar();
    }

    private void computePolar() {
        // The magnitude is truncated to an int before squaring, so (3, 4) gives 5 and 25, but (1,
        // 1) gives 1 and 1.
        magnitude = (int) Math.sqrt(Math.pow(point.x, 2) + Math.pow(point.y, 2));
        squaredMagnitude = (int) Math.pow(magnitude, 2);
        // At the origin the angle stays 0. Truncation never drops magnitude below |x|, so asin
        // gets a value in -1..1: (5, 0) gives π/2 radians.
        if (magnitude != 0) {
            angle = (float) Math.asin(1.0f * point.x / magnitude);
        }
    }

    private void setPoint(int x, int y) {
        point = new Point(x, y);

        positive = point.x > 0;
        negative = point.x < 0;
    }

    Point getPoint() {
        return point;
    }

    int getX() {
        return point.x;
    }

    int getY() {
        return point.y;
    }

    boolean isNegative() {
        return negative;
    }

    boolean isPositive() {
        return positive;
    }
}
