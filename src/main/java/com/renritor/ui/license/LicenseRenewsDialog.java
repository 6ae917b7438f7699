/*
 * Shows an informational renewal prompt with a buy button, a cancel button and a "don't show
 * again" checkbox. The checkbox state is stored per product version in the plug-in preference
 * store. buttonPressed writes the key built by getSuppressRenewAlertPropName, and the static
 * isSuppressedFor reads that same key, so both sides must use the same version string.
 */
package com.renritor.ui.license;

import com.renritor.lm.api.LMLicense;
import com.renritor.ui.license.internal.LMUIActivator;
import com.renritor.ui.license.internal.LMUIMessages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.ui.DBeaverIcons;
import org.jkiss.dbeaver.ui.UIUtils;

/**
 * Information dialog with 'Don't show this dialog again' check box
 */
public class LicenseRenewsDialog extends IconAndMessageDialog {

    // Button id of the "buy" button
    private static final int BUY_BUTTON_ID = 13;

    /**
     * Suffix of the preference key, so suppression applies to one product version only.
     */
    private final String productVersionId;

    private Button suppressCheckbox;
    private final String title;

    public LicenseRenewsDialog(Shell parentShell, String title, String message, String productVersionId, LMLicense license) {
        super(parentShell);
        this.title = title;
        this.message = message;
        this.productVersionId = productVersionId;
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        getShell().setText(title);

        Composite composite = (Composite) super.createDialogArea(parent);

        Composite msgPlaceholder = UIUtils.createPlaceholder(composite, 2, 5);
        super.createMessageArea(msgPlaceholder);

        return parent;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        ((GridLayout)parent.getLayout()).numColumns++;

        // The column count was raised by one just before this, because createButton adds a column
        // only for each button it makes, and the checkbox needs its own column.
        suppressCheckbox = UIUtils.createCheckbox(
            parent,
            LMUIMessages.dialog_renew_license_license_expiration_dont_show_label,
            LMUIMessages.dialog_renew_license_license_expiration_dont_show_tooltip,
            false,
            1);
        suppressCheckbox.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

        createButton(parent, BUY_BUTTON_ID, LMUIMessages.dialog_renew_license_license_expiration_agree, true);
        createButton(parent, IDialogConstants.CANCEL_ID, LMUIMessages.dialog_renew_license_license_expiration_deny, false);
    }

    @Override
    protected Image getImage() {
        return DBeaverIcons.getImage(DBIcon.STATUS_INFO);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // This runs for every button press, so pressing either button with the box unchecked
        // writes false and clears an earlier suppression for this version.
        LMUIActivator.getDefault().getPreferenceStore().setValue(getSuppressRenewAlertPropName(), suppressCheckbox.getSelection());
        switch (buttonId) {
            case BUY_BUTTON_ID:
                UIUtils.openWebBrowser("https://renritor.com/buy");
                super.buttonPressed(IDialogConstants.OK_ID);
                break;
        }
        super.buttonPressed(buttonId);
    }

    public static boolean isSuppressedFor(String productVersion) {
        return LMUIActivator.getDefault().getPreferenceStore().getBoolean(getSuppressRenewAlertPropName(productVersion));
    }

    /**
     * Example: version "1.0" gives the key "suppressRenewAlert.1.0".
     */
    private static String getSuppressRenewAlertPropName(String productVersion) {
        return  "suppressRenewAlert." + productVersion;
    }

    private String getSuppressRenewAlertPropName() {
        return getSuppressRenewAlertPropName(productVersionId);
    }
}
