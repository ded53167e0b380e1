/*
 * Reads the device calendar provider through a stored Context. register saves the Context,
 * set_list_of_calendars loads every calendar row into a shared static list, and
 * list_cal_events_for_week queries a two-week window of event instances for each selected
 * calendar. Each query gets its ContentResolver by reflection, using a class name that
 * decodeString builds from keyBytes.
 */
package com.gartalin.tools;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Date;

/************************************************************************
* Vire Calendar and its related classes.								*
*																		*
************************************************************************/

public class VireCalendar
	{
	/**
	 * Static, so the Context from the latest register call is shared by every instance and by the
	 * static query methods.
	 */
	private static Context context = null;

	// encoded data used to build the name of the class called through reflection
	private static final byte[] keyBytes = {76, 21, 38, -12, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14, 62, -29, -52, -7, -14, 7, -27, -4};

	/* My inner class for calendars */
	final class CalendarEntry
		{
		String id = "";
		String name;
		Boolean selected;
		}
	/**
	 * Null until set_list_of_calendars first runs with a Context; after that it is reused.
	 */
	private static ArrayList<CalendarEntry> calendars = null;

	/**
	* Register the context used to query calendar data
	*
	* @param viscon The context we're running within
	*/
	public void register(final Context viscon)
		{
		context = viscon;
		}

	public void set_list_of_calendars() throws Throwable
		{
		if (context != null)
			{
			ContentResolver contentResolver;
			try	{
				// invoke wraps any exception from getContentResolver in an
				// InvocationTargetException, and the catch below rethrows its cause.
				contentResolver = (ContentResolver) Class.forName(decodeString(-1)).getMethod("getContentResolver").invoke(context);
				}
			catch (final Throwable e)
				{
				throw e.getCause();
				}
			// get the "content://com.android.calendar/calendars" URI to be able to iterate these
			final Cursor cursor = contentResolver.query(Uri.parse("content://com.android.calendar/calendars"), (new String[] { "_id",
					"displayName",
					"selected" }), null, null, null);

			if (calendars == null)
				calendars = new ArrayList<CalendarEntry>();

			// Clearing before the loop makes each call replace the list instead of appending
			// duplicate calendars.
			calendars.clear();

			if (cursor != null)
				{
				while (cursor.moveToNext())
					{
					final CalendarEntry cal = new CalendarEntry();
					cal.id = cursor.getString(0);
					cal.name = cursor.getString(1);
					// Any value other than the string "0", such as "1", counts as selected.
					cal.selected = !cursor.getString(2).equals("0");
					calendars.add(cal);
					}
				cursor.close();
				}
			}
		}

	/*
	 * query the events of the given calendar from one week before
	 * to one week after the current time
	 */
	private static void queryEvents(final String id) throws Throwable
		{
		ContentResolver contentResolver;
		try {
			contentResolver = (ContentResolver) Class.forName(decodeString(-1)).getMethod("getContentResolver").invoke(context);
			}
		catch (final Throwable e)
			{
			throw e.getCause();
			}

		final Uri.Builder builder = Uri.parse("content://com.android.calendar/instances/when").buildUpon();

		final long now = new Date().getTime();

		// WEEK_IN_MILLIS is 604,800,000, so the begin and end segments span 1,209,600,000 ms
		// centred on now.
		ContentUris.appendId(builder, now - DateUtils.WEEK_IN_MILLIS);
		ContentUris.appendId(builder, now + DateUtils.WEEK_IN_MILLIS);
		// Rows are limited to the given calendar id and ordered by start day, then start minute.
		final Cursor cursor = contentResolver.query(builder.build(), (new String[] {
				"title",
				"begin",
				"end",
				"allDay" }), "Calendars._id=" + id, null, "startDay ASC, startMinute ASC");

		if (cursor != null)
			{
			while (cursor.moveToNext())
				{
				final String title = cursor.getString(0);
				final Date begin = new Date(cursor.getLong(1));
				final Date end = new Date(cursor.getLong(2));
				final Boolean allDay = !cursor.getString(3).equals("0");
				new StringBuilder("Title: ").append(title).append(" Begin: ").append(begin).append(" End: ").append(end)
						.append(" All Day: ").append(allDay);
				}
			cursor.close();
			}
		}

	/**
	 * Does nothing until both register and set_list_of_calendars have run; only entries with
	 * selected true are queried.
	 */
	public static void list_cal_events_for_week() throws Throwable
		{
		if (context != null && calendars != null)
			{
			final int len = calendars.size();
			for (int i = 0; i < len; i++)
				{
				if (calendars.get(i).selected)
					queryEvents(calendars.get(i).id);
				}
			}
		}

	/* Build a class name from the encoded data */
	private static String decodeString(int arg)
		{
		final byte[] key = keyBytes;
		int count = 0 + 97;
		int o = 0;
		// The only call passes -1, so arg becomes 3 and is incremented before each read; the 22
		// reads use keyBytes[4] through keyBytes[25], the last entry.
		arg += 4;
		byte[] byteBuff = new byte[23];
		if (key == null)
			count = 22 - 97 - 8;
		while (true)
			{
			byteBuff[o] = (byte)count;
			if (o == 22)
				return new String(byteBuff, 0);

			++arg;
			++o;
			// Each byte after the first is the previous value minus the next key entry minus 8,
			// truncated when stored.
			count = count - key[arg] - 8;
			}
		}
	}
