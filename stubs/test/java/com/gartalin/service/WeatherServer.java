/*
 * Stand-in for the weather web API that VireWeather and app.ui.LocationLookupThread call (geoposition search, current
 * conditions, 5-day forecast, city autocomplete, location by key), on 127.0.0.1 with com.sun.net.httpserver. It answers
 * from the cities of weather_cities.json (key, name, country, area, position, conditions now and for five days): the
 * nearest city to a position, the cities whose name starts with a text, a city by key, and its conditions stamped with
 * the time of the request. Every request path is kept (requests()).
 */
package com.gartalin.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Any request without an apikey parameter, with a path or city key it does not know, or with a
 * non-numeric position gets a 404 with a small JSON message, and the key's value is never checked.
 * Location, current-conditions and forecast paths take the city key from the last path segment
 * with ".json" removed. Day time and forecast dates use UTC seconds modulo a day, not the city's
 * local time. Fahrenheit is rounded to one decimal: 21.5 °C gives round(707)/10 = 70.7 °F.
 */
public class WeatherServer {
    private static final long DAY = 86400;
    private final HttpServer server;
    private final JSONArray cities;
    private final List<String> requests = new ArrayList<>();

    public WeatherServer() throws IOException, JSONException {
        try (InputStream in = WeatherServer.class.getClassLoader().getResourceAsStream("weather_cities.json")) {
            cities = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to put in the "weather_server_url" setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        synchronized (this) {
            requests.add(path);
        }
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String body = null;
        try {
            if (query.containsKey("apikey")) body = answer(path, query.getOrDefault("q", ""));
        } catch (JSONException | NumberFormatException e) {
            body = null;
        }
        byte[] bytes = (body == null ? "{\"Message\":\"not found\"}" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String path, String q) throws JSONException {
        if (path.equals("/locations/v1/cities/geoposition/search.json")) {
            String[] position = q.split(",");
            double lat = Double.parseDouble(position[0].trim()), lon = Double.parseDouble(position[1].trim());
            JSONObject nearest = null;
            double best = Double.MAX_VALUE;
            for (int i = 0; i < cities.length(); i++) {
                JSONObject c = cities.getJSONObject(i);
                double d = Math.pow(c.getDouble("lat") - lat, 2) + Math.pow((c.getDouble("lon") - lon) * Math.cos(Math.toRadians(lat)), 2);
                if (d < best) {
                    best = d;
                    nearest = c;
                }
            }
            return location(nearest).toString();
        }
        if (path.equals("/locations/v1/cities/autocomplete.json")) {
            JSONArray found = new JSONArray();
            for (int i = 0; i < cities.length() && !q.isEmpty(); i++) {
                JSONObject c = cities.getJSONObject(i);
                if (c.getString("name").toLowerCase(Locale.ROOT).startsWith(q.toLowerCase(Locale.ROOT))) found.put(location(c));
            }
            return found.toString();
        }
        String[] parts = path.split("/");
        JSONObject city = city(parts[parts.length - 1].replace(".json", ""));
        if (city == null) return null;
        long now = System.currentTimeMillis() / 1000;
        if (path.startsWith("/locations/v1/")) return location(city).toString();
        if (path.startsWith("/currentconditions/v1/")) {
            JSONArray c = city.getJSONArray("now");
            long local = now % DAY;
            return new JSONArray().put(new JSONObject().put("EpochTime", now).put("WeatherText", c.getString(2))
                    .put("WeatherIcon", c.getInt(1)).put("IsDayTime", local > 6 * 3600 && local < 18 * 3600)
                    .put("Temperature", temperature(c.getDouble(0)))
                    .put("MobileLink", link(city, "current-weather"))).toString();
        }
        if (path.startsWith("/forecasts/v1/daily/5day/")) {
            JSONArray days = new JSONArray();
            for (int i = 0; i < 5; i++) {
                JSONArray d = city.getJSONArray("days").getJSONArray(i);
                days.put(new JSONObject().put("EpochDate", now - now % DAY + i * DAY)
                        .put("Temperature", new JSONObject().put("Minimum", value(d.getDouble(0), "C")).put("Maximum", value(d.getDouble(1), "C")))
                        .put("Day", new JSONObject().put("Icon", d.getInt(2)).put("IconPhrase", d.getString(3)))
                        .put("Night", new JSONObject().put("Icon", d.getInt(4)).put("IconPhrase", d.getString(5)))
                        .put("MobileLink", link(city, "daily-weather-forecast?day=" + (i + 1))));
            }
            return new JSONObject().put("DailyForecasts", days).toString();
        }
        return null;
    }

    private JSONObject city(String key) throws JSONException {
        for (int i = 0; i < cities.length(); i++) {
            if (cities.getJSONObject(i).getString("key").equals(key)) return cities.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject location(JSONObject c) throws JSONException {
        return new JSONObject().put("Key", c.getString("key")).put("LocalizedName", c.getString("name"))
                .put("Country", new JSONObject().put("LocalizedName", c.getString("country")))
                .put("AdministrativeArea", new JSONObject().put("LocalizedName", c.getString("area")))
                .put("GeoPosition", new JSONObject().put("Latitude", c.getDouble("lat")).put("Longitude", c.getDouble("lon")));
    }

    private static JSONObject value(double v, String unit) throws JSONException {
        return new JSONObject().put("Value", v).put("Unit", unit);
    }

    private static JSONObject temperature(double celsius) throws JSONException {
        return new JSONObject().put("Metric", value(celsius, "C"))
                .put("Imperial", value(Math.round(celsius * 18 + 320) / 10.0, "F"));
    }

    private String link(JSONObject c, String page) throws JSONException {
        return baseUrl() + c.getString("name").toLowerCase(Locale.ROOT) + "/" + c.getString("key") + "/" + page;
    }
}
