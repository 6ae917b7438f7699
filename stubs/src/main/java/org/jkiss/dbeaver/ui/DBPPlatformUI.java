// Stand-in for the host application's class: org.jkiss.dbeaver.ui.DBPPlatformUI.
package org.jkiss.dbeaver.ui;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;

/**
 * Error and message dialogs of the platform, shown on the UI thread over the active shell.
 */
public class DBPPlatformUI {

    public void showError(String title, String message) {
        showError(title, message, null);
    }

    /**
     * The dialog text is the message followed by the messages of the error and its causes.
     */
    public void showError(String title, String message, Throwable error) {
        String text = describe(message, error);
        UIUtils.syncExec(() -> MessageDialog.openError(UIUtils.getActiveShell(), title, text));
    }

    /**
     * Returns true when the user closed the box with OK.
     */
    public boolean showMessageBox(String title, String message, boolean error) {
        boolean[] result = new boolean[1];
        UIUtils.syncExec(() -> result[0] = MessageDialog.open(
            error ? MessageDialog.ERROR : MessageDialog.INFORMATION,
            UIUtils.getActiveShell(),
            title,
            message,
            SWT.NONE));
        return result[0];
    }

    private static String describe(String message, Throwable error) {
        StringBuilder text = new StringBuilder(message == null ? "" : message);
        // An error whose chain holds no message at all is named by its class.
        String fallback = error == null ? null : error.toString();
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            String causeMessage = cause.getMessage();
            if (causeMessage != null && !causeMessage.isBlank()) {
                fallback = null;
                if (text.indexOf(causeMessage) < 0) {
                    text.append(text.length() == 0 ? "" : "\n\n").append(causeMessage);
                }
            }
        }
        if (fallback != null) {
            text.append(text.length() == 0 ? "" : "\n\n").append(fallback);
        }
        return text.toString();
    }
}
