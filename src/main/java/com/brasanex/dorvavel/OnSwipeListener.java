package com.brasanex.dorvavel;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture listener whose fling works out the swipe direction and hands it to onSwipe.
 */
public class OnSwipeListener extends GestureDetector.SimpleOnGestureListener {

    public enum Direction {
        up, down, left, right;

        /**
         * The direction of an angle in degrees, 0 pointing right and counting anticlockwise.
         */
        static Direction fromAngle(double angle) {
            if (angle >= 45 && angle < 135) {
                return up;
            } else if (angle >= 135 && angle < 225) {
                return left;
            } else if (angle >= 225 && angle < 315) {
                return down;
            }
            return right;
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null) {
            return false;
        }
        // Screen y grows downward, so it is turned round to make up the positive direction.
        double angle = Math.toDegrees(Math.atan2(e1.getY() - e2.getY(), e2.getX() - e1.getX()));
        return onSwipe(Direction.fromAngle((angle + 360) % 360));
    }

    public boolean onSwipe(Direction direction) {
        return false;
    }
}
