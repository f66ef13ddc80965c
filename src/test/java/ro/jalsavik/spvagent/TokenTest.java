/*
 * The certs and unlock jobs through Main on a PKCS#11 token: SoftHSM2, set up by stubs/softhsm.sh
 * with the client certificate of stubs/keys.sh, stands in for the USB token. The build sets
 * SOFTHSM2_CONF to the script's target/softhsm/softhsm2.conf.
 */
package ro.jalsavik.spvagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TokenTest {

    @TempDir
    Path dir;

    @Test
    void wrongPinStopsTheAgentUntilUnlockThenCertsListsTheTokenCertificate() throws Exception {
        final Path token = Path.of("target", "softhsm").toAbsolutePath();
        final Process p = new ProcessBuilder("bash", "stubs/softhsm.sh", token.toString(), Fixtures.keys().toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, p.waitFor(), "stubs/softhsm.sh");
        final String library = "pkcs11.library=/usr/lib/softhsm/libsofthsm2.so";
        final String[] common = {"mmv.api_url=http://localhost:9/api", "mmv.token=t", "keystore.type=PKCS11", library};
        final String config = Fixtures.config(this.dir, common, "pkcs11.pin=000000").toString();
        final Path marker = this.dir.resolve("state").resolve(Main.STOP_MARKER);
        final int pin = Main.exitCodeFor("pin_incorrect");

        // The wrong PIN goes first: in one JVM, SunPKCS11 does not log in again once logged in.
        assertEquals(pin, Main.run(new String[] {"certs", "--config", config}));
        assertTrue(Fixtures.log(this.dir).contains("PIN incorect pentru token"));
        assertTrue(Files.exists(marker));
        Fixtures.config(this.dir, common, "pkcs11.pin_file=" + token.resolve("pin.txt"));
        assertEquals(pin, Main.run(new String[] {"certs", "--config", config}));
        assertFalse(Fixtures.log(this.dir).contains("alias „agent”"), "certs opened the token while stopped");
        assertEquals(0, Main.run(new String[] {"unlock", "--config", config}));
        assertFalse(Files.exists(marker));

        assertEquals(0, Main.run(new String[] {"certs", "--config", config}));
        final String log = Fixtures.log(this.dir);
        assertTrue(log.contains("în PKCS11") && log.contains("alias „agent”: Agent SPV Test"), log);
        assertTrue(log.contains("folosește certificatul „agent”"), log);
    }
}
