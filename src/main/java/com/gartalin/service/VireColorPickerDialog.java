/*
 * Connects a renderer event stream to an on-screen color picker. init registers the inner listener
 * on stream "vire.color_picker_dialog", and deinit removes the same instance. For each event, the
 * listener reads the request id and default color from JSON and posts a ColorPickerShowTask to the
 * activity's UI thread. Picked colors come back through onColorChanged into selectedColor. Static
 * accessors expose the listener, the color and the dialog to other classes.
 */
package com.gartalin.service;

import android.graphics.Color;

import com.gartalin.engine.VireActivity;
import com.gartalin.engine.VireEvent;
import com.gartalin.engine.VireEventListener;
import com.gartalin.engine.VireGLEngine;
import com.gartalin.engine.VireServiceComponent;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

import app.ui.ColorPickerResultDialog;
import app.ui.ColorPickerShowTask;

import org.json.JSONException;
import org.json.JSONObject;

public class VireColorPickerDialog implements VireServiceComponent {
	private VireGLEngine engine;
	private ColorPickerResultDialog pickerDialog = null;
	private int selectedColor = Color.BLACK;
	private final boolean enabled = false;
	/**
	 * Created once per component; removeListenerForRenderer in deinit needs this exact instance.
	 */
	private final ColorPickerListener rendererListener = new ColorPickerListener();
	
	public static ColorPickerListener getRendererListener(VireColorPickerDialog dialog) {
		return dialog.rendererListener;
	}
	
	public static int getSelectedColor(VireColorPickerDialog dialog) {
		return dialog.selectedColor;
	}
	
	public static ColorPickerResultDialog getPickerDialog(VireColorPickerDialog dialog) {
		return dialog.pickerDialog;
	}
	
	public static ColorPickerResultDialog setPickerDialog(VireColorPickerDialog dialog, ColorPickerResultDialog pickerDialog) {
		dialog.pickerDialog = pickerDialog;
		return pickerDialog;
	}
	
	/**
	 * Inner class, so it reads the outer engine and writes the outer selectedColor directly.
	 */
	public final class ColorPickerListener implements VireEventListener, ColorPickerDialog.OnColorChangedListener {
		private String dialogId;
		public final VireColorPickerDialog dialog = VireColorPickerDialog.this;
		
		private ColorPickerListener() {
		}
		
		public static String getDialogId(ColorPickerListener listener) {
			return listener.dialogId;
		}
		
		@Override
		public final void onEvent(String stream, VireEvent event) {
			String data = new String(event.data);
			int defaultColor;
			try {
				JSONObject json = new JSONObject(data);
				defaultColor = json.optInt("default_color", Color.BLACK);
				dialogId = json.getString("id");
			} catch (JSONException e) {
				return;
			}
			VireActivity activity = engine.getActivity();
			// The picker must be built on the UI thread, so the task is posted there with this
			// listener and the starting color.
			activity.runOnUiThread(new ColorPickerShowTask(this, activity, defaultColor));
		}
		
		@Override
		public final void onListening(String stream)
		{
		}
		
		@Override
		public final void onIgnore(String stream) {
		}
		
		@Override
		public final void onColorChanged(int color) {
			selectedColor = color;
		}
	}
	
	@Override
	public void init(VireGLEngine engine) {
		this.engine = engine;
		if(engine != null) {
			engine.addListenerForRenderer("vire.color_picker_dialog", rendererListener);
		}
	}
	
	@Override
	public void pause() {
	}
	
	@Override
	public void resume() {
	}
	
	@Override
	public void deinit() {
		// Nulling engine afterwards makes a second deinit a no-op.
		if(engine != null) {
			engine.removeListenerForRenderer("vire.color_picker_dialog", rendererListener);
			engine = null;
		}
	}
}
