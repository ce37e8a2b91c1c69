/*
 * Turns touch events on a view into four directional swipe callbacks. onTouch passes each event to
 * a GestureDetector. The detector's inner listener measures a fling's displacement and speed, then
 * calls the matching onSwipe method. The onSwipe methods here only log, so subclasses can override
 * them.
 */
package com.evvelio.landstarconnect;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener
{

    private final GestureDetector gestureDetector;

    Context ctx;

    public OnSwipeTouchListener (Context ctx)
    {
        // GestureListener is an inner class, so its callbacks reach this instance's onSwipe
        // methods, including any overrides.
        gestureDetector = new GestureDetector (ctx , new GestureListener ());
        this.ctx = ctx;
    }

    public void onSwipeRight ( )
    {
        Log.e ("OnSwipeTouchListener" , "onSwipeRight");

    }

    public void onSwipeLeft ( )
    {
        Log.e ("OnSwipeTouchListener" , "onSwipeLeft");
    }

    public void onSwipeTop ( )
    {
        Log.e ("OnSwipeTouchListener" , "onSwipeTop");
    }

    public void onSwipeBottom ( )
    {
        Log.e ("OnSwipeTouchListener" , "onSwipeBottom");
    }

    @Override
    public boolean onTouch (View v , MotionEvent event)
    {
        // Because onDown returns true, the down event is consumed, so later move and up events
        // keep arriving and a fling can be recognised.
        return gestureDetector.onTouchEvent (event);
    }

    public GestureDetector getGestureDetector ( )
    {
        return gestureDetector;
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener
    {

        /**
         * Both thresholds must be strictly exceeded: distance in pixels, velocity in pixels per
         * second.
         */
        private static final int SWIPE_DISTANCE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown (MotionEvent e)
        {
            return true;
        }

        @Override
        public boolean onFling (MotionEvent e1 , MotionEvent e2 , float velocityX , float velocityY)
        {
            boolean result = false;
            try
            {
                float diffY = e2.getY () - e1.getY ();
                float diffX = e2.getX () - e1.getX ();
                // The larger axis wins, and a tie goes to the vertical branch. With dx=150, dy=-40
                // and velocityX=300, this is a right swipe. With dx=80, dy=60 the gesture is
                // horizontal but under 100, so nothing fires and the vertical branch is not tried.
                if ( Math.abs (diffX) > Math.abs (diffY) )
                {
                    if ( Math.abs (diffX) > SWIPE_DISTANCE_THRESHOLD && Math.abs (velocityX) > SWIPE_VELOCITY_THRESHOLD )
                    {
                        if ( diffX > 0 )
                        {
                            onSwipeRight ();
                        }
                        else
                        {
                            onSwipeLeft ();
                        }
                        result = true;
                    }
                }
                else if ( Math.abs (diffY) > SWIPE_DISTANCE_THRESHOLD && Math.abs (velocityY) > SWIPE_VELOCITY_THRESHOLD )
                {
                    // Screen y grows downward, so a positive diffY is a swipe toward the bottom.
                    if ( diffY > 0 )
                    {
                        onSwipeBottom ();
                    }
                    else
                    {
                        onSwipeTop ();
                    }
                    result = true;
                }
            }
            catch (Exception exception)
            {
                // Any exception while reading the events is printed, and the fling is reported as
                // not handled.
                exception.printStackTrace ();
            }
            return result;
        }
    }

}
