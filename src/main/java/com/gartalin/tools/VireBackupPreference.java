package com.gartalin.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.Preference;

import com.gartalin.engine.R;
import com.gartalin.engine.VirePreferences;
import com.gartalin.engine.VireServiceList;
import com.gartalin.service.VirePreferencesProfileListener;

import app.ui.BackupConfirmListener;
import app.ui.BackupPreferenceDialogListener;

/************************************************************************
* Backup Preference													    *
*																		*
************************************************************************/

public class VireBackupPreference extends Preference implements Preference.OnPreferenceClickListener
	{
	// encoded data used to build the name of the class called through reflection
	private static final byte[] keyBytes = {75, 103, 127, 97, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14, 62,
			-29, -52, -7, -14, 7, -27, -4};
	private Context context;
	private VirePreferences preferences;
	/**
	 * 0 asks for confirmation before backing up; 1 restores at once and closes the preferences;
	 * any other value does nothing but still reports the click as handled.
	 */
	private int mode; // is this 'backup settings'?

	/**
	* Custom backup preference initializer
	*
	* @param cont The initializer activity
	* @param type The type of this instance
	* @param pref The preference
	*/
	public VireBackupPreference(final Context cont, final int type, final VirePreferences pref)
		{
		super(cont);
		context = cont;
		mode = type;
		preferences = pref;
		setOnPreferenceClickListener(this);
		// The preference stores no value of its own; a click only triggers the backup or restore
		// action.
		setPersistent(false);
		setEnabled(true);
		}

	/**
	* Store (or restore) the preference settings
	*
	* @param preference The preferences
	* @return always true
	*/
	@Override
	public boolean onPreferenceClick(@SuppressWarnings("unused") final Preference preference)
		{
		try	{
			// The service is looked up by name, and mode 1 uses it directly, so that service must
			// be running.
			final VirePreferencesProfileListener listener = (VirePreferencesProfileListener) VireServiceList.getRunningService("VirePreferencesProfileListener");

			if (mode == 0)
				{
				final AlertDialog.Builder builder = new AlertDialog.Builder(context);
				CharSequence message;
				try	{
					message = (CharSequence) Class.forName(decodeString(-1)).getMethod("getString", int.class)
							.invoke(context, R.string.backup_settings);
					}
				catch (final Throwable e)
					{
					throw e.getCause();
					}
				builder.setMessage(message);
				builder.setPositiveButton(android.R.string.yes, new BackupConfirmListener(this, listener));
				builder.setNegativeButton(android.R.string.cancel, new BackupPreferenceDialogListener(this));
				builder.show();
				}
			else if (mode == 1)
				{
				listener.restoreSettings();
				preferences.finish();
				}
			return true;
			}
		catch (final Throwable e)
			{
			throw sneakyThrow(e);
			}
		}

	/* Build a class name from the encoded data */
	private static String decodeString(final int start)
		{
		// Builds 23 bytes starting at 97; each later byte is the previous one minus key[index]
		// minus 8. Reads run from key[start + 5] to key[start + 26], so start must stay between -5
		// and -1.
		int value = 0 + 97;
		final byte[] key = keyBytes;
		int index = start + 4;
		int pos = 0;
		final byte[] byteBuff = new byte[23];
		if (key == null)
			value = 22 - 3 - 8;
		while (true)
			{
			index++;
			byteBuff[pos] = (byte) value;
			if (pos++ == 22)
				return new String(byteBuff, 0);
			value = value - key[index] - 8;
			}
		}

	/* Rethrow any throwable without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
		{
		throw (T) thrown;
		}
	}
