// Stand-in for the host application's class: org.jkiss.utils.Base64.
package org.jkiss.utils;

/**
 * Base64 text helpers on top of java.util.Base64.
 */
public final class Base64 {

    private Base64() {
    }

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * Breaks the text into lines of lineLength characters joined by '\n'.
     */
    public static String splitLines(String text, int lineLength) {
        StringBuilder result = new StringBuilder(text.length() + text.length() / lineLength + 1);
        for (int i = 0; i < text.length(); i += lineLength) {
            if (i > 0) {
                result.append('\n');
            }
            result.append(text, i, Math.min(text.length(), i + lineLength));
        }
        return result.toString();
    }
}
