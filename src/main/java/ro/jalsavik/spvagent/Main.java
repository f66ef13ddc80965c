/*
 * Command-line entry point: `run` (default), `certs` or `unlock`, with --config FILE (default
 * agent.properties in the working directory) and --force-list. It loads AgentConfig, points Log
 * at log.file and applies tls.protocols before any TLS context exists. After pin_incorrect or
 * pin_locked it writes a stop marker in state.dir, so a scheduled run cannot lock the token;
 * while the marker is there, run and certs open nothing, and unlock removes it. exitCodeFor maps
 * each family of AgentException codes to one process exit code.
 */
package ro.jalsavik.spvagent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;

public final class Main {

    /** The PIN stop marker, in state.dir. */
    static final String STOP_MARKER = "oprit-pin.txt";

    private static final String USAGE =
            "Utilizare: java -jar mmv-spv-agent.jar [run|certs|unlock] [--config FIȘIER] [--force-list]";

    private Main() {
    }

    public static void main(final String[] args) {
        System.exit(run(args));
    }

    /** Runs one command and returns the process exit code. */
    static int run(final String[] args) {
        String command = "run";
        Path config = Path.of("agent.properties");
        boolean forceList = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "run", "certs", "unlock" -> command = args[i];
                case "--force-list" -> forceList = true;
                case "--config" -> {
                    if (++i == args.length) {
                        Log.error(USAGE);
                        return exitCodeFor("config");
                    }
                    config = Path.of(args[i]);
                }
                default -> {
                    Log.error("Argument necunoscut: " + args[i] + ". " + USAGE);
                    return exitCodeFor("config");
                }
            }
        }

        Log.to(null);
        AgentConfig cfg = null;
        try {
            cfg = AgentConfig.load(config);
            Log.to(cfg.logFile);
            // Read by the JSSE client when its first TLS context is made, so it must be set here.
            System.setProperty("jdk.tls.client.protocols", cfg.tlsProtocols);

            final Path marker = cfg.stateDir.resolve(STOP_MARKER);
            if (command.equals("unlock")) {
                Log.info(Files.deleteIfExists(marker)
                        ? "Agentul a fost deblocat; următoarea rulare folosește din nou tokenul."
                        : "Agentul nu era oprit.");
                return 0;
            }
            if (Files.exists(marker)) {
                Log.error("Agentul este oprit după o eroare de PIN ("
                        + Files.readString(marker, StandardCharsets.UTF_8).strip()
                        + "). Verifică PIN-ul, apoi rulează `unlock`.");
                return exitCodeFor("pin_incorrect");
            }

            final int exit = command.equals("run")
                    ? new SyncRunner(cfg, new MmvClient(cfg), forceList).run()
                    : certs(cfg);
            if (exit == exitCodeFor("pin_incorrect")) {
                stop(cfg, "PIN-ul tokenului a fost respins; detalii în " + cfg.logFile);
            }
            return exit;
        } catch (final AgentException e) {
            Log.error(e.getMessage());
            if (cfg != null && exitCodeFor(e.code()) == exitCodeFor("pin_incorrect")) {
                stop(cfg, e.getMessage());
            }
            return exitCodeFor(e.code());
        } catch (final IOException e) {
            Log.error("Nu pot citi marcajul de oprire din " + cfg.stateDir + ": " + e.getMessage());
            return exitCodeFor("internal");
        }
    }

    /**
     * Lists every certificate of the store and the one the agent would use. When certificate.alias
     * matches none, or none is usable, the list is still printed before the error.
     */
    private static int certs(final AgentConfig cfg) throws AgentException {
        final TokenKeyStore token = new TokenKeyStore(cfg);
        AgentException failure = null;
        try {
            token.open();
        } catch (final AgentException e) {
            if (!"certificate".equals(e.code())) {
                throw e;
            }
            failure = e;
        }
        final List<TokenKeyStore.CertInfo> certs;
        try {
            certs = token.listCertificates();
        } catch (final Exception e) {
            throw TokenKeyStore.classify(e);
        }
        Log.info(certs.size() + " certificate în " + cfg.storeType + ":");
        for (final TokenKeyStore.CertInfo c : certs) {
            Log.info("  alias „" + c.alias + "”: " + c.subject + ", emis de " + c.issuer
                    + ", serie " + c.serial + ", expiră " + c.notAfter
                    + ", cheie " + (c.hasKey ? "da" : "nu")
                    + ", expirat " + (c.expired ? "da" : "nu")
                    + ", clientAuth " + (c.clientAuth ? "da" : "nu"));
        }
        if (failure != null) {
            Log.error(failure.getMessage());
            return exitCodeFor(failure.code());
        }
        Log.info("Agentul folosește certificatul „" + token.alias() + "”.");
        return 0;
    }

    /** Writes the PIN stop marker with the message and the time. */
    private static void stop(final AgentConfig cfg, final String message) {
        try {
            Files.createDirectories(cfg.stateDir);
            Files.writeString(cfg.stateDir.resolve(STOP_MARKER),
                    LocalDateTime.now().withNano(0) + " " + message + System.lineSeparator(),
                    StandardCharsets.UTF_8);
            Log.error("Agentul s-a oprit ca să nu blocheze tokenul. După ce corectezi PIN-ul, rulează `unlock`.");
        } catch (final IOException e) {
            Log.error("Nu pot scrie marcajul de oprire în " + cfg.stateDir + ": " + e.getMessage());
        }
    }

    /**
     * One exit code per family of AgentException codes; 0 and 1 are run()'s own ok results.
     */
    static int exitCodeFor(final String code) {
        return switch (String.valueOf(code)) {
            case "config" -> 2;
            case "mmv_unauthorized", "mmv_error" -> 3;
            case "token_missing", "certificate" -> 4;
            case "pin_incorrect", "pin_locked" -> 5;
            case "no_certificate", "anaf_tls", "anaf_http", "anaf_error", "anaf_unexpected" -> 6;
            default -> 7;
        };
    }
}
