/*
 * Makes HTTPS GET calls to the ANAF REST base URL using the supplied SSLContext and turns the
 * answers into maps, request ids or downloaded files. Every operation goes through get, which
 * builds the query, applies the socket factory, timeouts and proxy, and maps login-page redirects,
 * HTTP errors, TLS failures and token errors to AgentException codes. listaMesaje, cerere and
 * descarcare then interpret the body. hangup closes the gateway session only if get has run at
 * least once. Cookies live in a CookieManager installed as the process-wide default handler, so
 * the gateway session carries across calls.
 */
package ro.jalsavik.spvagent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

final class AnafClient {

    /**
     * Fallback for a cerere body that is not valid JSON: it takes the digits after id_solicitare,
     * with quotes optional, so `id_solicitare: 123` gives "123".
     */
    private static final Pattern LENIENT_ID =
            Pattern.compile("id_solicitare\"?\\s*:\\s*\"?(\\d+)");
    /**
     * Lazily captures the error text up to a following titlu key or the closing brace at the end.
     * DOTALL lets the text span lines. For example `{"eroare":"CIF invalid","titlu":"x"}` gives
     * "CIF invalid".
     */
    private static final Pattern LENIENT_ERR =
            Pattern.compile("eroare\"?\\s*:\\s*\"?(.+?)\"?\\s*(?:,\\s*\"?titlu|}$)",
                    Pattern.DOTALL);

    private final String base;
    private final SSLSocketFactory factory;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final Proxy proxy;
    private final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

    /**
     * Set by get and checked by hangup, so a client that never made a request does not contact the
     * gateway.
     */
    private boolean used;

    AnafClient(final AgentConfig config, final SSLContext context) {
        this.base = config.anafBaseUrl;
        this.factory = context.getSocketFactory();
        // Converts seconds to milliseconds: the default 100 becomes 100000.
        this.connectTimeoutMs = config.connectTimeoutSeconds * 1000;
        this.readTimeoutMs = config.readTimeoutSeconds * 1000;
        this.proxy = config.proxyHost == null
                ? Proxy.NO_PROXY
                : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(config.proxyHost, config.proxyPort));
        // setDefault replaces the JVM-wide handler, so each new client takes over cookie handling.
        // HttpsURLConnection replays the gateway cookies through it on later calls.
        CookieHandler.setDefault(this.cookies);
    }

    /**
     * The LinkedHashMap keeps zile before cif in the URL. A null cif is left out here, and an
     * empty one is dropped by query().
     */
    Map<String, Object> listaMesaje(final int zile, final String cif) throws AgentException {
        final Map<String, String> query = new LinkedHashMap<>();
        query.put("zile", Integer.toString(zile));
        if (cif != null) {
            query.put("cif", cif);
        }
        final Map<String, Object> body = get("listaMesaje", query).json("listaMesaje");

        final String eroare = Json.str(body.get("eroare"));
        // An error is handled only when mesaje is absent. A "no messages" text, with or without
        // diacritics, is turned into an empty mesaje list and returned as a normal result; any
        // other text becomes anaf_error.
        if (eroare != null && !body.containsKey("mesaje")) {
            final String lower = eroare.toLowerCase(Locale.ROOT);
            if (lower.contains("nu exista mesaje") || lower.contains("nu există mesaje")) {
                body.put("mesaje", new ArrayList<>());
                return body;
            }
            throw new AgentException("anaf_error", "ANAF (listaMesaje): " + eroare);
        }
        return body;
    }

    Download descarcare(final String id) throws AgentException {
        final Response response = get("descarcare", Map.of("id", id));
        // A JSON answer here means ANAF sent an error object instead of a file, so its eroare
        // text, or a generic message, is thrown.
        if (response.contentType.contains("json")) {
            final String eroare = Json.str(response.json("descarcare").get("eroare"));
            throw new AgentException("anaf_error",
                    eroare != null ? eroare : "ANAF nu a livrat documentul.");
        }
        if (response.body.length == 0) {
            throw new AgentException("anaf_unexpected", "ANAF a trimis un document gol.");
        }
        // With no Content-Type header, the type is guessed from the first bytes of the body.
        final String type = response.contentType.isEmpty()
                ? sniff(response.body) : response.contentType;
        return new Download(response.body, type);
    }

    String cerere(final Map<String, String> params) throws AgentException {
        final Response response = get("cerere", params);
        final String text = new String(response.body, StandardCharsets.UTF_8).strip();

        final Map<String, Object> json;
        // When strict parsing throws IllegalArgumentException, the error pattern is tried before
        // the id pattern, so a malformed body that contains both still reports the error.
        try {
            json = Json.obj(Json.parse(text));
        } catch (final IllegalArgumentException e) {
            final Matcher err = LENIENT_ERR.matcher(text);
            if (err.find()) {
                throw new AgentException("anaf_error", err.group(1).strip());
            }
            final Matcher id = LENIENT_ID.matcher(text);
            if (id.find()) {
                return id.group(1);
            }
            throw new AgentException("anaf_unexpected",
                    "ANAF (cerere) a răspuns într-un format neașteptat: " + abbreviate(text));
        }

        // As in the lenient path, eroare takes precedence over id_solicitare.
        final String eroare = Json.str(json.get("eroare"));
        if (eroare != null) {
            throw new AgentException("anaf_error", eroare);
        }
        final String id = Json.str(json.get("id_solicitare"));
        if (id == null) {
            throw new AgentException("anaf_unexpected",
                    "ANAF (cerere) nu a întors id_solicitare: " + abbreviate(text));
        }
        return id;
    }

    /** Closes the session on the ANAF access gateway, if any request was made. */
    void hangup() {
        if (!this.used) {
            return;
        }
        try {
            final URI uri = URI.create(this.base);
            // Uses the same scheme, host and port as the base URL but a fixed path. A port of -1,
            // meaning none is given, makes URL use the scheme's default.
            final URL url = new URL(uri.getScheme(), uri.getHost(), uri.getPort(), "/vdesk/hangup.php3");
            final HttpsURLConnection connection = (HttpsURLConnection) url.openConnection(this.proxy);
            connection.setSSLSocketFactory(this.factory);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Redirects are not followed and the status is only read to complete the request. Any
            // Exception is swallowed, so closing the session cannot fail the caller.
            connection.setInstanceFollowRedirects(false);
            connection.getResponseCode();
            connection.disconnect();
        } catch (final Exception ignored) {
        }
    }

    private Response get(final String endpoint, final Map<String, String> params) throws AgentException {
        // Set before connecting, so even a failed attempt makes hangup try to close the session.
        this.used = true;
        final String url = this.base + "/" + endpoint + query(params);
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(url).openConnection(this.proxy);
            connection.setSSLSocketFactory(this.factory);
            connection.setConnectTimeout(this.connectTimeoutMs);
            connection.setReadTimeout(this.readTimeoutMs);
            // Redirects are followed so the final URL shows whether the gateway sent the request
            // to its login page.
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Accept", "application/json, application/pdf, application/zip, */*");
            connection.setRequestProperty("User-Agent", "MMV-SPV-Agent/1.0.0");

            final int status = connection.getResponseCode();
            // Read after getResponseCode, so this is the path after any redirects were followed.
            final String landedPath = connection.getURL().getPath().toLowerCase(Locale.ROOT);
            final String contentType = connection.getContentType() == null
                    ? ""
                    : connection.getContentType().toLowerCase(Locale.ROOT);
            // Error bodies come from getErrorStream, which may be null; read() turns that into an
            // empty array.
            final byte[] body = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());

            // A redirect to the gateway login page or an HTML answer means the certificate was rejected.
            if (landedPath.contains("/my.policy") || landedPath.contains("/vdesk/")
                    || contentType.contains("text/html")) {
                throw new AgentException("no_certificate",
                        "ANAF nu a acceptat certificatul (a răspuns cu pagina de autentificare). "
                                + "Verifică dacă certificatul de pe token este înregistrat în SPV "
                                + "și nu a expirat.");
            }
            if (status == 401 || status == 403) {
                throw new AgentException("no_certificate",
                        "ANAF a refuzat accesul (HTTP " + status + ") pentru certificatul de pe token.");
            }
            if (status >= 400) {
                throw new AgentException("anaf_http", "ANAF (" + endpoint + ") a răspuns cu HTTP " + status + ".");
            }
            return new Response(body, contentType);

        } catch (final AgentException e) {
            throw e;
        } catch (SSLException | SocketException e) {
            throw new AgentException("anaf_tls",
                    "Conexiunea TLS cu ANAF a eșuat (" + e.getMessage()
                            + "). Certificatul nu a fost acceptat sau tokenul a fost deconectat.", e);
        } catch (final IOException e) {
            // Walks to the deepest cause and stops if a cause points to itself. A message
            // containing "CKR_" hands the error to TokenKeyStore.classify instead of reporting
            // anaf_http.
            Throwable root = e;
            while (root.getCause() != null && root.getCause() != root) {
                root = root.getCause();
            }
            if (String.valueOf(root.getMessage()).toUpperCase(Locale.ROOT).contains("CKR_")) {
                throw TokenKeyStore.classify(e);
            }
            throw new AgentException("anaf_http", "Nu pot contacta ANAF (" + endpoint + "): " + e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Skips null or empty values and puts '?' before the first pair and '&' before the rest.
     * URLEncoder writes spaces in values as '+', which is replaced by %20. For example
     * {"zile":"60","cif":""} gives "?zile=60", and an empty map gives "".
     */
    private static String query(final Map<String, String> params) {
        final StringBuilder sb = new StringBuilder();
        for (final Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            sb.append(sb.length() == 0 ? '?' : '&')
                    .append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8))
                    .append('=')
                    .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return sb.toString();
    }

    /**
     * A null stream yields an empty array; otherwise try-with-resources closes the stream after it
     * is copied.
     */
    private static byte[] read(final InputStream stream) throws IOException {
        if (stream == null) {
            return new byte[0];
        }
        try (stream) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            stream.transferTo(out);
            return out.toByteArray();
        }
    }

    /**
     * A body starting with "%PDF" is treated as PDF and one starting with "PK" as zip; anything
     * else is application/octet-stream.
     */
    private static String sniff(final byte[] content) {
        if (content.length > 4 && content[0] == '%' && content[1] == 'P'
                && content[2] == 'D' && content[3] == 'F') {
            return "application/pdf";
        }
        if (content.length > 2 && content[0] == 'P' && content[1] == 'K') {
            return "application/zip";
        }
        return "application/octet-stream";
    }

    /**
     * Collapses runs of whitespace to single spaces and cuts the result to 200 characters plus
     * "…", so error messages stay on one short line.
     */
    private static String abbreviate(final String text) {
        final String collapsed = text.replaceAll("\\s+", " ");
        return collapsed.length() > 200 ? collapsed.substring(0, 200) + "…" : collapsed;
    }

    private record Response(byte[] body, String contentType) {

        /**
         * Valid JSON that is not an object, such as an array, is also reported as anaf_unexpected
         * through the IllegalArgumentException thrown below.
         */
        Map<String, Object> json(final String endpoint) throws AgentException {
            final String text = new String(this.body, StandardCharsets.UTF_8);
            try {
                final Object parsed = Json.parse(text.strip());
                if (parsed instanceof Map) {
                    return Json.obj(parsed);
                }
                throw new IllegalArgumentException("nu este obiect");
            } catch (final IllegalArgumentException e) {
                throw new AgentException("anaf_unexpected",
                        "ANAF (" + endpoint + ") a răspuns într-un format neașteptat: " + abbreviate(text));
            }
        }
    }

    record Download(byte[] content, String contentType) {

        /**
         * Tests substrings in the order pdf, zip, xml, so "application/pdf" gives "pdf" and an
         * unknown type gives "bin".
         */
        String extension() {
            if (this.contentType.contains("pdf")) {
                return "pdf";
            }
            if (this.contentType.contains("zip")) {
                return "zip";
            }
            if (this.contentType.contains("xml")) {
                return "xml";
            }
            return "bin";
        }
    }

    /**
     * Keeps the text before the first ';' and strips it: "application/pdf; charset=x" becomes
     * "application/pdf". A ';' at index 0 leaves the string whole.
     */
    static String bareType(final String contentType) {
        final int semicolon = contentType.indexOf(';');
        final String base = semicolon > 0 ? contentType.substring(0, semicolon) : contentType;
        return base.strip();
    }
}
