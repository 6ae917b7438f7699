/*
 * Shows a dialog that lists every license the license service returns for the active product, with
 * buttons to import, delete, refresh from the server and close. createDialogArea builds a
 * read-only product field and a ten-column table, then refreshLicenseTable fills it from the
 * service. Each row stores its LMLicense as item data, and the double-click, delete and
 * server-refresh paths read it back from there. buttonPressed handles the custom button ids and
 * rebuilds the table after delete and refresh, so the rows show the service's state rather than
 * local edits. Import reads the active license before and after, and restarts the workbench when
 * its type changed.
 */
package com.renritor.ui.license;

import com.renritor.lm.api.LMException;
import com.renritor.lm.api.LMLicense;
import com.renritor.lm.api.LMLicenseType;
import com.renritor.lm.api.LMProduct;
import com.renritor.lm.api.LMSubscription;
import com.renritor.lm.api.LMUtils;
import com.renritor.model.license.DBPLicenseService;
import com.renritor.model.license.app.LMAppUtils;
import com.renritor.ui.license.internal.LMUIMessages;

import java.util.Date;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchMessages;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.dialogs.BaseDialog;
import org.jkiss.utils.CommonUtils;

/**
 * License management dialog
 */
public class LicenseManagementDialog extends BaseDialog {

    /**
     * Logger used for errors while reading the active license on import and for refresh errors
     * that a later one replaces.
     */
    private static final Log log = Log.getLog(LicenseManagementDialog.class);

    /**
     * These ids are passed to createButton and matched in buttonPressed. Any other id, including
     * IDialogConstants.OK_ID for Close, falls through to the base handler.
     */
    public static final int IMPORT_BUTTON_ID = 1000;
    public static final int DELETE_BUTTON_ID = 1001;
    public static final int REFRESH_BUTTON_ID = 1002;

    /**
     * Created in createDialogArea, and every other method assumes it already exists. Each row's
     * data holds the LMLicense shown in that row.
     */
    private Table licTable;

    public LicenseManagementDialog(Shell parentShell) {
        super(parentShell, LMUIMessages.dialog_area_title_text_license_management, null);
    }

    @Override
    protected Composite createDialogArea(Composite parent) {
        Composite composite = super.createDialogArea(parent);

        Composite infoComposite = UIUtils.createPlaceholder(composite, 2);
        infoComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        LMProduct activeProduct = LMAppUtils.getActiveProduct();
        // The field shows the active product name followed by its version in parentheses.
        UIUtils.createLabelText(infoComposite, LMUIMessages.dialog_area_label_text_active_product, activeProduct.getName() + " (" + activeProduct.getVersion() + ")", SWT.READ_ONLY | SWT.BORDER);

        Composite group = UIUtils.createTitledComposite(composite, LMUIMessages.dialog_area_control_group_licenses, 1, GridData.FILL_BOTH);
        licTable = new Table(group, SWT.BORDER | SWT.FULL_SELECTION);
        licTable.setHeaderVisible(true);
        licTable.setLinesVisible(true);
        GridData gd = new GridData(GridData.FILL_BOTH);
        // Six header heights give the table a visible minimum height before column packing.
        gd.heightHint = licTable.getHeaderHeight() * 6;
        licTable.setLayoutData(gd);
        // Default selection fires on double-click or Enter. Details open only when exactly one row
        // is selected, and the row's stored LMLicense is handed to the info dialog.
        licTable.addSelectionListener(SelectionListener.widgetDefaultSelectedAdapter(e -> {
            TableItem[] selection = licTable.getSelection();
            if (selection.length == 1) {
                LMLicense license = (LMLicense) selection[0].getData();
                LicenseInfoDialog infoDialog = new LicenseInfoDialog(getShell());
                infoDialog.setViewLicense(license);
                infoDialog.open();
            }
        }));

        // Column order must match the setText indexes 0 to 9 used in refreshLicenseTable.
        UIUtils.createTableColumn(licTable, SWT.LEFT, "ID");
        UIUtils.createTableColumn(licTable, SWT.LEFT, LMUIMessages.dialog_area_table_column_type);
        UIUtils.createTableColumn(licTable, SWT.LEFT, LMUIMessages.dialog_area_table_column_version);
        UIUtils.createTableColumn(licTable, SWT.LEFT, LMUIMessages.dialog_area_table_column_subject);
        UIUtils.createTableColumn(licTable, SWT.LEFT, LMUIMessages.dialog_area_table_column_email);
        TableColumn issueDateColumn = UIUtils.createTableColumn(licTable, SWT.LEFT, LMUIMessages.dialog_area_table_column_issue_date);
        issueDateColumn.setToolTipText(LMUIMessages.dialog_area_table_column_issue_date_tip);
        UIUtils.createTableColumn(licTable, SWT.LEFT, LMUIMessages.dialog_area_table_column_end_time);
        UIUtils.createTableColumn(licTable, SWT.LEFT, LMUIMessages.dialog_area_label_text_users);
        UIUtils.createTableColumn(licTable, SWT.LEFT, LMUIMessages.dialog_area_label_text_support_period);
        UIUtils.createTableColumn(licTable, SWT.LEFT, LMUIMessages.dialog_area_table_column_state);
        // The table is filled only after all columns exist, so packColumns can size every one of
        // them.
        refreshLicenseTable();

        return parent;
    }

    private void refreshLicenseTable() {
        // Clearing first lets this method be called repeatedly without duplicating rows.
        licTable.removeAll();
        try {
            DBPLicenseService licenseService = LMAppUtils.getLicenseService();
            LMLicense[] licenses = licenseService.getAllProductLicenses();
            // A null array is treated as no licenses: the table stays empty but the columns are
            // still packed.
            if (licenses != null) {
                for (LMLicense license : licenses) {
                    LMSubscription subscription = null;
                    // Subscription details are fetched only for subscription licenses. When
                    // present, their expiration date replaces the calculated end time shown in
                    // column 6.
                    if (license.isSubscription()) {
                        subscription = licenseService.getSubscriptionInfo(license);
                    }

                    TableItem item = new TableItem(licTable, SWT.NONE);
                    item.setData(license);
                    item.setText(0, license.getLicenseId());
                    item.setText(1, license.getLicenseTypeFull());
                    item.setText(2, license.getProductVersion());
                    item.setText(3, CommonUtils.notEmpty(license.getOwnerFull()));
                    item.setText(4, CommonUtils.notEmpty(license.getOwnerEmail()));
                    item.setText(5, LMUtils.HR_DATE_FORMAT.format(license.getLicenseIssueTime()));
                    Date licenseEndTime = license.getCalculatedLicenseEndTime();
                    if (subscription != null) {
                        licenseEndTime = subscription.getExpirationDate();
                    }
                    // A null end time, from either source, is shown as the perpetual text instead
                    // of a date.
                    item.setText(6, licenseEndTime == null ? LMUIMessages.dialog_area_column_text_perpetual : LMUtils.HR_DATE_FORMAT.format(licenseEndTime));
                    item.setText(7, LicenseUIUtils.getLicenseUserNumber(license));
                    item.setText(8, LicenseUIUtils.getLicenseSupportPeriod(license));
                    item.setText(9, licenseService.getLicenseStatus(license));
                }
            }
        } catch (LMException e) {
            // An LMException from any service call stops the loop, so rows already added stay and
            // later licenses are not shown.
            DBWorkbench.getPlatformUI().showError(
                LMUIMessages.license_read_info_error_title,
                LMUIMessages.license_read_service_error,
                e);
        }
        // Runs after both success and error so the columns fit whatever rows were added.
        UIUtils.packColumns(licTable);
    }

    protected void createButtonsForLeftButtonBar(Composite parent) {
        // The server-refresh button is created only when the workbench is not distributed, and it
        // is aligned to the start of the left button bar.
        if (!DBWorkbench.isDistributed()) {
            Button refreshButton = createButton(parent, REFRESH_BUTTON_ID, "Refresh from server", false);
            ((GridData) refreshButton.getLayoutData()).horizontalAlignment = SWT.BEGINNING;
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IMPORT_BUTTON_ID, LMUIMessages.dialog_area_button_import, false);
        createButton(parent, DELETE_BUTTON_ID, WorkbenchMessages.Workbench_delete, false);
        createButton(parent, IDialogConstants.OK_ID, WorkbenchMessages.WorkbenchWindow_close, true);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == IMPORT_BUTTON_ID) {
            // The active license is read before the import so its type can be compared with the
            // one active afterwards. A read failure is reported and leaves it null.
            DBPLicenseService licenseService = LMAppUtils.getLicenseService();
            LMLicense activeLicense = null;
            try {
                activeLicense = licenseService.getActiveProductLicense(false);
            } catch (LMException e) {
                log.error(e);
                DBWorkbench.getPlatformUI().showError(
                    LMUIMessages.license_load_active_error_title, e.getMessage(), e);
            }
            LicenseImportDialog importDialog = new LicenseImportDialog(getShell());
            // The table is rebuilt only when the import dialog is confirmed, but the active
            // license is read again in either case.
            if (importDialog.open() == IDialogConstants.OK_ID) {
                refreshLicenseTable();
            }

            LMLicense newLicense = null;
            try {
                newLicense = licenseService.getActiveProductLicense(false);
            } catch (LMException e) {
                log.error(e);
                DBWorkbench.getPlatformUI().showError(
                    LMUIMessages.license_load_active_error_title, e.getMessage(), e);
            }

            // A restart happens only when both reads succeeded and the license type ids differ. If
            // the import is cancelled and the active license does not change, no restart follows.
            if (activeLicense != null && newLicense != null && activeLicense.getLicenseType().getId() != newLicense.getLicenseType().getId()) {
                DBWorkbench.getPlatformUI().showMessageBox(
                    LMUIMessages.dialog_import_license_restart_title,
                    LMUIMessages.dialog_import_license_restart_message,
                    false);
                // The restart is requested after the message box, so the user is told before the
                // workbench goes down.
                PlatformUI.getWorkbench().restart();
            }
        } else if (buttonId == DELETE_BUTTON_ID) {
            // A failure on one license ends the loop over the selection. The table is rebuilt
            // afterwards either way, so rows removed before the failure stay consistent with the
            // service.
            try {
                deleteSelectedLicense();
            } catch (LMException e) {
                DBWorkbench.getPlatformUI().showError(
                    LMUIMessages.license_delete_title,
                    LMUIMessages.license_delete_error,
                    e);
            }
            refreshLicenseTable();
        } else if (buttonId == REFRESH_BUTTON_ID) {
            // With no rows there is nothing to refresh, so this returns without contacting the
            // server and without showing a message.
            if (licTable.getItemCount() == 0) {
                return;
            }
            try {
                refreshLicensesFromServer();
                // The success box is shown only if refreshLicensesFromServer threw nothing,
                // meaning every license refreshed.
                UIUtils.showMessageBox(getShell(), LMUIMessages.license_refresh_success_title, LMUIMessages.license_refresh_success_message, SWT.ICON_INFORMATION);
            } catch (LMException e) {
                DBWorkbench.getPlatformUI().showError(
                    LMUIMessages.license_refresh_title,
                    LMUIMessages.license_refresh_error,
                    e);
            }
            // The table is rebuilt from the service after success or failure, replacing the
            // per-item data set during the refresh.
            refreshLicenseTable();
        } else {
            super.buttonPressed(buttonId);
        }
    }

    private void deleteSelectedLicense() throws LMException {
        // The selection array is taken once before the loop, so removing rows inside it does not
        // skip items. Trial and marketplace licenses are refused with an error box. Every other
        // selected license asks for its own confirmation.
        for (TableItem item : licTable.getSelection()) {
            LMLicense license = (LMLicense) item.getData();
            if (license.getLicenseType() == LMLicenseType.TRIAL) {
                MessageBox errorBox = new MessageBox(getShell(), SWT.ICON_ERROR);
                errorBox.setText("Delete license");
                errorBox.setMessage("You can't delete trial license.");
                errorBox.open();
            } else if (license.getLicenseType() == LMLicenseType.MARKETPLACE) {
                MessageBox errorBox = new MessageBox(getShell(), SWT.ICON_ERROR);
                errorBox.setText("Delete license");
                errorBox.setMessage("You can't delete marketplace license.");
                errorBox.open();
            } else {
                MessageBox confirm = new MessageBox(getShell(), SWT.YES | SWT.NO | SWT.ICON_INFORMATION);
                confirm.setText("Delete license");
                confirm.setMessage("Are you sure you want to delete license '" + license.getLicenseId() + "'?\nYou won't be able to undo this operation although you can import this license again.");
                if (confirm.open() == SWT.YES) {
                    LMAppUtils.getLicenseService().deleteLicense(license);
                    // Removes the row at once. indexOf still finds the item because only this item
                    // has been removed from the table by this point.
                    licTable.remove(licTable.indexOf(item));
                }
            }
        }
    }

    private void refreshLicensesFromServer() throws LMException {
        // Each license is refreshed on its own, so one failure does not stop the rest. Only the
        // last error is rethrown, and earlier ones are logged when a newer error replaces them.
        // For example, if rows A and C fail and B succeeds, A's message is logged when C fails and
        // C's exception is thrown.
        LMException lastError = null;
        for (TableItem item : licTable.getItems()) {
            LMLicense license = (LMLicense) item.getData();
            try {
                LMLicense refreshedLicense = LMAppUtils.getLicenseService().refreshProductLicense(license);
                // A null result leaves the row's previous license data in place.
                if (refreshedLicense != null) {
                    // Keep the refreshed license on the table item
                    item.setData(refreshedLicense);
                }
            } catch (LMException e) {
                if (lastError != null) {
                    log.error("Error refreshing license: " + lastError.getMessage());
                }
                lastError = e;
            }
        }
        if (lastError != null) {
            throw lastError;
        }
    }

}
