/*
 * Defines the integer ids that tag an event, and the event object handed to listeners.
 * sendJSONEvent always uses JSON_EVENT, while VireEventUtilities sends key, message and system
 * events with their own ids. The ids are not contiguous, so no range check can validate them.
 */
package com.gartalin.engine;

public class VireEvent {
	public static final int INVALID_EVENT = 6908265;
	public static final int TOUCH_EVENT = 1;
	public static final int KEY_EVENT = 14;
	public static final int SENSOR_EVENT = 2;
	public static final int DATE_EVENT = 3;
	public static final int MESSAGE_EVENT = 4;
	public static final int INBOX_EVENT = 5;
	public static final int SYSTEM_EVENT = 6;
	public static final int WEATHER_EVENT = 7;
	public static final int ENGINE_EVENT = 8;
	public static final int LOCATION_EVENT = 9;
	public static final int TEXTURE_EVENT = 10;
	public static final int CALLBACK_EVENT = 11;
	public static final int TEXTURE_UPDATE_EVENT = 12;
	public static final int CONFIGURATION = 15;
	public static final int ADD_ITEM_EVENT = 16;
	public static final int SCREEN_EVENT = 17;
	public static final int APPLICATION_UPDATE_EVENT = 18;
	public static final int REGISTER_EVENT = 19;
	public static final int SCREEN_MANAGER_EVENT = 20;
	
	public static final int JSON_EVENT = 42;
	
	/**
	 * Set by eventCallback from the native arguments. Every listener in one dispatch gets this
	 * same object, so a listener that changes it changes what later listeners see.
	 */
	public int id;			
	public byte[] data;
}
