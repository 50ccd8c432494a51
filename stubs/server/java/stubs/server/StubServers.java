// Starts the stand-ins for the outside servers the app calls (weather relay and IP locator), in-process:
// plain HTTP on 127.0.0.1:80 and a TLS front on 127.0.0.1:443 that relays bytes to it. Not the real services.
package stubs.server;

import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServers {

    private static final String STARTED = "stubs.server.started";
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private static boolean started;

    private StubServers() {
    }

    /** Starts both servers once per JVM (daemon threads); later calls do nothing. */
    public static synchronized void start() {
        if (started || System.getProperty(STARTED) != null) return;
        started = true;
        System.setProperty(STARTED, "true");
        try {
            Places.load();
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
            http.createContext("/api.php", new Relay());
            http.createContext("/me", new IpLocator());
            http.setExecutor(POOL);
            // The dispatcher thread takes its daemon flag from the thread that starts the server.
            Thread starter = new Thread(http::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            startTls(loopback);
        } catch (BindException e) {
            System.err.println("stubs.server: cannot bind (taken by servers already up, or not permitted): " + e);
        } catch (Exception e) {
            throw new IllegalStateException("stubs.server: cannot start", e);
        }
    }

    private static void startTls(InetAddress loopback) throws Exception {
        String path = System.getProperty("stubs.tls.keystore", "target/tls/server.p12");
        char[] password = System.getProperty("stubs.tls.password", "changeit").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            store.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        ServerSocket server = context.getServerSocketFactory().createServerSocket(443, 50, loopback);
        POOL.execute(() -> {
            while (true) {
                try {
                    Socket tls = server.accept();
                    POOL.execute(() -> relay(tls, loopback));
                } catch (IOException e) {
                    System.err.println("stubs.server: TLS accept failed: " + e);
                }
            }
        });
    }

    /** Pipes one TLS connection to the plain server, from the caller's own loopback address when it has one. */
    private static void relay(Socket tls, InetAddress loopback) {
        Socket plain = new Socket();
        try {
            InetAddress from = tls.getInetAddress();
            if (from instanceof Inet4Address && from.isLoopbackAddress()) plain.bind(new InetSocketAddress(from, 0));
            plain.connect(new InetSocketAddress(loopback, 80));
            POOL.execute(() -> copy(tls, plain, true));
            copy(plain, tls, false);
        } catch (IOException e) {
            close(tls, plain);
        }
    }

    private static void copy(Socket from, Socket to, boolean halfClose) {
        byte[] buf = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buf)) >= 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
            if (halfClose) {
                to.shutdownOutput();
                return;
            }
        } catch (IOException e) {
            // the peer went away: close both ends below
        }
        close(from, to);
    }

    private static void close(Socket a, Socket b) {
        try {
            a.close();
        } catch (IOException ignored) {
        }
        try {
            b.close();
        } catch (IOException ignored) {
        }
    }
}
