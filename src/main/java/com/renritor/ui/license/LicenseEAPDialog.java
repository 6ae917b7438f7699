/*
 * Shows the early-access status dialog: it checks whether the running application is an
 * early-access build, combines that with the caller's canWork flag, and builds the message,
 * license summary and buttons from the result. When currentTime is null, only an error message is
 * shown, and the buy, import and download buttons are left out. Import and Download close the
 * dialog with their own IDs as the return code so the caller can act on them. Buy opens the
 * purchase URL and leaves the dialog open, while Remind me later and Exit go through the standard
 * OK and Cancel handling.
 */
package com.renritor.ui.license;

import com.renritor.lm.api.LMException;
import com.renritor.lm.api.LMLicense;
import com.renritor.lm.api.LMLicenseType;
import com.renritor.lm.api.LMProduct;
import com.renritor.lm.api.LMUtils;
import com.renritor.model.DBPApplicationEAP;
import com.renritor.model.license.DBPLicenseService;
import com.renritor.model.license.app.LMAppUtils;
import com.renritor.ui.license.internal.LMUIMessages;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.internal.WorkbenchMessages;
import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.DBeaverIcons;
import org.jkiss.dbeaver.ui.ShellUtils;
import org.jkiss.dbeaver.ui.UIUtils;

public class LicenseEAPDialog extends IconAndMessageDialog {

    /**
     * These IDs are returned from open() as the return code when Import or Download is pressed.
     */
    public static final int IMPORT_BUTTON_ID = 1000;
    public static final int BUY_BUTTON_ID = 1001;
    public static final int DOWNLOAD_BUTTON_ID = 1002;
    private final boolean canWork;
    private final boolean isEABuild;
    private final LocalDateTime buildDate;
    private final LocalDateTime currentTime;

    public LicenseEAPDialog(Shell parentShell, boolean canWork, LocalDateTime buildDate, LocalDateTime currentTime) {
        super(parentShell);
        // isEABuild is true only when the application implements DBPApplicationEAP and reports an
        // early-access build.
        this.isEABuild = DBWorkbench.getPlatform().getApplication() instanceof DBPApplicationEAP appEAP &&
            appEAP.isEarlyAccessBuild();
        // Outside an early-access build canWork is forced to false, so such builds always get the
        // error icon and the Exit button instead of Remind me later.
        this.canWork = canWork && isEABuild;
        this.buildDate = buildDate;
        this.currentTime = currentTime;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(GridLayoutFactory.fillDefaults().create());
        composite.setLayoutData(GridDataFactory.fillDefaults().create());
        applyDialogFont(composite);

        // Without a server time, only a fixed error message and title are shown, and the license
        // service is never queried.
        if(currentTime == null) {
            Composite msgPlaceholder = UIUtils.createPlaceholder(composite, 2, 5);
            // message is the inherited field that createMessageArea reads, so it must be assigned
            // before that call.
            message = "Unable to retrieve server time for license validation. Please check your " +
                "internet connection or contact support.";
            getShell().setText("License Validation Error");
            super.createMessageArea(msgPlaceholder);
            return composite;
        }

        try {
            DBPLicenseService licenseService = LMAppUtils.getLicenseService();

            LMProduct product = LMAppUtils.getActiveProduct();
            LMLicense[] productLicenses = licenseService.getAllProductLicenses();
            LMLicense lastLicense = null;
            Date mostRecentDate = null;
            // The current pick is replaced when nothing has been picked yet, when the license is
            // not a trial, or when its start time is later. For example, trials T1 and then T2
            // with a later start give T2; any non-trial replaces the pick regardless of time; an
            // empty array leaves lastLicense null.
            for (LMLicense license : productLicenses) {
                if (mostRecentDate == null || license.getLicenseType() != LMLicenseType.TRIAL ||
                    license.getLicenseStartTime().compareTo(mostRecentDate) > 0) {
                    lastLicense = license;
                    mostRecentDate = license.getLicenseStartTime();
                }
            }

            String shortMessage;
            // The stop date is the build date plus 31 days; a build made 10 days ago therefore
            // reports a date 21 days ahead.
            if(canWork && buildDate != null) {
                // The pattern of HR_DATE_FORMAT is reused so that the LocalDateTime is shown in
                // the same layout as the license start date below.
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern(LMUtils.HR_DATE_FORMAT.toPattern());
                shortMessage = "This version of " + product.getName() + " Early Access will stop working on " +
                    buildDate.plusDays(31).format(formatter);
            } else {
                // This text is also used when canWork is true but buildDate is null.
                shortMessage = "Your license does not permit using this DBeaver version";
            }

            getShell().setText(shortMessage);

            Composite msgPlaceholder = UIUtils.createPlaceholder(composite, 2, 5);
            // Three cases: an early-access build that still works, an early-access build past its
            // window, and a build that is not early access.
            if(isEABuild) {
                if (canWork) {
                    message = shortMessage + "\n\nWe appreciate your participation in the Early Access Program and look forward to your feedback on new features and reports on any issues.";
                } else {
                    message = "This DBeaver version cannot be used in Early Access Program anymore as it was published more than 31 days ago.\n\nWe appreciate your participation in the Early Access Program and look forward to your feedback on new features and reports on any issues.";
                }
            } else {
                message = "This version of DBeaver is not included in the Early Access Program, so it cannot be used with your current license.";
            }

            super.createMessageArea(msgPlaceholder);

            // The product row is always shown; the license row appears only when the loop above
            // picked a license.
            Composite licenseGroup = UIUtils.createTitledComposite(composite, "License", 2, GridData.FILL_BOTH);
            Text productText = UIUtils.createLabelText(licenseGroup, "Product", product.getName() + " " + product.getVersion(), SWT.BORDER | SWT.READ_ONLY);
            productText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            if(lastLicense != null) {
                Text licenseText = UIUtils.createLabelText(licenseGroup, "License", lastLicense.getLicenseId() + " - " + lastLicense.getLicenseType().getDisplayName() + ", starts on " + LMUtils.HR_DATE_FORMAT.format(lastLicense.getLicenseStartTime()), SWT.BORDER | SWT.READ_ONLY);
                licenseText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            }

            Composite downloadGroup = UIUtils.createTitledComposite(composite, "Early Access Program", 2, GridData.FILL_BOTH);
            Label label = new Label(downloadGroup, SWT.NONE);
            label.setText("To continue using DBeaver, you can buy a license or download the latest Early Access version.");
            GridData gd = new GridData(GridData.FILL_BOTH);
            gd.horizontalSpan = 2;
            label.setLayoutData(gd);

            Label labelNote = new Label(downloadGroup, SWT.NONE);
            labelNote.setText("Please note that the Early Access license is for non-commercial use only.");
            GridData gd2 = new GridData(GridData.FILL_BOTH);
            gd2.horizontalSpan = 2;
            labelNote.setLayoutData(gd2);

        } catch (LMException e) {
            // On a license service failure, an error is shown and the partly built area is still
            // returned, so the dialog opens anyway.
            DBWorkbench.getPlatformUI().showError(LMUIMessages.license_get_info_error, LMUIMessages.license_get_info_error, e);
        }

        return composite;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The buy, import and download buttons require a known server time; without one only
        // Remind me later or Exit remains.
        if(currentTime != null) {
            Button buyButton = createButton(parent, BUY_BUTTON_ID, "Buy license", false);
            buyButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            createButton(parent, IMPORT_BUTTON_ID, "Import license", false);
            // Only the label of the default download button changes with the build type; both
            // versions return DOWNLOAD_BUTTON_ID.
            if(isEABuild) {
                createButton(parent, DOWNLOAD_BUTTON_ID, "Download latest version", true);
            } else {
                createButton(parent, DOWNLOAD_BUTTON_ID, "Download Early Access", true);
            }
        }
        // Remind me later maps to OK and is offered only when work may continue; otherwise Exit
        // maps to CANCEL.
        if(canWork) {
            createButton(parent, IDialogConstants.OK_ID, "Remind me later", false);
        } else {
            createButton(parent, IDialogConstants.CANCEL_ID, WorkbenchMessages.Exit_text, false);
        }
    }

    /**
     * Returns the image to use for this message dialog.
     */
    @Override
    protected Image getImage() {
        // The warning icon marks a build that still works, and the error icon marks a blocked one.
        if (canWork) {
            return DBeaverIcons.getImage(DBIcon.STATUS_WARNING);
        } else {
            return DBeaverIcons.getImage(DBIcon.STATUS_ERROR);
        }
    }

    @Override
    protected int getColumnCount() {
        // The dialog area is a single column; the icon and message get their own two-column
        // placeholder in createDialogArea.
        return 1;
    }

    protected void buttonPressed(int buttonId) {
        switch(buttonId) {
            case IMPORT_BUTTON_ID:
            case DOWNLOAD_BUTTON_ID: {
                // The return code is set before close() so that open() returns the pressed
                // button's ID.
                setReturnCode(buttonId);
                close();
                break;
            }
            case BUY_BUTTON_ID: {
                // The purchase URL comes from a product property; an empty value opens nothing,
                // and the dialog stays open in both cases.
                String buyURL = Platform.getProduct().getProperty("productPurchaseURL");
                if(!buyURL.isEmpty()) {
                    ShellUtils.launchProgram(buyURL);
                }
                break;
            }
            default: {
                // OK and CANCEL fall through to the default handling, which sets the matching
                // return code and closes the dialog.
                super.buttonPressed(buttonId);
                break;
            }
        }
    }
}
