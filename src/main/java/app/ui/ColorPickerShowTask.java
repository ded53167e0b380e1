/*
 * Shows the color picker for a ColorPickerListener. On the first run, it creates a
 * ColorPickerResultDialog, stores it on owner.dialog and attaches the renderer's color-changed
 * listener. Every run, the first included, sets the default color to this task's color and shows
 * the stored dialog.
 */
package app.ui;

import android.graphics.Color;

import com.gartalin.engine.VireActivity;
import com.gartalin.service.VireColorPickerDialog;

public final class ColorPickerShowTask implements Runnable {
    /**
     * Package-private so that ColorPickerResultDialog can reach the owner's dialog and id when it
     * builds its response.
     */
    final VireColorPickerDialog.ColorPickerListener owner;

    private VireActivity activity;

    private int color;

    public ColorPickerShowTask(VireColorPickerDialog.ColorPickerListener owner, VireActivity activity,
            int color) {
        this.owner = owner;
        this.activity = activity;
        this.color = color;
    }

    @Override
    public final void run() {
        // The dialog is created only once per owner dialog; later runs reuse it, so the listener
        // is attached only at creation.
        if (VireColorPickerDialog.getPickerDialog(this.owner.dialog) == null) {
            VireColorPickerDialog
                    .setPickerDialog(this.owner.dialog,
                            new ColorPickerResultDialog(this,
                                    this.activity, Color.BLACK));
            VireColorPickerDialog
                    .getPickerDialog(this.owner.dialog)
                    .setOnColorChangedListener(
                            VireColorPickerDialog.getRendererListener(this.owner.dialog));
        }
        VireColorPickerDialog.getPickerDialog(this.owner.dialog)
                .setDefaultColor(this.color);
        VireColorPickerDialog.getPickerDialog(this.owner.dialog).show();
    }
}
