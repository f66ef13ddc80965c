/*
 * Test helpers: the stand-in keys made once by stubs/keys.sh, and agent.properties files written
 * into a test's folder.
 */
package ro.jalsavik.spvagent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

final class Fixtures {

    private static Path keys;

    private Fixtures() {
    }

    /** The folder of stubs/keys.sh's keys, made on first use. */
    static synchronized Path keys() throws IOException, InterruptedException {
        if (keys == null) {
            final Path dir = Path.of("target", "test-keys").toAbsolutePath();
            final Process p = new ProcessBuilder("bash", "stubs/keys.sh", dir.toString())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (p.waitFor() != 0) {
                throw new IOException("stubs/keys.sh a eșuat");
            }
            keys = dir;
        }
        return keys;
    }

    /** Writes agent.properties in dir with the given lines and returns its path. */
    static Path config(final Path dir, final String... lines) throws IOException {
        return Files.writeString(dir.resolve("agent.properties"),
                String.join("\n", lines) + "\n", StandardCharsets.UTF_8);
    }

    /** Writes agent.properties in dir with the given lines followed by the extra ones. */
    static Path config(final Path dir, final String[] lines, final String... extra) throws IOException {
        final String[] all = Arrays.copyOf(lines, lines.length + extra.length);
        System.arraycopy(extra, 0, all, lines.length, extra.length);
        return config(dir, all);
    }

    static String log(final Path dir) throws IOException {
        return Files.readString(dir.resolve("logs/mmv-spv-agent.log"), StandardCharsets.UTF_8);
    }
}
