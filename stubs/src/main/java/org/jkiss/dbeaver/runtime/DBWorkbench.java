// Stand-in for the host application's class: org.jkiss.dbeaver.runtime.DBWorkbench.
package org.jkiss.dbeaver.runtime;

import java.util.ServiceLoader;

import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.ui.DBPPlatformUI;

/**
 * Entry point to the platform, its UI services and registered services.
 */
public final class DBWorkbench {

    private static final DBPPlatform PLATFORM = new DBPPlatform();
    private static final DBPPlatformUI PLATFORM_UI = new DBPPlatformUI();

    private DBWorkbench() {
    }

    public static DBPPlatform getPlatform() {
        return PLATFORM;
    }

    public static DBPPlatformUI getPlatformUI() {
        return PLATFORM_UI;
    }

    /**
     * Set by system property host.distributed.
     */
    public static boolean isDistributed() {
        return Boolean.getBoolean("host.distributed");
    }

    /**
     * The first implementation registered for java.util.ServiceLoader, or null.
     */
    public static <T> T findService(Class<T> type) {
        return ServiceLoader.load(type).findFirst().orElse(null);
    }
}
