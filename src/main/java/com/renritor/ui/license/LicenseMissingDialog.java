/*
 * Shows a modal error dialog when the active product has no usable license, explaining its license
 * state and offering ways forward. createDialogArea first loads the active product and picks one
 * license into lastLicense. It then builds the title and message, the product and license fields,
 * the purchase link and, for a trial, an early-access section. All of these read the shared
 * lastLicense field, so it must be set first. Most buttons close the dialog with their own ID as
 * the return code, so the code that called open() decides what happens next; Trial and early
 * access run a check or an agreement dialog before closing.
 */
package com.renritor.ui.license;

import com.renritor.lm.api.LMException;
import com.renritor.lm.api.LMLicense;
import com.renritor.lm.api.LMLicenseType;
import com.renritor.lm.api.LMProduct;
import com.renritor.lm.api.LMStatusDetails;
import com.renritor.lm.api.LMUtils;
import com.renritor.model.license.DBPLicenseService;
import com.renritor.model.license.LicensingFeatures;
import com.renritor.model.license.app.LMAppUtils;
import com.renritor.model.license.embedded.LicenseServiceEmbedded;
import com.renritor.ui.license.internal.LMUIMessages;

import java.util.Date;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.internal.WorkbenchMessages;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.DBeaverIcons;
import org.jkiss.dbeaver.ui.ShellUtils;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.utils.HelpUtils;
import org.jkiss.utils.CommonUtils;

public class LicenseMissingDialog extends IconAndMessageDialog {

    /**
     * Return codes handed back from open(). Starting at 1000 keeps them clear of the standard IDs
     * in IDialogConstants, such as OK and CANCEL, which buttonPressed passes to the base class.
     */
    public static final int IMPORT_BUTTON_ID = 1000;
    public static final int TRIAL_BUTTON_ID = 1001;
    public static final int LM_BUTTON_ID = 1002;
    public static final int EAP_BUTTON_ID = 1003;

    private static final Log log = Log.getLog(LicenseMissingDialog.class);
    /**
     * Error from a failed validation, or null. When it is set and a license exists, its message
     * replaces the license status text in setShellMessage.
     */
    private final Throwable validationError;

    private LMProduct activeProduct;
    protected Composite licenseGroup;
    protected LMLicense lastLicense;

    public LicenseMissingDialog(Shell parentShell, Throwable validationError) {
        super(parentShell);
        this.validationError = validationError;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(GridLayoutFactory.fillDefaults().create());
        composite.setLayoutData(GridDataFactory.fillDefaults().create());
        applyDialogFont(composite);

        // Both lookups run before any widget that depends on them. If one throws LMException, the
        // error is shown and the dialog opens with an empty area; its buttons are still created
        // separately by createButtonsForButtonBar.
        try {
            activeProduct = LMAppUtils.getActiveProduct();
            lastLicense = getLastLicense();

            // Must run before createMessageArea, because it fills the inherited message field that
            // the message area displays.
            setShellMessage();

            Composite msgPlaceholder = UIUtils.createComposite(composite, 2);
            super.createMessageArea(msgPlaceholder);

            licenseGroup = UIUtils.createTitledComposite(composite, "License", 2, GridData.FILL_BOTH);
            setProductText(licenseGroup);
            setLicenseLink(licenseGroup);

            setJoinEapLink(composite);

        } catch (LMException e) {
            DBWorkbench.getPlatformUI().showError(
                LMUIMessages.license_get_info_error,
                    LMUIMessages.license_get_info_error,
                    e);
        }

        return composite;
    }

    /**
     * Adds the section only when canJoinEap accepts lastLicense, that is, for a trial. The text
     * link opens the help page. The button goes through buttonPressed with EAP_BUTTON_ID, so the
     * agreement dialog is shown before anything closes.
     */
    protected void setJoinEapLink(Composite composite) {
        if (canJoinEap(lastLicense)) {
            Composite eapGroup = UIUtils.createTitledComposite(composite, "Early access program", 1, GridData.FILL_BOTH);
            Link eapLink = new Link(eapGroup, SWT.NONE);
            eapLink.setText("Alternatively, you can participate in Early Access Program and get free access to\n" +
                    "pre-release versions of DBeaver. You can read more about it <a>here</a>.");
            eapLink.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> ShellUtils.launchProgram(HelpUtils.getHelpExternalReference("Early-access-program"))));
            Button joinEapButton = UIUtils.createDialogButton(eapGroup, "Join Early Access Program", SelectionListener.widgetSelectedAdapter(e -> buttonPressed(EAP_BUTTON_ID)));
            GridDataFactory.createFrom((GridData) joinEapButton.getLayoutData())
                    .align(SWT.END, SWT.CENTER)
                    .grab(true, false)
                    .applyTo(joinEapButton);
        }
    }

    /**
     * Walks all product licenses in array order. The first one is always taken. After that, a
     * non-trial license always replaces the pick, while a trial replaces it only if it starts
     * after the current pick's start time. Example: [trial from day 5, paid from day 1, trial from
     * day 3] yields the day-3 trial, because the paid license moves the reference date back to day
     * 1. An empty array returns null.
     */
    protected LMLicense getLastLicense() throws LMException {
        final DBPLicenseService licenseService = LMAppUtils.getLicenseService();
        final LMLicense[] productLicenses = licenseService.getAllProductLicenses();
        LMLicense lastLicense = null;
        Date mostRecentDate = null;
        for (LMLicense license : productLicenses) {
            if (mostRecentDate == null ||
                license.getLicenseType() != LMLicenseType.TRIAL ||
                license.getLicenseStartTime().compareTo(mostRecentDate) > 0
            ) {
                lastLicense = license;
                mostRecentDate = license.getLicenseStartTime();
            }
        }
        return lastLicense;
    }

    /**
     * Chooses the window title and body from three cases. With no license, a fixed title and
     * createLicenseMissingMessageText are used. With a license and a validation error, that
     * error's message is shown. Otherwise both title and body come from the license's status for
     * the active product.
     */
    protected void setShellMessage() {
        LMProduct product = LMAppUtils.getActiveProduct();
        final String shortMessage;
        if (lastLicense == null) {
            shortMessage = "No license found";
            message = createLicenseMissingMessageText(product);
        } else {
            if (validationError != null) {
                shortMessage = "License validation failed";
                message = CommonUtils.notEmpty(validationError.getMessage());
            } else {
                LMStatusDetails licenseStatus = lastLicense.getLicenseStatus(product);
                shortMessage = licenseStatus.getMessage();
                message = licenseStatus.getDetails();
            }
        }
        getShell().setText(shortMessage);
    }

    protected String createLicenseMissingMessageText(LMProduct product) {
        return "License for '" + product.getName() + "' not found.\n" +
            "You need to import a valid license or obtain a new one.";
    }

    protected void setLicenseLink(Composite licenseGroup) {
        Link label = new Link(licenseGroup, SWT.NONE);
        if (lastLicense == null) {
            label.setText("If you have a product license then you can import it by pressing the Import button.\n" +
                "You can buy a license on DBeaver <a href=\"https://renritor.com/buy/?utm_source=app&utm_medium=nolicense&utm_campaign=buy\">web site</a> or you can use a trial license.");
        } else {
            if (lastLicense.getLicenseType() == LMLicenseType.TRIAL) {
                label.setText("You can buy a license on the official <a href=\"https://renritor.com/buy/?utm_source=app&utm_medium=license-expired&utm_campaign=trial\">web site</a>.\n");
                LicensingFeatures.TRIAL_EXPIRED_POPUP_SHOWN.use();
            } else {
                label.setText("You can renew the license on the official <a href=\"https://renritor.com/buy/?utm_source=app&utm_medium=license-expired&utm_campaign=paid\">web site</a>.\n");
                LicensingFeatures.TRIAL_EXPIRED_POPUP_SHOWN.use();
            }
        }
        // SWT passes the clicked anchor's href as the event text, so each variant opens the target
        // written in its own markup.
        label.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> UIUtils.openWebBrowser(e.text)));
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.horizontalSpan = 2;
        label.setLayoutData(gd);
    }

    /**
     * Adds read-only fields: the product as name plus version, and the createLicenseInfoText
     * summary only when a license was found.
     */
    protected void setProductText(Composite licenseGroup) {
        final Text productText = UIUtils.createLabelText(licenseGroup, "Product",
            activeProduct.getName() + " " + activeProduct.getVersion(), SWT.BORDER | SWT.READ_ONLY);
        productText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        if (lastLicense != null) {
            Text licenseText = UIUtils.createLabelText(licenseGroup, "License", createLicenseInfoText(lastLicense), SWT.BORDER | SWT.READ_ONLY);
            licenseText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        }
    }

    protected String createLicenseInfoText(LMLicense license) {
        return license.getLicenseId() + " - " + license.getLicenseType().getDisplayName() + ", starts on " + LMUtils.HR_DATE_FORMAT.format(license.getLicenseStartTime());
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Both License Manager and Import are created as default buttons, so the later call,
        // Import, ends up as the shell's default. Trial appears only when canRequestTrial allows
        // it. Exit uses the CANCEL ID, which falls through to the base handling.
        final Button button = createButton(parent, LM_BUTTON_ID, "License Manager", true);
        button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        createButton(parent, IMPORT_BUTTON_ID, "Import license", true);

        if (canRequestTrial()) {
            createButton(parent, TRIAL_BUTTON_ID, "Trial", false);
        }

        createButton(parent, IDialogConstants.CANCEL_ID, WorkbenchMessages.Exit_text, false);
    }

    @Override
    protected Image getImage() {
        return DBeaverIcons.getImage(DBIcon.STATUS_ERROR);
    }

    @Override
    protected int getColumnCount() {
        return 1;
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Import, License Manager and an accepted early-access agreement close the dialog with
        // their own ID. Trial closes only when no earlier trial is found. Any other ID, CANCEL
        // included, gets the base behavior.
        switch (buttonId) {
            case IMPORT_BUTTON_ID:
                closeWithCode(IMPORT_BUTTON_ID);
                break;
            case TRIAL_BUTTON_ID:
                try {
                    // The cast matches because the Trial button is created only when
                    // canRequestTrial has seen a LicenseServiceEmbedded.
                    DBPLicenseService licenseService = LMAppUtils.getLicenseService();
                    LMLicense lastLicense = ((LicenseServiceEmbedded) licenseService).findTrialLicense();
                    if (lastLicense == null) {
                        // Great, we can create new trial
                        closeWithCode(TRIAL_BUTTON_ID);
                    } else {
                        // Last trial license has expired, we can't get second one
                        MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR);
                        messageBox.setText("Can't generate trial license");
                        messageBox.setMessage("You can't generate second trial license. Old one has expired");
                        messageBox.open();
                    }
                } catch (LMException e) {
                    DBWorkbench.getPlatformUI().showError(
                        LMUIMessages.license_trial_read_error_title,
                        LMUIMessages.license_trial_read_error_message,
                        e);
                }
                break;
            case LM_BUTTON_ID:
                closeWithCode(LM_BUTTON_ID);
                break;
            case EAP_BUTTON_ID:
                // The agreement dialog is modal. Any result other than OK, such as closing it,
                // leaves this dialog open.
                EapAgreementDialog dialog = new EapAgreementDialog(getShell());
                if (dialog.open() == IDialogConstants.OK_ID) {
                    closeWithCode(EAP_BUTTON_ID);
                }
                break;
            default:
                super.buttonPressed(buttonId);
        }
    }

    protected void closeWithCode(int buttonId) {
        setReturnCode(buttonId);
        close();
    }

    /**
     * Early access is offered only for an existing trial license; null or any other license type
     * gives false.
     */
    protected boolean canJoinEap(LMLicense lastLicense) {
        return lastLicense != null && lastLicense.getLicenseType() == LMLicenseType.TRIAL;
    }

    /**
     * Returns false when the service is not the embedded one, or when any trial license already
     * exists for the active product's exact version. For example, a trial for version 1.0 blocks a
     * new trial under 1.0 but not under 2.0. An empty license list allows a trial.
     */
    protected boolean canRequestTrial() {
        if (LMAppUtils.getLicenseService() instanceof LicenseServiceEmbedded service) {
            LMProduct product = service.getActiveProduct();
            LMLicense[] allProductLicenses = service.getAllProductLicenses();
            for (LMLicense license : allProductLicenses) {
                if (license.getLicenseType() == LMLicenseType.TRIAL
                    && license.getProductVersion().equals(product.getVersion()))
                {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

}
