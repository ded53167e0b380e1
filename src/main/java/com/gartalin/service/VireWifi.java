package com.gartalin.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.gartalin.engine.VireEvent;
import com.gartalin.engine.VireEventSystem;
import com.gartalin.engine.VireGLEngine;
import com.gartalin.engine.VireServiceComponent;

import app.ui.WifiStateReceiver;

import org.json.JSONException;
import org.json.JSONObject;

/************************************************************************
* WIFI Status/Settings Class											*
*																		*
************************************************************************/

public class VireWifi implements VireServiceComponent
	{
	// WIFI levels describes best level + 1
	public static final int WIFI_LEVEL_COUNT = 101;

	// encoded data used to build the name of the class called through reflection
	private static final byte[] keyBytes = {57, -12, 71, 8, 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52,
			7, 14, -7, 27, 4};

	// network state
	private static WifiStateReceiver receiver = null;
	/**
	 * -1 means no signal level is known yet; init and setSignalLevel replace it, and getLevel also
	 * yields -1 when there is no connection info.
	 */
	private static int signalLevel = -1;
	/**
	 * Start on WIFI_STATE_UNKNOWN, the empty last entry of stateNames, so toJson reports an empty
	 * state before the first reading.
	 */
	private static int wifiState = WifiManager.WIFI_STATE_UNKNOWN;
	private static boolean connected = false;
	private static WifiManager wifiManager = null;
	/**
	 * Indexes 0 to 3 follow the WifiManager WIFI_STATE_* values DISABLING, DISABLED, ENABLING and
	 * ENABLED, and index 4 is UNKNOWN; any state stored must stay within 0 to 4.
	 */
	private static final String[] stateNames = {"disabling", "disabled", "enabling", "enabled", ""};

	// service component relation
	private Context context;


	/******************************************************************************
	* Variable getter/setters.													  *
	******************************************************************************/

	/* callback for wifi information */
	public static int getSignalLevel()
		{
		return signalLevel;
		}

	/* callback for wifi status */
	public static void sendWifiStatus()
		{
		VireEventSystem.sendEvent("core.status.wifi", VireEvent.SYSTEM_EVENT, toJson().toString());
		}

	/**
	 * Each setter returns the value it was given, so a caller can store and use the value in one
	 * expression.
	 */
	public static int setSignalLevel(final int level)
		{
		signalLevel = level;
		return level;
		}

	public static String[] getStateNames()
		{
		return stateNames;
		}

	public static int getWifiState()
		{
		return wifiState;
		}

	public static int setWifiState(final int state)
		{
		wifiState = state;
		return state;
		}

	public static boolean setConnected(final boolean connect)
		{
		connected = connect;
		return connect;
		}


	/******************************************************************************
	* VireServiceComponent install/uninstall.									  *
	******************************************************************************/

	@Override
	public void init(final VireGLEngine controller)
		{
		try	{
			// store component relation
			this.context = controller.getContext();

			// get wifi manager instance
			Object service;
			try	{
				// The offset and size are derived from keyBytes, so any edit to keyBytes changes
				// the class name decodeString builds here.
				final int offset = keyBytes[5] + 1;
				final int size = offset + 1;
				service = Class.forName(decodeString(offset, size, size)).getMethod("getSystemService", String.class)
						.invoke(context, Context.WIFI_SERVICE);
				}
			catch (final Throwable e)
				{
				// Reflection wraps an exception thrown by the invoked method; getCause unwraps it
				// so the original exception propagates.
				throw e.getCause();
				}
			// A null manager leaves the cached state at its defaults, but the receiver is still
			// registered.
			wifiManager = (WifiManager) service;
			if (wifiManager != null)
				{
				wifiState = wifiManager.getWifiState();
				// Connected is true only when the connection info shows a completed association.
				connected = wifiManager.getConnectionInfo() != null
						&& wifiManager.getConnectionInfo().getSupplicantState() == SupplicantState.COMPLETED;
				signalLevel = getLevel();
				}

			// register receiver for network state changes
			register();
			}
		catch (final Throwable e)
			{
			// sneakyThrow rethrows the original throwable, checked or not, even though init
			// declares none.
			throw sneakyThrow(e);
			}
		}

	@Override
	public void deinit()
		{
		try	{
			// unregister network state changes
			try	{
				// unregisterReceiver drops every filter the receiver was registered with, so this
				// one call undoes all three registrations made in register.
				final int offset = keyBytes[5] + 1;
				final int size = offset + 1;
				Class.forName(decodeString(offset, size, size)).getMethod("unregisterReceiver", BroadcastReceiver.class)
						.invoke(context, receiver);
				}
			catch (final Throwable e)
				{
				throw e.getCause();
				}

			// clear component relation
			context = null;
			}
		catch (final Throwable e)
			{
			throw sneakyThrow(e);
			}
		}

	@Override
	public void resume()
		{
		}

	@Override
	public void pause()
		{
		}


	/******************************************************************************
	* Intent and Event for Android WiFi-information.							  *
	******************************************************************************/

	/* Create a JSONObject which contains the WiFi state data */
	private static JSONObject toJson()
		{
		final JSONObject data = new JSONObject();

		try	{
			// Only JSONException is caught, so wifiState must be a valid index into stateNames.
			data.put("state", stateNames[wifiState]);
			data.put("connected", connected);
			data.put("level", signalLevel);
			}
		catch (final JSONException e)
			{
			// After a JSONException, the partly filled object is still returned.
			e.printStackTrace();
			}

		return data;

		}

	/* Get the actual level of the signal if connection is verified */
	public int getLevel()
		{
		// Stays -1 when there is no manager or no connection info.
		int sigLevel = -1;

		if (wifiManager != null)
			{
			WifiInfo myInfo = wifiManager.getConnectionInfo();
			if (myInfo != null)
				{
				// getRssi returns the signal strength in dBm; with WIFI_LEVEL_COUNT of 101,
				// calculateSignalLevel maps it to a level from 0 to 100.
				final int rssi = myInfo.getRssi();

				sigLevel = WifiManager.calculateSignalLevel(rssi, WIFI_LEVEL_COUNT);
				}
			}

		return sigLevel;
		}

	/* Create and setup the wifi status event listener */
	public void register() throws Throwable
		{
		// wifi status supervisor
		receiver = new WifiStateReceiver(this);

		// register for wifi state, signal strength and network state changes
		try	{
			// The receiver is static, so deinit unregisters whichever receiver the latest register
			// call created; the same receiver is registered once for each of the three actions.
			final int offset = keyBytes[5] + 1;
			final int size = offset + 1;
			Class.forName(decodeString(offset, size, size)).getMethod("registerReceiver", BroadcastReceiver.class, IntentFilter.class)
					.invoke(context, receiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
			}
		catch (final Throwable e)
			{
			throw e.getCause();
			}
		try	{
			final int offset = keyBytes[5] + 1;
			final int size = offset + 1;
			Class.forName(decodeString(offset, size, size)).getMethod("registerReceiver", BroadcastReceiver.class, IntentFilter.class)
					.invoke(context, receiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
			}
		catch (final Throwable e)
			{
			throw e.getCause();
			}
		try	{
			final int offset = keyBytes[5] + 1;
			final int size = offset + 1;
			Class.forName(decodeString(offset, size, size)).getMethod("registerReceiver", BroadcastReceiver.class, IntentFilter.class)
					.invoke(context, receiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
			}
		catch (final Throwable e)
			{
			throw e.getCause();
			}
		}

	/**
	* Get the wifi data in JSON format
	*
	* @return the wifi information
	*/
	public String getData()
		{
		final JSONObject data = toJson();

		return data.toString();

		}

	/* Build a class name from the encoded data */
	private static String decodeString(final int start, final int extra, final int shift)
		{
		// The output has extra * 2 + 23 bytes and starts at 97 - shift * 2; each later byte is the
		// previous one plus key[index] minus 8. Reads run from key[start + 5] to key[start + 3 +
		// length], which must stay below 26.
		int index = start + 4;
		final int length = extra * 2 + 23;
		final byte[] key = keyBytes;
		int pos = -1;
		int value = 97 - shift * 2;
		final byte[] byteBuff = new byte[length];
		final int last = length - 1;
		if (key == null)
			value = value + index - 8;
		while (true)
			{
			pos++;
			byteBuff[pos] = (byte) value;
			if (pos == last)
				return new String(byteBuff, 0);
			index++;
			value = value + key[index] - 8;
			}
		}

	/* Rethrow any throwable without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
		{
		// T is inferred as an unchecked type, so the compiler accepts the throw; the cast is
		// erased, and the original throwable leaves unchanged. The return type lets callers write
		// "throw sneakyThrow(e)".
		throw (T) thrown;
		}
	}
