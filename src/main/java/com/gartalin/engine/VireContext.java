/*
 * Holds one process-wide Context, null until set; VireException.report does nothing while it is
 * null.
 */
package com.gartalin.engine;

import android.content.Context;

public class VireContext {
	private static Context applicationContext = null;
	
	public static void setApplicationContext(Context context) {
		applicationContext = context;
	}
	
	public static Context getApplicationContext() {
		return applicationContext;
	}
}
