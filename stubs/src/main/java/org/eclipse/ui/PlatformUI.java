// Stand-in for the host workbench's class: org.eclipse.ui.PlatformUI.
package org.eclipse.ui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.internal.Workbench;

/**
 * Access to the one workbench, made on first use for the default display.
 */
public final class PlatformUI {

    /**
     * Return code of a workbench that was closed to be restarted.
     */
    public static final int RETURN_RESTART = 1;

    private static IWorkbench workbench;

    private PlatformUI() {
    }

    public static synchronized IWorkbench getWorkbench() {
        if (workbench == null) {
            workbench = new Workbench(Display.getDefault());
        }
        return workbench;
    }
}
