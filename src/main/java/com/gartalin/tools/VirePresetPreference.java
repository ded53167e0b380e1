/*
 * A non-persisted preference row that acts only when clicked or when its delete icon is pressed.
 * In mode 1, a row click opens a dialog with a text field. The field and a listener fetched from
 * the running services go to PresetSaveDialogListener, and cancelling goes to
 * PresetCancelListener. Other modes add a delete icon when the view binds, and its click goes to
 * DeletePresetClickListener. Those listener classes read the row's fields through the static
 * accessors.
 */
package com.gartalin.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gartalin.engine.R;
import com.gartalin.engine.VirePreferences;
import com.gartalin.engine.VireServiceList;
import com.gartalin.service.VirePreferencesPresetListener;

import app.ui.DeletePresetClickListener;
import app.ui.PresetCancelListener;
import app.ui.PresetSaveDialogListener;

/**
 * Preset row. Mode 1 asks for a name and saves the current settings as a preset; any other mode
 * is a stored preset whose delete icon asks before deleting it.
 */
public class VirePresetPreference extends Preference implements Preference.OnPreferenceClickListener
  {
    private VirePreferences preferences;
    private String presetName;
    private int mode;

    public VirePresetPreference(Context ctx, String name, VirePreferences prefs, int type)
      {
        super(ctx);
        presetName = name;
        preferences = prefs;
        mode = type;
        setOnPreferenceClickListener(this);
        // The row keeps no value of its own in shared preferences, so the system neither stores
        // nor restores anything for it.
        setPersistent(false);
        setEnabled(true);
      }

    @Override
    protected void onBindView(View view)
      {
      super.onBindView(view);
      // The save row has no delete icon.
      if (mode == 1)
        return;
      LinearLayout widgetFrame = (LinearLayout)view.findViewById(android.R.id.widget_frame);
      // A layout without a widget frame simply gets no icon.
      if (widgetFrame == null)
        return;
      // Old children are removed first so rebinding a recycled view does not add a second icon.
      widgetFrame.removeAllViews();
      ImageView imageView = new ImageView(getContext());
      imageView.setImageResource(android.R.drawable.ic_menu_delete);
      imageView.setOnClickListener(new DeletePresetClickListener(this));
      widgetFrame.addView(imageView);
      widgetFrame.setVisibility(View.VISIBLE);
      }

    @Override
    public boolean onPreferenceClick(Preference preference)
      {
      if (mode == 1) //Save current settings as a preset
        {
        // The listener is looked up by name at click time, so the dialog gets whichever one is
        // registered when the row is tapped.
        VirePreferencesPresetListener listener = (VirePreferencesPresetListener) VireServiceList.getRunningService("VirePreferencesPresetListener");
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getContext().getString(R.string.new_preset_name));
        EditText editText = new EditText(getContext());
        builder.setView(editText);
        builder.setPositiveButton(android.R.string.ok, new PresetSaveDialogListener(this, editText, listener));
        builder.setNegativeButton(android.R.string.cancel, new PresetCancelListener(this));
        builder.show();
        }
      // True marks the click as handled in every mode; for stored presets a row tap does nothing,
      // and deletion goes only through the icon.
      return true;
      }

	public static VirePreferences getPreferences(VirePresetPreference mainObj)
      {
		return mainObj.preferences;
      }

	public static String getPresetName(VirePresetPreference mainObj)
      {
		return mainObj.presetName;
      }
  }
