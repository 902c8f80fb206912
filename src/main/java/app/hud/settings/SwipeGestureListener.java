/*
 * Turns a fling into one of four swipe directions and hands it to the subclass's onSwipe, whose
 * return value becomes the fling's result. Only the start and end points decide the direction; the
 * velocities are ignored.
 */
package app.hud.settings;

import static java.lang.Math.PI;
import static java.lang.Math.atan2;

import android.view.GestureDetector;
import android.view.MotionEvent;

public abstract class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

    public enum  SwipeDirection {
        UP, DOWN, LEFT, RIGHT;

        /**
         * Half-open range: init counts as inside, end does not.
         */
        public static boolean inRange(double angle, float init, float end) {
            return (angle >= init) && (angle < end);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Either event may be null, and then the fling is not consumed.
        if (e1 == null || e2 == null)
            return false;

        float x1 = e1.getX();
        float y1 = e1.getY();

        float x2 = e2.getX();
        float y2 = e2.getY();

        float dx = x2 - x1;
        float dy = y1 - y2;

        // With y flipped so up is positive, atan2 gives -180..180 degrees; adding 180 twice and
        // taking modulo 360 maps it to 0..360, with 0 pointing right and 90 up. E.g. a straight
        // upward swipe: dx=0, dy>0, 90 degrees, 450, then 90.
        double rad = atan2(dy, dx) + PI;
        double degree = (rad*180/PI + 180) % 360;

        SwipeDirection swipeDirection;
        // Each direction spans 90 degrees around its axis and includes its lower bound: 45 is UP,
        // 135 LEFT, 225 DOWN, 315 RIGHT. A zero-length fling gives 0 and counts as RIGHT.
        if (SwipeDirection.inRange(degree, 45, 135)) {
            swipeDirection = SwipeDirection.UP;
        } else if (SwipeDirection.inRange(degree, 0, 45) || SwipeDirection.inRange(degree, 315, 360)) {
            swipeDirection = SwipeDirection.RIGHT;
        } else if (SwipeDirection.inRange(degree, 225, 315)) {
            swipeDirection = SwipeDirection.DOWN;
        } else {
            swipeDirection = SwipeDirection.LEFT;
        }

        return onSwipe(swipeDirection);
    }

    public abstract boolean onSwipe(SwipeDirection direction);
}
