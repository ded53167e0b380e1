package com.gartalin.engine;

public class VireException {

	/**
	 * File names inside VIRE_PATH, which is appended to the external storage root.
	 */
	public static final String LOGCAT_OUTPUT = "logcat_#vire#temporary.txt";
	public static final String THREAD_TRACE_OUTPUT = "thread_traces_#vire#temporary.txt";
	public static final String VIRE_PATH = "/.vire_data/logs/";
	
	private static volatile boolean signalled = false;
	
	public static void signal(int pid) {
	}
	
	public static void deadlock(int flags) {
	}
	
}
