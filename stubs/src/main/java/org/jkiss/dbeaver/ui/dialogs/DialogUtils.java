// Stand-in for the host application's class: org.jkiss.dbeaver.ui.dialogs.DialogUtils.
package org.jkiss.dbeaver.ui.dialogs;

import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * File choosers; each returns null when cancelled.
 */
public final class DialogUtils {

    private DialogUtils() {
    }

    public static Path openFile(Shell parentShell, String[] filterExtensions) {
        FileDialog dialog = new FileDialog(parentShell, SWT.OPEN);
        dialog.setFilterExtensions(filterExtensions);
        String path = dialog.open();
        return path == null ? null : Path.of(path);
    }

    /**
     * Asks before overwriting an existing file.
     */
    public static Path selectFileForSave(Shell parentShell, String title) {
        FileDialog dialog = new FileDialog(parentShell, SWT.SAVE);
        dialog.setText(title);
        dialog.setOverwrite(true);
        String path = dialog.open();
        return path == null ? null : Path.of(path);
    }
}
