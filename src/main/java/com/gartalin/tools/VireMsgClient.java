package com.gartalin.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.gartalin.engine.VireService;

import app.ui.MessengerServiceConnection;

/**
 * Client of VireService: binds to it and sends it inbox messages (VireService.VIRE_MSG_ADD or
 * VIRE_MSG_REMOVE with the bundle keys VireService reads).
 */
public class VireMsgClient
{
	/**
	 * Set by MessengerServiceConnection while the service is connected.
	 */
	public Messenger messenger = null;
	public boolean bound = false;

	private final Context context;
	private final MessengerServiceConnection connection;

	public VireMsgClient(Context context)
	{
		this.context = context;
		this.connection = new MessengerServiceConnection(this);
	}

	public boolean bind()
	{
		Intent intent = new Intent(context, VireService.class);
		intent.setPackage(context.getPackageName());
		return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	public void unbind()
	{
		if (bound)
		{
			context.unbindService(connection);
			connection.onServiceDisconnected(null);
		}
	}

	/**
	 * Returns false when not bound or when the service is gone.
	 */
	public boolean send(int what, Bundle data)
	{
		if (!bound)
			return false;

		Message message = Message.obtain(null, what);
		message.setData(data);
		try
		{
			messenger.send(message);
		}
		catch (RemoteException e)
		{
			return false;
		}
		return true;
	}
}
