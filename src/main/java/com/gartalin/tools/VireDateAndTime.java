/*
 * Publishes the current date and time to the engine's event system as JSON, both for the default
 * time zone and for each zone that clients have registered. An instance registers a renderer
 * listener for three actions when it is built, and registers a broadcast receiver for clock tick,
 * time, zone and locale changes in startListening. The timeChanged and pendingUpdate flags are
 * read and set through static helpers that take an instance, and startListening resends when
 * either is set. createDateJSON builds each payload and takes zone display names from a static map
 * filled from the settings package's timezones XML. The maps and appContext are static, so all
 * instances share them.
 */
package com.gartalin.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import app.ui.TimeChangeReceiver;

import com.gartalin.engine.VireEvent;
import com.gartalin.engine.VireEventListener;
import com.gartalin.engine.VireEventSystem;
import com.gartalin.engine.VireRenderer;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VireDateAndTime {

    /**
     * Each constructor overwrites this, and getDate, getTime, createDateJSON and loadZoneNames
     * read it, so an instance must be built before any of them run.
     */
    private static Context appContext;
    /**
     * decodeString reads this table, and entry 8 also sets the offset passed in at each reflective
     * call site.
     */
    private static final byte[] encodedData = { 15, 59, 52, 114, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14, 62, -29, -52, -7, -14, 7, -27, -4 };
    /**
     * Maps a zone ID to the number of register requests not yet matched by an unregister;
     * sendDateEvents emits one core.timezone_date event per key.
     */
    private static HashMap<String, Long> registeredZones = new HashMap<String, Long>();
    /**
     * Maps a zone ID to its display name; createDateJSON falls back to the TimeZone short name for
     * any ID missing here, which covers every zone if loading failed.
     */
    private static HashMap<String, String> zoneNames = new HashMap<String, String>();
	
	private VireRenderer renderer;
	private DateEventListener rendererListener;
	
	/**
	 * True from a successful receiver registration in startListening until deinit unregisters it;
	 * this stops a second registration.
	 */
	private boolean listening;
	/**
	 * Set by stopListening and cleared by startListening; read only through isStopped.
	 */
	private boolean stopped;
	private boolean timeChanged;
	/**
	 * Makes startListening resend even when timeChanged is false.
	 */
	private boolean pendingUpdate;
	
	private final IntentFilter timeFilter;
	
	private final TimeChangeReceiver timeReceiver;

	public static boolean setPendingUpdate(VireDateAndTime time) {
		time.pendingUpdate = true;
		return true;
	}

	public static void reloadZoneNames() {
		loadZoneNames();
	}

	public static boolean isTimeChanged(VireDateAndTime time) {
		return time.timeChanged;
	}

	/**
	 * Sends for the default zone, and for each registered zone when that send succeeded or
	 * timeChanged is true.
	 */
	public static void sendDateUpdate(boolean timeChanged) {
		sendDateEvents(timeChanged);
	}

	public static boolean isStopped(VireDateAndTime time) {
		return time.stopped;
	}

	public static boolean setTimeChanged(VireDateAndTime time, boolean changed) {
		time.timeChanged = changed;
		return changed;
	}
	
	/**
	 * Does not register the broadcast receiver; that waits for startListening.
	 */
	public VireDateAndTime(Context context, VireRenderer renderer) {

		listening = false;
        stopped = false;
        timeChanged = false;
        pendingUpdate = false;
		appContext = context;
		
		this.renderer = renderer;
		
		timeFilter = new IntentFilter();
		timeFilter.addAction(Intent.ACTION_TIME_TICK);
		timeFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		timeFilter.addAction(Intent.ACTION_TIME_CHANGED);
		timeFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
		
		timeReceiver = new TimeChangeReceiver(this);

		// Runs after appContext is set, because loading needs the context.
		loadZoneNames();

        rendererListener = new DateEventListener();
		renderer.addListenerForRenderer("vire.date_n_time", rendererListener);

        renderer.addListenerForRenderer("register.core.date", rendererListener);
		renderer.addListenerForRenderer("core.timezone_date.request", rendererListener);
	}
	
	// Reads the time zone display names from the settings app's "timezones" XML resource.
	private static void loadZoneNames() {

		// The outer catch rethrows any throwable unchecked through sneakyThrow, while the inner
		// catches ignore a missing settings package or resource and print parse and IO errors.
		try {

			// Cleared first, so a failed reload leaves the map empty or partly filled, never
			// holding stale entries.
			zoneNames.clear();

			try {
				Object settingsContext;
				try {
					int offset = encodedData[8] + 1;
					int next = offset + 1;
					// Calls createPackageContext on appContext reflectively for the settings
					// package; the catch rethrows the wrapped cause, so a missing package reaches
					// the NameNotFoundException catch below.
					settingsContext = Class.forName(decodeString(offset, next, next)).getMethod("createPackageContext", String.class, int.class).invoke(appContext, new Object[] { "com.android.settings", Context.CONTEXT_RESTRICTED });
				} catch (Throwable e) {
					throw e.getCause();
				}

				Resources appRes;
				try {
					int offset = encodedData[8] + 1;
					int next = offset + 1;
					appRes = (Resources) Class.forName(decodeString(offset, next, next)).getMethod("getResources").invoke(settingsContext);
				} catch (Throwable e) {
					throw e.getCause();
				}

				// This is 0 when the resource is absent, and getXml then throws NotFoundException,
				// which the catch below takes, so zoneNames stays empty.
				int identifier = appRes.getIdentifier("timezones", "xml", "com.android.settings");

				Resources xmlRes;
				try {
					int offset = encodedData[8] + 1;
					int next = offset + 1;
					xmlRes = (Resources) Class.forName(decodeString(offset, next, next)).getMethod("getResources").invoke(settingsContext);
				} catch (Throwable e) {
					throw e.getCause();
				}

				XmlResourceParser parser = xmlRes.getXml(identifier);

				if(parser == null) {
					Log.w("VireDateAndTime", "XmlResourceParser was null!");
					return;
				}

				// Skips to the root element and then steps once more, so the loop below starts
				// inside the root.
				while(parser.next() != XmlPullParser.START_TAG) {}
				parser.next();

				// Each pass handles one child element; the loop ends at the root's end tag, and
				// reaching the document end returns at once.
				while(parser.getEventType() != XmlPullParser.END_TAG) {
					while(parser.getEventType() != XmlPullParser.START_TAG) {
						if(parser.getEventType() == XmlPullParser.END_DOCUMENT) {
							return;
						}
						parser.next();
					}

					// The first attribute is the zone ID and the element text is the name, so
					// <timezone id="Europe/Paris">Paris</timezone> maps Europe/Paris to Paris.
					if(parser.getName().equals("timezone")) {
						String zoneId = parser.getAttributeValue(0);
						String zoneName = parser.nextText();
						zoneNames.put(zoneId, zoneName);
					}

					// nextText leaves the parser on the end tag, so for a timezone element this
					// loop is skipped; for other elements it advances to the next end tag, and
					// next() moves past it.
					while(parser.getEventType() != XmlPullParser.END_TAG) {
						parser.next();
					}
					parser.next();
				}

				parser.close();
			} catch (PackageManager.NameNotFoundException nnfe) {
			} catch (Resources.NotFoundException nfe) {
			} catch (XmlPullParserException pe) {
				pe.printStackTrace();
			} catch (IOException ie) {
				ie.printStackTrace();
			}
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}
	
	/**
	 * Builds one payload for the given instant and zone, using the default locale for names and
	 * appContext for the user's formats; a JSONException is printed and the partly filled object
	 * is returned.
	 */
	public static JSONObject createDateJSON(Date date, TimeZone tz, boolean timeChanged) {

		Locale locale = Locale.getDefault();
		JSONObject object = new JSONObject();
		Calendar cal = Calendar.getInstance(tz);
		cal.setTime(date);
		// Maps Calendar.DAY_OF_WEEK (Sunday = 1) to a week starting on Monday = 1
		int[] days = { 7, 1, 2, 3, 4, 5, 6 };
		
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		int millisecond = cal.get(Calendar.MILLISECOND);
		// A Sunday gives DAY_OF_WEEK 1, index 0, value 7; a Monday gives 2, index 1, value 1.
		int dayOfWeek = days[cal.get(Calendar.DAY_OF_WEEK) - 1];
		int week = cal.get(Calendar.WEEK_OF_YEAR);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		// Calendar months count from 0, so January becomes 1.
		int month = cal.get(Calendar.MONTH) + 1;
		int year = cal.get(Calendar.YEAR);
		int firstDayOfWeek = days[cal.getFirstDayOfWeek() - 1];
		// The sum is in milliseconds, so a zone one hour east of UTC during summer time gives
		// 3600000 + 3600000 = 7200000.
		int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
		zoneOffset += cal.get(Calendar.DST_OFFSET);
		// getTimeInMillis is the same epoch value in any zone, so utc equals date.getTime().
		Calendar gmcal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		gmcal.setTime(date);
		long utc = gmcal.getTimeInMillis();
		String zoneId = tz.getID();
		String zoneName = zoneNames.get(zoneId);
		
		if(zoneName == null) {
			zoneName = tz.getDisplayName(false, TimeZone.SHORT, locale);
		}
		
		// Each format object is set to tz before formatting; otherwise registered zones would show
		// the default zone's wall time.
		DateFormat df = android.text.format.DateFormat.getTimeFormat(appContext);
		df.setTimeZone(tz);
		String timeString = df.format(date);
		df = android.text.format.DateFormat.getMediumDateFormat(appContext);
		df.setTimeZone(tz);
		String dateString = df.format(date);
		boolean is24h = android.text.format.DateFormat.is24HourFormat(appContext);
		String dayShort = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale);
		String dayLong = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale);
		String monthShort = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale);
		String monthLong = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, locale);
		
		try {
			object.put("date", dateString);
			object.put("time", timeString);
			object.put("hour", hour);
			object.put("minute", minute);
			object.put("second", second);
			object.put("millisecond", millisecond);
			object.put("day_of_week", dayOfWeek);
			object.put("day_of_week_short", dayShort);
			object.put("day_of_week_long", dayLong);
			object.put("week", week);
			object.put("day", day);
			object.put("month", month);
			object.put("month_short", monthShort);
			object.put("month_long", monthLong);
			object.put("year", year);
			object.put("first_day_of_week", firstDayOfWeek);
			object.put("is24h", is24h);
			object.put("zone_offset", zoneOffset);
			object.put("utc", utc);
			object.put("time_changed", timeChanged);
			object.put("timezone", zoneId);
			object.put("timezone_name", zoneName);
		} catch (JSONException je) {
			je.printStackTrace();
		}
		
		return object;
	}
	
	/**
	 * One Date serves every zone, so all payloads in a batch show the same instant.
	 */
	private static void sendDateEvents(boolean timeChanged) {

		Date date = new Date(System.currentTimeMillis());
		TimeZone tz = TimeZone.getDefault();
		JSONObject object = createDateJSON(date, tz, timeChanged);
        boolean sent = VireEventSystem.sendEvent("core.date", VireEvent.DATE_EVENT, object.toString(), true);

        // Per-zone events are skipped when sendEvent returns false, unless timeChanged forces
        // them.
        if(sent || timeChanged) {
            for(String key : registeredZones.keySet()) {
                tz = TimeZone.getTimeZone(key);
                object = createDateJSON(date, tz, timeChanged);
                VireEventSystem.sendJSONEvent("core.timezone_date", object, true);
            }
        }
	}
	
	/**
	 * Formats in the default zone with the user's medium date format.
	 */
	public static String getDate(long utc) {
		Date date = new Date(utc);
		return android.text.format.DateFormat.getMediumDateFormat(appContext).format(date);
	}
	
	public static String getTime(long utc) {

		Date date = new Date(utc);
		return android.text.format.DateFormat.getTimeFormat(appContext).format(date);
	}
	
	/**
	 * Only the first call sends an update and registers the receiver; each call clears stopped and
	 * resends when a flag is set, so a first call with a flag set sends twice.
	 */
	public void startListening() {

		try {
			if(!listening) {

				sendDateEvents(false);

				try {
					int offset = encodedData[8] + 1;
					int next = offset + 1;
					// registerReceiver is invoked reflectively on appContext with the receiver and
					// the four-action filter; if it throws, the throwable propagates and listening
					// stays false.
					Class.forName(decodeString(offset, next, next)).getMethod("registerReceiver", BroadcastReceiver.class, IntentFilter.class).invoke(appContext, new Object[] { timeReceiver, timeFilter });
				} catch (Throwable e) {
					throw e.getCause();
				}

				listening = true;
			}

			stopped = false;

			if(timeChanged || pendingUpdate) {
				sendDateEvents(timeChanged);
			}
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}
	
	/**
	 * Leaves the receiver registered, since only deinit removes it, and clears both flags so the
	 * next startListening resends only for changes flagged after this call.
	 */
	public void stopListening() {
		stopped = true;
		timeChanged = false;
		pendingUpdate = false;
	}
	
	/**
	 * Afterwards startListening would register the receiver again, but the three renderer
	 * listeners stay removed.
	 */
	public void deinit() {

		try {
			if(listening) {

				try {
					int offset = encodedData[8] + 1;
					int next = offset + 1;
					Class.forName(decodeString(offset, next, next)).getMethod("unregisterReceiver", BroadcastReceiver.class).invoke(appContext, new Object[] { timeReceiver });
				} catch (Throwable e) {
					throw e.getCause();
				}

				listening = false;
			}

			renderer.removeListenerForRenderer("vire.date_n_time", rendererListener);
			renderer.removeListenerForRenderer("register.core.date", rendererListener);
			renderer.removeListenerForRenderer("core.timezone_date.request", rendererListener);
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}
	
	/**
	 * Sends with time_changed false, so per-zone events go out only when the default-zone event
	 * was sent.
	 */
	public static void forceUpdate() {
		sendDateEvents(false);
	}

	// Decodes a string from encodedData.
	private static String decodeString(int startIdx, int lengthArg, int charArg) {
		// Output length is 23 - 2 * lengthArg and the first byte is 97 - 3 * charArg; each later
		// byte is the previous one minus the table entry, read from index startIdx + 5 onward,
		// minus 8, and new String(bytes, 0) maps each byte to a char with high byte 0.
		byte[] data = VireDateAndTime.encodedData;
		int outputIdx = -1;
		int outputChar = 97 - charArg * 3;
		int length = 23 - lengthArg * 2;
		int encodedIdx = startIdx + 4;
		byte[] bytes = new byte[length];
		int lastIdx = length - 1;
		if (data == null) {
			outputChar = outputChar - encodedIdx - 8;
		}
		while (true) {
			outputIdx++;
			bytes[outputIdx] = (byte) outputChar;
			encodedIdx++;
			if (outputIdx == lastIdx) {
				return new String(bytes, 0);
			}
			outputChar = outputChar - data[encodedIdx] - 8;
		}
	}

	// Rethrows any throwable without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call sites, so a checked throwable leaves
		// without a throws clause, and the return type lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}
	
	/**
	 * A register.core.date event with register true triggers an update, core.timezone_date.request
	 * changes a zone's count, and any other action triggers an update when its action field
	 * matches the listener's decoded string. Malformed JSON or missing keys end in the empty
	 * JSONException catch.
	 */
	final class DateEventListener implements VireEventListener {

		/**
		 * Read by the listener's own decodeString.
		 */
		private static final byte[] actionData = { 100, 63, 72, -77, -7, -14, -5, 17, -17 };

		private DateEventListener() {
		}

		@Override
		public final void onEvent(String action, VireEvent event) {

            try {
                String dataString = new String(event.data);
                JSONObject object = new JSONObject(dataString);
                if(action.equals("register.core.date")) {

                    if(object.getBoolean("register")) {
                        sendDateUpdate(false);
                    }
				} else if(action.equals("core.timezone_date.request")) {
					// A request with no timezone key is ignored.
					String zone = object.optString("timezone", null);
					if(zone != null) {
						
						String request = object.getString("action");
						if(request != null) {
							
							long count;
                            // Counts let several clients share one zone; two registers give 2, one
                            // unregister leaves 1, and a second removes the key.
                            Long current = registeredZones.get(zone);
                            if(request.equals("register")) {

                                if(current == null) {
                                    registeredZones.put(zone, 1L);
                                    // Sending with timeChanged true makes the per-zone events, the
                                    // new zone's included, go out even if the default-zone event
                                    // was not sent.
                                    sendDateUpdate(true);
                                    return;
                                }

                                count = current.longValue() + 1L;
                                registeredZones.remove(zone);
                                registeredZones.put(zone, count);
                                sendDateUpdate(true);
                                return;
                            }

                            // Unknown requests, and unregistering a zone that is not registered,
                            // change nothing.
                            if(!request.equals("unregister") || current == null) {
                                return;
                            }

                            if(current == 1L) {
                                registeredZones.remove(zone);
                                return;
                            }

                            // Unregistering never sends an update.
                            count = current - 1L;
                            registeredZones.remove(zone);
                            registeredZones.put(zone, count);
                            return;
						}
						else { return; }
					} else { return; }
                } else if (object.getString("action").contentEquals(decodeString(-1))) {
                    sendDateUpdate(false);
                }
			} catch (JSONException je) {
			}
		}
		
		@Override
		public final void onListening(String action) {}

		@Override
		public final void onIgnore(String action) {}

		// Decodes a string from actionData.
		private static String decodeString(int startIdx) {
			// Builds six bytes; each byte after the first is the previous one plus the table entry
			// plus 2, and called with -1 it reads actionData[4] through actionData[8].
			int outputIdx = 0;
			int encodedIdx = startIdx + 4;
			int outputChar = 0 + 117;
			byte[] data = actionData;
			byte[] bytes = new byte[6];
			if (data == null) {
				outputChar = 3 + 117 + 2;
			}
			while (true) {
				bytes[outputIdx] = (byte) outputChar;
				encodedIdx++;
				if (outputIdx++ == 5) {
					return new String(bytes, 0);
				}
				outputChar = outputChar + data[encodedIdx] + 2;
			}
		}
	}
}
