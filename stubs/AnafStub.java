/*
 * Stand-in for the ANAF SPV web service (HTTPS with a client certificate), which can't be had
 * here. It serves listaMesaje, descarcare, cerere and the gateway's hangup for AnafClient, on the
 * messages, rights and request types of stubs/data.properties. TLS asks for the client
 * certificate; a request without one, or with one not in anaf-trust.p12 (the certificates
 * registered in SPV), is redirected to the gateway's login page. It prints one line per call and
 * is not part of the agent.
 */
package ro.jalsavik.spvagent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

final class AnafStub {

    private static final DateTimeFormatter CREATED = DateTimeFormatter.ofPattern("yyyyMMddHHmm");

    private final Properties data;
    private final Path keys;
    private final List<String> rights;
    private final List<String> tips;
    private final List<Certificate> registered = new ArrayList<>();
    private final LocalDateTime now = LocalDateTime.now();
    private long nextRequestId = 5000001;
    private HttpsServer server;

    AnafStub(final Properties data, final Path keys) {
        this.data = data;
        this.keys = keys;
        this.rights = Arrays.asList(data.getProperty("certificate.cui").split(","));
        this.tips = Arrays.asList(data.getProperty("anaf.tips").split(","));
    }

    void start(final int port) throws Exception {
        final KeyStore own = load("server.p12", "stubpass");
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(own, "stubpass".toCharArray());
        final KeyStore trust = load("anaf-trust.p12", "changeit");
        for (final String alias : Collections.list(trust.aliases())) {
            this.registered.add(trust.getCertificate(alias));
        }
        // TLS lets any client certificate through; the handler checks it against the registered
        // ones, as the gateway answers an unknown certificate with its login page.
        final TrustManager any = new X509TrustManager() {
            @Override
            public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
            }

            @Override
            public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), new TrustManager[] {any}, null);
        this.server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        this.server.setHttpsConfigurator(new HttpsConfigurator(tls) {
            @Override
            public void configure(final HttpsParameters params) {
                final SSLParameters p = getSSLContext().getDefaultSSLParameters();
                p.setWantClientAuth(true);
                params.setSSLParameters(p);
            }
        });
        this.server.createContext("/", this::handle);
        this.server.start();
    }

    int port() {
        return this.server.getAddress().getPort();
    }

    void stop() {
        this.server.stop(0);
    }

    private KeyStore load(final String file, final String password) throws Exception {
        final KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(this.keys.resolve(file))) {
            ks.load(in, password.toCharArray());
        }
        return ks;
    }

    private void handle(final HttpExchange ex) throws IOException {
        final String path = ex.getRequestURI().getPath();
        final Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        final X509Certificate cert = registeredPeer((HttpsExchange) ex);
        if (path.equals("/vdesk/hangup.php3")) {
            System.out.println("ANAF sesiune închisă");
            send(ex, 200, "text/html", "<html><body>Sesiune inchisa</body></html>".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/my.policy")) {
            System.out.println("ANAF pagina de autentificare");
            send(ex, 200, "text/html", "<html><body>Autentificare cu certificat</body></html>".getBytes(StandardCharsets.UTF_8));
        } else if (cert == null) {
            System.out.println("ANAF " + path + " → fără certificat înregistrat, redirect");
            ex.getResponseHeaders().set("Location", "/my.policy");
            send(ex, 302, "text/html", new byte[0]);
        } else if (path.endsWith("/listaMesaje")) {
            // Any integer for zile is taken here, and a missing one makes parseInt throw; the SPV
            // service itself accepts only 1 to 60 days.
            json(ex, path, listaMesaje(Integer.parseInt(q.get("zile")), q.get("cif"), cert));
        } else if (path.endsWith("/descarcare")) {
            final String[] m = message(q.get("id"));
            if (m == null || !this.rights.contains(m[0])) {
                json(ex, path, error("Nu aveti dreptul de descarcare a mesajului cu id=" + q.get("id"), "Descarcare mesaj"));
            } else {
                System.out.println("ANAF " + path + " id=" + q.get("id") + " → zip");
                send(ex, 200, "application/zip", zip(q.get("id"), m));
            }
        } else if (path.endsWith("/cerere")) {
            final Map<String, Object> answer;
            synchronized (this) {
                answer = !this.rights.contains(q.get("cui"))
                        ? error("Nu aveti drept de reprezentare pentru CUI " + q.get("cui"), "Cerere")
                        : !this.tips.contains(q.get("tip"))
                        ? error("Tip de cerere necunoscut: " + q.get("tip"), "Cerere")
                        : Map.of("id_solicitare", Long.toString(this.nextRequestId++));
            }
            json(ex, path, answer);
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    /** The presented client certificate when it is one of the registered ones, else null. */
    private X509Certificate registeredPeer(final HttpsExchange ex) {
        try {
            final Certificate c = ex.getSSLSession().getPeerCertificates()[0];
            return this.registered.contains(c) ? (X509Certificate) c : null;
        } catch (final SSLPeerUnverifiedException e) {
            return null;
        }
    }

    /** The messages of the certificate's CUIs (or of cif alone) created within the last zile days. */
    private Map<String, Object> listaMesaje(final int zile, final String cif, final X509Certificate cert) {
        final List<Object> list = new ArrayList<>();
        for (final String key : this.data.stringPropertyNames().stream().sorted().toList()) {
            final String id = key.substring(key.indexOf('.') + 1);
            final String[] m = key.startsWith("message.") ? message(id) : null;
            if (m == null || !this.rights.contains(m[0]) || (cif != null && !cif.equals(m[0]))
                    || Integer.parseInt(m[1]) >= zile) {
                continue;
            }
            final Map<String, Object> msg = new LinkedHashMap<>();
            msg.put("data_creare", this.now.minusDays(Integer.parseInt(m[1])).format(CREATED));
            msg.put("cif", m[0]);
            msg.put("id_solicitare", m[4].isEmpty() ? null : m[4]);
            msg.put("detalii", m[3]);
            msg.put("tip", m[2]);
            msg.put("id", id);
            list.add(msg);
        }
        if (list.isEmpty()) {
            return error("Nu exista mesaje in ultimele " + zile + " zile", "Lista Mesaje");
        }
        final Map<String, Object> out = new LinkedHashMap<>();
        out.put("mesaje", list);
        out.put("serial", cert.getSerialNumber().toString(16));
        out.put("cui", String.join(",", this.rights));
        out.put("titlu", "Lista Mesaje");
        return out;
    }

    /** cif, days ago, tip, detalii, id_solicitare of a message, or null for an unknown id. */
    private String[] message(final String id) {
        final String line = this.data.getProperty("message." + id);
        return line == null ? null : line.split(",", -1);
    }

    /** The message as SPV delivers it: a zip holding its XML. */
    private static byte[] zip(final String id, final String[] m) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(id + ".xml"));
            zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<mesaj id=\"" + id + "\" cif=\"" + m[0]
                    + "\" tip=\"" + m[2] + "\">" + m[3] + "</mesaj>\n").getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    private static Map<String, Object> error(final String eroare, final String titlu) {
        final Map<String, Object> out = new LinkedHashMap<>();
        out.put("eroare", eroare);
        out.put("titlu", titlu);
        return out;
    }

    private static Map<String, String> query(final String raw) {
        final Map<String, String> out = new LinkedHashMap<>();
        for (final String pair : raw == null ? new String[0] : raw.split("&")) {
            final int eq = pair.indexOf('=');
            out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void json(final HttpExchange ex, final String path, final Map<String, Object> body) throws IOException {
        System.out.println("ANAF " + path + " → " + (body.containsKey("eroare") ? "eroare: " + body.get("eroare") : "ok"));
        send(ex, 200, "application/json", Json.stringify(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(final HttpExchange ex, final int status, final String type, final byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** AnafStub [data.properties] [port] [keys folder of stubs/keys.sh]. */
    public static void main(final String[] args) throws Exception {
        final AnafStub stub = new AnafStub(MmvStub.data(Path.of(args.length > 0 ? args[0] : "stubs/data.properties")),
                Path.of(args.length > 2 ? args[2] : "target/stub-keys"));
        stub.start(args.length > 1 ? Integer.parseInt(args[1]) : 8443);
        System.out.println("ANAF stand-in pe https://localhost:" + stub.port() + "/SPVWS2/rest");
    }
}
