/*
 * TokenKeyStore.classify: which code a PKCS#11 failure becomes.
 */
package ro.jalsavik.spvagent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class TokenKeyStoreTest {

    private static String code(final String inner) {
        return TokenKeyStore.classify(new IOException("load failed", new Exception(inner))).code();
    }

    @Test
    void classifyOrdersLockedBeforeIncorrect() {
        assertEquals("pin_locked", code("CKR_PIN_INCORRECT then CKR_PIN_LOCKED"));
        assertEquals("pin_incorrect", code("CKR_PIN_INCORRECT"));
        assertEquals("token_missing", code("CKR_TOKEN_NOT_PRESENT"));
        assertEquals("token_missing", code("something else"));
    }
}
