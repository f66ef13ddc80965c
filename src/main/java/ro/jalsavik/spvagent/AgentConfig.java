/*
 * Reads the agent's settings from a UTF-8 properties file into final fields, fills defaults and
 * checks them before anything else uses them. load confirms the file exists, reads it into
 * Properties and passes them to the private constructor. The constructor reads each key through
 * opt, where a blank value counts as absent, turns relative paths into paths under the config
 * file's directory, and calls validate last. pin() is called later to choose the secret for the
 * selected key store. Problems are raised as AgentException with code "config", except a missing
 * PKCS#11 driver, which uses "token_missing".
 */
package ro.jalsavik.spvagent;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

final class AgentConfig {

    /**
     * Passes both validate checks: the scheme is https and the host ends in ".anaf.ro".
     */
    static final String ANAF_DEFAULT_BASE = "https://webserviced.anaf.ro/SPVWS2/rest";

    /**
     * keystore.type is upper-cased and '-' becomes '_' before matching, so "windows-my" selects
     * WINDOWS_MY.
     */
    enum StoreType { PKCS11, WINDOWS_MY, PKCS12 }

    /**
     * Absolute, normalized path of the loaded file; dir, its parent, is the base that path()
     * resolves relative values against.
     */
    final Path file;
    final Path dir;

    final String mmvApiUrl;
    final String mmvToken;

    final StoreType storeType;
    final String pkcs11Library;
    final String pkcs11Slot;
    final String pkcs11SlotIndex;
    final String certificateAlias;
    final Path keystoreFile;
    /**
     * These three secrets are private and are read only through pin().
     */
    private final String keystorePassword;
    private final String pinInline;
    private final Path pinFile;

    /**
     * Kept without a trailing slash because AnafClient builds request URLs as base + "/" +
     * endpoint.
     */
    final String anafBaseUrl;
    final boolean allowCustomAnafHost;
    final Path truststoreFile;
    final String truststorePassword;
    final String tlsProtocols;
    final int connectTimeoutSeconds;
    final int readTimeoutSeconds;
    final String proxyHost;
    /**
     * Stays 0 when unset; AnafClient reads it only when proxy.host is set.
     */
    final int proxyPort;

    final Path logFile;
    final Path stateDir;

    private AgentConfig(final Path file, final Properties props) throws AgentException {
        // dir must be assigned before any path() call below, because path() resolves relative
        // values against it.
        this.file = file.toAbsolutePath().normalize();
        this.dir = this.file.getParent();

        this.mmvApiUrl = trimSlash(required(props, "mmv.api_url"));
        this.mmvToken = required(props, "mmv.token");

        final String type = opt(props, "keystore.type", "PKCS11")
                .toUpperCase(Locale.ROOT).replace('-', '_');
        try {
            // valueOf matches names exactly, which is why the value is normalized first; an
            // unknown name becomes a config error that lists the accepted ones.
            this.storeType = StoreType.valueOf(type);
        } catch (final IllegalArgumentException e) {
            throw new AgentException("config",
                    "keystore.type necunoscut: " + type + " (PKCS11 | WINDOWS_MY | PKCS12)");
        }
        this.pkcs11Library = opt(props, "pkcs11.library", null);
        this.pkcs11Slot = opt(props, "pkcs11.slot", null);
        this.pkcs11SlotIndex = opt(props, "pkcs11.slot_index", null);
        this.certificateAlias = opt(props, "certificate.alias", null);
        this.keystoreFile = path(opt(props, "keystore.file", null));
        this.keystorePassword = opt(props, "keystore.password", null);
        this.pinInline = opt(props, "pkcs11.pin", null);
        this.pinFile = path(opt(props, "pkcs11.pin_file", null));

        this.anafBaseUrl = trimSlash(opt(props, "anaf.base_url", ANAF_DEFAULT_BASE));
        // parseBoolean is true only for "true" in any case; "yes" or "1" leave the host
        // restriction on.
        this.allowCustomAnafHost = Boolean.parseBoolean(opt(props, "anaf.allow_custom_host", "false"));
        this.truststoreFile = path(opt(props, "anaf.truststore", null));
        this.truststorePassword = opt(props, "anaf.truststore_password", "changeit");
        this.tlsProtocols = opt(props, "tls.protocols", "TLSv1.2");
        this.connectTimeoutSeconds = intOpt(props, "anaf.connect_timeout_seconds", 30);
        this.readTimeoutSeconds = intOpt(props, "anaf.read_timeout_seconds", 100);
        this.proxyHost = opt(props, "proxy.host", null);
        this.proxyPort = intOpt(props, "proxy.port", 0);

        // Relative defaults land next to the config file: for /opt/agent/agent.properties this
        // gives /opt/agent/logs/mmv-spv-agent.log.
        this.logFile = path(opt(props, "log.file", "logs/mmv-spv-agent.log"));
        this.stateDir = path(opt(props, "state.dir", "state"));

        // validate runs last because it needs the URLs, the store type and the resolved paths.
        validate();
    }

    static AgentConfig load(final Path file) throws AgentException {
        if (!Files.isRegularFile(file)) {
            throw new AgentException("config", "Nu găsesc fișierul de configurare "
                    + file.toAbsolutePath()
                    + ". Copiază agent.properties.example ca agent.properties și completează-l.");
        }
        final Properties props = new Properties();
        // A Reader decodes the file as UTF-8, whereas Properties.load(InputStream) would read it
        // as ISO-8859-1 and garble diacritics.
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            props.load(reader);
        } catch (final IOException e) {
            throw new AgentException("config", "Nu pot citi " + file + ": " + e.getMessage(), e);
        }
        return new AgentConfig(file, props);
    }

    private void validate() throws AgentException {
        final URI anaf = uri("anaf.base_url", this.anafBaseUrl);
        if (!"https".equalsIgnoreCase(anaf.getScheme())) {
            throw new AgentException("config", "anaf.base_url trebuie să fie https.");
        }
        // A URL without a host is checked as "", which fails the domain test. Requiring ".anaf.ro"
        // as a suffix rejects a look-alike host such as "xanaf.ro".
        final String host = anaf.getHost() == null ? "" : anaf.getHost().toLowerCase(Locale.ROOT);
        if (!this.allowCustomAnafHost
                && !(host.equals("anaf.ro") || host.endsWith(".anaf.ro"))) {
            throw new AgentException("config",
                    "anaf.base_url trebuie să fie un server *.anaf.ro (" + host + ").");
        }

        final URI mmv = uri("mmv.api_url", this.mmvApiUrl);
        if (mmv.getScheme() == null || mmv.getHost() == null) {
            throw new AgentException("config", "mmv.api_url invalid: " + this.mmvApiUrl);
        }
        final boolean local = mmv.getHost().equals("localhost") || mmv.getHost().equals("127.0.0.1");
        if (!"https".equalsIgnoreCase(mmv.getScheme()) && !local) {
            throw new AgentException("config",
                    "mmv.api_url trebuie să fie https (tokenul agentului circulă în antet).");
        }

        switch (this.storeType) {
            case PKCS11 -> {
                if (this.pkcs11Library == null) {
                    throw new AgentException("config",
                            "Lipsește pkcs11.library (calea driverului PKCS#11 al tokenului).");
                }
                // The library path goes through Path.of and not path(), so a relative value
                // resolves against the process working directory.
                if (!Files.isRegularFile(Path.of(this.pkcs11Library))) {
                    throw new AgentException("token_missing",
                            "Driverul PKCS#11 nu există: " + this.pkcs11Library
                                    + ". Instalează aplicația tokenului (ex. SafeNet Authentication Client)"
                                    + " sau corectează calea.");
                }
            }
            case WINDOWS_MY -> {
                if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
                    throw new AgentException("config", "keystore.type=WINDOWS_MY merge doar pe Windows.");
                }
            }
            case PKCS12 -> {
                if (this.keystoreFile == null || !Files.isRegularFile(this.keystoreFile)) {
                    throw new AgentException("config", "keystore.type=PKCS12 cere keystore.file (doar pentru teste).");
                }
            }
        }
    }

    /**
     * PKCS12 returns keystore.password, or an empty array when it is unset. WINDOWS_MY returns
     * null. PKCS11 tries MMV_SPV_PIN, then the stripped contents of pkcs11.pin_file, then
     * pkcs11.pin. An empty variable or a blank file passes on to the next source, but an
     * unreadable file is an error and stops the search.
     */
    char[] pin() throws AgentException {
        if (this.storeType == StoreType.PKCS12) {
            return this.keystorePassword == null ? new char[0] : this.keystorePassword.toCharArray();
        }
        if (this.storeType == StoreType.WINDOWS_MY) {
            return null;
        }
        final String env = System.getenv("MMV_SPV_PIN");
        if (env != null && !env.isEmpty()) {
            return env.toCharArray();
        }
        if (this.pinFile != null) {
            try {
                final String pin = Files.readString(this.pinFile, StandardCharsets.UTF_8).strip();
                if (!pin.isEmpty()) {
                    return pin.toCharArray();
                }
            } catch (final IOException e) {
                throw new AgentException("config", "Nu pot citi pkcs11.pin_file " + this.pinFile + ": " + e.getMessage(), e);
            }
        }
        if (this.pinInline != null) {
            return this.pinInline.toCharArray();
        }
        throw new AgentException("config",
                "Lipsește PIN-ul tokenului (MMV_SPV_PIN, pkcs11.pin_file sau pkcs11.pin).");
    }

    /**
     * Null stays null and absolute paths are kept. With dir /opt/agent/conf, the value "../state"
     * becomes /opt/agent/state.
     */
    private Path path(final String value) {
        if (value == null) {
            return null;
        }
        final Path p = Path.of(value);
        return p.isAbsolute() ? p : this.dir.resolve(p).normalize();
    }

    private static String required(final Properties props, final String key) throws AgentException {
        final String value = opt(props, key, null);
        if (value == null) {
            throw new AgentException("config", "Lipsește " + key + " din agent.properties.");
        }
        return value;
    }

    /**
     * Strips surrounding whitespace, and a value that is blank afterwards yields the fallback, so
     * "key=   " behaves like a missing key.
     */
    private static String opt(final Properties props, final String key, final String fallback) {
        final String value = props.getProperty(key);
        if (value == null) {
            return fallback;
        }
        final String stripped = value.strip();
        return stripped.isEmpty() ? fallback : stripped;
    }

    /**
     * The parsed value has no range check, so negative numbers are accepted. Text such as "abc"
     * becomes a config error that names the key.
     */
    private static int intOpt(final Properties props, final String key, final int fallback) throws AgentException {
        final String value = opt(props, key, null);
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(value);
        } catch (final NumberFormatException e) {
            throw new AgentException("config", key + " trebuie să fie număr: " + value);
        }
    }

    /**
     * A value that is no valid URI, such as one with a space, becomes a config error that names
     * the key.
     */
    private static URI uri(final String key, final String value) throws AgentException {
        try {
            return URI.create(value);
        } catch (final IllegalArgumentException e) {
            throw new AgentException("config", key + " invalid: " + value);
        }
    }

    private static String trimSlash(final String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
