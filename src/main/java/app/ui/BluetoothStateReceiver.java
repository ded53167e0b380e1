/*
 * Keeps VireBluetooth's static adapter state and connection state in step with the system's
 * Bluetooth broadcasts. Each of the two actions reads its own extra, and only a new, in-range
 * value is stored and followed by one sendStatus call; any other action is ignored.
 */
package app.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gartalin.service.VireBluetooth;

//Bluetooth state receiver
public final class BluetoothStateReceiver extends BroadcastReceiver {
	private VireBluetooth bluetooth;
	
	public BluetoothStateReceiver( VireBluetooth _bluetooth ) { bluetooth = _bluetooth; }
	
	public final void onReceive(Context _context, Intent intent) {
        final String action = intent.getAction();
        if( action.equals( BluetoothAdapter.ACTION_STATE_CHANGED ) ) {
        	// A broadcast without this extra reads as STATE_OFF (10), which is in range, so it is
        	// sent only when the stored state differs.
        	int extraState = intent.getIntExtra( BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF );
        	// Only a changed adapter state within STATE_OFF to STATE_TURNING_OFF is stored and sent.
        	if ( extraState != VireBluetooth.getState()
        			&& extraState >= BluetoothAdapter.STATE_OFF && extraState <= BluetoothAdapter.STATE_TURNING_OFF ) {
        		// The value is stored before sending, so a repeated broadcast with the same value
        		// fails the check above and sends nothing.
        		VireBluetooth.setState( extraState );
        		VireBluetooth.sendStatus();
        	}
        } else if ( action.equals( BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED ) ) {
        	// A missing extra counts as STATE_DISCONNECTED (0), which is in range.
        	int extraConnection = intent.getIntExtra( BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED );
        	// Connection states are the BluetoothProfile values 0 (disconnected) to 3 (disconnecting).
        	if ( extraConnection != VireBluetooth.getConnectionState() && extraConnection >= BluetoothAdapter.STATE_DISCONNECTED
        			&& extraConnection <= BluetoothAdapter.STATE_DISCONNECTING ) {
        		VireBluetooth.setConnectionState( extraConnection );
        		VireBluetooth.sendStatus();
        	}
        }
    }
}
