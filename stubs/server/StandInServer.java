/*
 * Stand-in for the app's API, report and public-probe servers, which can't be had here: one small
 * HTTP server on loopback, on the ports the app's settings name. It answers the speed-test probe,
 * the public HTTP and HTTPS probes (HTTPS with the build's self-signed certificate for localhost,
 * which the test JVM trusts as the OS trusts a public one), issues handshake challenges, enrols a device
 * only when the signature over the signing string verifies with the report's public key and the
 * challenge is one it issued, and keeps the reports uploaded to it. Each part can be left off, so
 * that a run can produce each failure without touching the app.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import okhttp3.HttpUrl;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import unnamed.DeviceIntegrity;
import unnamed.ProbeConfig;

public final class StandInServer {
    /** The parts that answer; one left off gives the failure a client sees when it is down. */
    public boolean primaryHosts = true;
    public boolean fallbackHosts = true;
    public boolean publicHttp = true;
    public boolean publicHttps = true;
    public boolean challenges = true;
    public boolean enrolment = true;
    /** Every API call but the probe answers 500. */
    public boolean failing = false;

    /** An uploaded report: its type and time, and the zip. */
    public static final class Report {
        public final String type;
        public final String time;
        public final byte[] zip;

        Report(String type, String time, byte[] zip) {
            this.type = type;
            this.time = time;
            this.zip = zip;
        }
    }

    public final List<Report> reports = new CopyOnWriteArrayList<>();
    /** Why enrolments were refused, one line each. */
    public final List<String> refusals = new CopyOnWriteArrayList<>();
    private final Set<String> issued = ConcurrentHashMap.newKeySet();
    private final List<HttpServer> servers = new ArrayList<>();
    private final List<ServerSocket> sockets = new ArrayList<>();
    private final List<Thread> acceptors = new ArrayList<>();

    /** Listens on the ports of the settings' URLs; the parts left off are not listened for. */
    public void start(ProbeConfig config) throws Exception {
        if (primaryHosts) {
            for (String host : config.hosts) api(host);
        }
        if (fallbackHosts) {
            for (String host : config.fallbackHosts) api(host);
        }
        if (publicHttp) {
            listen(HttpUrl.get(config.publicHttpUrl)).createContext("/", exchange -> reply(exchange, 204, ""));
        }
        if (publicHttps) {
            httpsProbe(HttpUrl.get(config.publicHttpsUrl).port());
        }
        listen(HttpUrl.get(config.reportUrl)).createContext("/", exchange -> {
            HttpUrl url = HttpUrl.get("http://localhost" + exchange.getRequestURI());
            reports.add(new Report(url.queryParameter("type"), url.queryParameter("time"), exchange.getRequestBody().readAllBytes()));
            reply(exchange, 200, "{\"stored\":true}");
        });
        for (HttpServer server : servers) server.start();
    }

    public void stop() {
        for (HttpServer server : servers) server.stop(0);
        servers.clear();
        for (ServerSocket socket : sockets) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        sockets.clear();
        // a socket closed during accept() is freed only when that thread leaves it
        for (Thread acceptor : acceptors) {
            try {
                acceptor.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        acceptors.clear();
    }

    /**
     * The public HTTPS probe: answers every request with 204 over TLS. (A plain TLS socket rather
     * than HttpsServer, whose engine handling stalls with the Conscrypt provider the host runs.)
     */
    private void httpsProbe(int port) throws Exception {
        ServerSocket socket = tls().getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        sockets.add(socket);
        Thread thread = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    client.setSoTimeout(5000);
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                        // request head read
                    }
                    client.getOutputStream().write("HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                } catch (IOException e) {
                    // closed, or the client went away
                }
            }
        }, "stand-in-https");
        acceptors.add(thread);
        thread.setDaemon(true);
        thread.start();
    }

    private void api(String host) throws IOException {
        HttpServer server = listen(HttpUrl.get(host));
        server.createContext("/api/ping", exchange -> reply(exchange, 200, "pong"));
        server.createContext("/api/sec/challenge", exchange -> {
            if (failing) {
                reply(exchange, 500, "server error");
            } else if (!challenges) {
                reply(exchange, 404, "no challenge");
            } else {
                byte[] random = new byte[16];
                new SecureRandom().nextBytes(random);
                String challenge = Base64.getEncoder().encodeToString(random);
                issued.add(challenge);
                reply(exchange, 200, "{\"challenge\":\"" + challenge + "\"}");
            }
        });
        server.createContext("/api/sec/enroll", exchange -> {
            if (failing) {
                reply(exchange, 500, "server error");
                return;
            }
            String refusal = enrolment ? verify(exchange, host) : "enrolment refused";
            if (refusal == null) {
                reply(exchange, 200, "{\"enrolled\":true}");
            } else {
                refusals.add(refusal);
                reply(exchange, 403, refusal);
            }
        });
    }

    /** Null when the enrolment verifies, else why not. */
    private String verify(HttpExchange exchange, String host) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            JSONObject report = new JSONObject(new String(body, StandardCharsets.UTF_8));
            String pem = report.getString("pubkey").replaceAll("-----[A-Z ]+-----|\\s", "");
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem)));
            String signing = DeviceIntegrity.buildSigningString("POST", HttpUrl.get(host + exchange.getRequestURI()), body,
                    Long.parseLong(exchange.getRequestHeaders().getFirst("X-Timestamp")),
                    exchange.getRequestHeaders().getFirst("X-Nonce"));
            Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
            verifier.initVerify(key);
            verifier.update(signing.getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.getDecoder().decode(exchange.getRequestHeaders().getFirst("X-Signature")))) {
                return "bad signature";
            }
            if (!issued.remove(report.getJSONObject("attestation").optString("challenge"))) {
                return "unknown challenge";
            }
            return null;
        } catch (Exception e) {
            return "bad enrolment: " + e;
        }
    }

    /** TLS with the identity in the keystore the system property standin.tls.keystore names (made by the build). */
    private static SSLContext tls() throws Exception {
        char[] password = "standin".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.tls.keystore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private HttpServer listen(HttpUrl url) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), url.port()), 0);
        servers.add(server);
        return server;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (status != 204) out.write(bytes);
        }
    }
}
