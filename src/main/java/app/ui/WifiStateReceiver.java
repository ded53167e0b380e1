/*
 * Broadcast receiver that keeps the static wifi state, signal level and connection flag in
 * VireWifi up to date for three wifi broadcasts. It calls sendWifiStatus after each update.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;

import com.gartalin.service.VireWifi;

//Wifi state receiver
public final class WifiStateReceiver extends BroadcastReceiver {
	private VireWifi wifi;
	
	public WifiStateReceiver( VireWifi _wifi ) { wifi = _wifi; }
	
	public final void onReceive(Context _context, Intent intent) {
        final String action = intent.getAction();
        // Any other action falls through all branches and is ignored.
        if( action.equals( WifiManager.WIFI_STATE_CHANGED_ACTION ) ) {
        	int extraWifiState = intent.getIntExtra( WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN );
        	// State broadcasts that repeat the stored state send nothing.
        	if ( extraWifiState != VireWifi.getWifiState() ) {
            	// Values outside the state name table, for example -1 or one past its last index,
            	// are replaced by WIFI_STATE_UNKNOWN, so they can be used to look up a name.
            	if (extraWifiState < 0 || extraWifiState >= VireWifi.getStateNames().length ) {
            		extraWifiState = WifiManager.WIFI_STATE_UNKNOWN;
            	}
            	VireWifi.setWifiState( extraWifiState );
            	// While wifi is disabled the level is stored as -1; in any other state it is read
            	// again.
            	VireWifi.setSignalLevel( extraWifiState != WifiManager.WIFI_STATE_DISABLED ? wifi.getLevel() : -1 );
                VireWifi.sendWifiStatus();
            }
        } else if ( action.equals( WifiManager.RSSI_CHANGED_ACTION ) ) {
        	int newSignalLevel = wifi.getLevel();
        	// Only a changed level is stored and sent.
        	if ( newSignalLevel != VireWifi.getSignalLevel() ) {
        		VireWifi.setSignalLevel( newSignalLevel );
                VireWifi.sendWifiStatus();
        	}
        } else if ( action.equals( WifiManager.NETWORK_STATE_CHANGED_ACTION ) ) {
        	Parcelable parcelable = intent.getParcelableExtra( WifiManager.EXTRA_NETWORK_INFO );
        	// The connection flag is stored and sent on every network broadcast that carries info,
        	// even when it is unchanged.
        	if ( parcelable != null ) {
        		NetworkInfo networkInfo = (NetworkInfo)parcelable;
        		VireWifi.setConnected( networkInfo.isConnected() );
        		VireWifi.sendWifiStatus();
        	}
        }
    }
}
