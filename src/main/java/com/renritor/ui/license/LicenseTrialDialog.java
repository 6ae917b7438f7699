/*
 * Collects contact details for a trial license request and sends it through the embedded license
 * service. The dialog stays open until the request succeeds or the user cancels. Fields are
 * prefilled from the plug-in preferences. Pressing the request button validates them, saves them
 * back, and runs the request in a forked modal context with an inline progress bar while the rest
 * of the dialog is disabled. Form problems show a message box and request failures show an error
 * dialog; in both cases the dialog stays open for another try.
 */
package com.renritor.ui.license;

import com.renritor.model.license.app.LMAppUtils;
import com.renritor.model.license.embedded.LicenseServiceEmbedded;
import com.renritor.model.license.validate.LicenseRequest;
import com.renritor.ui.license.internal.LMUIActivator;
import com.renritor.ui.license.internal.LMUIMessages;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.ControlEnableState;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.model.runtime.DBRRunnableWithProgress;
import org.jkiss.dbeaver.model.runtime.DefaultProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.ShellUtils;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.dialogs.BaseDialog;
import org.jkiss.utils.CommonUtils;

/**
 * Trial license dialog
 */
public class LicenseTrialDialog extends BaseDialog {

    private Text emailText;
    private Text firstNameText;
    private Text lastNameText;
    private Text companyText;
    private Button newslettersInterestedButton;

    /**
     * Progress bar made visible only while run executes a request.
     */
    private ProgressMonitorPart monitorPart;

    public LicenseTrialDialog(Shell parentShell) {
        super(parentShell, LMUIMessages.dialog_trial_license_title, null);
    }

    @Override
    protected Composite createDialogArea(Composite parent) {
        // Values come from the preferences that requestLicense writes, so reopening the dialog
        // shows the last entries.
        DBPPreferenceStore prefStore = LMUIActivator.getDefault().getPreferences();

        Composite composite = super.createDialogArea(parent);

        Composite infoGroup = UIUtils.createTitledComposite(composite, LMUIMessages.dialog_trial_license_info, 2, GridData.FILL_BOTH);

        emailText = UIUtils.createLabelText(infoGroup, LMUIMessages.dialog_trial_license_info_email,
                CommonUtils.toString(prefStore.getString(LMUIConstants.TRIAL_EMAIL)));

        firstNameText = UIUtils.createLabelText(infoGroup, LMUIMessages.dialog_trial_license_info_first_name,
                CommonUtils.toString(prefStore.getString(LMUIConstants.TRIAL_FIRST_NAME)));

        lastNameText = UIUtils.createLabelText(infoGroup, LMUIMessages.dialog_trial_license_info_last_name,
                CommonUtils.toString(prefStore.getString(LMUIConstants.TRIAL_LAST_NAME)));

        companyText = UIUtils.createLabelText(infoGroup, LMUIMessages.dialog_trial_license_info_company_name,
                CommonUtils.toString(prefStore.getString(LMUIConstants.TRIAL_COMPANY)));

        newslettersInterestedButton = UIUtils.createCheckbox(composite,
            LMUIMessages.dialog_trial_license_subscribe_to_newsletters,
            prefStore.getBoolean(LMUIConstants.NEWSLETTERS_INTERESTED));

        Link link = new Link(composite, SWT.WRAP);
        link.setText(LMUIMessages.dialog_trial_license_hint);
        link.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            ShellUtils.launchProgram("https://renritor.com/trial");
        }));

        // Created hidden beneath the form; run shows it for the duration of a request and hides it
        // again afterwards.
        monitorPart = new ProgressMonitorPart(composite, null, true) {
            @Override
            public void setCanceled(boolean b) {
                super.setCanceled(b);
                if (b) {
                    cancelCurrentOperation();
                }
            }
        };
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalIndent = 20;
        gd.verticalIndent = 0;
        monitorPart.setLayoutData(gd);
        monitorPart.setVisible(false);

        return parent;
    }

    /**
     * Shows the progress bar and disables every control in the dialog except that bar. It then
     * runs the task through ModalContext with fork set to true, so the work leaves the UI thread
     * while display events keep being processed. The finally block restores the earlier enabled
     * states and hides the bar, whether the task succeeds, fails or is interrupted.
     */
    private void run(DBRRunnableWithProgress runnable) throws InvocationTargetException, InterruptedException {
        if (monitorPart != null) {
            monitorPart.setVisible(true);
            monitorPart.layout();
            monitorPart.attachToCancelComponent(null);
        }
        ControlEnableState state = ControlEnableState.disable(getContents(), List.of(monitorPart));
        try {
            ModalContext.run(
                monitor -> {
                    // Wraps the JFace monitor so the runnable receives the progress monitor type
                    // it expects.
                    runnable.run(new DefaultProgressMonitor(monitor));
                },
                true,
                monitorPart,
                getShell().getDisplay()
            );
        } finally {
            state.restore();
            if (monitorPart != null) {
                monitorPart.done();
                monitorPart.setVisible(false);
            }
        }
    }

    private void cancelCurrentOperation() {
        // Do nothing
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, LMUIMessages.dialog_trial_license_button_request, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // A failed request returns early, skipping the base handling that would close the dialog.
        if (buttonId == IDialogConstants.OK_ID) {
            if (!requestLicense()) {
                return;
            }
        }
        super.buttonPressed(buttonId);
    }

    /**
     * Returns true only after the service call completes without error. Validation runs in field
     * order. With both email and first name empty, only the email error is reported and focus goes
     * to the email field. Values are saved to preferences before the request is sent, so they
     * survive a failed request.
     */
    private boolean requestLicense() {
        try {
            DBPPreferenceStore prefStore = LMUIActivator.getDefault().getPreferences();
            String email = validateFieldPresence(LMUIMessages.dialog_trial_license_info_email, ".+@.+\\..+", emailText);
            String firstName = validateFieldPresence(LMUIMessages.dialog_trial_license_info_first_name, "\\w+", firstNameText);
            String lastName = validateFieldPresence(LMUIMessages.dialog_trial_license_info_last_name, "\\w+", lastNameText);
            // Company is optional and is neither trimmed nor checked.
            String company = companyText.getText();
            boolean newslettersInterested = newslettersInterestedButton.getSelection();

            prefStore.setValue(LMUIConstants.TRIAL_EMAIL, email);
            prefStore.setValue(LMUIConstants.TRIAL_FIRST_NAME, firstName);
            prefStore.setValue(LMUIConstants.TRIAL_LAST_NAME, lastName);
            prefStore.setValue(LMUIConstants.TRIAL_COMPANY, company);
            prefStore.setValue(LMUIConstants.NEWSLETTERS_INTERESTED, newslettersInterested);

            LicenseRequest request = new LicenseRequest(
                email,
                firstName,
                lastName,
                company,
                newslettersInterested);
            // If the service is not the embedded type, the ClassCastException reaches the outer
            // catch and is shown as a form error.
            LicenseServiceEmbedded service = (LicenseServiceEmbedded) LMAppUtils.getLicenseService();

            try {
                run(monitor -> {
                    try {
                        service.requestTrialLicense(monitor, request);
                    } catch (DBException e) {
                        // DBException is a checked exception, so it is wrapped here to pass
                        // through the runnable. It is unwrapped with getTargetException for the
                        // error dialog.
                        throw new InvocationTargetException(e);
                    }
                });
                return true;
            } catch (InvocationTargetException e) {
                DBWorkbench.getPlatformUI().showError(
                    LMUIMessages.dialog_trial_license_error_request_title,
                    LMUIMessages.dialog_trial_license_error_request_message,
                    e.getTargetException());
                return false;
            } catch (InterruptedException ex) {
                // canceled
                return false;
            }
        } catch (Exception e) {
            DBWorkbench.getPlatformUI().showMessageBox(
                LMUIMessages.dialog_trial_license_error_form_title,
                NLS.bind(LMUIMessages.dialog_trial_license_error_form_message, e.getMessage()),
                true);
            return false;
        }
    }

    private String validateFieldPresence(String fieldName, String pattern, Text text) throws DBException {
        String fieldValue = text.getText().trim();
        if (fieldValue.isEmpty()) {
            text.setFocus();
            throw new DBException(NLS.bind(LMUIMessages.dialog_trial_license_error_form_empty_value, fieldName));
        }
        if (!Pattern.compile(pattern, Pattern.UNICODE_CHARACTER_CLASS).matcher(fieldValue).matches()) {
            text.setFocus();
            throw new DBException(NLS.bind(LMUIMessages.dialog_trial_license_error_form_invalid_value, fieldName));
        }
        return fieldValue;
    }
}
