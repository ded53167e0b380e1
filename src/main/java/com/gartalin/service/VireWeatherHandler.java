/*
 * Turns weather JSON into plain holder objects: one current condition, or a five-day forecast. The
 * holder types are inner classes, so each one is built through a VireWeatherHandler instance and
 * creates its parts through that same outer instance. Icon numbers are remapped through a fixed
 * table, and temperatures keep their unit and convert when read. A parse error is logged, and the
 * object is returned with the fields read so far.
 */
package com.gartalin.service;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VireWeatherHandler
{
	public VireWeatherHandler()
	{
	}

	/**
	 * Lookup indexed by the source icon number, valid for 0 to 44. Example: icon 7 maps to 4 and
	 * icon 12 maps to 5. Other numbers throw ArrayIndexOutOfBoundsException, which the parse
	 * methods do not catch.
	 */
	private static int[] weatherInternal = new int[] {

	0, 1, 2, 3, 3, 1, 4, 4, 4, 0, 0, 15, 5, 10, 5, 11, 11, 11, 10, 13, 13, 13, 13, 13, 13, 12, 12, 0, 0, 12, 1, 13, 15,
			16, 17, 17, 4, 16, 4, 18, 18, 11, 11, 19, 19 };

	public class WeatherForecast
	{
		private String location = "";
		private String locationKey = "0";
		private boolean gpsLocation = false;
		public final static int days = 5;
		private VireWeatherHandler outer = VireWeatherHandler.this;

		/**
		 * Five slots that stay null until parse5DayForecastJSON fills them in order.
		 */
		public WeatherForecastDay[] forecast = new WeatherForecastDay[days];

		public WeatherForecast()
		{
		}

		public void setLocation(String loc)
		{
			location = loc;
		}

		public String getLocation()
		{
			return location;
		}

		public void setLocationKey(String key)
		{
			locationKey = key;
		}

		public String getLocationKey()
		{
			return locationKey;
		}

		public void setGPSLocation(boolean isGPS)
		{
			gpsLocation = isGPS;
		}

		public boolean getGPSLocation()
		{
			return gpsLocation;
		}
	}

	/**
	 * One forecast day with a day and a night condition and a min and a max temperature. All four
	 * are created up front, so they are never null.
	 */
	public class WeatherForecastDay
	{
		public Condition day, night;
		public Temperature min, max;
		private String link;
		private long epochDate;
		private VireWeatherHandler outer = VireWeatherHandler.this;

		public WeatherForecastDay()
		{
			day = outer.new Condition();
			night = outer.new Condition();
			min = outer.new Temperature();
			max = outer.new Temperature();
			link = "";
		}

		/**
		 * Adds the partner parameter with "&" when the link already has a query and "?" otherwise.
		 * Example: "x?a=1" becomes "x?a=1&partner=PARTNER_ID".
		 */
		public void setLink(String l)
		{
			int i = l.indexOf('?');
			if(i != -1)
			{
				l += "&";
			}
			else
			{
				l += "?";
			}
			l += "partner=PARTNER_ID";
			link = l;
		}

		public String getLink()
		{
			return link;
		}

		public void setEpochDate(long e)
		{
			epochDate = e;
		}

		public long getEpochDate()
		{
			return epochDate;
		}
	}

	/**
	 * A single observation plus its location data. Temperature and condition are created in the
	 * constructor. Humidity, wind and pressure are only set through setters, and the parsers here
	 * never set them.
	 */
	public class WeatherCurrentCondition
	{
		private VireWeatherHandler outer = VireWeatherHandler.this;

		public Temperature temperature;
		public Condition condition;
		private double humidity = 0.0, windSpeed = 0, pressure = 0;
		private boolean isDay = true;
		private boolean gpsLocation = false;
		private String link = "";
		private String location = "";
		private String locationKey = "0";

		public WeatherCurrentCondition()
		{
			temperature = outer.new Temperature();
			condition = outer.new Condition();
		}

		public double getHumidity()
		{
			return humidity;
		}

		public void setHumidity(double h)
		{
			humidity = h;
		}

		public double getWindSpeed()
		{
			return windSpeed;
		}

		public void setWindSpeed(double ws)
		{
			windSpeed = ws;
		}

		public double getPressure()
		{
			return pressure;
		}

		public void setPressure(double p)
		{
			pressure = p;
		}

		public void setIsDay(boolean daytime)
		{
			isDay = daytime;
		}

		public boolean getIsDay()
		{
			return isDay;
		}

		/**
		 * Same query-joining rule as the forecast day's setLink.
		 */
		public void setLink(String l)
		{
			int i = l.indexOf('?');
			if(i != -1)
			{
				l += "&";
			}
			else
			{
				l += "?";
			}
			l += "partner=PARTNER_ID";
			link = l;
		}

		public String getLink()
		{
			return link;
		}

		public void setLocation(String loc)
		{
			location = loc;
		}

		public String getLocation()
		{
			return location;
		}

		public void setLocationKey(String key)
		{
			locationKey = key;
		}

		public String getLocationKey()
		{
			return locationKey;
		}

		public void setGPSLocation(boolean isGPS)
		{
			gpsLocation = isGPS;
		}

		public boolean getGPSLocation()
		{
			return gpsLocation;
		}
	}

	/**
	 * Keeps the value in the unit it was set in and converts on read. A Temperature that was never
	 * set has isCelsius false and value 0, so it reads as 0 F, or about -17.8 C.
	 */
	public class Temperature
	{
		private boolean isCelsius;
		private double value;
		private VireWeatherHandler outer = VireWeatherHandler.this;

		public Temperature()
		{
		}

		public double getTempCelsius()
		{
			if(isCelsius)
			{
				return value;
			}
			else
			{
				// Example: 68 F gives (68 - 32) / 1.8 = 20 C.
				return (value - 32.0) / 1.8;
			}
		}

		public void setTempCelsius(double val)
		{
			value = val;
			isCelsius = true;
		}

		public double getTempFahrenheit()
		{
			if(isCelsius)
			{
				return (value * 1.8) + 32;
			}
			else
			{
				return value;
			}
		}

		public void setTempFahrenheit(double val)
		{
			value = val;
			isCelsius = false;
		}
	}

	public class Condition
	{
		private VireWeatherHandler outer = VireWeatherHandler.this;
		private int condition;
		private String conditionString;

		public Condition()
		{
			condition = 0;
			conditionString = "";
		}

		public void setCondition(int con)
		{
			// Stores the remapped value, so getCondition never returns the source icon number.
			condition = weatherInternal[con]; // translater to Vire's weather internal
		}

		public int getCondition()
		{
			return condition;
		}

		public void setConditionString(String con)
		{
			conditionString = con;
		}

		public String getConditionString()
		{
			return conditionString;
		}
	}

	/**
	 * Fields are read in order. At the first missing or mistyped field the rest keep their
	 * defaults, and the object is still returned.
	 */
	public WeatherCurrentCondition parseCurrentConditionJSON(JSONObject jsonData)
	{
		WeatherCurrentCondition current = new WeatherCurrentCondition();

		try
		{
			current.condition.setConditionString(jsonData.getString("WeatherText"));
			current.setLink(jsonData.getString("MobileLink"));
			current.setLocation(jsonData.getString("LocalizedName"));
			current.setLocationKey(jsonData.getString("Key"));
			current.setGPSLocation(jsonData.getBoolean("GPSLocation"));

			// Runs after the text fields, so a bad icon number throws past the JSONException
			// handler, with those fields already set.
			current.condition.setCondition(jsonData.getInt("WeatherIcon"));

			JSONObject tmpO = jsonData.getJSONObject("Temperature");
			JSONObject tmpObj = tmpO.getJSONObject("Metric");
			// A missing "Imperial" block is let pass, as only "Metric" is read.
			tmpO.optJSONObject("Imperial");

			double val = tmpObj.getDouble("Value");

			// Only the metric value is used, and it is stored as Celsius.
			current.temperature.setTempCelsius(val);
		}
		catch(JSONException e)
		{
			Log.e("Vire WEATHER", " JSONException 2!");
		}
		return current;
	}

	/**
	 * Needs at least five entries in "DailyForecasts". With fewer, getJSONObject throws at the
	 * first missing index, and the remaining slots stay null.
	 */
	public WeatherForecast parse5DayForecastJSON(JSONObject jsonDataObject)
	{
		WeatherForecast forecast = new WeatherForecast();

		try
		{
			JSONArray jsonData = jsonDataObject.getJSONArray("DailyForecasts");

			forecast.setLocation(jsonDataObject.getString("LocalizedName"));
			forecast.setLocationKey(jsonDataObject.getString("Key"));
			forecast.setGPSLocation(jsonDataObject.getBoolean("GPSLocation"));

			for(int i = 0; i < WeatherForecast.days; i++)
			{
				JSONObject jData = jsonData.getJSONObject(i);

				WeatherForecastDay d = new WeatherForecastDay();

				d.setLink(jData.getString("MobileLink"));
				// getInt reads the epoch seconds as an int before widening it to long.
				d.setEpochDate(jData.getInt("EpochDate"));

				JSONObject tmpO = jData.getJSONObject("Day");
				d.day.setConditionString(tmpO.getString("IconPhrase"));
				d.day.setCondition(tmpO.getInt("Icon"));

				tmpO = jData.getJSONObject("Night");
				d.night.setConditionString(tmpO.getString("IconPhrase"));
				d.night.setCondition(tmpO.getInt("Icon"));

				tmpO = jData.getJSONObject("Temperature");

				JSONObject tmpObj = tmpO.getJSONObject("Minimum");
				double val = tmpObj.getDouble("Value");
				String unit = tmpObj.getString("Unit");
				// Only the exact unit "F" is treated as Fahrenheit. Any other unit string is
				// stored as Celsius.
				if(unit.equals("F"))
				{
					d.min.setTempFahrenheit(val);
				}
				else
				{
					d.min.setTempCelsius(val);
				}

				tmpObj = tmpO.getJSONObject("Maximum");
				val = tmpObj.getDouble("Value");
				unit = tmpObj.getString("Unit");
				if(unit.equals("F"))
				{
					d.max.setTempFahrenheit(val);
				}
				else
				{
					d.max.setTempCelsius(val);
				}

				// The slot is set only after the whole day parses, so a day that fails leaves its
				// slot null.
				forecast.forecast[i] = d;
			}

		}
		catch(JSONException e)
		{
			Log.e("Vire WEATHER", " JSONException 4!");
		}
		return forecast;
	}

}
