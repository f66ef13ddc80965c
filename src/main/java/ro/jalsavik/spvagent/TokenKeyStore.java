/*
 * Opens the client-certificate source named by the configuration (a PKCS#11 token, the Windows
 * user certificate store or a PKCS12 file), picks one certificate that has a private key, and
 * builds a TLS client context that always presents that certificate. open() must run first: it
 * fills the shared keyStore, alias, privateKey and chain fields that sslContext(), certificate(),
 * alias() and listCertificates() then read. chooseAlias ranks the entries by reading each
 * certificate's metadata into CertInfo. classify turns low-level keystore and PKCS#11 failures
 * into AgentException codes with short messages for the user.
 */
package ro.jalsavik.spvagent;

import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * Accesul la certificatul de client.
 * <ul>
 *   <li>PKCS11 — token hardware prin biblioteca PKCS#11 configurată.</li>
 *   <li>WINDOWS_MY — magazinul de certificate al utilizatorului Windows.</li>
 *   <li>PKCS12 — fișier keystore PKCS12.</li>
 * </ul>
 * Cheia privată și lanțul alese stau fixe într-un {@link X509ExtendedKeyManager},
 * deci handshake-ul folosește mereu aliasul ales aici.
 */
final class TokenKeyStore {

    /**
     * OID strings looked up in a certificate's extended key usage list; a certificate listing
     * either one counts as fit for client authentication.
     */
    private static final String EKU_CLIENT_AUTH = "1.3.6.1.5.5.7.3.2";
    private static final String EKU_ANY = "2.5.29.37.0";

    private final AgentConfig cfg;

    /**
     * Null until open() succeeds; every accessor below assumes open() has already filled these
     * fields.
     */
    private KeyStore keyStore;
    private String alias;
    private PrivateKey privateKey;
    private X509Certificate[] chain;

    TokenKeyStore(AgentConfig cfg) {
        this.cfg = cfg;
    }

    /** Deschide keystore-ul și alege certificatul de client. */
    void open() throws AgentException {
        char[] pin = cfg.pin();
        try {
            // Each store type has its own loader; the PKCS11 and PKCS12 loaders take the PIN,
            // while the Windows store takes no password.
            keyStore = switch (cfg.storeType) {
                case PKCS11 -> loadPkcs11(pin);
                case WINDOWS_MY -> loadWindows();
                case PKCS12 -> loadPkcs12(pin);
            };
            this.alias = chooseAlias();
            // Only a PKCS12 file needs the PIN again to unwrap the key; for the other stores the
            // key is read with a null password, and on a token the PIN was already given to load.
            this.privateKey = (PrivateKey) keyStore.getKey(alias, cfg.storeType == AgentConfig.StoreType.PKCS12 ? pin : null);
            if (privateKey == null) {
                throw new AgentException("certificate", "Certificatul „" + alias + "” nu are cheie privată accesibilă pe token.");
            }
            // Some stores return no chain for an entry, so the single certificate stands in as a
            // chain of length one; the casts below need every element to be X509.
            Certificate[] ch = keyStore.getCertificateChain(alias);
            if (ch == null || ch.length == 0) {
                ch = new Certificate[] { keyStore.getCertificate(alias) };
            }
            this.chain = new X509Certificate[ch.length];
            for (int i = 0; i < ch.length; i++) {
                chain[i] = (X509Certificate) ch[i];
            }
        } catch (AgentException e) {
            // Rethrown as is, so messages already built by the loaders and chooseAlias are not
            // reworded by classify.
            throw e;
        } catch (Exception e) {
            throw classify(e);
        } finally {
            // Clears this PIN array whether opening succeeded or threw, so the characters do not
            // linger in memory.
            if (pin != null) {
                Arrays.fill(pin, '\0');
            }
        }
    }

    private KeyStore loadPkcs11(char[] pin) throws Exception {
        // The unconfigured SunPKCS11 provider is only a template; configure() below returns the
        // instance bound to the chosen library and slot.
        Provider base = Security.getProvider("SunPKCS11");
        if (base == null) {
            throw new AgentException("token_missing",
                    "Java nu are providerul SunPKCS11 (folosește Java 17+ de la Oracle/Temurin).");
        }
        StringBuilder config = new StringBuilder()
                .append("--name=MMVSPV\n")
                .append("library=\"").append(cfg.pkcs11Library.replace('\\', '/')).append("\"\n");
        // An explicit slot id wins; otherwise the slot is taken by list position, defaulting to
        // index 0, the first slot.
        if (cfg.pkcs11Slot != null) {
            config.append("slot=").append(cfg.pkcs11Slot).append('\n');
        } else {
            config.append("slotListIndex=").append(cfg.pkcs11SlotIndex == null ? "0" : cfg.pkcs11SlotIndex).append('\n');
        }
        Provider configured = base.configure(config.toString());
        Security.addProvider(configured);
        KeyStore ks = KeyStore.getInstance("PKCS11", configured);
        // Loading with a null stream and the PIN logs into the token, so a wrong PIN or a missing
        // token fails here and reaches classify.
        ks.load(null, pin);
        return ks;
    }

    private KeyStore loadWindows() throws Exception {
        KeyStore ks = KeyStore.getInstance("Windows-MY");
        ks.load(null, null);
        return ks;
    }

    private KeyStore loadPkcs12(char[] pin) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(cfg.keystoreFile)) {
            ks.load(in, pin);
        }
        return ks;
    }

    /** Aliasul de pe token: din config sau cel mai potrivit certificat valid, de preferință cu EKU de client auth. */
    private String chooseAlias() throws Exception {
        List<CertInfo> certs = listCertificates();
        // An alias set in the configuration must match exactly; it is rejected if it has no key or
        // has expired, instead of silently falling back to another certificate.
        if (cfg.certificateAlias != null) {
            for (CertInfo c : certs) {
                if (c.alias.equals(cfg.certificateAlias)) {
                    if (!c.hasKey) {
                        throw new AgentException("certificate",
                                "Certificatul „" + c.alias + "” nu are cheie privată pe token.");
                    }
                    if (c.expired) {
                        throw new AgentException("certificate",
                                "Certificatul „" + c.alias + "” a expirat la " + c.notAfter + ".");
                    }
                    return c.alias;
                }
            }
            throw new AgentException("certificate",
                    "Nu există certificatul certificate.alias=„" + cfg.certificateAlias + "” pe token. "
                            + "Rulează comanda `certs` ca să vezi aliasurile.");
        }
        List<CertInfo> usable = new ArrayList<>();
        for (CertInfo c : certs) {
            if (c.hasKey && !c.expired) {
                usable.add(c);
            }
        }
        if (usable.isEmpty()) {
            // When nothing is usable, the message says whether keyed certificates exist but are
            // all expired, or whether none with a key exists at all.
            boolean anyExpired = certs.stream().anyMatch(c -> c.hasKey && c.expired);
            throw new AgentException("certificate", anyExpired
                    ? "Certificatul de pe token a expirat. Reînnoiește-l la furnizor și înregistrează-l în SPV."
                    : "Nu am găsit pe token un certificat valid cu cheie privată.");
        }
        // favorizează certificatele cu EKU clientAuth, apoi pe cele care expiră cel mai târziu
        usable.sort(Comparator.comparing((CertInfo c) -> c.clientAuth).reversed()
                .thenComparing(Comparator.comparing((CertInfo c) -> c.notAfterDate).reversed()));
        // Example: A has clientAuth and expires sooner, B lacks it and expires later; the first
        // sort key puts A first, so A is chosen. Between two clientAuth certificates, the one
        // expiring later wins.
        CertInfo best = usable.get(0);
        if (!best.clientAuth) {
            Log.warn("Certificatul „" + best.alias + "” nu are extensia de autentificare client; "
                    + "îl folosim oricum (alt certificat se alege cu certificate.alias).");
        }
        return best.alias;
    }

    List<CertInfo> listCertificates() throws Exception {
        List<CertInfo> out = new ArrayList<>();
        // Entries whose certificate is not X509 are skipped; hasKey records whether the alias
        // holds a private key, not just a trusted certificate.
        for (String a : Collections.list(keyStore.aliases())) {
            Certificate c = keyStore.getCertificate(a);
            if (c instanceof X509Certificate xc) {
                out.add(new CertInfo(a, xc, keyStore.isKeyEntry(a)));
            }
        }
        return out;
    }

    /** Context TLS client cu cheia privată și lanțul certificatului ales. */
    SSLContext sslContext() throws AgentException {
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            // The key manager offers only the chosen alias; a null trust manager array makes the
            // JVM fall back to its default trust store.
            ctx.init(
                    new KeyManager[] { new FixedKeyManager(alias, privateKey, chain) },
                    trustManagers(),
                    new SecureRandom());
            return ctx;
        } catch (Exception e) {
            throw new AgentException("anaf_tls", "Nu pot pregăti conexiunea TLS: " + e.getMessage(), e);
        }
    }

    private TrustManager[] trustManagers() throws Exception {
        if (cfg.truststoreFile == null) {
            return null; // truststore-ul implicit al JVM
        }
        KeyStore ts = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = Files.newInputStream(cfg.truststoreFile)) {
            ts.load(in, cfg.truststorePassword.toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ts);
        return tmf.getTrustManagers();
    }

    /**
     * Index 0 is the first certificate of the stored chain, or the lone certificate when the store
     * returned no chain.
     */
    X509Certificate certificate() {
        return chain[0];
    }

    String alias() {
        return alias;
    }

    // ------------------------------------------------------------------------------------------
    // mesaje de eroare prietenoase — fără PIN-ul în text
    // ------------------------------------------------------------------------------------------

    static AgentException classify(Throwable e) {
        // The message of every cause in the chain is joined, so a PKCS#11 code held only by an
        // inner exception still matches; upper-casing with Locale.ROOT keeps the matching
        // independent of the default locale.
        String msg = flatten(e);
        String low = msg.toUpperCase(Locale.ROOT);
        // The first matching test wins, so a locked PIN is reported as locked before the broader
        // incorrect-PIN tests are tried.
        if (low.contains("CKR_PIN_LOCKED")) {
            return new AgentException("pin_locked",
                    "PIN-ul tokenului este BLOCAT. Deblochează-l cu PUK-ul din aplicația tokenului, apoi rulează `unlock`.", e);
        }
        if (low.contains("CKR_PIN_INCORRECT") || low.contains("CKR_PIN_LEN_RANGE")
                || low.contains("CKR_PIN_INVALID") || low.contains("FAILEDLOGINEXCEPTION")) {
            return new AgentException("pin_incorrect",
                    "PIN incorect pentru token. Agentul s-a oprit ca să nu blocheze tokenul.", e);
        }
        if (low.contains("PASSWORD WAS INCORRECT") || low.contains("KEYSTORE PASSWORD")) {
            return new AgentException("pin_incorrect", "Parola keystore-ului este greșită.", e);
        }
        if (low.contains("CKR_TOKEN_NOT_PRESENT") || low.contains("NO SLOTS")
                || low.contains("SLOTLISTINDEX") || low.contains("CKR_DEVICE")
                || low.contains("INITIALIZATION FAILED") || low.contains("CKR_SLOT_ID_INVALID")
                || low.contains("TOKEN HAS BEEN REMOVED") || low.contains("CKR_TOKEN_NOT_RECOGNIZED")) {
            return new AgentException("token_missing",
                    "Tokenul nu este conectat sau nu este recunoscut de driver.", e);
        }
        // Unmatched failures keep only the outermost exception's class and message in the user
        // text; the full exception stays attached as the cause.
        return new AgentException("token_missing", "Nu pot deschide tokenul: " + firstLine(msg), e);
    }

    private static String flatten(Throwable e) {
        StringBuilder sb = new StringBuilder();
        for (Throwable t = e; t != null; t = t.getCause()) {
            // Each level adds "SimpleName: message | ", which firstLine later uses to cut out the
            // first segment.
            sb.append(t.getClass().getSimpleName()).append(": ").append(t.getMessage()).append(" | ");
            // Ends the loop if an exception reports itself as its own cause.
            if (t.getCause() == t) break;
        }
        return sb.toString();
    }

    private static String firstLine(String s) {
        int i = s.indexOf(" | ");
        // Returns the text before the first separator, e.g. "IOException: load failed" from
        // "IOException: load failed | ...".
        return i > 0 ? s.substring(0, i) : s;
    }

    // ------------------------------------------------------------------------------------------
    // metadate certificat
    // ------------------------------------------------------------------------------------------

    static final class CertInfo {
        /**
         * Fields are computed once in the constructor and read by chooseAlias and by callers that
         * list certificates.
         */
        final String alias;
        final String subject;
        final String issuer;
        final String serial;
        final String notAfter;
        final Date notAfterDate;
        final boolean hasKey;
        final boolean expired;
        final boolean clientAuth;

        CertInfo(String alias, X509Certificate c, boolean hasKey) {
            this.alias = alias;
            this.subject = commonName(c.getSubjectX500Principal());
            this.issuer = commonName(c.getIssuerX500Principal());
            // Serial number as uppercase hexadecimal.
            this.serial = c.getSerialNumber().toString(16).toUpperCase(Locale.ROOT);
            this.notAfterDate = c.getNotAfter();
            this.notAfter = new SimpleDateFormat("dd.MM.yyyy").format(c.getNotAfter());
            this.hasKey = hasKey;
            // Expiry is measured against the clock when this object is built, not when it is later
            // read.
            this.expired = c.getNotAfter().before(new Date());
            this.clientAuth = allowsClientAuth(c);
        }

        private static boolean allowsClientAuth(X509Certificate c) {
            boolean[] ku = c.getKeyUsage();
            // A null key-usage array means the extension is absent, which does not block the
            // certificate; only a present extension without bit 0 rules it out.
            if (ku != null && !ku[0]) {
                return false; // lipsește bitul digitalSignature
            }
            try {
                List<String> eku = c.getExtendedKeyUsage();
                // A missing extended key usage extension places no limit, so a null list counts as
                // allowed.
                return eku == null || eku.contains(EKU_CLIENT_AUTH) || eku.contains(EKU_ANY);
            } catch (CertificateParsingException ignored) {
                // An unparseable extension is treated as allowed rather than excluding the
                // certificate.
                return true;
            }
        }
    }

    /** Extrage CN= din DN, cu respectarea ghilimelelor (virgulele din valorile între ghilimele rămân intacte). */
    static String commonName(Principal p) {
        String dn = p.getName();
        // Splits only on commas followed by an even number of quotes, i.e. outside quoted values:
        // CN="Pop, Ion",O=X gives CN="Pop, Ion" and O=X, so the result is Pop, Ion.
        String[] parts = dn.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
        for (String part : parts) {
            String t = part.trim();
            // Case-insensitive, so cn= also matches; the first CN part found is returned with its
            // quotes removed.
            if (t.regionMatches(true, 0, "CN=", 0, 3)) {
                return t.substring(3).replace("\"", "");
            }
        }
        // With no CN, the raw DN is returned, cut to at most 80 characters.
        return dn.length() > 80 ? dn.substring(0, 80) : dn;
    }

    // ------------------------------------------------------------------------------------------
    // selecția fixă a certificatului de client
    // ------------------------------------------------------------------------------------------

    private static final class FixedKeyManager extends X509ExtendedKeyManager {

        /**
         * Holds the values fixed by open(), so the handshake cannot choose any other certificate.
         */
        private final String alias;
        private final PrivateKey key;
        private final X509Certificate[] chain;

        FixedKeyManager(String alias, PrivateKey key, X509Certificate[] chain) {
            this.alias = alias;
            this.key = key;
            this.chain = chain;
        }

        /**
         * Key types and the server's accepted issuers are ignored; the same alias is returned
         * whatever the server asks for.
         */
        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return alias;
        }

        @Override
        public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
            return alias;
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return new String[] { alias };
        }

        /**
         * Returns a copy so the handshake cannot change the stored chain; any other alias gets
         * null.
         */
        @Override
        public X509Certificate[] getCertificateChain(String aliasHint) {
            return alias.equals(aliasHint) ? chain.clone() : null;
        }

        @Override
        public PrivateKey getPrivateKey(String aliasHint) {
            return alias.equals(aliasHint) ? key : null;
        }

        /**
         * The server-side methods return null, so this manager only ever supplies a client
         * certificate.
         */
        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return null;
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return null;
        }
    }
}
