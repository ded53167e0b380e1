/*
 * Foreground service that receives inbox messages over a Messenger and turns them into engine
 * events. Clients bind to get the Messenger's binder. For each add or remove message, the Bundle
 * fields are copied into a JSON object and sent as a core.inbox event; other codes go to the
 * default Handler. START_STICKY asks the system to recreate the service after it is killed.
 */
package com.gartalin.engine;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import org.json.JSONException;
import org.json.JSONObject;

// Service that keeps the process alive
public class VireService extends Service
{
	private Messenger messenger = new Messenger(new InboxMessageHandler());

	@Override
	public IBinder onBind(Intent intent)
	{
		return messenger.getBinder();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Runs in the foreground from creation, with a fixed id and an empty notification.
		startForeground(8676, new Notification());
	}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId)
	{
		// Ensure we return START_STICKY
		return START_STICKY;
	};

	final static class InboxMessageHandler extends Handler
	{
		@Override
		public final void handleMessage(Message message)
		{
			switch (message.what)
			{
				case VIRE_MSG_ADD:
				case VIRE_MSG_REMOVE:
					// A JSONException is only printed, and the event is still sent with the fields
					// put before the failure.
					JSONObject mailEvent = new JSONObject();
					try
					{
						// The message code is stored under what, so receivers can tell add from
						// remove.
						mailEvent.put("what", message.what);
						mailEvent.put(VIRE_MSG_ID, message.getData().getInt(VIRE_MSG_ID));
						mailEvent.put(VIRE_MSG_TYPE, message.getData().getString(VIRE_MSG_TYPE));
						mailEvent.put(VIRE_MSG_SENDER, message.getData().getString(VIRE_MSG_SENDER));
						mailEvent.put(VIRE_MSG_RECEIVERS, message.getData().getString(VIRE_MSG_RECEIVERS));
						mailEvent.put(VIRE_MSG_DATE, message.getData().getString(VIRE_MSG_DATE));
						mailEvent.put(VIRE_MSG_TIME, message.getData().getString(VIRE_MSG_TIME));
						mailEvent.put(VIRE_MSG_BODY, message.getData().getString(VIRE_MSG_BODY));
						mailEvent.put(VIRE_MSG_SUBJECT, message.getData().getString(VIRE_MSG_SUBJECT));
						mailEvent.put(VIRE_APP_PACKAGE, message.getData().getString(VIRE_APP_PACKAGE));
						mailEvent.put(VIRE_APP_NAME, message.getData().getString(VIRE_APP_NAME));
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					VireEventSystem.sendEvent("core.inbox", VireEvent.INBOX_EVENT, mailEvent.toString());
					break;

				default:
					super.handleMessage(message);
			}
		}
	};

	public static final int VIRE_MSG_ADD = 1447845697;
	public static final int VIRE_MSG_REMOVE = 1447845714;

	public static final String VIRE_MSG_ID = "id";
	public static final String VIRE_MSG_TYPE = "type";
	public static final String VIRE_MSG_SENDER = "sender";
	public static final String VIRE_MSG_RECEIVERS = "receivers";
	public static final String VIRE_MSG_DATE = "date";
	public static final String VIRE_MSG_TIME = "time";
	public static final String VIRE_MSG_BODY = "body";
	public static final String VIRE_MSG_SUBJECT = "subject";
	public static final String VIRE_APP_NAME = "app_name";
	public static final String VIRE_APP_PACKAGE = "app_package";
}
