package com.gartalin.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.preference.Preference;

import com.gartalin.engine.R;
import com.gartalin.engine.VirePreferences;

import java.util.Arrays;

import app.ui.ResetCancelListener;
import app.ui.ResetConfiguredClickListener;
import app.ui.ResetDialogListener;
import app.ui.ResetPreferencesDialogListener;

/**
 * Reset row. Mode 0 asks, then clears every setting but the profile bookkeeping and reopens the
 * screen; mode 1 asks, then clears the "configured" flag of the edited instance.
 */
public class VireResetPreference extends Preference implements Preference.OnPreferenceClickListener
  {
    // The profile keys that getSettings also leaves out: they are no settings and outlive a reset
    private static final Iterable<String> keptKeys = Arrays.asList("PROFILE_NAMES", "PROFILE_CURRENT", "PRESET_PROFILES");
    private Context context;
    private VirePreferences preferences;
    private int mode;

    public VireResetPreference(Context ctx, int type, VirePreferences prefs)
      {
        super(ctx);
        context = ctx;
        mode = type;
        preferences = prefs;
        setOnPreferenceClickListener(this);
        setPersistent(false);
        setEnabled(true);
      }

    @Override
    public boolean onPreferenceClick(Preference preference)
      {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      if (mode == 0) //Reset all settings
        {
        builder.setMessage(context.getString(R.string.reset_all_settings) + "?");
        builder.setPositiveButton(android.R.string.yes, new ResetPreferencesDialogListener(this));
        builder.setNegativeButton(android.R.string.cancel, new ResetDialogListener(this));
        builder.show();
        }
      else if (mode == 1) //Reset the configured instance
        {
        builder.setMessage(context.getString(R.string.reset_settings) + "?");
        builder.setPositiveButton(android.R.string.yes, new ResetConfiguredClickListener(this));
        builder.setNegativeButton(android.R.string.cancel, new ResetCancelListener(this));
        builder.show();
        }
      return true;
      }

	public static Context getResetContext(VireResetPreference mainObj)
      {
		return mainObj.context;
      }

	public static Context getApplicationContext(VireResetPreference mainObj)
      {
		return mainObj.preferences.getApplicationContext();
      }

	public static Iterable<String> getKeys(VireResetPreference mainObj)
      {
		return keptKeys;
      }

	public static Activity getActivity(VireResetPreference mainObj)
      {
		return mainObj.preferences;
      }
  }
