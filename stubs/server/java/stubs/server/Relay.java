// Stand-in for the weather relay server (http://relay.weather.example/api.php), not the real service:
// decodes the app's Base64 param and answers API keys, forecasts (WeatherModel) and geocoding (Places).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Relay implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String body;
        try {
            body = answer(query(ex.getRequestURI().getRawQuery()).get("param"));
        } catch (RuntimeException e) {
            body = null;
        }
        if (body == null) send(ex, 400, "text/plain", "Bad request");
        else send(ex, 200, body.startsWith("{") ? "application/json" : "text/plain", body);
    }

    /** The answer to one encoded relay request, or null when it is not understood. */
    static String answer(String param) {
        if (param == null) return null;
        String decoded = new String(Base64.getUrlDecoder().decode(param), StandardCharsets.UTF_8);
        int at = decoded.indexOf("&request=");
        if (at < 0) return null;
        Map<String, String> head = query(decoded.substring(0, at));
        String request = decoded.substring(at + "&request=".length());
        String type = head.get("type");
        if ("1".equals(type)) return IpLocator.issueKey();
        if ("2".equals(type) || "5".equals(type)) {
            String[] args = request.replaceFirst("\\?.*", "").replaceFirst(".*/", "").split(",");
            double lat = Double.parseDouble(args[0]), lng = Double.parseDouble(args[1]);
            if ("2".equals(type)) return new WeatherModel(lat, lng).forecast(System.currentTimeMillis() / 1000, false);
            long time = Long.parseLong(args[2]);
            return new WeatherModel(lat, lng).forecast(time > 100000000000L ? time / 1000 : time, true);
        }
        if ("4".equals(type)) {
            int q = request.indexOf('?');
            Map<String, String> args = query(q < 0 ? "" : request.substring(q + 1));
            List<Places.Place> found;
            if (args.containsKey("latlng")) {
                String[] ll = args.get("latlng").split(",");
                found = Collections.singletonList(Places.nearest(Double.parseDouble(ll[0]), Double.parseDouble(ll[1])));
            } else if (args.containsKey("address")) {
                found = Places.search(args.get("address"));
            } else {
                return null;
            }
            return geocode(found);
        }
        return null;
    }

    private static String geocode(List<Places.Place> places) {
        List<Object> results = new ArrayList<>();
        for (Places.Place p : places) {
            List<String> cityTypes = Arrays.asList("locality", "political");
            results.add(Json.obj("formatted_address", p.formatted(),
                    "address_components", Arrays.asList(
                            Json.obj("long_name", p.name, "short_name", p.name, "types", cityTypes),
                            Json.obj("long_name", p.region, "short_name", p.region,
                                    "types", Arrays.asList("administrative_area_level_1", "political")),
                            Json.obj("long_name", p.country, "short_name", p.code, "types", Arrays.asList("country", "political"))),
                    "geometry", Json.obj("location", Json.obj("lat", p.lat, "lng", p.lng), "location_type", "APPROXIMATE"),
                    "place_id", "stub-" + p.code + "-" + p.name.replace(' ', '-'), "types", cityTypes));
        }
        return Json.write(Json.obj("results", results, "status", results.isEmpty() ? "ZERO_RESULTS" : "OK"));
    }

    /** key=value pairs split on '&', values URL-decoded. */
    static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            try {
                out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                out.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return out;
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
