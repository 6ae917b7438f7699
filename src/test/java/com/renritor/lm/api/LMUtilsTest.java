/*
 * Checks that readEncryptedString skips dashed armour lines and blank lines, trims and joins the
 * remaining lines before Base64 decoding, and throws IOException when nothing is left or the text
 * is not Base64.
 */
package com.renritor.lm.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class LMUtilsTest {

    private static byte[] read(String text) throws IOException {
        return LMUtils.readEncryptedString(new StringReader(text));
    }

    @Test
    void unwrapSkipsArmourAndBlankLinesAndJoinsTheRest() throws IOException {
        assertArrayEquals("ABCDEF".getBytes(StandardCharsets.US_ASCII),
            read("--- BEGIN LICENSE ---\n\n  QUJD  \nREVG\n--- END LICENSE ---\n"));
    }

    @Test
    void unwrapRefusesEmptyAndNonBase64Text() {
        assertThrows(IOException.class, () -> read(""));
        // Armour and blank lines alone leave nothing to decode.
        assertThrows(IOException.class, () -> read("-----\n\n-----"));
        assertThrows(IOException.class, () -> read("License Key: not base64!"));
    }
}
