/*
 * The certs and unlock jobs and the settings checks, through Main as a user starts them, on a
 * PKCS12 file made by stubs/keys.sh.
 */
package ro.jalsavik.spvagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    @TempDir
    Path dir;

    private Path pkcs12(final String... extra) throws Exception {
        final String[] lines = {
            "mmv.api_url=http://localhost:9/api", "mmv.token=t", "keystore.type=PKCS12",
            "keystore.file=" + Fixtures.keys().resolve("client.p12"), "keystore.password=parola"};
        return Fixtures.config(this.dir, lines, extra);
    }

    @Test
    void certsListsTheCertificatesAndTheChosenOne() throws Exception {
        final String config = pkcs12().toString();
        assertEquals(0, Main.run(new String[] {"certs", "--config", config}));
        final String log = Fixtures.log(this.dir);
        assertTrue(log.contains("alias „agent”: Agent SPV Test"), log);
        assertTrue(log.contains("clientAuth da"), log);
        assertTrue(log.contains("folosește certificatul „agent”"), log);
    }

    @Test
    void certsStillListsWhenTheAliasMatchesNone() throws Exception {
        final String config = pkcs12("certificate.alias=missing").toString();
        assertEquals(Main.exitCodeFor("certificate"), Main.run(new String[] {"certs", "--config", config}));
        final String log = Fixtures.log(this.dir);
        assertTrue(log.contains("alias „agent”") && log.contains("certificate.alias=„missing”"), log);
    }

    @Test
    void wrongPasswordStopsTheAgentUntilUnlock() throws Exception {
        final String config = pkcs12("keystore.password=gresit").toString();
        final Path marker = this.dir.resolve("state").resolve(Main.STOP_MARKER);
        final int pin = Main.exitCodeFor("pin_incorrect");
        assertEquals(pin, Main.run(new String[] {"certs", "--config", config}));
        assertTrue(Files.exists(marker));

        pkcs12();
        assertEquals(pin, Main.run(new String[] {"certs", "--config", config}));
        assertFalse(Fixtures.log(this.dir).contains("alias „agent”"), "certs opened the store while stopped");
        assertEquals(pin, Main.run(new String[] {"run", "--config", config}));

        assertEquals(0, Main.run(new String[] {"unlock", "--config", config}));
        assertFalse(Files.exists(marker));
        assertEquals(0, Main.run(new String[] {"certs", "--config", config}));
    }

    @Test
    void badSettingsGiveTheConfigCode() throws Exception {
        final int code = Main.exitCodeFor("config");
        assertEquals(code, Main.run(new String[] {"certs", "--config", this.dir.resolve("none").toString()}));
        final String https = pkcs12("anaf.base_url=http://webserviced.anaf.ro/SPVWS2/rest").toString();
        assertEquals(code, Main.run(new String[] {"certs", "--config", https}));
        final String host = pkcs12("anaf.base_url=https://xanaf.ro/SPVWS2/rest").toString();
        assertEquals(code, Main.run(new String[] {"certs", "--config", host}));
        final String windows = pkcs12("keystore.type=windows-my").toString();
        assertEquals(code, Main.run(new String[] {"certs", "--config", windows}));
    }
}
