/*
 * A dialog for importing a license: the user pastes license text from the clipboard or loads it
 * from a file into a text area. Pressing Import runs importLicenseFromText, which cleans up the
 * text, decodes it and stores it through the license service. It then checks the stored license:
 * subscriptions are validated on the server inside a progress dialog, and other licenses are
 * checked against the active product. Any failure shows an error, deletes a license that was
 * already stored and returns false, so buttonPressed keeps the dialog open. A license pending
 * activation still counts as a success, and callers read that state through isPendingActivation
 * once the dialog has closed.
 */
package com.renritor.ui.license;

import com.renritor.lm.api.LMException;
import com.renritor.lm.api.LMLicense;
import com.renritor.lm.api.LMLicenseStatus;
import com.renritor.lm.api.LMProduct;
import com.renritor.lm.api.LMStatusDetails;
import com.renritor.lm.api.LMUtils;
import com.renritor.lm.api.LMValidateException;
import com.renritor.model.DBPApplicationEAP;
import com.renritor.model.license.DBPLicenseService;
import com.renritor.model.license.app.LMAppUtils;
import com.renritor.ui.license.internal.LMUIMessages;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchMessages;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.dialogs.BaseDialog;
import org.jkiss.dbeaver.ui.dialogs.DialogUtils;

/**
 * License import dialog
 */
public class LicenseImportDialog extends BaseDialog {

    private static final Log log = Log.getLog(LicenseImportDialog.class);

    private Text licenseText;
    /**
     * Set to true only on the pending-activation path of importLicenseFromText and never reset, so
     * after a successful import it tells whether the service is still unusable.
     */
    private boolean pendingActivation;

    public LicenseImportDialog(Shell parentShell) {
        super(parentShell, "Import License", null);
    }

    @Override
    protected Composite createDialogArea(Composite parent) {
        Composite composite = super.createDialogArea(parent);

        Label infoLabel = new Label(composite, SWT.NONE);
        infoLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        infoLabel.setText("Copy/paste license text or load it from file");

        Composite licenseGroup = UIUtils.createTitledComposite(composite, "License", 1, GridData.FILL_BOTH);

        licenseText = new Text(licenseGroup, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
        GridData gd = new GridData(GridData.FILL_BOTH);
        // Sizing by line height keeps the box in step with the font; a line height of 15 pixels
        // gives about 90 by 450 pixels.
        gd.heightHint = licenseText.getLineHeight() * 6;
        gd.widthHint = licenseText.getLineHeight() * 30;
        licenseText.setLayoutData(gd);

        // Two columns, so the Paste and Load buttons sit side by side under the text.
        Composite buttonsBar = UIUtils.createPlaceholder(licenseGroup, 2, 5);

        UIUtils.createPushButton(
            buttonsBar,
            WorkbenchMessages.Workbench_paste,
            PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_TOOL_PASTE))
            .addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> copyLicenseFromClipboard()));

        UIUtils.createPushButton(
            buttonsBar,
            "Load",
            PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FILE))
            .addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> loadLicenseFromFile()));

        return parent;
    }

    private void loadLicenseFromFile() {
        // A null path means no file was picked, and the text box keeps its current content.
        Path file = DialogUtils.openFile(getShell(), new String[]{"*", "*.txt", "*.lic"});
        if (file != null) {
            try {
                // The whole file is read as UTF-8 and replaces anything already typed. If the read
                // fails, an error is shown and the box is left unchanged.
                String fileContents = Files.readString(file, StandardCharsets.UTF_8);
                licenseText.setText(fileContents);
            } catch (IOException e) {
                DBWorkbench.getPlatformUI().showError(
                        LMUIMessages.license_load_title,
                        LMUIMessages.license_load_file_error,
                        e);
            }
        }
    }

    private void copyLicenseFromClipboard() {
        // An SWT Clipboard holds native resources, so it is created for each paste and disposed as
        // soon as it has been read.
        Clipboard clipboard = new Clipboard(Display.getCurrent());
        Object textContents = clipboard.getContents(TextTransfer.getInstance());
        clipboard.dispose();
        // Clipboard content that is not a String leaves the text box unchanged; this includes the
        // null returned when the clipboard holds no text.
        if (textContents instanceof String text) {
            licenseText.setText(text);
        }
    }

    /**
     * Returns true when the dialog may close. Before the import succeeds it only reads state, and
     * once the license is stored, every rejecting branch deletes it again before returning false.
     */
    private boolean importLicenseFromText() {
        DBPLicenseService licenseService = LMAppUtils.getLicenseService();
        // EAP handling applies only when the application implements DBPApplicationEAP and also
        // reports early access.
        boolean isEAP = DBWorkbench.getPlatform().getApplication() instanceof DBPApplicationEAP eapApp && eapApp.isEarlyAccessProgram();
        LMLicense prevLicense = null;
        if (isEAP) {
            try {
                // If the current license cannot be read, the import stops before the entered text
                // is even looked at.
                prevLicense = licenseService.getActiveProductLicense(false);
            } catch (LMException e) {
                log.error(e);
                DBWorkbench.getPlatformUI().showError(
                    LMUIMessages.license_load_active_error_title,
                    e.getMessage(),
                    e);
                return false;
            }
        }
        // Only surrounding whitespace is removed; line breaks inside the text are kept for the
        // decoder.
        String licenseEncoded = licenseText.getText().trim();
        if (licenseEncoded.startsWith("DBeaver") || licenseEncoded.startsWith("License Key")) {
            // Text has a leading header - truncate beginning
            int divPos = licenseEncoded.indexOf("--");
            if (divPos != -1) {
                // The cut keeps the "--" itself: "License Key\n--ABC" becomes "--ABC". Header text
                // without "--" is passed on whole.
                licenseEncoded = licenseEncoded.substring(divPos);
            }
        }
        // Verify the entered text is a valid encrypted license string
        boolean strangeLicense = false;
        try {
            // This first parse only decides whether the text needs the product/license ID
            // fallback; its result is thrown away.
            LMUtils.readEncryptedString(new StringReader(licenseEncoded));
        } catch (Exception e) {
            strangeLicense = true;
        }
        // Unparsable text keeps only what follows the first "//", trimmed, e.g. "X // Y" becomes
        // "Y". Text without "//" passes through as is, and so does a license text, whose Base64 may
        // hold "//".
        if (strangeLicense) {
            // Perhaps it is a product ID and license ID? find //
            int divPos = licenseEncoded.indexOf("//");
            if (divPos != -1) {
                licenseEncoded = licenseEncoded.substring(divPos + "//".length()).trim();
            }
        }

        // Text can become empty here, for example "abc //" after the fallback, or input that was
        // only whitespace.
        if (licenseEncoded.isEmpty()) {
            DBWorkbench.getPlatformUI().showError(LMUIMessages.license_empty_title, LMUIMessages.license_empty_message);
            return false;
        }

        try {
            // The second parse decides the error message. If the text already failed the first
            // parse, a plain "incorrect text" message is shown without the exception; otherwise
            // the decode error is shown with its exception.
            LMUtils.readEncryptedString(new StringReader(licenseEncoded));
        } catch (Exception e) {
            if (strangeLicense) {
                DBWorkbench.getPlatformUI().showError(
                        LMUIMessages.license_incorrect_text_title,
                        LMUIMessages.license_incorrect_text_message);
            } else {
                DBWorkbench.getPlatformUI().showError(
                        LMUIMessages.license_decode_title,
                        LMUIMessages.license_decode_error,
                        e);
            }
            return false;
        }

        LMLicense license;
        try {
            // From this point on the license is stored by the service, so every later rejection
            // has to delete it.
            license = licenseService.importProductLicense(licenseEncoded);
        } catch (LMException e) {
            log.error(e);
            // When the cause is a validation failure that carries a remote status, the server's
            // details are shown instead of the exception message.
            if (e.getCause() instanceof LMValidateException lmValidateException && lmValidateException.getLicense().getRemoteStatus() != null) {
                DBWorkbench.getPlatformUI().showError(
                        LMUIMessages.license_load_error_title,
                        lmValidateException.getLicense().getRemoteStatus().getDetails(),
                        e);
            } else {
                DBWorkbench.getPlatformUI().showError(
                        LMUIMessages.license_load_error_title,
                        e.getMessage(),
                        e);
            }
            return false;
        } catch (Exception e) {
            log.error(e);
            DBWorkbench.getPlatformUI().showError(
                LMUIMessages.license_load_error_title,
                LMUIMessages.license_import_error,
                e);
            return false;
        }

        if (license.isSubscription()) {
            try {
                try {
                    // The progress runnable may only throw InvocationTargetException, so the
                    // LMException is wrapped inside it.
                    UIUtils.runInProgressDialog(monitor -> {
                        try {
                            monitor.beginTask("Validate subscription", 1);
                            monitor.subTask("Check license '" + license.getLicenseId() + "' status on server");
                            licenseService.validateLicense(license);
                            monitor.done();
                        } catch (LMException e) {
                            throw new InvocationTargetException(e);
                        }
                    });
                } catch (InvocationTargetException e) {
                    // Unwrapping rethrows the original exception, so the instanceof
                    // LMValidateException test below can see it.
                    throw e.getTargetException();
                }
            } catch (Throwable e) {
                log.error(e);
                try {
                    // A failed delete is only logged, so the validation error is still reported to
                    // the user.
                    licenseService.deleteLicense(license);
                } catch (LMException ex) {
                    log.debug(ex);
                }
                if (e instanceof LMValidateException validateException) {
                    LMStatusDetails remoteStatus = validateException.getLicense().getRemoteStatus();
                    String title;
                    String message;
                    // A server status supplies both title and message. Without one, a message
                    // chosen by status is placed into a template together with the license ID;
                    // EXPIRED, for example, inserts the expired-subscription text.
                    if (remoteStatus != null) {
                        title = remoteStatus.getMessage();
                        message = remoteStatus.getDetails();
                    } else {
                        title = LMUIMessages.subscription_validation_error_title;
                        message = switch (validateException.getStatus()) {
                            case EXPIRED -> LMUIMessages.subscription_expired_message;
                            case CANCELED -> LMUIMessages.subscription_canceled_message;
                            case INVALID -> LMUIMessages.subscription_invalid_message;
                            default -> LMUIMessages.subscription_validation_error_message;
                        };
                        message = NLS.bind(LMUIMessages.license_validation_failed_message, license.getLicenseId(), message);
                    }
                    DBWorkbench.getPlatformUI().showError(
                            title,
                            message);
                } else {
                    DBWorkbench.getPlatformUI().showError(
                            LMUIMessages.license_validation_error_title,
                            LMUIMessages.license_validation_internal_error,
                            e);
                }
                return false;
            }
        } else {
            // A non-subscription license is checked locally against the active product, with no
            // server call.
            LMStatusDetails licenseStatus = license.getLicenseStatus(LMAppUtils.getActiveProduct());
            if (!licenseStatus.isValid()) {
                // Pending activation is the only invalid state that keeps the license and lets the
                // dialog close.
                if (showPendingActivationWarning(license)) {
                    // Pending activation licenses are imported but service is not available until activation
                    pendingActivation = true;
                    return true;
                }
                // Actual error
                DBWorkbench.getPlatformUI().showError(licenseStatus.getMessage(), licenseStatus.getDetails());
                try {
                    licenseService.deleteLicense(license);
                } catch (LMException e) {
                    log.debug(e);
                }
                return false;
            }
        }

        // The previous EAP license is removed only after the new one passed every check, so a
        // failed import leaves the old one in place. A re-imported license has the same id, and
        // deleting it would delete the license just stored.
        if (isEAP && prevLicense != null && !prevLicense.getLicenseId().equals(license.getLicenseId())) {
            // Delete previous EAP license
            try {
                licenseService.deleteLicense(prevLicense);
            } catch (LMException e) {
                // Ignore
                log.debug(e);
            }
        }

        return true;
    }

    /**
     * Only meaningful after the dialog closes following a successful import.
     */
    public boolean isPendingActivation() {
        return pendingActivation;
    }

    /**
     * Returns whether the warning was shown. That happens only for a license that is not cancelled
     * and whose status for the active product is PENDING_ACTIVATION, and the warning blocks until
     * the user dismisses it.
     */
    private boolean showPendingActivationWarning(LMLicense license) {
        LMProduct product = LMAppUtils.getActiveProduct();
        if (!license.isCancelled() &&
            license.getStatusFor(product, null, true) == LMLicenseStatus.PENDING_ACTIVATION) {
            MessageDialog.openWarning(getShell(), "Access to the application is limited", license.getLicenseStatus(product).getDetails());
            return true;
        }
        return false;
    }

    protected void createButtonsForButtonBar(Composite parent) {
        // The OK button ID is kept and only relabeled "Import", so buttonPressed sends it to the
        // import.
        createButton(parent, IDialogConstants.OK_ID, "Import", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Only OK triggers the import; Cancel and other IDs go straight to the default handling.
        if (buttonId == IDialogConstants.OK_ID) {
            if (!importLicenseFromText()) {
                // Keep the dialog opened
                return;
            }
        }

        // Reached for Cancel, or for OK after a successful import, and closes the dialog the
        // standard way.
        super.buttonPressed(buttonId);
    }
}
