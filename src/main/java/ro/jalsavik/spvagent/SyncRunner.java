/*
 * Runs one agent cycle. It first fetches targets from MMV and decides whether there is any work.
 * Only then does it open the token keystore and an ANAF client over its SSLContext to list
 * messages, download pending documents and send pending requests, relaying each outcome to MMV.
 * The steps fill the shared fields stats, errors, certificate and listed, which summary() and
 * report() read at the end; nothing resets them, so one instance serves one run. Per-item failures
 * are counted or collected, while errors that break the ANAF session abort the rest of the cycle.
 */
package ro.jalsavik.spvagent;

import java.net.InetAddress;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * One synchronisation cycle, end to end:
 *
 * <ol>
 *   <li>ask MMV for the computed targets (which companies, days-back, list due?);</li>
 *   <li>open a TLS session against ANAF with the token's certificate (only when there is work);</li>
 *   <li>list messages (only when due) and import them into MMV;</li>
 *   <li>download every pending document and push its bytes to MMV;</li>
 *   <li>send the pending ANAF requests and report their status back;</li>
 *   <li>report stats, errors and certificate info to MMV (even on failure).</li>
 * </ol>
 */
final class SyncRunner {

    /**
     * Caps the error list sent to MMV. Later errors are still logged, but errors holds at most 20
     * entries, so the error count in the summary also stops at 20.
     */
    private static final int MAX_ERRORS_REPORTED = 20;

    private final AgentConfig cfg;
    private final MmvClient mmv;
    private final boolean forceList;

    /**
     * Insertion order is kept so the stats in the report appear in a fixed order.
     */
    private final Map<String, Object> stats = new LinkedHashMap<>();
    private final List<String> errors = new ArrayList<>();
    /**
     * Stays null when the cycle ends before the token is opened, and is then reported as null.
     */
    private Map<String, Object> certificate = null;
    /**
     * Set only after MMV has accepted a message import. summary() and the report use it to tell a
     * listing run from a skipped one.
     */
    private boolean listed = false;

    SyncRunner(AgentConfig cfg, MmvClient mmv, boolean forceList) {
        this.cfg = cfg;
        this.mmv = mmv;
        this.forceList = forceList;
        // Every counter is seeded with 0L, so the (Long) casts in summary() work even when a step
        // is skipped.
        for (String k : new String[]{"messages", "imported", "new", "unknown_cifs", "uncovered",
                "downloads", "downloads_failed", "requests_sent", "requests_failed"}) {
            stats.put(k, 0L);
        }
    }

    /**
     * Runs the cycle and returns the process exit code. The result is reported to MMV in every
     * case.
     */
    int run() {
        // Taken before the first MMV call, so duration_ms covers the targets fetch too.
        Instant started = Instant.now();
        boolean ok = false;
        String code = null;
        AnafClient anaf = null;
        String headline;

        try {
            // ── targets ──────────────────────────────────────────────────────
            Map<String, Object> targets = mmv.get("/spv-agent/targets");
            Map<String, Object> settings = Json.obj(targets.get("settings"));
            // The day window is clamped to 1..60 and defaults to 60. For example, 0 becomes 1 and
            // 90 becomes 60.
            int days = (int) Math.max(1, Math.min(60, Json.num(settings.get("days"), 60)));
            // Listing is due when it is forced, when MMV omits list_due, or when MMV sets it to
            // true.
            boolean listDue = forceList || !settings.containsKey("list_due")
                    || Json.bool(settings.get("list_due"));

            List<Object> companies = Json.arr(targets.get("companies"));
            Log.info("MMV: " + companies.size() + " firme vizibile pentru "
                    + Json.str(Json.obj(targets.get("user")).get("name"))
                    + (listDue ? "" : " (lista de mesaje nu e încă scadentă)"));

            // When listing is not due, the run checks the download queue and then the request
            // queue, skipping the second check if downloads are waiting. Only when both are empty
            // is the token left unopened. If work exists, both lists are fetched again inside the
            // steps.
            if (!listDue
                    && Json.arr(mmv.get("/spv-agent/downloads").get("downloads")).isEmpty()
                    && Json.arr(mmv.get("/spv-agent/requests/pending").get("requests")).isEmpty()) {
                ok = true;
                headline = "Nimic de făcut: lista de mesaje nu e scadentă, fără documente sau solicitări în coadă.";
            } else {
                // ── token: the only place the certificate is used ────────────────
                TokenKeyStore token = new TokenKeyStore(cfg);
                // The token is opened only on this path, so a run with nothing to do never needs
                // the token to be present.
                token.open();
                certificate = certificateInfo(token);
                Log.info("Token: certificat „" + certificate.get("subject") + "” ("
                        + certificate.get("issuer") + ", serie " + certificate.get("serial")
                        + ", valabil până la " + certificate.get("not_after") + ")");

                SSLContext tls = token.sslContext();
                // anaf is assigned before any ANAF step runs, so the finally block can hang up
                // even when a step throws.
                anaf = new AnafClient(cfg, tls); // hangs up in the finally below

                // ── list + import ────────────────────────────────────────────────
                if (listDue) {
                    // When listing is skipped, listed stays false and the message counters stay 0.
                    listMessages(anaf, days);
                }

                // ── download documents ───────────────────────────────────────────
                downloadDocuments(anaf);

                // ── solicitations ────────────────────────────────────────────────
                sendRequests(anaf);

                ok = true;
                headline = summary();
            }
        } catch (AgentException e) {
            // The AgentException code drives both the reported code and the exit code. Details of
            // the cause go to the log only, not to the headline.
            code = e.code();
            headline = e.getMessage();
            Log.error(headline + (e.getCause() != null
                    ? " [" + e.getCause().getClass().getSimpleName() + ": " + e.getCause().getMessage() + "]" : ""));
        } catch (RuntimeException e) {
            // Any other runtime exception is reported with code "internal", and its toString
            // becomes the headline.
            code = "internal";
            headline = "Eroare internă a agentului: " + e;
            Log.error(headline);
        } finally {
            // anaf is still null when there was no work or when the failure happened before the
            // ANAF client was created.
            if (anaf != null) {
                anaf.hangup();
            }
        }

        if (ok) {
            Log.info(headline);
        }
        // report() runs after the finally block, so the ANAF session is already closed. It is
        // reached both on success and after a caught failure.
        report(ok, code, headline, started);
        if (ok) {
            // A cycle that completes but collected per-item errors exits with 1 instead of 0.
            return errors.isEmpty() ? 0 : 1;
        }
        return Main.exitCodeFor(code);
    }

    private void listMessages(AnafClient anaf, int days) throws AgentException {
        Map<String, Object> res = anaf.listaMesaje(days, null);
        List<Object> messages = Json.arr(res.get("mesaje"));
        String cui = Json.str(res.get("cui"));
        stats.put("messages", (long) messages.size());

        if (cui != null && certificate != null) {
            // The CUI count comes from splitting the comma list. For example, "1,2,3" gives 3.
            certificate.put("cui_count", (long) cui.split(",").length);
        }
        Log.info("ANAF: " + messages.size() + " mesaje în ultimele " + days + " zile"
                + (cui != null ? ", certificatul are drepturi pe " + cui.split(",").length + " CUI-uri" : ""));

        // The certificate data sent with the messages is the serial and cui taken from the ANAF
        // response, not from the token's certificate.
        Map<String, Object> anafCertificate = new LinkedHashMap<>();
        anafCertificate.put("serial", Json.str(res.get("serial")));
        anafCertificate.put("cui", cui);

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("messages", messages);
        body.put("days", days);
        body.put("certificate", anafCertificate);
        Map<String, Object> report = mmv.post("/spv-agent/messages", body);

        // This line is reached only if the import post succeeded. If the post throws, listed stays
        // false and the run fails.
        listed = true;
        stats.put("imported", Json.num(report.get("imported"), 0));
        stats.put("new", Json.num(report.get("new"), 0));
        stats.put("unknown_cifs", (long) Json.arr(report.get("unknown_cifs")).size());
        stats.put("uncovered", (long) Json.arr(report.get("uncovered")).size());

        for (Object o : Json.arr(report.get("companies"))) {
            Map<String, Object> c = Json.obj(o);
            // Only companies with at least one new message are logged.
            if (Json.num(c.get("new"), 0) > 0) {
                Log.info("  " + c.get("company_name") + " (CUI " + c.get("cif") + "): "
                        + Json.num(c.get("new"), 0) + " mesaje noi");
            }
        }
        for (Object o : Json.arr(report.get("uncovered"))) {
            Map<String, Object> u = Json.obj(o);
            Log.warn("  Certificatul NU are drepturi SPV pe " + u.get("company_name")
                    + " (CUI " + u.get("cif") + ") — lipsește împuternicirea în SPV pentru această firmă.");
        }
        if (!Json.arr(report.get("unknown_cifs")).isEmpty()) {
            Log.info("  CUI-uri ale certificatului fără firmă în MMV (ignorate): "
                    + Json.arr(report.get("unknown_cifs")).size());
        }
    }

    private void downloadDocuments(AnafClient anaf) throws AgentException {
        // The download queue is fetched fresh here, independently of the check in run().
        List<Object> downloads = Json.arr(mmv.get("/spv-agent/downloads").get("downloads"));
        long done = 0;
        long failed = 0;

        for (Object o : downloads) {
            Map<String, Object> d = Json.obj(o);
            String id = Json.str(d.get("document_id"));
            // message_id falls back to 0 when it is missing.
            long messageId = Json.num(d.get("message_id"), 0);
            try {
                AnafClient.Download dl = anaf.descarcare(id);
                // Multipart filename = "<documentId>.<ext>".
                mmv.upload("/spv-agent/documents/" + messageId, id + "." + dl.extension(),
                        AnafClient.bareType(dl.contentType()), dl.content());
                done++;
                Log.info("  document " + id + " (" + d.get("doc_type") + ") → MMV");
            } catch (AgentException e) {
                // Session-breaking errors propagate to run(), which skips the remaining downloads
                // and the request step.
                if (e.breaksAnafSession()) {
                    throw e; // the ANAF session is gone — stop downloading
                }
                failed++;
                // Both branches count the document as failed. An ANAF refusal is posted to MMV as
                // a failed document and is not added to errors, so it does not change the exit
                // code. Any other error, such as a failed upload, goes into errors.
                if ("anaf_error".equals(e.code())) {
                    // ANAF refused THIS document — tell MMV.
                    mmv.post("/spv-agent/documents/" + messageId + "/failed",
                            Map.of("error", e.getMessage()));
                    Log.warn("  document " + id + ": ANAF — " + e.getMessage());
                } else {
                    addError("Document " + id + ": " + e.getMessage());
                }
            }
        }
        stats.put("downloads", done);
        stats.put("downloads_failed", failed);
    }

    private void sendRequests(AnafClient anaf) throws AgentException {
        // The pending requests are fetched fresh here, independently of the check in run().
        List<Object> requests = Json.arr(mmv.get("/spv-agent/requests/pending").get("requests"));
        long sent = 0;
        long failed = 0;

        for (Object o : requests) {
            Map<String, Object> r = Json.obj(o);
            long id = Json.num(r.get("id"), 0);
            String tip = Json.str(r.get("tip"));

            // Each request field is copied through Json.str into the form parameters that cerere
            // sends.
            Map<String, String> params = new LinkedHashMap<>();
            params.put("tip", tip);
            params.put("cui", Json.str(r.get("cui")));
            params.put("an", Json.str(r.get("an")));
            params.put("luna", Json.str(r.get("luna")));
            params.put("numar_inregistrare", Json.str(r.get("numar_inregistrare")));

            try {
                String requestId = anaf.cerere(params);
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("success", true);
                result.put("id_solicitare", requestId);
                mmv.post("/spv-agent/requests/" + id + "/result", result);
                sent++;
                Log.info("  solicitare " + tip + " (" + r.get("company_name") + "): trimisă, id " + requestId);
            } catch (AgentException e) {
                if (e.breaksAnafSession()) {
                    throw e;
                }
                // ANAF refusals are posted back as a failed result and counted in requests_failed.
                // Other errors are only added to errors and, unlike downloads, are not counted as
                // failed.
                if ("anaf_error".equals(e.code()) || "anaf_unexpected".equals(e.code())) {
                    // Forward the ANAF status message verbatim.
                    Map<String, Object> result = new LinkedHashMap<>();
                    result.put("success", false);
                    result.put("error", e.getMessage());
                    mmv.post("/spv-agent/requests/" + id + "/result", result);
                    failed++;
                    Log.warn("  solicitare " + tip + " (" + r.get("company_name") + "): ANAF a refuzat — " + e.getMessage());
                } else {
                    addError("Solicitare " + tip + " (" + r.get("company_name") + "): " + e.getMessage());
                }
            }
        }
        stats.put("requests_sent", sent);
        stats.put("requests_failed", failed);
    }

    /**
     * Builds the run report from the shared fields and posts it to MMV.
     */
    private void report(boolean ok, String code, String summary, Instant started) {
        Instant finished = Instant.now();
        Map<String, Object> agent = new LinkedHashMap<>();
        agent.put("version", "1.0.0");
        agent.put("host", hostName());
        agent.put("os", System.getProperty("os.name") + " " + System.getProperty("os.version"));
        agent.put("java", System.getProperty("java.version"));

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("ok", ok);
        body.put("code", code);
        body.put("summary", summary);
        body.put("started_at", started.toString());
        body.put("finished_at", finished.toString());
        // The duration in milliseconds is the difference between the two Instants.
        body.put("duration_ms", finished.toEpochMilli() - started.toEpochMilli());
        body.put("listed", listed);
        body.put("stats", stats);
        body.put("errors", errors);
        // certificate is null when the token was never opened.
        body.put("certificate", certificate);
        body.put("agent", agent);

        // A failed report post is only logged, so it never changes the exit code that run()
        // returns.
        try {
            mmv.post("/spv-agent/report", body);
        } catch (AgentException e) {
            // Reporting is best-effort.
            Log.warn("Raportul rulării nu a ajuns în MMV: " + e.getMessage());
        }
    }

    /**
     * Called only on a successful run with work. For example, with listing done, 12 messages, 3
     * new, 2 downloads and 1 request sent, with no failures, it gives "12 mesaje în SPV, 3 noi în
     * MMV, 2 documente descărcate, 1 solicitări trimise."
     */
    private String summary() {
        StringBuilder sb = new StringBuilder();
        if (listed) {
            sb.append(stats.get("messages")).append(" mesaje în SPV, ")
                    .append(stats.get("new")).append(" noi în MMV");
        } else {
            sb.append("Lista de mesaje nu era scadentă");
        }
        sb.append(", ").append(stats.get("downloads")).append(" documente descărcate");
        // These casts rely on the counters always holding Long values, as seeded in the
        // constructor and set by the steps.
        if ((Long) stats.get("downloads_failed") > 0) {
            sb.append(" (").append(stats.get("downloads_failed")).append(" amânate)");
        }
        sb.append(", ").append(stats.get("requests_sent")).append(" solicitări trimise");
        if ((Long) stats.get("requests_failed") > 0) {
            sb.append(" (").append(stats.get("requests_failed")).append(" refuzate)");
        }
        if ((Long) stats.get("uncovered") > 0) {
            sb.append(", ").append(stats.get("uncovered")).append(" firme fără drept SPV pe certificat");
        }
        if (!errors.isEmpty()) {
            sb.append(", ").append(errors.size()).append(" erori");
        }
        return sb.append('.').toString();
    }

    /**
     * Every error is logged, but only the first MAX_ERRORS_REPORTED are kept for the report.
     */
    private void addError(String message) {
        Log.error("  " + message);
        if (errors.size() < MAX_ERRORS_REPORTED) {
            errors.add(message);
        }
    }

    /** Certificate identity + expiry — reported on every run. */
    static Map<String, Object> certificateInfo(TokenKeyStore token) {
        X509Certificate cert = token.certificate();
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("subject", TokenKeyStore.commonName(cert.getSubjectX500Principal()));
        info.put("issuer", TokenKeyStore.commonName(cert.getIssuerX500Principal()));
        info.put("serial", cert.getSerialNumber().toString(16).toUpperCase(Locale.ROOT));
        info.put("not_after", new SimpleDateFormat("yyyy-MM-dd").format(cert.getNotAfter()));
        return info;
    }

    /**
     * Any failure while resolving the local host name falls back to a fixed placeholder string.
     */
    static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "necunoscut";
        }
    }
}
