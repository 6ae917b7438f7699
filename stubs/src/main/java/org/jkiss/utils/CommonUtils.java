// Stand-in for the host application's class: org.jkiss.utils.CommonUtils.
package org.jkiss.utils;

/**
 * Null-safe value helpers.
 */
public final class CommonUtils {

    private CommonUtils() {
    }

    /**
     * The value, or "" for null.
     */
    public static String notEmpty(String value) {
        return value == null ? "" : value;
    }

    public static <T> T notNull(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    /**
     * The object's text, or "" for null.
     */
    public static String toString(Object object) {
        return object == null ? "" : object.toString();
    }
}
