/*
 * Confirms that the user joined the early-access program, and records that through
 * LicensingFeatures.EAP_JOINED when the dialog area is built. When the running application is not
 * an early-access build, the dialog adds a download button and an explanatory label; both places
 * test the same condition. Restart carries the CANCEL ID, so open() returns CANCEL for restart and
 * DOWNLOAD_BUTTON_ID for download, and the caller tells the two apart by that code.
 */
package com.renritor.ui.license;

import com.renritor.model.DBPApplicationEAP;
import com.renritor.model.license.LicensingFeatures;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.DBeaverIcons;
import org.jkiss.dbeaver.ui.UIUtils;

public class LicenseRestartEAPDialog extends IconAndMessageDialog {

    public static final int DOWNLOAD_BUTTON_ID = 1002;

    public LicenseRestartEAPDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected Image getImage() {
        return DBeaverIcons.getImage(DBIcon.STATUS_INFO);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The pattern match fails for an application that is not a DBPApplicationEAP, so such an
        // application is treated like a non-early-access build and gets the download option.
        if (!(DBWorkbench.getPlatform().getApplication() instanceof DBPApplicationEAP app) || !app.isEarlyAccessBuild()) {
            createButton(parent, DOWNLOAD_BUTTON_ID, "Download Early Access", false);
        }
        createButton(parent, IDialogConstants.CANCEL_ID, "Restart", true);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(GridLayoutFactory.fillDefaults().create());
        composite.setLayoutData(GridDataFactory.fillDefaults().create());
        applyDialogFont(composite);

        getShell().setText("You have successfully joined Early Access Program");
        LicensingFeatures.EAP_JOINED.use();

        Composite msgPlaceholder = UIUtils.createPlaceholder(composite, 2, 5);
        // Set before createMessageArea, which displays the inherited message field.
        this.message = "You have successfully joined the Early Access Program. Limitations will apply on the next application start. The application will be restarted.";
        super.createMessageArea(msgPlaceholder);

        if (!(DBWorkbench.getPlatform().getApplication() instanceof DBPApplicationEAP app) || !app.isEarlyAccessBuild()) {
            Label label = new Label(composite, SWT.NONE);
            label.setText("Your version is not applicable to the Early Access Program. Please, download Early Access version");
            GridData gd = new GridData(GridData.FILL_BOTH);
            gd.horizontalSpan = 5;
            label.setLayoutData(gd);
        }

        return composite;
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Download sets its own return code before closing; anything else, restart included, uses
        // the base handling.
        if (buttonId == DOWNLOAD_BUTTON_ID) {
            setReturnCode(buttonId);
            close();
        } else {
            super.buttonPressed(buttonId);
        }
    }

    @Override
    protected int getColumnCount() {
        return 1;
    }
}
