package com.renritor.lm.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Base64;

public class LMUtils {

    /**
     * Human-readable date; the pattern also suits DateTimeFormatter.ofPattern.
     */
    public static final SimpleDateFormat HR_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    private LMUtils() {}

    /**
     * Reads the license's own flag, whatever user count it holds.
     */
    public static boolean isUnlimitedUsersLicense(LMLicense license) {
        return license.isUnlimitedUsers();
    }

    /**
     * Unwraps a license text: blank lines and armour lines that start with '-' are skipped, the
     * rest is joined and Base64-decoded.
     *
     * @throws IOException on empty text or text that is not Base64
     */
    public static byte[] readEncryptedString(Reader reader) throws IOException {
        StringBuilder encoded = new StringBuilder();
        BufferedReader lines = new BufferedReader(reader);
        for (String line = lines.readLine(); line != null; line = lines.readLine()) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("-")) {
                encoded.append(line);
            }
        }
        if (encoded.length() == 0) {
            throw new IOException("Empty license text");
        }
        try {
            return Base64.getDecoder().decode(encoded.toString());
        } catch (IllegalArgumentException e) {
            throw new IOException("License text is not Base64: " + e.getMessage(), e);
        }
    }
}
