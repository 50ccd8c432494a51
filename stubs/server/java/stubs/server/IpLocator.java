// Stand-in for the IP locator (https://ipfind.co/me?auth=<key>), not the real service: answers the
// caller's place from stubs/server/ips.tsv joined with places.tsv, for keys the stand-in relay issued.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class IpLocator implements HttpHandler {

    private static final Set<String> KEYS = ConcurrentHashMap.newKeySet();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A new key (32 hex digits) that this locator accepts from now on. */
    static String issueKey() {
        String key = String.format("%032x", new BigInteger(128, RANDOM));
        KEYS.add(key);
        return key;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String key = Relay.query(ex.getRequestURI().getRawQuery()).get("auth");
        if (key == null || !KEYS.contains(key)) {
            Relay.send(ex, 401, "application/json", Json.write(Json.obj("error", "Invalid or missing auth key", "status", 401)));
            return;
        }
        java.net.InetAddress caller = ex.getRemoteAddress().getAddress();
        Places.Place p = Places.BY_IP.get(caller);
        if (p == null) {
            Relay.send(ex, 404, "application/json", Json.write(Json.obj("error", "Address not found", "status", 404)));
            return;
        }
        Relay.send(ex, 200, "application/json", Json.write(Json.obj("ip_address", caller.getHostAddress(),
                "country", p.country, "country_code", p.code, "city", p.name, "region", p.region,
                "latitude", p.lat, "longitude", p.lng, "timezone", p.zone)));
    }
}
