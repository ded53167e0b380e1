/*
 * Runnable that turns the held sensors on or off using the sensor flags read from them at run
 * time.
 */
package app.ui;

import com.gartalin.tools.VireSensors;

//Toggle sensors on / off in a runnable
public final class SensorToggleRunnable implements Runnable {
	private VireSensors sensors;
	private boolean enable;
	
	public SensorToggleRunnable( VireSensors _sensors, boolean _enable ) {
		sensors = _sensors;
		enable = _enable;
	}
	
	public final void run() {
		// Flags are read when run, not when constructed, so changes made meanwhile are honoured.
		int flags = VireSensors.getSensorFlags( sensors );
		if ( enable ) {
			// Enabling registers first, then starts the listeners for the same flags.
			VireSensors.registerSensors( sensors, flags );
			VireSensors.startSensorListeners( sensors, flags );
		} else {
			VireSensors.stopSensors( sensors, flags );
		}
	}
}
