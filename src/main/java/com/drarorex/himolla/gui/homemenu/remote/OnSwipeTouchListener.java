/*
 * Turns touch events on a view into four directional swipe callbacks. onTouch hands each
 * MotionEvent to a GestureDetector, whose inner listener compares the start and end points of a
 * fling and calls one of onSwipeRight, onSwipeLeft, onSwipeTop or onSwipeBottom. The four
 * callbacks do nothing here, so a caller subclasses and overrides the directions it needs.
 */
package com.drarorex.himolla.gui.homemenu.remote;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returns the detector's verdict, so the view treats the event as consumed whenever the
        // gesture listener claimed it.
        return gestureDetector.onTouchEvent(motionEvent);
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeTop() {
    }

    public void onSwipeBottom() {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Distance a fling must exceed along its dominant axis; at 1, nearly any fling counts as a
         * swipe.
         */
        private static final int SWIPE_THRESHOLD = 1;

        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event lets the detector keep tracking the gesture and later report
            // onFling.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // The larger axis wins. A fling from (0,0) to (-30,10) has |dx| 30 over |dy| 10,
                // so it is a left swipe.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    } else {
                        return false;
                    }
                    result = true;
                } else if (Math.abs(diffY) > SWIPE_THRESHOLD) {
                    if (diffY > 0) {
                        onSwipeBottom();
                    } else {
                        onSwipeTop();
                    }
                } else {
                    return false;
                }

                result = true;

            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return result;
        }
    }
}
