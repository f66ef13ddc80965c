/*
 * Sends JSON GET and POST calls and multipart file uploads to the MMV API at a configured base
 * URL, authenticated with a bearer token. Each public call builds its request through request(),
 * which adds the shared timeout and headers, then passes it to send(). send() runs it on the one
 * HttpClient built in the constructor, parses the body as JSON and turns failures and non-2xx
 * statuses into AgentException codes. Redirects are never followed, so a 3xx answer ends up as an
 * error in send().
 */
package ro.jalsavik.spvagent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;

/**
 * Thin client of the MMV agent endpoints. Never touches the certificate or ANAF — it just moves
 * data between the token side and the MMV application.
 */
final class MmvClient {

    private final String base;
    private final String token;
    private final HttpClient http;

    /**
     * The client is built once per instance with a 30-second connect timeout and HTTP/1.1, and
     * every call reuses it.
     */
    MmvClient(AgentConfig cfg) {
        this.base = cfg.mmvApiUrl;
        this.token = cfg.mmvToken;
        HttpClient.Builder b = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .version(HttpClient.Version.HTTP_1_1)
                .followRedirects(HttpClient.Redirect.NEVER);
        // A proxy is set only when a host is configured, and proxyPort is read only in that case.
        if (cfg.proxyHost != null) {
            b.proxy(ProxySelector.of(new InetSocketAddress(cfg.proxyHost, cfg.proxyPort)));
        }
        this.http = b.build();
    }

    Map<String, Object> get(String endpoint) throws AgentException {
        return send(request(endpoint).GET().build(), endpoint);
    }

    /**
     * The body is serialised with Json.stringify and sent as UTF-8 with a JSON content type.
     */
    Map<String, Object> post(String endpoint, Object body) throws AgentException {
        HttpRequest req = request(endpoint)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(Json.stringify(body), StandardCharsets.UTF_8))
                .build();
        return send(req, endpoint);
    }

    /** Uploads a document (multipart/form-data), field name {@code file}. */
    Map<String, Object> upload(String endpoint, String filename, String mimeType, byte[] content) throws AgentException {
        // A fresh random boundary per upload, the UUID hex with its dashes removed, makes it
        // unlikely that the boundary also occurs inside the file bytes.
        String boundary = "----mmvspv" + UUID.randomUUID().toString().replace("-", "");
        // The buffer starts at the content size plus 512 bytes to leave room for the part headers
        // and the closing delimiter.
        ByteArrayOutputStream body = new ByteArrayOutputStream(content.length + 512);
        try {
            // Double quotes are stripped from the filename so it cannot end the quoted filename
            // parameter early. For example, a"b.pdf is sent as ab.pdf.
            String head = "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + filename.replace("\"", "") + "\"\r\n"
                    + "Content-Type: " + mimeType + "\r\n\r\n";
            body.write(head.getBytes(StandardCharsets.UTF_8));
            body.write(content);
            // The closing delimiter ends with "--", which marks the last part of the multipart
            // body.
            body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new AgentException("mmv_error", "Nu pot pregăti fișierul pentru MMV: " + e.getMessage(), e);
        }
        HttpRequest req = request(endpoint)
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))
                .build();
        return send(req, endpoint);
    }

    private HttpRequest.Builder request(String endpoint) {
        // The endpoint is appended to the base as a plain string, so callers pass paths that start
        // with a slash, such as /spv-agent/targets.
        return HttpRequest.newBuilder(URI.create(base + endpoint))
                .timeout(Duration.ofSeconds(120))
                .header("Accept", "application/json")
                .header("Authorization", "Bearer " + token)
                .header("User-Agent", "MMV-SPV-Agent/1.0.0");
    }

    /**
     * Network failures, interruption and statuses of 300 and above all raise AgentException. Only
     * a 2xx answer returns the parsed JSON object.
     */
    private Map<String, Object> send(HttpRequest req, String endpoint) throws AgentException {
        HttpResponse<String> res;
        try {
            res = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new AgentException("mmv_error",
                    "Nu pot contacta MMV (" + base + "): " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the exception is rethrown, so code further up
            // can still see the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new AgentException("mmv_error", "Apel MMV întrerupt.", e);
        }

        int status = res.statusCode();
        Map<String, Object> json;
        try {
            // A blank body skips parsing. A body that fails to parse is handled by the catch
            // below, so the status checks still run.
            json = res.body().isBlank() ? Json.obj(null) : Json.obj(Json.parse(res.body()));
        } catch (IllegalArgumentException e) {
            json = Json.obj(null); // non-JSON body — treated as empty
        }

        // 401 is checked before the generic branch so the user gets the instructions for replacing
        // the token instead of a bare status code.
        if (status == 401) {
            throw new AgentException("mmv_unauthorized",
                    "MMV a refuzat tokenul agentului (revocat sau greșit). Generează un token nou din MMV → Setări → "
                            + "Aplicație → Agent SPV și pune-l în agent.properties.");
        }
        // A 403 uses the same code as a 401 but names the endpoint and appends the server's
        // message field when one is present.
        if (status == 403) {
            String msg = Json.str(json.get("message"));
            throw new AgentException("mmv_unauthorized",
                    "MMV a refuzat accesul pe " + endpoint + (msg != null ? ": " + msg : "."));
        }
        // Any 3xx also lands here, because redirects are disabled in the constructor.
        if (status >= 300) {
            String msg = Json.str(json.get("message"));
            throw new AgentException("mmv_error",
                    "MMV (" + endpoint + ") a răspuns cu HTTP " + status + (msg != null ? ": " + msg : "."));
        }
        return json;
    }
}
