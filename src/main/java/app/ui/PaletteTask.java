/*
 * AsyncTask that extracts a colour palette from a bitmap off the UI thread and hands the result to
 * a listener on the UI thread.
 */
package app.ui;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.graphics.Palette;

public final class PaletteTask extends AsyncTask<Bitmap, Void, Palette> {
    private int maxColors;
    private Palette.PaletteAsyncListener listener;

    public PaletteTask(int maxColors, Palette.PaletteAsyncListener listener) {
        super();
        this.maxColors = maxColors;
        this.listener = listener;
    }

    @Override
    protected final Palette doInBackground(Bitmap... params) {
        // Only the first bitmap passed to execute is used; maxColors caps the number of palette
        // colours.
        return Palette.generate(params[0], maxColors);
    }

    @Override
    protected final void onPostExecute(Palette palette) {
        this.listener.onGenerated(palette);
    }
}
