/*
 * Stand-in for the MMV application's agent API, which can't be had here. It serves the
 * /spv-agent endpoints that MmvClient and SyncRunner call, on the companies, pending downloads
 * and pending requests of stubs/data.properties, keeps what the agent sends in memory, saves
 * uploaded documents in an output folder and prints one line per call. It is not part of the
 * agent.
 */
package ro.jalsavik.spvagent;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

final class MmvStub {

    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final Properties data;
    private final Path outDir;
    private final Duration listInterval;
    /** Company name by CUI, from the company.CUI keys. */
    final Map<String, String> companies = new TreeMap<>();
    /** Imported messages by SPV id, each with the MMV message_id it was given. */
    final Map<String, Map<String, Object>> messages = new LinkedHashMap<>();
    final List<Map<String, Object>> downloads = new ArrayList<>();
    final Map<Long, String> failedDownloads = new LinkedHashMap<>();
    final List<Map<String, Object>> requests = new ArrayList<>();
    final Map<Long, Map<String, Object>> requestResults = new LinkedHashMap<>();
    final List<Map<String, Object>> reports = new ArrayList<>();
    private Instant lastImport;
    private long nextMessageId = 1;
    private HttpServer server;

    MmvStub(final Properties data, final Path outDir) {
        this.data = data;
        this.outDir = outDir;
        this.listInterval = Duration.ofMinutes(Long.parseLong(data.getProperty("mmv.list_interval_minutes", "60")));
        for (final String key : data.stringPropertyNames().stream().sorted().toList()) {
            if (key.startsWith("company.")) {
                this.companies.put(key.substring("company.".length()), data.getProperty(key));
            } else if (key.startsWith("download.")) {
                queueDownload(key.substring("download.".length()), data.getProperty(key));
            } else if (key.startsWith("request.")) {
                final String[] f = data.getProperty(key).split(",", -1);
                final Map<String, Object> r = new LinkedHashMap<>();
                r.put("id", Long.parseLong(key.substring("request.".length())));
                r.put("tip", f[0]);
                r.put("cui", f[1]);
                r.put("an", f[2]);
                r.put("luna", f[3]);
                r.put("numar_inregistrare", f[4]);
                this.requests.add(r);
            }
        }
        for (final Map<String, Object> r : this.requests) {
            r.put("company_name", this.companies.get(r.get("cui")));
        }
    }

    /** Reads the stubs' shared data file. */
    static Properties data(final Path file) throws IOException {
        final Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(in);
        }
        return p;
    }

    void start(final int port) throws IOException {
        Files.createDirectories(this.outDir);
        this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        this.server.createContext("/api/spv-agent/", this::handle);
        this.server.start();
    }

    int port() {
        return this.server.getAddress().getPort();
    }

    void stop() {
        this.server.stop(0);
    }

    private void handle(final HttpExchange ex) throws IOException {
        final String method = ex.getRequestMethod();
        final String path = ex.getRequestURI().getPath().substring("/api".length());
        final byte[] body = ex.getRequestBody().readAllBytes();
        Object answer;
        int status = 200;
        if (!("Bearer " + this.data.getProperty("mmv.token")).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            answer = Map.of("message", "Unauthenticated.");
        } else {
            synchronized (this) {
                answer = route(method, path, body, String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
            }
            if (answer == null) {
                status = 404;
                answer = Map.of("message", "Nu există: " + method + " " + path);
            }
        }
        System.out.println("MMV " + method + " " + path + " → " + status);
        final byte[] out = Json.stringify(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private Object route(final String method, final String path, final byte[] body, final String type) throws IOException {
        final String[] p = path.split("/");
        if (method.equals("GET") && path.equals("/spv-agent/targets")) {
            return targets();
        }
        if (method.equals("GET") && path.equals("/spv-agent/downloads")) {
            return Map.of("downloads", this.downloads);
        }
        if (method.equals("GET") && path.equals("/spv-agent/requests/pending")) {
            return Map.of("requests", this.requests);
        }
        if (!method.equals("POST")) {
            return null;
        }
        if (path.equals("/spv-agent/messages")) {
            return importMessages(json(body));
        }
        if (path.equals("/spv-agent/report")) {
            final Map<String, Object> report = json(body);
            this.reports.add(report);
            System.out.println("MMV raport: ok=" + report.get("ok") + ", cod " + report.get("code") + ": " + report.get("summary"));
            return Map.of("ok", true);
        }
        if (p.length >= 4 && p[2].equals("documents") && queued(Long.parseLong(p[3]))) {
            final long messageId = Long.parseLong(p[3]);
            if (p.length == 5 && p[4].equals("failed")) {
                this.failedDownloads.put(messageId, Json.str(json(body).get("error")));
            } else {
                saveUpload(body, type);
            }
            this.downloads.removeIf(d -> Json.num(d.get("message_id"), 0) == messageId);
            return Map.of("ok", true);
        }
        if (p.length == 5 && p[2].equals("requests") && p[4].equals("result")) {
            final long id = Long.parseLong(p[3]);
            if (this.requests.removeIf(r -> Json.num(r.get("id"), 0) == id)) {
                this.requestResults.put(id, json(body));
                return Map.of("ok", true);
            }
        }
        return null;
    }

    private static Map<String, Object> json(final byte[] body) {
        return Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
    }

    private Map<String, Object> targets() {
        final List<Object> list = new ArrayList<>();
        this.companies.forEach((cif, name) -> list.add(Map.of("cif", cif, "company_name", name)));
        final Map<String, Object> settings = new LinkedHashMap<>();
        settings.put("days", Long.parseLong(this.data.getProperty("mmv.days", "60")));
        settings.put("list_due", this.lastImport == null || this.lastImport.plus(this.listInterval).isBefore(Instant.now()));
        final Map<String, Object> out = new LinkedHashMap<>();
        out.put("user", Map.of("name", this.data.getProperty("mmv.user")));
        out.put("companies", list);
        out.put("settings", settings);
        return out;
    }

    /** Keeps the messages of its companies; each one not seen before queues its download. */
    private Map<String, Object> importMessages(final Map<String, Object> body) {
        final List<String> rights = Arrays.asList(String.valueOf(Json.str(Json.obj(body.get("certificate")).get("cui"))).split(","));
        final Map<String, Long> fresh = new TreeMap<>();
        long imported = 0;
        for (final Object o : Json.arr(body.get("messages"))) {
            final Map<String, Object> m = Json.obj(o);
            final String cif = Json.str(m.get("cif"));
            if (!this.companies.containsKey(cif)) {
                continue;
            }
            imported++;
            final String id = Json.str(m.get("id"));
            if (!this.messages.containsKey(id)) {
                m.put("message_id", queueDownload(id, Json.str(m.get("tip"))));
                this.messages.put(id, m);
                fresh.merge(cif, 1L, Long::sum);
            }
        }
        final List<Object> unknown = new ArrayList<>();
        for (final String cui : rights) {
            if (!cui.isEmpty() && !this.companies.containsKey(cui)) {
                unknown.add(cui);
            }
        }
        final List<Object> uncovered = new ArrayList<>();
        final List<Object> companies = new ArrayList<>();
        this.companies.forEach((cif, name) -> {
            if (rights.contains(cif)) {
                companies.add(Map.of("company_name", name, "cif", cif, "new", fresh.getOrDefault(cif, 0L)));
            } else {
                uncovered.add(Map.of("company_name", name, "cif", cif));
            }
        });
        this.lastImport = Instant.now();
        final Map<String, Object> out = new LinkedHashMap<>();
        out.put("imported", imported);
        out.put("new", fresh.values().stream().mapToLong(Long::longValue).sum());
        out.put("unknown_cifs", unknown);
        out.put("uncovered", uncovered);
        out.put("companies", companies);
        return out;
    }

    private long queueDownload(final String documentId, final String docType) {
        final long messageId = this.nextMessageId++;
        final Map<String, Object> d = new LinkedHashMap<>();
        d.put("document_id", documentId);
        d.put("message_id", messageId);
        d.put("doc_type", docType);
        this.downloads.add(d);
        return messageId;
    }

    private boolean queued(final long messageId) {
        return this.downloads.stream().anyMatch(d -> Json.num(d.get("message_id"), 0) == messageId);
    }

    /** Saves the multipart field file under its filename in the output folder. */
    private void saveUpload(final byte[] body, final String type) throws IOException {
        final String boundary = type.substring(type.indexOf("boundary=") + "boundary=".length());
        final String text = new String(body, StandardCharsets.ISO_8859_1);
        final Matcher name = FILENAME.matcher(text);
        name.find();
        final int start = text.indexOf("\r\n\r\n") + 4;
        final int end = text.lastIndexOf("\r\n--" + boundary + "--");
        Files.write(this.outDir.resolve(Path.of(name.group(1)).getFileName()), Arrays.copyOfRange(body, start, end));
    }

    /** MmvStub [data.properties] [port] [output folder]. */
    public static void main(final String[] args) throws IOException {
        final MmvStub stub = new MmvStub(data(Path.of(args.length > 0 ? args[0] : "stubs/data.properties")),
                Path.of(args.length > 2 ? args[2] : "target/stub-mmv-documents"));
        stub.start(args.length > 1 ? Integer.parseInt(args[1]) : 8081);
        System.out.println("MMV stand-in pe http://localhost:" + stub.port() + "/api, documente în " + stub.outDir.toAbsolutePath());
    }
}
