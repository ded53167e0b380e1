// Stand-in for the colour-picker library's ColorPickerPreference (not served by a registry): a
// preference row that shows its colour beside the title, opens a ColorPickerDialog on a click and
// stores the picked colour as the preference's int.
package net.margaritov.preference.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.view.View;
import android.widget.LinearLayout;

import app.ui.ColorPickerStateCreator;

public class ColorPickerPreference extends Preference
		implements Preference.OnPreferenceClickListener, ColorPickerDialog.OnColorChangedListener {

	private int value = Color.BLACK;
	private boolean alphaSliderEnabled = false;
	private ColorPickerDialog dialog;

	public ColorPickerPreference(Context context) {
		super(context);
		setOnPreferenceClickListener(this);
	}

	public void setAlphaSliderEnabled(boolean enable) {
		alphaSliderEnabled = enable;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getColor(index, Color.BLACK);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		value = restoreValue ? getPersistedInt(value) : ((Number) defaultValue).intValue();
		persistInt(value);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		LinearLayout widgetFrame = (LinearLayout) view.findViewById(android.R.id.widget_frame);
		if (widgetFrame == null) {
			return;
		}
		widgetFrame.removeAllViews();
		int size = (int) (32 * getContext().getResources().getDisplayMetrics().density);
		ColorPickerPanelView preview = new ColorPickerPanelView(getContext());
		preview.setColor(value);
		widgetFrame.addView(preview, new LinearLayout.LayoutParams(size, size));
		widgetFrame.setVisibility(View.VISIBLE);
	}

	/**
	 * Here a change listener that answers false keeps the old colour; the library's preference
	 * stores and shows the colour first, then tells the listener and ignores its answer.
	 */
	@Override
	public void onColorChanged(int color) {
		if (!callChangeListener(color)) {
			return;
		}
		value = color;
		persistInt(color);
		notifyChanged();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		showDialog(null);
		return true;
	}

	protected void showDialog(Bundle state) {
		dialog = new ColorPickerDialog(getContext(), value);
		dialog.setOnColorChangedListener(this);
		dialog.setAlphaSliderVisible(alphaSliderEnabled);
		if (state != null) {
			dialog.onRestoreInstanceState(state);
		}
		dialog.show();
	}

	/** An open picker is kept across a configuration change. */
	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		if (dialog == null || !dialog.isShowing()) {
			return superState;
		}
		SavedState state = new SavedState(superState);
		state.dialogBundle = dialog.onSaveInstanceState();
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState saved = (SavedState) state;
		super.onRestoreInstanceState(saved.getSuperState());
		showDialog(saved.dialogBundle);
	}

	public static class SavedState extends BaseSavedState {
		public static final Parcelable.Creator CREATOR = new ColorPickerStateCreator();

		Bundle dialogBundle;

		public SavedState(Parcel source) {
			super(source);
			dialogBundle = source.readBundle();
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeBundle(dialogBundle);
		}
	}
}
