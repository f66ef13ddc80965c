/*
 * The run job through Main, against the MMV and ANAF stand-ins of stubs/ started on free ports,
 * on the data of stubs/data.properties and a PKCS12 file made by stubs/keys.sh.
 */
package ro.jalsavik.spvagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RunTest {

    @TempDir
    Path dir;

    private Properties data;
    private MmvStub mmv;
    private AnafStub anaf;

    @BeforeEach
    void start() throws Exception {
        this.data = MmvStub.data(Path.of("stubs/data.properties"));
        this.mmv = new MmvStub(this.data, this.dir.resolve("documente"));
        this.mmv.start(0);
        this.anaf = new AnafStub(this.data, Fixtures.keys());
        this.anaf.start(0);
    }

    @AfterEach
    void stop() {
        this.mmv.stop();
        this.anaf.stop();
    }

    /** Runs Main with the stand-ins' settings, the given token and client keystore. */
    private int run(final String token, final String keystore, final String... flags) throws Exception {
        final String config = Fixtures.config(this.dir,
                "mmv.api_url=http://localhost:" + this.mmv.port() + "/api", "mmv.token=" + token,
                "anaf.base_url=https://localhost:" + this.anaf.port() + "/SPVWS2/rest",
                "anaf.allow_custom_host=true", "anaf.truststore=" + Fixtures.keys().resolve("truststore.p12"),
                "keystore.type=PKCS12", "keystore.file=" + Fixtures.keys().resolve(keystore),
                "keystore.password=parola").toString();
        final String[] args = new String[flags.length + 3];
        args[0] = "run";
        args[1] = "--config";
        args[2] = config;
        System.arraycopy(flags, 0, args, 3, flags.length);
        return Main.run(args);
    }

    private Map<String, Object> lastReport() {
        return this.mmv.reports.get(this.mmv.reports.size() - 1);
    }

    @Test
    void runImportsDownloadsRequestsAndReportsThenHasNothingToDo() throws Exception {
        assertEquals(0, run(this.data.getProperty("mmv.token"), "client.p12"));
        assertEquals(List.of("4000101", "4000102", "4000103"), List.copyOf(this.mmv.messages.keySet()));
        for (final String id : this.mmv.messages.keySet()) {
            assertTrue(Files.size(this.dir.resolve("documente").resolve(id + ".zip")) > 0, id);
        }
        assertTrue(this.mmv.downloads.isEmpty());
        assertTrue(this.mmv.failedDownloads.get(1L).contains("4000999"), this.mmv.failedDownloads.toString());
        assertEquals(true, this.mmv.requestResults.get(1L).get("success"));
        assertTrue(Json.str(this.mmv.requestResults.get(1L).get("id_solicitare")).matches("\\d+"));
        assertEquals(false, this.mmv.requestResults.get(2L).get("success"));
        assertTrue(this.mmv.requests.isEmpty());

        final Map<String, Object> report = lastReport();
        assertEquals(true, report.get("ok"));
        assertEquals(true, report.get("listed"));
        assertEquals(Json.parse("{\"messages\":4,\"imported\":3,\"new\":3,\"unknown_cifs\":1,\"uncovered\":1,"
                + "\"downloads\":3,\"downloads_failed\":1,\"requests_sent\":1,\"requests_failed\":1}"), report.get("stats"));
        assertEquals("Agent SPV Test", Json.obj(report.get("certificate")).get("subject"));
        assertEquals(3L, Json.obj(report.get("certificate")).get("cui_count"));
        final String log = Fixtures.log(this.dir);
        assertTrue(log.contains("Alfa Consult SRL (CUI 1234567): 2 mesaje noi"), log);
        assertTrue(log.contains("NU are drepturi SPV pe Gama Construct SRL"), log);

        assertEquals(0, run(this.data.getProperty("mmv.token"), "client.p12"));
        assertEquals(false, lastReport().get("listed"));
        assertNull(lastReport().get("certificate"));
        assertTrue(Fixtures.log(this.dir).contains("Nimic de făcut"));

        assertEquals(0, run(this.data.getProperty("mmv.token"), "client.p12", "--force-list"));
        assertEquals(true, lastReport().get("listed"));
        assertEquals(0L, Json.obj(lastReport().get("stats")).get("new"));
    }

    @Test
    void wrongMmvTokenGivesTheMmvCode() throws Exception {
        assertEquals(Main.exitCodeFor("mmv_unauthorized"), run("gresit", "client.p12"));
        assertTrue(this.mmv.reports.isEmpty());
    }

    @Test
    void certificateNotRegisteredInSpvIsReportedToMmv() throws Exception {
        assertEquals(Main.exitCodeFor("no_certificate"), run(this.data.getProperty("mmv.token"), "other.p12"));
        assertEquals(false, lastReport().get("ok"));
        assertEquals("no_certificate", lastReport().get("code"));
        assertEquals("Certificat Neinregistrat", Json.obj(lastReport().get("certificate")).get("subject"));
        assertTrue(this.mmv.messages.isEmpty());
    }
}
