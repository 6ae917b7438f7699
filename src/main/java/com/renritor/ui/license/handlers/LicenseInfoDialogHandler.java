/*
 * Command handler that opens the license info dialog synchronously on the UI thread and returns
 * null as its result.
 */
package com.renritor.ui.license.handlers;

import com.renritor.ui.license.LicenseManagerUIUtils;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.jkiss.dbeaver.ui.UIUtils;

public class LicenseInfoDialogHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) {
        UIUtils.syncExec(LicenseManagerUIUtils::showLicenseInfoDialog);
        return null;
    }

}
