/*
 * A color-picker dialog that reports the chosen color when it closes. On dismiss, it splits the
 * selected ARGB color into four channels scaled to 0..1. It adds the owner's dialog id to them and
 * sends the result as JSON on the vire.color_picker_dialog_response event. Only then does the
 * dialog close.
 */
package app.ui;

import android.graphics.Color;

import com.gartalin.engine.VireActivity;
import com.gartalin.engine.VireEventSystem;
import com.gartalin.service.VireColorPickerDialog;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

import org.json.JSONException;
import org.json.JSONObject;

public final class ColorPickerResultDialog extends ColorPickerDialog {
    private ColorPickerShowTask task;

    ColorPickerResultDialog(ColorPickerShowTask task,
            VireActivity parent, int color) {
        // The color argument is not passed on, so the dialog always starts from black;
        // ColorPickerShowTask sets the actual color through setDefaultColor before showing it.
        super(parent, Color.BLACK);
        this.task = task;
    }

    @Override
    public final void dismiss() {
        JSONObject responseJson = new JSONObject();
        try {
            // Each channel is one byte of the ARGB int divided by 255. For example, 0x80FF0000
            // gives a = 128/255 ≈ 0.502, r = 1.0, g = 0 and b = 0. The unsigned shift >>> keeps
            // alpha non-negative when the top bit is set.
            responseJson.put(
                    "a",
                    (VireColorPickerDialog
                            .getSelectedColor(this.task.owner.dialog) >>> 24) / 255.0);
            responseJson.put(
                    "r",
                    ((VireColorPickerDialog
                            .getSelectedColor(this.task.owner.dialog) >> 16) & 255) / 255.0);
            responseJson.put(
                    "g",
                    ((VireColorPickerDialog
                            .getSelectedColor(this.task.owner.dialog) >> 8) & 255) / 255.0);
            responseJson
                    .put("b",
                            (VireColorPickerDialog
                                    .getSelectedColor(this.task.owner.dialog) & 255) / 255.0);
            responseJson.put("id", VireColorPickerDialog.ColorPickerListener.getDialogId(this.task.owner));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The event is sent even if a put failed, in which case the JSON holds only the keys
        // written before the failure.
        VireEventSystem.sendEvent("vire.color_picker_dialog_response",
                42, responseJson.toString());

        // The response goes out before the dialog actually closes.
        super.dismiss();
    }
}
