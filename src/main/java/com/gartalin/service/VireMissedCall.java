/*
 * Timer task that recounts missed calls for the context given by setContext each time it runs.
 */
package com.gartalin.service;

import android.content.Context;

import java.util.TimerTask;

public class VireMissedCall extends TimerTask {

	private Context context;
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	@Override
	public void run() {
		VirePhone.setMissedCalls(context);
	}

}
