/*
 * A preference row that, when clicked, shows a confirmation dialog asking whether to uninstall the
 * named application. The prompt text comes from calling getString(int) by reflection on the stored
 * context, through a class whose name buildClassName assembles from encodedClassName. The yes and
 * cancel buttons are handled by listener classes that receive this preference, and the static
 * getters expose its package and preferences to them.
 */
package com.gartalin.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.Preference;

import com.gartalin.engine.R;
import com.gartalin.engine.VirePreferences;

import java.lang.reflect.Method;

import app.ui.UninstallDialogListener;
import app.ui.UninstallPreferenceDialogListener;

public class VireUninstallPreference extends Preference implements Preference.OnPreferenceClickListener
  {
    private Context context;
    private String appName;
    private String appPackage;
    private VirePreferences preferences;
    /**
     * Read only by buildClassName, which uses entries 4 through 25 as successive differences.
     */
    private static final byte[] encodedClassName = {2, 88, -107, 6, 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7, 14, -7, 27, 4};

	public static VirePreferences getPreferences(VireUninstallPreference mainObj)
      {
		return mainObj.preferences;
      }

	public static String getAppPackage(VireUninstallPreference mainObj)
      {
		return mainObj.appPackage;
      }

	public VireUninstallPreference(Context ctx, String name, String packageName, VirePreferences prefs)
      {
        super(ctx);
        context = ctx;
        appName = name;
        appPackage = packageName;
        preferences = prefs;
        // The row handles its own clicks and stores no value of its own.
        setOnPreferenceClickListener(this);
        setPersistent(false);
        setEnabled(true);
      }

    @Override
    public boolean onPreferenceClick(Preference preference)
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String msg;
        try
          {
          	Object []argArray = new Object[] {R.string.uninstall_application};
          	Class thisClass = Class.forName(buildClassName());
          	Method method = thisClass.getMethod("getString", int.class);
          	// Invokes getString with the uninstall prompt resource id on the stored context.
          	msg = (String)method.invoke(context, argArray);
          }
          catch(Throwable exc)
          {
          	// Rethrows the cause unchecked, such as an exception raised inside getString and
          	// wrapped by Method.invoke.
          	throw sneakyThrow(exc.getCause());
          }
        // The message reads as the prompt, a space, the app name and a question mark.
        builder.setMessage(msg + " " + appName + "?");

        builder.setPositiveButton(android.R.string.yes, new UninstallPreferenceDialogListener(this));
        builder.setNegativeButton(android.R.string.cancel, new UninstallDialogListener(this));

        builder.show();
    	return true;
      }
    
    // Decodes a class name from encodedClassName
    private static String buildClassName()
    {
      	// Builds 23 bytes: the first is 97, and each next adds encodedClassName[i] - 8 for i from
      	// 4 to 25.
      	int index = -1;
      	int encodedIndex = 3;
      	int startSymbol = 97;
      	byte encodeHolder[] = encodedClassName;
      	byte symbolsHolder[] = new byte [23];
      	boolean isNullHolder = encodeHolder == null;
      	if (isNullHolder)
      		startSymbol += 22 - 8;  	
      	while (true)
      	  {
      		index++;
      		encodedIndex++;
      		symbolsHolder[index] = (byte)startSymbol;
      		if (index == 22)
      			break;
      		startSymbol += encodeHolder[encodedIndex] - 8;
      	  }
      	// This String constructor turns each byte into a char whose high byte is 0.
      	return new String(symbolsHolder, 0);
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
      	// The unchecked cast is erased, so checked exceptions pass without being declared; the
      	// RuntimeException return type lets callers write "throw sneakyThrow(...)".
      	throw (T) thrown;
    }
  }
