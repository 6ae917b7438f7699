/*
 * Command handler that opens the support page for the last valid license in an external program.
 * With no license it shows an error box and stops. If building the support URL throws DBException,
 * the exception message is shown and the license info dialog opens. Closing that dialog with OK
 * retries the whole command.
 */
package com.renritor.ui.license.handlers;

import com.renritor.lm.api.LMLicense;
import com.renritor.model.license.TechnicalSupportInfoProvider;
import com.renritor.ui.license.LicenseInfoDialog;
import com.renritor.ui.license.LicenseManagerUIUtils;
import com.renritor.ui.license.internal.LMUIMessages;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.ui.ShellUtils;
import org.jkiss.dbeaver.ui.UIUtils;

public class TechnicalSupportInfoHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        LMLicense license = LicenseManagerUIUtils.getLastValidLicense();
        Shell shell = HandlerUtil.getActiveShell(event);
        // The missing-license case stops here, so getSupportUrl is only called with a non-null
        // license.
        if (license == null) {
            UIUtils.showMessageBox(
                shell,
                LMUIMessages.license_missing_title,
                LMUIMessages.license_support_unavailable_message,
                SWT.ICON_ERROR);
            return null;
        }
        try {
            ShellUtils.launchProgram(TechnicalSupportInfoProvider.getSupportUrl(license));
        } catch (DBException e) {
            UIUtils.showMessageBox(
                shell,
                LMUIMessages.license_user_identity_missing_title,
                e.getMessage(),
                SWT.ICON_INFORMATION);
            if (new LicenseInfoDialog(shell).open() == IDialogConstants.OK_ID) {
                // This is a recursive retry: each OK reruns the command from the start and reads
                // the last valid license again. It ends only when the URL launches, no license is
                // found, or the dialog is closed without OK.
                return execute(event);
            }
        }
        return null;
    }

}
