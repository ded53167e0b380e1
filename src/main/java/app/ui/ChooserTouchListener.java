/*
 * Marks a touched view as the chooser's current selection. It greys the view on press, and it
 * turns the previously selected view black when a different view is touched.
 */
package app.ui;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.gartalin.engine.VireWallpaperChooser;

public final class ChooserTouchListener implements View.OnTouchListener {
    private VireWallpaperChooser chooser;

    public ChooserTouchListener(VireWallpaperChooser c) {
        this.chooser = c;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v.setBackgroundColor(Color.LTGRAY);
        }
        if (VireWallpaperChooser.getSelectedView(chooser) != null &&
                ! VireWallpaperChooser.getSelectedView(chooser).equals(v))
        {
            VireWallpaperChooser.getSelectedView(chooser).setBackgroundColor(Color.BLACK);
        }
        VireWallpaperChooser.setSelectedView(chooser, v);
        // Returning false leaves the event unconsumed, so other handlers still receive it.
        return false;
    }
}
