/*
 * A settings row for one profile that handles its own clicks; it is not persisted, so the row
 * itself writes no value to shared preferences. The constructor keeps the profile name, the owning
 * preferences activity, the mode, the title colour and the theme. onBindView colours the title
 * and, for every mode except 1, puts a delete icon in the widget frame whose listener receives
 * this row. A click in mode 1 opens a name dialog whose OK handler gets the row, the edit field
 * and the running profile listener; any other mode applies the stored profile and closes the
 * screen. The static getters let those listener classes read the row's private fields.
 */
package com.gartalin.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.Preference;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartalin.engine.R;
import com.gartalin.engine.VireJNI;
import com.gartalin.engine.VirePreferences;
import com.gartalin.engine.VireServiceList;
import com.gartalin.service.VirePreferencesProfileListener;

import app.ui.AlphanumericInputFilter;
import app.ui.DeleteProfileClickListener;
import app.ui.NewProfileClickListener;
import app.ui.ProfileCancelListener;

/**
 * Profile row. Mode 1 asks for the name of a new profile of this theme; any other mode is a stored
 * profile: a click applies it, and its delete icon asks before deleting it (mode 4 is a preset
 * profile).
 */
public class VireProfilePreference extends Preference implements Preference.OnPreferenceClickListener
  {
    private VirePreferences preferences;
    private String profileName;
    private String theme;
    private int mode;
    private int titleColor;

    public VireProfilePreference(Context ctx, String title, VirePreferences prefs, int type, int clr, String profileTheme)
      {
        super(ctx);
        profileName = title;
        preferences = prefs;
        mode = type;
        titleColor = clr;
        theme = profileTheme;
        setOnPreferenceClickListener(this);
        setPersistent(false);
        setEnabled(true);
      }

    @Override
    protected void onBindView(View view)
      {
      super.onBindView(view);
      TextView title = (TextView)view.findViewById(android.R.id.title);
      title.setTextColor(titleColor);
      // The new-profile row gets no delete icon, so it can never be deleted from the list.
      if (mode == 1)
        return;
      LinearLayout widgetFrame = (LinearLayout)view.findViewById(android.R.id.widget_frame);
      // A row layout without a widget frame simply shows no delete icon instead of failing.
      if (widgetFrame == null)
        return;
      // Old children are removed first so rebinding a recycled view does not add a second icon.
      widgetFrame.removeAllViews();
      ImageView imageView = new ImageView(getContext());
      imageView.setImageResource(android.R.drawable.ic_menu_delete);
      imageView.setOnClickListener(new DeleteProfileClickListener(this));
      widgetFrame.addView(imageView);
      widgetFrame.setVisibility(View.VISIBLE);
      }

    @Override
    public boolean onPreferenceClick(Preference preference)
      {
      // The service is looked up by name before branching because both branches need it; the
      // new-profile branch hands it on to the dialog's OK handler.
      VirePreferencesProfileListener listener = (VirePreferencesProfileListener) VireServiceList.getRunningService("VirePreferencesProfileListener");
      if (mode == 1) //New profile
        {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getContext().getString(R.string.new_profile_name));
        EditText editText = new EditText(getContext());
        // The input filter receives this row, so it can read the row's fields through the static
        // getters below.
        editText.setFilters(new InputFilter[] { new AlphanumericInputFilter(this) });
        builder.setView(editText);
        builder.setPositiveButton(android.R.string.ok, new NewProfileClickListener(this, editText, listener));
        builder.setNegativeButton(android.R.string.cancel, new ProfileCancelListener(this));
        builder.show();
        }
      else //Stored profile
        {
        // The engine is told about the theme first, and only then does the listener apply the
        // named profile's settings for that same theme.
        VireJNI.eventConfigurationChange("theme", theme);
        listener.applyProfileSettings(profileName, theme, false, false);
        // Closes the whole preferences activity once the profile is applied, instead of leaving
        // the user on the list.
        preferences.finish();
        }
      // Returning true marks the click as handled in both modes.
      return true;
      }

	/**
	 * These accessors take the row as an argument so the listener classes can reach its private
	 * state without holding further references.
	 */
	public static VirePreferences getPreferences(VireProfilePreference mainObj)
      {
		return mainObj.preferences;
      }

	public static String getTheme(VireProfilePreference mainObj)
      {
		return mainObj.theme;
      }

	public static String getProfileName(VireProfilePreference mainObj)
      {
		return mainObj.profileName;
      }

	public static int getProfileType(VireProfilePreference mainObj)
      {
		return mainObj.mode;
      }
  }
