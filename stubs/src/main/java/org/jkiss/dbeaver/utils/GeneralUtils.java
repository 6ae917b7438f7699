// Stand-in for the host application's class: org.jkiss.dbeaver.utils.GeneralUtils.
package org.jkiss.dbeaver.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The host's product properties, read once from the class path resource /host-product.properties.
 */
public final class GeneralUtils {

    private static final Properties PRODUCT_PROPERTIES = loadProductProperties();

    private GeneralUtils() {
    }

    private static Properties loadProductProperties() {
        Properties properties = new Properties();
        try (InputStream in = GeneralUtils.class.getResourceAsStream("/host-product.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read host-product.properties", e);
        }
        return properties;
    }

    /**
     * Null when the property is absent.
     */
    public static String getProductProperty(String key) {
        return PRODUCT_PROPERTIES.getProperty(key);
    }

    /**
     * Empty when the property is absent.
     */
    public static String getProductEarlyAccessURL() {
        return PRODUCT_PROPERTIES.getProperty("earlyAccessURL", "");
    }

    /**
     * The first two dot-separated parts of productVersion, e.g. "26.3" for "26.3.0".
     */
    public static String getMajorVersion() {
        String[] parts = PRODUCT_PROPERTIES.getProperty("productVersion", "").split("\\.");
        return parts.length < 2 ? parts[0] : parts[0] + "." + parts[1];
    }
}
