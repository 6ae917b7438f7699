// Stand-in for the host application's class: org.jkiss.dbeaver.ui.ShellUtils.
package org.jkiss.dbeaver.ui;

import org.eclipse.swt.program.Program;

/**
 * Opens files and links with the desktop's programs.
 */
public final class ShellUtils {

    private ShellUtils() {
    }

    /**
     * Returns false when no program could be started.
     */
    public static boolean launchProgram(String path) {
        return Program.launch(path);
    }
}
