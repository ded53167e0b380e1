/*
 * Click handler for a close button: it tints the button red by multiplying its background with
 * red, then finishes the exception activity.
 */
package app.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.Button;

import com.gartalin.engine.VireExceptionActivity;

public final class CloseButtonClickListener implements View.OnClickListener {
    private VireExceptionActivity activity;

    public CloseButtonClickListener(VireExceptionActivity a) {
        activity = a;
    }

    @Override
    public final void onClick(View v) {
        Button b = (Button) v;
        b.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        activity.finish();
    }
}
