// Places and caller-address tables for the stand-in relay and IP locator (not a real geocoder or IP database).
package stubs.server;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Places {

    static final class Place {
        final String name, region, country, code, zone;
        final double lat, lng;

        Place(String[] f) {
            name = f[0];
            region = f[1];
            country = f[2];
            code = f[3];
            lat = Double.parseDouble(f[4]);
            lng = Double.parseDouble(f[5]);
            zone = f[6];
        }

        String formatted() {
            return name.equals(region) ? name + ", " + country : name + ", " + region + ", " + country;
        }
    }

    static final List<Place> ALL = new ArrayList<>();
    /** Caller address -> place. */
    static final Map<InetAddress, Place> BY_IP = new LinkedHashMap<>();

    private Places() {
    }

    static synchronized void load() throws IOException {
        if (!ALL.isEmpty()) return;
        String dir = System.getProperty("stubs.server.dir", "stubs/server");
        for (String[] f : rows(dir + "/places.tsv")) ALL.add(new Place(f));
        for (String[] f : rows(dir + "/ips.tsv")) {
            Place p = byName(f[1]);
            if (p != null) BY_IP.put(InetAddress.getByName(f[0]), p);
        }
    }

    private static List<String[]> rows(String file) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) out.add(line.split("\t"));
        }
        return out;
    }

    static Place byName(String name) {
        for (Place p : ALL) if (p.name.equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Great-circle distance in km. */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 2 * 6371 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    static Place nearest(double lat, double lng) {
        Place best = null;
        double bestD = Double.MAX_VALUE;
        for (Place p : ALL) {
            double d = distanceKm(lat, lng, p.lat, p.lng);
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    /** Forward search on the city name: prefix matches first, then names contained in or containing the text. */
    static List<Place> search(String text) {
        String q = fold(text);
        if (q.isEmpty()) return Collections.emptyList();
        List<Place> prefix = new ArrayList<>(), other = new ArrayList<>();
        for (Place p : ALL) {
            String n = fold(p.name);
            if (n.startsWith(q)) prefix.add(p);
            else if (n.contains(q) || q.startsWith(n + ",") || q.startsWith(n + " ")) other.add(p);
        }
        prefix.addAll(other);
        return prefix;
    }

    /** Lower case without accents: "São" matches "Sao". */
    private static String fold(String s) {
        return Normalizer.normalize(s.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }
}
