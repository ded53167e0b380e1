/*
 * Timer task that calls the weather service's run_weather each time the timer fires.
 */
package app.ui;

import com.gartalin.service.VireWeather;

import java.util.TimerTask;

public final class WeatherTask extends TimerTask {
    private VireWeather weather;

    public WeatherTask(VireWeather w) {
        super();
        this.weather = w;
    }

    @Override
    public final void run() {
        weather.run_weather();
    }
}
