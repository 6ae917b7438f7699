/*
 * Runs the startup license check and the dialogs around it. checkLicense keeps asking the licensed
 * application's license service for an active license. When none is found or the lookup throws, it
 * either shows an error and returns null (distributed mode, custom license path) or opens the
 * missing-license dialog, where the user can import a license, request a trial, open license
 * management or join early access, and then it checks again. Once a license is found on a
 * non-distributed workbench that is not closing, it may show the license info, enforces the
 * early-access build window for EAP licenses and shows renewal reminders. All dialog work runs on
 * the UI thread through UIUtils.syncExec, and the last license accepted is kept in a static field.
 */
package com.renritor.ui.license;

import com.renritor.lm.api.LMException;
import com.renritor.lm.api.LMLicense;
import com.renritor.lm.api.LMLicenseManager;
import com.renritor.lm.api.LMLicenseType;
import com.renritor.lm.api.LMProduct;
import com.renritor.model.DBPApplicationEAP;
import com.renritor.model.license.app.DBPApplicationLicensed;
import com.renritor.model.license.app.LMAppUtils;
import com.renritor.model.license.embedded.LicenseServiceEmbedded;
import com.renritor.model.license.validate.LMPublicAPI;
import com.renritor.ui.license.internal.LMUIMessages;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.rcp.DesktopApplicationImpl;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.ShellUtils;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.utils.GeneralUtils;
import org.jkiss.utils.BeanUtils;

public class LicenseManagerUIUtils {
    private static final Log log = Log.getLog(LicenseManagerUIUtils.class);

    private static final boolean SHOW_SUBSCRIPTION_EXPIRE_LICENSE = false;
    /**
     * Days-left values on which a standard, non-subscription license shows the renewal reminder.
     * They are matched against the whole-day count from showLicenseExpireNotify, so the dialog
     * appears with 30 days left but not with 29.
     */
    private static final Set<Long> STANDARD_LICENSE_RENEWAL_DAYS  = Set.of(30L, 14L, 5L, 4L, 3L, 2L, 1L, 0L);
    /**
     * Days-left values for non-subscription licenses that are neither standard nor marketplace.
     */
    private static final Set<Long> LIMITED_LICENSE_RENEWAL_DAYS  = Set.of(14L, 7L, 1L, 0L);
    private static final Set<Long> SUBSCRIPTION_LICENSE_RENEWAL_DAYS = Set.of(1L, 0L);

    /**
     * Days-left values used when the license has no calculated end time and its support end date
     * is checked instead.
     */
    private static final Set<Long> SUPPORT_END_LICENSE_RENEWAL_DAYS  = Set.of(14L, 7L, 1L, 0L);

    /**
     * Written only when checkLicense reaches its end. It stays null before the first success, and
     * an early null return leaves the previous value in place.
     */
    private static LMLicense lastValidLicense;

    /**
     * Returns the active license, or null when the user gives up, a distributed install has no
     * license, a custom license path fails or the EAP dialog says to stop. It blocks on dialogs
     * through syncExec.
     */
    public static LMLicense checkLicense() {

        // Set once the user has been through the missing-license dialog, so the info dialog
        // appears only after a fresh activation.
        boolean showDialog = false;
        LMLicense currentLicense;

        // Each pass reads the active license again, so a license imported or a trial requested in
        // the dialog takes effect on the next pass; the loop ends only on a found license or a
        // return.
        while (true) {
            Throwable validationError = null;
            try {
                currentLicense = DBPApplicationLicensed.getLicensedApplication().getLicenseService().getActiveProductLicense(true);
                if (currentLicense == null) {
                    // A distributed install has no dialog for importing a license, so a missing
                    // license ends the check at once.
                    if (DBWorkbench.isDistributed()) {
                        DBWorkbench.getPlatformUI().showError(
                            LMUIMessages.DBeaverEnterpriseUI_license_info_title,
                            LMUIMessages.license_distributed_missing_message
                        );
                        return null;
                    }
                } else {
                    // Valid license
                    break;
                }
            } catch (Throwable e) {
                validationError = e;
            }
            // Taken only when the lookup returned null without throwing and a custom license path
            // is set; a thrown validation error still goes to the missing-license dialog.
            if (validationError == null && LMLicenseManager.getLicenseCustomPath() != null) {
                // Error in license configuration in custom path - just show error message and exit
                final Throwable licenseReadError = LMLicenseManager.getLastLicenseReadError();
                if (licenseReadError != null) {
                    DBWorkbench.getPlatformUI().showError(
                        LMUIMessages.DBeaverEnterpriseUI_license_info_title,
                        NLS.bind(LMUIMessages.license_file_missing_message, LMLicenseManager.getLicenseCustomPath().toAbsolutePath()),
                        licenseReadError
                    );
                } else {
                    DBWorkbench.getPlatformUI().showError(
                        LMUIMessages.DBeaverEnterpriseUI_license_info_title,
                        LMUIMessages.license_missing_message
                    );
                }
                return null;
            }
            // The one-element array carries the dialog's answer out of the lambda run on the UI
            // thread, because a lambda cannot assign a captured local; validationError is copied
            // to a final local for the same reason.
            boolean[] result = new boolean[1];
            Throwable finalValidationError = validationError;

            UIUtils.syncExec(() -> result[0] = importMissingLicenseInUI(finalValidationError));
            // False means the user cancelled, so checkLicense returns null instead of looping
            // again.
            if (!result[0]) {
                return null;
            }
            showDialog = true; // Show dialog after dialog was shown
        }

        // The info, EAP and expiry prompts are skipped in distributed mode or while the workbench
        // closes; the license is still recorded and returned.
        if (!DBWorkbench.getPlatform().getApplication().isDistributed() && !PlatformUI.getWorkbench().isClosing()) {
            // After successful activation show nag screen
            // Just a plain old license info
            if (showDialog) {
                UIUtils.syncExec(LicenseManagerUIUtils::showLicenseInfoDialog);
            }
            LMLicense finalCurrentLicense = currentLicense;
            if (finalCurrentLicense.getLicenseType() == LMLicenseType.EAP) {
                final boolean[] result = new boolean[1];
                // An early-access build runs only for a limited time after its build date, checked
                // against a clock chosen below.
                if (DBWorkbench.getPlatform().getApplication() instanceof DBPApplicationEAP applicationEAP &&
                    applicationEAP.isEarlyAccessBuild()) {
                    final LocalDateTime buildDate = applicationEAP.getBuildDate();
                    // Start with local date time
                    LocalDateTime now = LocalDateTime.now();
                    // Server time replaces the local clock only when the two differ by more than
                    // 36 hours: a local clock two days off is overridden, while a 10-hour gap is
                    // kept. If the server is unreachable, now is null, which forces the dialog
                    // with canWork false.
                    ZonedDateTime serverTime = LMPublicAPI.getServerTime();
                    if (serverTime == null) {
                        // Server is not available
                        now = null;
                    } else {
                        if (Duration.between(serverTime.toLocalDateTime(), now).abs().toHours() > 36) {
                            // Local time is different than server - use server time
                            now = serverTime.toLocalDateTime();
                        }
                    }
                    // With a build on day 0, nothing is shown up to day 28. On day 29 the dialog
                    // appears with canWork true. From day 31 on canWork is false, because isAfter
                    // is strict.
                    if (now != null && !buildDate.plusDays(28).isBefore(now)) {
                        // No messages until the build is close to expiration
                        result[0] = true;
                    } else {
                        boolean canWork = now != null && buildDate.plusDays(31).isAfter(now);
                        LocalDateTime currentTime = now;
                        UIUtils.syncExec(() -> result[0] = showEAPNotify(buildDate, currentTime, canWork));
                    }
                } else {
                    // Join EAP?
                    UIUtils.syncExec(() -> result[0] = showEAPNotify(null, LocalDateTime.now(), false));
                }
                // Returning here also leaves lastValidLicense unchanged.
                if (!result[0]) {
                    return null;
                }
            }

            // Called for every license type; showLicenseExpireNotify itself drops marketplace and
            // suppressed products.
            UIUtils.syncExec(() -> showLicenseExpireNotify(finalCurrentLicense));
        }

        lastValidLicense = currentLicense;
        return currentLicense;
    }

    public static LMLicense getLastValidLicense() {
        return lastValidLicense;
    }

    /**
     * Returns true to make checkLicense try again, false to stop. A registered
     * LicenseInvalidService replaces the built-in dialog entirely.
     */
    private static boolean importMissingLicenseInUI(Throwable validationError) {
        Shell shell = UIUtils.getActiveShell();
        final LicenseInvalidService service = DBWorkbench.findService(LicenseInvalidService.class);
        if (service != null) {
            return service.importMissingLicenseInUI(shell, validationError);
        }

        LicenseMissingDialog dialog = new LicenseMissingDialog(shell, validationError);
        int choice = dialog.open();
        try {
            // Every choice except cancel ends in return true, even after an error shown by the
            // catch, so the license is always checked again.
            switch (choice) {
                case IDialogConstants.CANCEL_ID -> {
                    return false;
                }
                case LicenseMissingDialog.IMPORT_BUTTON_ID -> {
                    // Import license
                    showImportLicenseDialog(shell);
                }
                case LicenseMissingDialog.TRIAL_BUTTON_ID -> {
                    // Request trial license
                    showTrialLicenseDialog(shell);
                }
                case LicenseMissingDialog.LM_BUTTON_ID -> {
                    // Open license management
                    LicenseManagementDialog lmDialog = new LicenseManagementDialog(shell);
                    lmDialog.open();
                }
                case LicenseMissingDialog.EAP_BUTTON_ID -> {
                    // Join early access program
                    boolean[] result = new boolean[1];
                    // Runs under a progress dialog; a true result starts the restart prompt.
                    UIUtils.runInProgressDialog(monitor -> result[0] = joinEap(monitor));
                    // The prompt repeats while the close or restart did not go through. After a
                    // download choice, close() returning false keeps result true; otherwise
                    // restartForced decides.
                    while (result[0]) {
                        IconAndMessageDialog eapRestartDialog = new LicenseRestartEAPDialog(shell);
                        int eapChoice = eapRestartDialog.open();
                        if (eapChoice == LicenseRestartEAPDialog.DOWNLOAD_BUTTON_ID) {
                            // Ask to download new EAP
                            String productEarlyAccessURL = GeneralUtils.getProductEarlyAccessURL();
                            if (!productEarlyAccessURL.isEmpty()) {
                                ShellUtils.launchProgram(productEarlyAccessURL);
                            }
                            result[0] = !PlatformUI.getWorkbench().close();
                        } else {
                            result[0] = !restartForced();
                        }
                    }
                }
                default -> {
                }
            }
        } catch (Throwable e) {
            DBWorkbench.getPlatformUI().showError(LMUIMessages.DBeaverEnterpriseUI_e_lm_internal_title, LMUIMessages.DBeaverEnterpriseUI_e_lm_internal_message, e);
        }
        return true;
    }

    /**
     * Returns false when the application is already in the early access program or joining or
     * validation failed; returns true otherwise, including when no trial license was found and
     * nothing was joined. The casts need an application that implements both interfaces and an
     * embedded license service.
     */
    private static boolean joinEap(DBRProgressMonitor monitor) {
        final DBPApplicationEAP app = (DBPApplicationEAP) DBWorkbench.getPlatform().getApplication();
        if (app.isEarlyAccessProgram()) {
            return false;
        }
        final LicenseServiceEmbedded service = (LicenseServiceEmbedded) ((DBPApplicationLicensed)app).getLicenseService();
        LMProduct product = LMAppUtils.getActiveProduct();
        LMLicense license = null;
        try {
            // Only when no license is active, the first trial license valid for the active product
            // is picked. An LMException while listing leaves license null.
            if (service.getActiveProductLicense(true) == null) {
                for (LMLicense lic : service.getAllProductLicenses()) {
                    if (!lic.isValidForProduct(product)) {
                        continue;
                    }
                    if (lic.getLicenseType() == LMLicenseType.TRIAL) {
                        license = lic;
                        break;
                    }
                }
            }
        } catch (LMException e) {
            // Continue without a trial license
        }
        if (license != null) {
            try {
                license = service.joinEarlyAccessProgram(monitor, license);
            } catch (LMException e) {
                DBWorkbench.getPlatformUI().showError(LMUIMessages.license_eap_title, LMUIMessages.license_eap_join_error, e);
                return false;
            }
        }
        // Validation runs only when a license came back and the application now reports early
        // access.
        if (license != null & app.isEarlyAccessProgram()) {
            // Got license. But do we have EAP too?
            try {
                service.validateLicense(license);
            } catch (LMException e) {
                DBWorkbench.getPlatformUI().showError(LMUIMessages.license_eap_title, LMUIMessages.license_eap_validation_error, e);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when the import dialog ends with OK. The confirmation box is skipped while
     * activation is still pending.
     */
    public static boolean showImportLicenseDialog(Shell shell) {
        LicenseImportDialog importDialog = new LicenseImportDialog(shell);
        boolean result = importDialog.open() == IDialogConstants.OK_ID;
        if (result && !importDialog.isPendingActivation()) {
            UIUtils.showMessageBox(
                shell,
                LMUIMessages.DBeaverEnterpriseUI_license_accepted_title,
                LMUIMessages.DBeaverEnterpriseUI_license_accepted_message,
                SWT.ICON_INFORMATION);
        }
        return result;
    }

    /**
     * Returns true when the trial dialog ends with OK, after showing a confirmation box.
     */
    public static boolean showTrialLicenseDialog(Shell shell) {
        boolean result = createTrialLicense(shell);
        if (result) {
            UIUtils.showMessageBox(
                shell,
                LMUIMessages.DBeaverEnterpriseUI_trial_requested_title,
                LMUIMessages.DBeaverEnterpriseUI_trial_requested_message,
                SWT.ICON_INFORMATION);
        }
        return result;
    }

    private static boolean createTrialLicense(Shell shell) {
        LicenseTrialDialog trialDialog = new LicenseTrialDialog(shell);
        int choice = trialDialog.open();
        return choice == IDialogConstants.OK_ID;
    }

    /**
     * Errors are shown in a dialog instead of being thrown, so checkLicense goes on after a
     * failure here.
     */
    public static void showLicenseInfoDialog() {
        try {
            final LicenseInfoDialog dialog = new LicenseInfoDialog(UIUtils.getActiveWorkbenchShell());
            dialog.open();
        } catch (Exception e) {
            DBWorkbench.getPlatformUI().showError(LMUIMessages.DBeaverEnterpriseUI_license_info_title, LMUIMessages.DBeaverEnterpriseUI_license_info_message, e);
        }
    }

    private static void showLicenseExpireNotify(LMLicense license) {

        // Key for the suppression check and the renew dialog: a product id abc with major version
        // 7 gives abc-7.
        final String productVersionId = LMAppUtils.getActiveProduct().getId() + "-" + GeneralUtils.getMajorVersion();

        if (LicenseRenewsDialog.isSuppressedFor(productVersionId)) {
            return;
        }

        if (license.getLicenseType() == LMLicenseType.MARKETPLACE) {
            return;
        }

        boolean renewChosen = false;
        LocalDateTime now = LocalDateTime.now();

        // With a calculated end time, the reminder concerns the license end; otherwise it concerns
        // the support end date.
        Date licenseEndDate = license.getCalculatedLicenseEndTime();
        if (licenseEndDate != null) {
            LocalDateTime licenseEndTime = licenseEndDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
            if (licenseEndTime.isBefore(now)) {
                // Already expired - skip
                return;
            }
            // DAYS.between counts whole days and truncates. The end lies ahead, so the raw value
            // is negative and abs makes it positive. An end 4 days 20 hours away gives 4, which is
            // in the standard set; 6 days 3 hours gives 6, which is in neither set, so no dialog
            // appears.
            long daysBeforeEnd = Math.abs(ChronoUnit.DAYS.between(licenseEndTime, now));
            // Subscription licenses get no reminder about the license end.
            if (!license.isSubscription()) {
                boolean validDay = (license.getLicenseType() == LMLicenseType.STANDARD)
                    ? STANDARD_LICENSE_RENEWAL_DAYS.contains(daysBeforeEnd)
                    : LIMITED_LICENSE_RENEWAL_DAYS.contains(daysBeforeEnd);
                if (validDay) {
                    final LicenseRenewsDialog renewDialog = new LicenseRenewsDialog(
                        UIUtils.getActiveWorkbenchShell(),
                        LMUIMessages.dialog_renew_license_extend_license_title,
                        NLS.bind(LMUIMessages.dialog_renew_license_license_expiration_message, licenseEndTime.toLocalDate()),
                        productVersionId,
                        license);
                    renewChosen = renewDialog.open() == IDialogConstants.OK_ID;
                }
            }
        } else {
            LocalDateTime supportEndTime = license.getSupportEndDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
            if (now.isBefore(supportEndTime)) {
                long daysBeforeEnd = Math.abs(ChronoUnit.DAYS.between(supportEndTime, now));
                if (SUPPORT_END_LICENSE_RENEWAL_DAYS.contains(daysBeforeEnd)) {
                    final LicenseRenewsDialog renewDialog = new LicenseRenewsDialog(
                        UIUtils.getActiveWorkbenchShell(),
                        LMUIMessages.dialog_renew_license_support_expiration_title,
                        NLS.bind(LMUIMessages.dialog_renew_license_license_support_expiration_message, supportEndTime.toLocalDate()),
                        productVersionId,
                        license);
                    renewChosen = renewDialog.open() == IDialogConstants.OK_ID;
                }
            }
        }
        // OK in either reminder opens license management.
        if (renewChosen) {
            LicenseManagementDialog lmDialog = new LicenseManagementDialog(UIUtils.getActiveWorkbenchShell());
            lmDialog.open();
        }
    }

    /**
     * Returns whether startup goes on. OK gives true; download opens the early-access page and
     * gives false; import or any other choice gives canWork, so an import in an expired build
     * still returns false.
     */
    private static boolean showEAPNotify(LocalDateTime buildDate, LocalDateTime currentTime, boolean canWork) {
        LicenseEAPDialog dialog = new LicenseEAPDialog(UIUtils.getActiveWorkbenchShell(), canWork, buildDate, currentTime);
        int choice = dialog.open();
        switch (choice) {
            case IDialogConstants.OK_ID:
                return true;
            case LicenseEAPDialog.IMPORT_BUTTON_ID:
                // Import license
                showImportLicenseDialog(UIUtils.getActiveShell());
                break;
            case LicenseEAPDialog.DOWNLOAD_BUTTON_ID:
                // Ask to download new EAP
                String productEarlyAccessURL = GeneralUtils.getProductEarlyAccessURL();
                if (!productEarlyAccessURL.isEmpty()) {
                    ShellUtils.launchProgram(productEarlyAccessURL);
                }
                return false;
            default:
                break;
        }
        return canWork;
    }

    /**
     * Calls close(int, boolean) on the workbench by reflection with RETURN_RESTART. Any exception
     * or non-Boolean result gives false, which keeps the restart prompt in
     * importMissingLicenseInUI looping.
     */
    private static boolean restartForced() {
        IWorkbench workbench = PlatformUI.getWorkbench();
        if (workbench == null) {
            throw new IllegalStateException("Workbench is not available");
        }
        Object result;
        try {
            if (DBWorkbench.getPlatform().getApplication() instanceof DesktopApplicationImpl da) {
                da.setIsForcedRestart(true); // will skip desktop validation on workbench closing
            }
            result = BeanUtils.invokeObjectDeclaredMethod(workbench, "close",
                new Class[]{int.class, boolean.class},
                new Object[]{PlatformUI.RETURN_RESTART, true});
        } catch (Throwable e) {
            log.error("Error restarting workbench", e);
            return false;
        }
        if (!(result instanceof Boolean)) {
            log.error("Expected boolean result, got: " + (result != null ? result.getClass().getSimpleName() : "null"));
            return false;
        }
        return (Boolean) result;
    }
}
