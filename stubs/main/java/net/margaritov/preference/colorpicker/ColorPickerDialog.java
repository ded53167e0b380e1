// Stand-in for the colour-picker library's ColorPickerDialog (not served by a registry): shows
// layout dialog_color_picker; the picker changes the new colour panel, and pressing that panel
// hands its colour to the listener and closes the dialog.
package net.margaritov.preference.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.gartalin.engine.R;

public class ColorPickerDialog extends Dialog implements View.OnClickListener {

	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	private final ColorPickerView colorPicker;
	private final ColorPickerPanelView oldColor;
	private final ColorPickerPanelView newColor;
	private OnColorChangedListener listener;

	public ColorPickerDialog(Context context, int initialColor) {
		super(context);
		setTitle(R.string.dialog_color_picker);
		setContentView(R.layout.dialog_color_picker);
		colorPicker = (ColorPickerView) findViewById(R.id.color_picker_view);
		oldColor = (ColorPickerPanelView) findViewById(R.id.old_color_panel);
		newColor = (ColorPickerPanelView) findViewById(R.id.new_color_panel);
		colorPicker.setOnColorChangedListener(color -> newColor.setColor(color));
		newColor.setOnClickListener(this);
		setDefaultColor(initialColor);
	}

	/** Shows the colour as both the old and the new one. */
	public void setDefaultColor(int color) {
		oldColor.setColor(color);
		colorPicker.setColor(color);
		newColor.setColor(colorPicker.getColor());
	}

	public int getColor() {
		return colorPicker.getColor();
	}

	public void setAlphaSliderVisible(boolean visible) {
		colorPicker.setAlphaSliderVisible(visible);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			listener.onColorChanged(newColor.getColor());
		}
		dismiss();
	}
}
