/*
 * Keeps a VireMsgClient's messenger and bound flag in step with the service binding: connecting
 * wraps the IBinder in a Messenger and sets bound, and disconnecting clears both.
 */
package app.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

import com.gartalin.tools.VireMsgClient;

/**
 * Connection to Android messenger.
 */
public final class MessengerServiceConnection implements ServiceConnection {
    private VireMsgClient client;
    
    /**
     * Creates connection.
     * 
     * @param client
     *            The instance of client program.
     */
    public MessengerServiceConnection(VireMsgClient client) {
        this.client = client;
    }
    
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        client.messenger = new Messenger(service);
        client.bound = true;
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Clearing messenger together with bound leaves the client no stale Messenger for a lost
        // service.
        client.messenger = null;
        client.bound = false;
    }
}
