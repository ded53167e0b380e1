package com.gartalin.engine;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

public class VireException {

	/**
	 * File names inside VIRE_PATH, which is appended to the external storage root.
	 */
	public static final String LOGCAT_OUTPUT = "logcat_#vire#temporary.txt";
	public static final String THREAD_TRACE_OUTPUT = "thread_traces_#vire#temporary.txt";
	public static final String VIRE_PATH = "/.vire_data/logs/";
	
	private static volatile boolean signalled = false;
	
	/**
	 * The signalled value carries the deadlock bits that VireExceptionActivity shows (1 UI thread,
	 * 2 render thread, 4 EGL init), so it goes on as both the process id and the mask.
	 */
	public static void signal(int pid) {
		report(pid, pid);
	}
	
	public static void deadlock(int flags) {
		report(android.os.Process.myPid(), flags);
	}
	
	/**
	 * Only the first call opens the report screen; the thread traces it copies are written first.
	 */
	private static synchronized void report(int pid, int flags) {
		Context context = VireContext.getApplicationContext();
		if (signalled || context == null)
			return;
		signalled = true;
		
		File dir = new File(Environment.getExternalStorageDirectory().toString() + VIRE_PATH);
		dir.mkdirs();
		try {
			FileOutputStream fos = new FileOutputStream(new File(dir, THREAD_TRACE_OUTPUT));
			for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
				fos.write(("\"" + entry.getKey().getName() + "\" " + entry.getKey().getState() + "\n").getBytes());
				for (StackTraceElement element : entry.getValue())
					fos.write(("\tat " + element + "\n").getBytes());
				fos.write('\n');
			}
			fos.close();
		} catch (Exception e) {
			Log.e("Vire", "Failed to write thread traces");
		}
		
		Intent intent = new Intent(context, VireExceptionActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("processID", pid);
		intent.putExtra("deadlockParams", flags);
		context.startActivity(intent);
	}
	
}
