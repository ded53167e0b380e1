/*
 * Holds a MotionEvent and its start index so that VireTouch.handleEvent processes them later, on
 * whichever thread runs this Runnable.
 */
package app.ui;

import android.view.MotionEvent;

import com.gartalin.tools.VireTouch;

/**
 * Passes a touch event to {@link VireTouch}.
 */
public final class TouchEventTask implements Runnable {
    private MotionEvent event;
    
    private int startIndex;
    
    public TouchEventTask(int event_start_index, MotionEvent event) {
        this.event = event;
        this.startIndex = event_start_index;
    }
    
    @Override
    public final void run() {
        VireTouch.handleEvent(this.startIndex, this.event);
    }
}
