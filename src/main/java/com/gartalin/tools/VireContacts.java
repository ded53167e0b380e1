/*
 * Collects the contacts that have a phone number, reformats their display names and passes the
 * names to the native side through VireJNI. A separate method resolves a phone number to a contact
 * name. init must store a Context first, because every query gets its ContentResolver by
 * reflection on that Context, using a class name that decodeString builds from keyBytes.
 */
package com.gartalin.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;

import com.gartalin.engine.VireJNI;

import java.util.ArrayList;

/************************************************************************
* Vire Contacts and its related classes.								*
*																		*
************************************************************************/

public class VireContacts
	{
	/**
	 * Static, so the Context from the latest init call is used by both the instance and the static
	 * methods.
	 */
	private static Context context = null;

	// encoded data used to build the name of the class called through reflection
	private static final byte[] keyBytes = {102, -113, -105, -47, 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7, 14, -7, 27, 4};

	/** Inner class for contacts. */
	final class ContactEntry
		{
		String id;
		String name = "";
		Drawable photo;
		}

	private static ArrayList<ContactEntry> contacts = null;

	/**
	* Register the context used to query contact data
	*
	* @param viscon The context we're running within
	*/
	public void init(final Context viscon)
		{
		context = viscon;
		}

	/* Put contact names to an ArrayList via the ContentResolver and pass them to the native side */
	public void setContacts(@SuppressWarnings("unused") final int mode) throws Throwable
		{
		ContentResolver conres;
		try {
			conres = (ContentResolver) Class.forName(decodeString()).getMethod("getContentResolver").invoke(context);
			}
		catch (final Throwable e)
			{
			// Unwraps the InvocationTargetException from invoke so the caller gets the original
			// exception from getContentResolver.
			throw e.getCause();
			}

		final Cursor cursor = conres.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

		// A null cursor returns before the list is touched, so the native side keeps whatever
		// names it last received.
		if (cursor == null) return;

		if (contacts == null)
			contacts = new ArrayList<ContactEntry>();

		contacts.clear();
		if (cursor.getCount() > 0)
			{
			while (cursor.moveToNext())
				{
				final String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
				final String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				// Only contacts whose HAS_PHONE_NUMBER value parses above zero are kept.
				if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0)
					{
					final ContactEntry contact = new ContactEntry();

					// An empty or missing name becomes "No name", and a single word is kept as it is.
					if (displayName != null && displayName.length() > 0)
						{
						final String[] splitted_name = displayName.split(" ");
						final int len = splitted_name.length;
						if (len > 1)
							{
							String formatted_name = "";
							// The first word is followed by a newline and each later word by a
							// space, so "Ann Lee Ray" becomes "Ann\nLee Ray " with a trailing
							// space.
							for (int j = 0; j < len; j++)
								{
								formatted_name += splitted_name[j];
								if (j == 0)
									formatted_name += "\n";
								else
									formatted_name += " ";
								}
							contact.name = formatted_name;
							}
						else
							contact.name = displayName;
						}
					else
						contact.name = "No name";

					contact.id = id;
					contact.photo = null;
					contacts.add(contact);
					}
				}
			}

		cursor.close();

		if (contacts != null)
			{
			int i, offset;
			final int count = contacts.size();

			// The array has twice count slots. The loop fills indices 0 to count - 1 and the rest
			// stay null, so 3 contacts give 6 slots with the last 3 null.
			final String[] names = new String[count << 1];

			offset = 0;
			for (i = 0; i < count; i++)
				names[offset++] = contacts.get(i).name;

			VireJNI.setContactData(count, names);
			}
		}

	public static String queryContactWithNumber(final Context context, final String number)
		{
		try	{
			// Uri.encode escapes the number so that characters such as + or spaces stay within one
			// path segment of the PhoneLookup filter URI.
			final Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			ContentResolver contres;
			try {
				contres = (ContentResolver) Class.forName(decodeString()).getMethod("getContentResolver").invoke(context);
				}
			catch (final Throwable e)
				{
				throw e.getCause();
				}

			final Cursor cursor = contres.query(uri, null, null, null, null);
			if (cursor != null)
				{
				// Only the first matching row is used, and its display name is returned after the
				// cursor is closed.
				if (cursor.moveToFirst())
					{
					final String name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
					cursor.close();
					return name;
					}
				cursor.close();
				}

			// If there is no cursor or no match, the number passed in is returned unchanged.
			return number;
			}
		catch (final Throwable e)
			{
			throw sneakyThrow(e);
			}
		}

	/* Build a class name from the encoded data */
	private static String decodeString()
		{
		// bCount starts at 4 and advances after each of the 22 reads, so keyBytes[4] through
		// keyBytes[25] are used. Each byte after the first is the previous value plus that entry
		// minus 8.
		int bCount = 0 + 4;
		int count = 97;
		int o = 0;
		final byte[] key = keyBytes;
		byte[] byteBuff = new byte[23];
		if (key == null)
			{
			count = 23 + 4 - 8;
			bCount++;
			}
		while (true)
			{
			byteBuff[o++] = (byte)count;
			if (o == 23)
				return new String(byteBuff, 0);
			count = count + key[bCount] - 8;
			bCount++;
			}
		}

	/* Rethrow any throwable without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
		{
		// The unchecked cast to the erased type T lets a checked Throwable propagate without a
		// throws clause. The RuntimeException return type lets callers write throw sneakyThrow(e).
		throw (T) thrown;
		}
	}
