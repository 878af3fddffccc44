/*
 * onTouch hands every event to a GestureDetector, whose inner listener measures each fling and
 * calls the matching swipe hook. The detector and listener are made once per listener object.
 */
package dk.prirevel.danalock.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that turns a horizontal fling into onSwipeRight()/onSwipeLeft(). Users override
 * the hooks they need; the defaults do nothing.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener (Context ctx){
        gestureDetector = new GestureDetector(ctx, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Because onDown always returns true, this returns true for ACTION_DOWN and the view keeps
        // getting the rest of the gesture.
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        /**
         * Returning false here would make onTouch refuse the down event, and no fling would ever
         * arrive.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        /**
         * Example: diffX 150, diffY 40, velocityX 300 gives onSwipeRight and true. diffX -80 is
         * under the threshold, so it returns false. A mostly vertical fling also returns false.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            PCDebug.d("on fling");
            // Any exception from reading the events is printed and the fling is reported as not
            // handled.
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // A fling only counts when it is mostly horizontal, longer than 100 px and
                // faster than 100 px/s.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    PCDebug.d("Swipe left-right");
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                        result = true;
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return result;
        }
    }
}
