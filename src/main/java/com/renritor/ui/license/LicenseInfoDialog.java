/*
 * A read-only dialog describing one license: either the license passed to setViewLicense or, if
 * none was passed, the active product license fetched from the license service. createDialogArea
 * resolves the license, stores it in shownLicense and lays out its fields.
 * createButtonsForButtonBar runs after that, because JFace builds the dialog area before the
 * button bar, and it reads shownLicense to decide whether to offer Export. Under an integrated
 * deployment whose marketplace application needs a user identity, the dialog adds one editable
 * field, and okPressed writes its text back to the deployment. The manager button closes this
 * dialog and then opens license management.
 */
package com.renritor.ui.license;

import com.renritor.lm.api.LMException;
import com.renritor.lm.api.LMLicense;
import com.renritor.lm.api.LMLicenseFormat;
import com.renritor.lm.api.LMLicenseType;
import com.renritor.lm.api.LMProduct;
import com.renritor.lm.api.LMSubscription;
import com.renritor.model.deploy.ApplicationDeploymentDescriptor;
import com.renritor.model.deploy.DBPIntegratedDeployment;
import com.renritor.model.deploy.MarketplaceProductDescriptor;
import com.renritor.model.license.DBPLicenseService;
import com.renritor.model.license.app.DBPApplicationLicensed;
import com.renritor.model.license.app.LMAppUtils;
import com.renritor.ui.license.internal.LMUIMessages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.dialogs.BaseDialog;
import org.jkiss.utils.CommonUtils;

/**
 * License info dialog
 */
public class LicenseInfoDialog extends BaseDialog {

    /**
     * These custom button IDs are handled in buttonPressed ahead of the default branch, so they
     * must not clash with the standard OK or Cancel IDs.
     */
    private static final int MANAGER_BUTTON_ID = 3000;
    private static final int EXPORT_BUTTON_ID = 3001;

    private LMLicense viewLicense = null;
    /**
     * Holds the error from fetching the active license; its message replaces the generic "No Valid
     * License Found" text.
     */
    private LMException validateException = null;
    /**
     * The license that the dialog shows, offered for export; null when none is shown.
     */
    private LMLicense shownLicense;

    /**
     * Created only when the deployment's application requires a user identity. It stays null
     * otherwise, and okPressed uses that null to skip saving.
     */
    private Text userIdentityValue;

    public LicenseInfoDialog(Shell parentShell) {
        super(parentShell, LMUIMessages.dialog_area_title_text_license_information, null);
    }

    /**
     * Must be called before open, because createDialogArea reads the field only once when it
     * builds the layout.
     */
    void setViewLicense(LMLicense viewLicense) {
        this.viewLicense = viewLicense;
    }

    @Override
    protected Composite createDialogArea(Composite parent) {
        // Resolved once here; the button bar created later reads shownLicense rather than fetching
        // the license again.
        LMLicense productLicense = shownLicense = getProductLicense();
        DBPIntegratedDeployment deployment = getIntegratedDeployment();

        Composite composite = super.createDialogArea(parent);

        Composite group = UIUtils.createTitledComposite(composite, LMUIMessages.dialog_area_control_group_license, 2, GridData.FILL_BOTH);
        if (productLicense == null) {
            Label naLabel = new Label(group, SWT.NONE);
            GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
            gd.horizontalSpan = 2;
            naLabel.setLayoutData(gd);
            naLabel.setText(validateException == null ? "No Valid License Found" : validateException.getMessage());
        } else {
            try {
                DBPLicenseService licenseService = LMAppUtils.getLicenseService();
                LMProduct product = LMAppUtils.getActiveProduct();
                LMSubscription subscription = null;
                if (productLicense.isSubscription()) {
                    // Subscription details come from the service and can throw LMException. The
                    // catch below then stops filling the group, and fields already added stay
                    // visible.
                    subscription = licenseService.getSubscriptionInfo(productLicense);
                }
                // The deployment's display name wins; otherwise the license's product ID is used.
                // If that ID equals the active product's ID, the readable product name is shown
                // instead.
                String productName = deployment != null ? deployment.getProductDisplayName() : productLicense.getProductId();
                if (productName.equals(product.getId())) {
                    productName = product.getName();
                }

                UIUtils.createLabelText(group, LMUIMessages.dialog_area_label_text_product, productName, SWT.BORDER | SWT.READ_ONLY);
                UIUtils.createLabelSeparator(group, SWT.HORIZONTAL, 2);
                UIUtils.createLabelText(group, LMUIMessages.dialog_area_label_text_license_id, productLicense.getLicenseId(), SWT.BORDER | SWT.READ_ONLY);
                UIUtils.createLabelText(group, LMUIMessages.dialog_area_label_text_license_type, productLicense.getLicenseTypeFull(), SWT.BORDER | SWT.READ_ONLY);

                // Without a deployment the owner is shown, and the owner email is added only for
                // formats other than STANDARD.
                if (deployment == null) {
                    UIUtils.createLabelText(group, LMUIMessages.dialog_area_label_text_license_to, productLicense.getOwnerFull(), SWT.BORDER | SWT.READ_ONLY);
                    if (productLicense.getFormat() != LMLicenseFormat.STANDARD) {
                        UIUtils.createLabelText(group, LMUIMessages.dialog_area_label_text_license_email, productLicense.getOwnerEmail(), SWT.BORDER | SWT.READ_ONLY);
                    }
                } else {
                    MarketplaceProductDescriptor marketplaceProduct = deployment.getMarketplaceProduct();
                    if (marketplaceProduct != null) {
                        ApplicationDeploymentDescriptor application = marketplaceProduct.getApplication();
                        if (application.requiresUserIdentity()) {
                            UIUtils.createLabelSeparator(group, SWT.HORIZONTAL, 2);
                            // Unlike the other fields this one is editable, with a 300-pixel width
                            // hint, and its hint text comes from the application's description.
                            userIdentityValue = UIUtils.createLabelText(
                                group,
                                CommonUtils.notNull(deployment.getUserIdentityLabel(), "User identity"),
                                CommonUtils.notNull(deployment.getUserIdentityValue(), ""),
                                SWT.BORDER,
                                GridDataFactory.create(GridData.FILL_HORIZONTAL).hint(300, -1).create());
                            userIdentityValue.setMessage(CommonUtils.notNull(application.getUserIdentityDescription(), ""));
                            UIUtils.createInfoLabel(group, deployment.getUserIdentityLabel() + " is needed to get product technical support.", GridData.FILL_HORIZONTAL, 2);
                        }
                    }
                }

                // Users, support period and dates are skipped in distributed mode and under an
                // integrated deployment.
                if (!DBWorkbench.isDistributed() && deployment == null) {
                    showLicenseExpireAndUsers(productLicense, group, subscription);
                }

            } catch (LMException e) {
                DBWorkbench.getPlatformUI().showError(
                    LMUIMessages.license_get_info_error,
                    LMUIMessages.license_get_service_error,
                    e);
            }
        }

        return parent;
    }

    /**
     * Returns null when the application does not implement DBPApplicationLicensed, which callers
     * treat as having no deployment.
     */
    private static DBPIntegratedDeployment getIntegratedDeployment() {
        return DBWorkbench.getPlatform().getApplication() instanceof DBPApplicationLicensed licensedApp ?
            licensedApp.getIntegratedDeployment() : null;
    }

    private void showLicenseExpireAndUsers(LMLicense productLicense, Composite group, LMSubscription subscription) {
        UIUtils.createLabelSeparator(group, SWT.HORIZONTAL, 2);
        // User count and support period apply only to non-STANDARD licenses without a
        // subscription. Support period also needs a year count above zero and a type other than
        // EAP.
        if (productLicense.getFormat() != LMLicenseFormat.STANDARD && subscription == null) {
            UIUtils.createLabelText(group, LMUIMessages.dialog_area_label_text_users, LicenseUIUtils.getLicenseUserNumber(productLicense), SWT.BORDER | SWT.READ_ONLY);
            if (productLicense.getYearsNumber() > 0 && productLicense.getLicenseType() != LMLicenseType.EAP) {
                UIUtils.createLabelText(group, LMUIMessages.dialog_area_label_text_support_period, LicenseUIUtils.getLicenseSupportPeriod(productLicense), SWT.BORDER | SWT.READ_ONLY);
            }
        }
        // Subscriptions show the server's renew and expiry dates. Other licenses show their own
        // issue and start dates, and a null calculated end time is shown as perpetual.
        if (subscription != null) {
            UIUtils.createLabelText(group, LMUIMessages.dialog_area_label_text_renew_time, LMUIConstants.DATE_FORMAT.format(subscription.getLastRenewDate()), SWT.BORDER | SWT.READ_ONLY);
            UIUtils.createLabelText(group, LMUIMessages.dialog_area_label_text_expire_time, LMUIConstants.DATE_FORMAT.format(subscription.getExpirationDate()), SWT.BORDER | SWT.READ_ONLY);
        } else {
            UIUtils.createLabelText(group, LMUIMessages.dialog_area_label_text_issue_time, LMUIConstants.DATE_FORMAT.format(productLicense.getLicenseIssueTime()), SWT.BORDER | SWT.READ_ONLY);
            UIUtils.createLabelText(group, LMUIMessages.dialog_area_label_text_renew_time, LMUIConstants.DATE_FORMAT.format(productLicense.getLicenseStartTime()), SWT.BORDER | SWT.READ_ONLY);
            UIUtils.createLabelText(group, LMUIMessages.dialog_area_label_text_end_time,
                productLicense.getCalculatedLicenseEndTime() == null ?
                    LMUIMessages.dialog_area_label_text_perpetual : LMUIConstants.DATE_FORMAT.format(productLicense.getCalculatedLicenseEndTime()),
                SWT.BORDER | SWT.READ_ONLY);
        }
    }

    /**
     * An explicitly set license always takes precedence. Otherwise a failed fetch is kept in
     * validateException and null is returned, and the dialog area shows the error text.
     */
    private LMLicense getProductLicense() {
        if (viewLicense == null) {
            try {
                return LMAppUtils.getLicenseService().getActiveProductLicense(true);
            } catch (LMException e) {
                validateException = e;
                return null;
            }
        }
        return viewLicense;
    }

    protected void createButtonsForButtonBar(Composite parent) {
        ((GridData) parent.getLayoutData()).grabExcessHorizontalSpace = true;

        boolean isDistributed = DBWorkbench.isDistributed();
        // The manager button appears only when viewing the active license, outside distributed
        // mode and without a deployment. Aligning it left and grabbing space pushes the OK button
        // to the right edge.
        if (viewLicense == null && !isDistributed && getIntegratedDeployment() == null) {
            Button lmButton = createButton(parent, MANAGER_BUTTON_ID, LMUIMessages.dialog_area_button_license_manager, false);
            ((GridData) lmButton.getLayoutData())
                .horizontalAlignment = GridData.BEGINNING;
            ((GridData) lmButton.getLayoutData())
                .grabExcessHorizontalSpace = true;
        }
        // Export is offered only when a license is actually displayed.
        if (shownLicense != null) {
            createButton(parent, EXPORT_BUTTON_ID, "Export", false);
        }
        Button okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        ((GridData) okButton.getLayoutData()).horizontalAlignment = GridData.END;
    }

    @Override
    protected void okPressed() {
        // The identity is saved only if its field was created and the deployment still has a
        // marketplace product.
        if (userIdentityValue != null) {
            DBPIntegratedDeployment deployment = getIntegratedDeployment();

            if (deployment != null) {
                MarketplaceProductDescriptor marketplaceProduct = deployment.getMarketplaceProduct();
                if (marketplaceProduct != null) {
                    deployment.setUserIdentityValue(userIdentityValue.getText());
                }
            }
        }

        super.okPressed();
    }

    @Override
    protected void buttonPressed(int buttonId) {
        switch (buttonId) {
            case MANAGER_BUTTON_ID -> {
                // Going through the OK path runs okPressed, so the entered identity is saved and
                // this dialog closes before license management opens.
                super.buttonPressed(IDialogConstants.OK_ID);
                LicenseManagementDialog dialog = new LicenseManagementDialog(getShell());
                dialog.open();
            }
            // Export opens on top of this dialog, which stays open afterwards.
            case EXPORT_BUTTON_ID -> new LicenseExportDialog(getShell(), shownLicense).open();
            default -> super.buttonPressed(buttonId);
        }
    }

}
