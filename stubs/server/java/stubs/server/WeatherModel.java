// Stand-in for the forecast service behind the weather relay: a small deterministic weather model
// (season, latitude, local solar hour, hashed noise), not the real service and not real weather.
package stubs.server;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class WeatherModel {

    private static final double SUN_HORIZON = Math.sin(Math.toRadians(-0.833));
    private static final long NEW_MOON = 947182440L; // 2000-01-06 18:14 UTC
    private final double lat, lng;
    private final long seed;
    private final ZoneId zone;
    private final String zoneName;

    WeatherModel(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
        this.seed = Math.round(lat * 100) * 73856093L ^ Math.round(lng * 100) * 19349663L;
        Places.Place p = Places.nearest(lat, lng);
        if (p != null && Places.distanceKm(lat, lng, p.lat, p.lng) <= 300) {
            zoneName = p.zone;
        } else {
            int n = (int) Math.round(Math.max(-12, Math.min(12, lng / 15)));
            zoneName = n == 0 ? "Etc/GMT" : "Etc/GMT" + (n > 0 ? "-" : "+") + Math.abs(n);
        }
        zone = ZoneId.of(zoneName);
    }

    /** Forecast JSON: now with 48 hours and 8 days, or (timeMachine) the local day holding t. */
    String forecast(long t, boolean timeMachine) {
        LocalDate today = Instant.ofEpochSecond(t).atZone(zone).toLocalDate();
        long start = timeMachine ? dayStart(today) : t / 3600 * 3600;
        List<Object> hours = new ArrayList<>();
        List<Pt> hourPts = new ArrayList<>();
        for (int i = 0; i < (timeMachine ? 24 : 48); i++) {
            Pt p = new Pt(start + i * 3600L);
            hourPts.add(p);
            hours.add(p.toMap());
        }
        List<Object> days = new ArrayList<>();
        List<String> dayIcons = new ArrayList<>();
        for (int d = 0; d < (timeMachine ? 1 : 8); d++) {
            Map<String, Object> day = day(today.plusDays(d));
            days.add(day);
            dayIcons.add((String) day.get("icon"));
        }
        double offset = zone.getRules().getOffset(Instant.ofEpochSecond(t)).getTotalSeconds() / 3600.0;
        List<String> hourIcons = new ArrayList<>();
        for (Pt p : hourPts) hourIcons.add(p.icon);
        String hourIcon = mostCommon(hourIcons), dayIcon = mostCommon(dayIcons);
        return Json.write(Json.obj("latitude", lat, "longitude", lng, "timezone", zoneName, "offset", offset,
                "currently", new Pt(t).toMap(),
                "hourly", Json.obj("summary", words(hourIcon, 0.5, 0.05) + (timeMachine ? " throughout the day." : " for the next 48 hours."),
                        "icon", hourIcon, "data", hours),
                "daily", Json.obj("summary", words(dayIcon, 0.5, 0.05) + (timeMachine ? " today." : " this week."),
                        "icon", dayIcon, "data", days)));
    }

    private long dayStart(LocalDate date) {
        return date.atStartOfDay(zone).toEpochSecond();
    }

    private Map<String, Object> day(LocalDate date) {
        long ds = dayStart(date);
        Pt min = null, max = null, amin = null, amax = null, wettest = null;
        double cloud = 0, hum = 0, dew = 0, pres = 0, wind = 0, vis = 0, ozone = 0, intensity = 0, prob = 0;
        int uv = 0, windy = 0;
        for (int i = 0; i < 24; i++) {
            Pt p = new Pt(ds + i * 3600L);
            if (min == null || p.tempC < min.tempC) min = p;
            if (max == null || p.tempC > max.tempC) max = p;
            if (amin == null || p.appC < amin.appC) amin = p;
            if (amax == null || p.appC > amax.appC) amax = p;
            if (wettest == null || p.intensity > wettest.intensity) wettest = p;
            cloud += p.cloud / 24;
            hum += p.hum / 24;
            dew += p.dewC / 24;
            pres += p.pressure / 24;
            wind += p.wind / 24;
            vis += p.vis / 24;
            ozone += p.ozone / 24;
            intensity += p.intensity / 24;
            prob = Math.max(prob, p.prob);
            uv = Math.max(uv, p.uv);
            if ("wind".equals(p.icon)) windy++;
        }
        String icon;
        if (prob >= 0.5 && wettest.intensity >= 0.005) icon = wettest.precipIcon();
        else if (windy >= 6) icon = "wind";
        else icon = cloud >= 0.75 ? "cloudy" : cloud >= 0.3 ? "partly-cloudy-day" : "clear-day";
        // Sunrise and sunset from the solar declination and the hour angle, clamped for polar day/night.
        int doy = date.getDayOfYear();
        double decl = declination(doy), phi = Math.toRadians(lat);
        double cosW = (SUN_HORIZON - Math.sin(phi) * Math.sin(decl)) / (Math.cos(phi) * Math.cos(decl));
        double w = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosW))));
        double b = 2 * Math.PI * (doy - 81) / 364.0;
        double eotMin = 9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b);
        double noon = date.toEpochDay() * 86400.0 + (12 - lng / 15 - eotMin / 60) * 3600;
        double phase = ((ds + 43200 - NEW_MOON) / (29.530588853 * 86400)) % 1;
        return Json.obj("time", ds, "summary", words(icon, cloud, wettest.intensity) + " throughout the day.", "icon", icon,
                "sunriseTime", Math.round(noon - w * 240), "sunsetTime", Math.round(noon + w * 240),
                "moonPhase", r(phase < 0 ? phase + 1 : phase, 2),
                "precipIntensity", r(intensity, 4), "precipIntensityMax", r(wettest.intensity, 4),
                "precipIntensityMaxTime", wettest.t, "precipProbability", r(prob, 2),
                "precipType", prob > 0 ? wettest.precipType() : null,
                "temperatureMin", f(min.tempC), "temperatureMinTime", min.t,
                "temperatureMax", f(max.tempC), "temperatureMaxTime", max.t,
                "apparentTemperatureMin", f(amin.appC), "apparentTemperatureMinTime", amin.t,
                "apparentTemperatureMax", f(amax.appC), "apparentTemperatureMaxTime", amax.t,
                "dewPoint", f(dew), "humidity", r(hum, 2), "pressure", r(pres, 1), "windSpeed", r(wind, 2),
                "windBearing", new Pt(ds + 12 * 3600).bearing, "cloudCover", r(cloud, 2), "uvIndex", uv,
                "visibility", r(vis, 2), "ozone", r(ozone, 1));
    }

    private static double declination(int doy) {
        return Math.toRadians(-23.44 * Math.cos(2 * Math.PI * (doy + 10) / 365.0));
    }

    /** One hour's (or one moment's) weather. */
    private final class Pt {
        final long t;
        final double tempC, appC, dewC, hum, pressure, wind, cloud, prob, intensity, vis, ozone;
        final int bearing, uv;
        final String icon;

        Pt(long t) {
            this.t = t;
            double solar = t / 3600.0 + lng / 15;
            long dayNum = (long) Math.floor(solar / 24);
            double hour = solar - dayNum * 24;
            int doy = LocalDate.ofEpochDay(dayNum).getDayOfYear();
            double decl = declination(doy), phi = Math.toRadians(lat);
            double sinElev = Math.sin(phi) * Math.sin(decl)
                    + Math.cos(phi) * Math.cos(decl) * Math.cos(Math.toRadians(15 * (hour - 12)));
            cloud = r(clamp(0.55 * noise(1, t / 86400.0) + 0.65 * noise(2, t / 21600.0) - 0.15, 0, 1), 2);
            prob = r(clamp((cloud - 0.5) * 2.2, 0, 1), 2);
            intensity = prob < 0.2 ? 0 : r(0.12 * (prob - 0.2) * (0.4 + noise(3, t / 10800.0)), 4);
            double mean = 28 - 0.45 * Math.max(0, Math.abs(lat) - 10);
            double season = 0.18 * Math.abs(lat) * Math.signum(lat) * Math.cos(2 * Math.PI * (doy - 200) / 365.0);
            double diurnal = Math.cos(2 * Math.PI * (hour - 15) / 24);
            double noonSun = Math.cos(phi - decl); // the daily swing grows with the noon sun and shrinks under cloud
            tempC = mean + season + 6 * (noise(4, t / 86400.0) - 0.5)
                    + (1.5 + 4.5 * (1 - cloud)) * (0.5 + 0.5 * noonSun) * diurnal - 2 * prob;
            hum = r(clamp(0.5 + 0.3 * cloud + 0.15 * prob - 0.12 * diurnal, 0.15, 1), 2);
            double g = Math.log(hum) + 17.62 * tempC / (243.12 + tempC); // Magnus formula
            dewC = 243.12 * g / (17.62 - g);
            wind = r(1 + 20 * Math.pow(noise(5, t / 21600.0), 1.5) + 8 * prob, 2);
            bearing = (int) (360 * noise(6, t / 43200.0)) % 360;
            pressure = r(1003 + 20 * noise(7, t / 172800.0) - 8 * prob, 1);
            double tf = tempC * 9 / 5 + 32, v = Math.pow(wind, 0.16), appF = tf;
            if (tf <= 50 && wind > 3) appF = 35.74 + 0.6215 * tf - 35.75 * v + 0.4275 * tf * v; // wind chill
            else if (tf >= 80) appF = 0.5 * (tf + 61 + (tf - 68) * 1.2 + hum * 100 * 0.094); // simple heat index
            appC = (appF - 32) * 5 / 9;
            uv = sinElev > 0 ? (int) Math.round(12 * Math.pow(sinElev, 2.5) * (1 - 0.7 * cloud)) : 0;
            boolean fog = hum >= 0.85 && wind < 6 && prob < 0.5;
            vis = fog ? 0.6 : r(10 * (1 - 0.6 * prob), 2);
            ozone = r(280 + 60 * noise(8, t / 86400.0), 1);
            boolean day = sinElev > SUN_HORIZON;
            if (prob >= 0.5 && intensity >= 0.005) icon = precipIcon();
            else if (fog) icon = "fog";
            else if (wind >= 20) icon = "wind";
            else if (cloud >= 0.75) icon = "cloudy";
            else if (cloud >= 0.3) icon = day ? "partly-cloudy-day" : "partly-cloudy-night";
            else icon = day ? "clear-day" : "clear-night";
        }

        String precipType() {
            return tempC <= 1 ? "snow" : "rain";
        }

        String precipIcon() {
            return tempC > 1 ? "rain" : tempC > -1 ? "sleet" : "snow";
        }

        Map<String, Object> toMap() {
            return Json.obj("time", t, "summary", words(icon, cloud, intensity), "icon", icon,
                    "precipIntensity", intensity, "precipProbability", prob, "precipType", prob > 0 ? precipType() : null,
                    "temperature", f(tempC), "apparentTemperature", f(appC), "dewPoint", f(dewC), "humidity", hum,
                    "pressure", pressure, "windSpeed", wind, "windBearing", bearing, "cloudCover", cloud,
                    "uvIndex", uv, "visibility", vis, "ozone", ozone);
        }
    }

    private static String words(String icon, double cloud, double intensity) {
        switch (icon) {
            case "rain": return intensity < 0.02 ? "Drizzle" : intensity < 0.1 ? "Light Rain" : "Rain";
            case "snow": return intensity < 0.05 ? "Light Snow" : "Snow";
            case "sleet": return "Sleet";
            case "fog": return "Foggy";
            case "wind": return "Windy";
            case "cloudy": return "Overcast";
            case "partly-cloudy-day":
            case "partly-cloudy-night": return cloud >= 0.6 ? "Mostly Cloudy" : "Partly Cloudy";
            default: return "Clear";
        }
    }

    private static String mostCommon(List<String> items) {
        Map<String, Integer> counts = new HashMap<>();
        String best = items.get(0);
        for (String s : items) {
            counts.merge(s, 1, Integer::sum);
            if (counts.get(s) > counts.get(best)) best = s;
        }
        return best;
    }

    /** Smooth value noise in [0,1) from hash(place, salt, step). */
    private double noise(int salt, double x) {
        long i = (long) Math.floor(x);
        double f = x - i, s = f * f * (3 - 2 * f);
        return hash(salt, i) * (1 - s) + hash(salt, i + 1) * s;
    }

    private double hash(int salt, long i) {
        long z = seed + salt * 0x9E3779B97F4A7C15L + i * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return ((z ^ (z >>> 31)) >>> 11) / (double) (1L << 53);
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static double r(double v, int digits) {
        double m = Math.pow(10, digits);
        return Math.round(v * m) / m;
    }

    /** Celsius to Fahrenheit, two decimals. */
    private static double f(double c) {
        return r(c * 9 / 5 + 32, 2);
    }
}
