/*
 * Thread whose run hands the held weather object to the static triggerUpdate once, then ends.
 */
package app.ui;

import com.gartalin.service.VireWeather;

//Thread for weather info
public final class WeatherThread extends Thread {
	private VireWeather weather;

	public WeatherThread( VireWeather _weather ) {
		super();
		weather = _weather;
	}
	
	public final void run() {
		VireWeather.triggerUpdate( weather );
	}
}
