/*
 * Checked exception that pairs a message with a short code. breaksAnafSession is true only for the
 * six codes tied to certificate, PIN, token or TLS failures, and false for every other code.
 */
package ro.jalsavik.spvagent;

final class AgentException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String code;

    AgentException(final String code, final String message) {
        super(message);
        this.code = code;
    }

    AgentException(final String code, final String message, final Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    String code() {
        return this.code;
    }

    boolean breaksAnafSession() {
        return switch (this.code) {
            case "no_certificate", "anaf_tls", "token_missing",
                    "pin_incorrect", "pin_locked", "certificate" -> true;
            default -> false;
        };
    }
}
