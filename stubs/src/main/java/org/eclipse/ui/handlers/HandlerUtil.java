// Stand-in for the host workbench's class: org.eclipse.ui.handlers.HandlerUtil.
package org.eclipse.ui.handlers;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.swt.widgets.Shell;

/**
 * Reads a command event's context.
 */
public final class HandlerUtil {

    private HandlerUtil() {
    }

    /**
     * The event's application context when it is a shell, else null.
     */
    public static Shell getActiveShell(ExecutionEvent event) {
        return event.getApplicationContext() instanceof Shell shell ? shell : null;
    }
}
