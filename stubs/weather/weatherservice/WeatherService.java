// Stand-in for the weather service: a small HTTP server on this machine that answers the current
// weather request (GET <address>?lat=..&lon=..&appid=..) with the observation of the station
// nearest the asked position, from the station observations it is given at start.
package weatherservice;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers from a loopback HTTP server that start opens and stop closes, picking the given station
 * with the smallest great-circle angle to the asked position and writing its fields as JSON.
 */
public class WeatherService {
    public static class Station {
        final double latitude;
        final double longitude;
        final int clouds;
        final double tempKelvin;
        final String description;
        final boolean rain;

        public Station(double latitude, double longitude, int clouds, double tempKelvin, String description, boolean rain) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.clouds = clouds;
            this.tempKelvin = tempKelvin;
            this.description = description;
            this.rain = rain;
        }
    }

    private final List<Station> stations;
    private HttpServer server;

    public WeatherService(List<Station> stations) {
        this.stations = stations;
    }

    /**
     * Starts on a free local port and gives the address to request.
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/data/2.5/weather", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            int status = 200;
            String body;
            try {
                // Unlike the real service, the appid key is never checked, so any key or none is
                // accepted.
                body = answer(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
            } catch (NullPointerException | NumberFormatException e) {
                status = 400;
                body = "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/data/2.5/weather";
    }

    public void stop() {
        server.stop(0);
    }

    private String answer(double latitude, double longitude) {
        Station nearest = null;
        double nearestAngle = Double.MAX_VALUE;
        for (Station s : stations) {
            double angle = Math.acos(Math.min(1, Math.sin(Math.toRadians(latitude)) * Math.sin(Math.toRadians(s.latitude))
                    + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(s.latitude))
                    * Math.cos(Math.toRadians(longitude - s.longitude))));
            if (angle < nearestAngle) {
                nearest = s;
                nearestAngle = angle;
            }
        }
        // Rain, when set, is always a fixed 0.5 for the last hour.
        return String.format(Locale.ROOT, "{\"coord\":{\"lon\":%.4f,\"lat\":%.4f},\"weather\":[{\"description\":\"%s\"}],"
                        + "\"main\":{\"temp\":%.2f},\"clouds\":{\"all\":%d}%s}",
                nearest.longitude, nearest.latitude, nearest.description, nearest.tempKelvin, nearest.clouds,
                nearest.rain ? ",\"rain\":{\"1h\":0.5}" : "");
    }
}
