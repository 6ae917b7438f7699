/*
 * Shows an agreement dialog whose body text is filled with fixed limits and the application's
 * default project name, rendered as form text whose links open through the shell, followed by two
 * confirmation checkboxes. The Proceed button starts disabled and updateButtonEnablement turns it
 * on only while both checkboxes are ticked, so OK can only be pressed after both confirmations.
 * The dialog owns a FormToolkit, which it disposes together with the dialog area.
 */
package com.renritor.ui.license;

import com.renritor.ui.license.internal.LMUIMessages;

import java.text.MessageFormat;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.widgets.ButtonFactory;
import org.eclipse.jface.widgets.LabelFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.ShellUtils;

public final class EapAgreementDialog extends Dialog
{
    private Button nonCommercialUsageCheck;
    private Button usageStatisticsCheck;
    private final String defaultWorkspaceName;
    private final String defaultProjectName;
    private final int maxDatabaseConnections;
    private final int maxTasks;
    private final int maxDaysUse;

    /**
     * The five values set here are passed to MessageFormat in createDialogArea as arguments 0 to
     * 4, in the order connections, tasks, workspace name, project name, days.
     */
    public EapAgreementDialog(Shell shell) {
        super(shell);
        this.defaultWorkspaceName = "workspace6";
        // The project name is read once, at construction, from the running platform application.
        this.defaultProjectName = DBWorkbench.getPlatform().getApplication().getDefaultProjectName();
        this.maxDatabaseConnections = 3;
        this.maxTasks = 5;
        this.maxDaysUse = 31;
    }

    @Override
    public void create() {
        // The title can only be set after super.create(), because the shell does not exist before
        // then.
        super.create();
        getShell().setText(LMUIMessages.dialog_eap_agreement_title);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);

        // The dispose listener ties the toolkit's lifetime to the dialog area, so its resources
        // are released when the dialog closes.
        FormToolkit toolkit = new FormToolkit(composite.getDisplay());
        composite.addDisposeListener(e -> toolkit.dispose());
        Composite form = toolkit.createComposite(composite, SWT.BORDER);
        form.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
        form.setLayout(new GridLayout());

        // MessageFormat formats the numbers with the default locale, so 31 appears as "31"
        // wherever the message text places argument 4.
        String body = MessageFormat.format(LMUIMessages.dialog_eap_agreement_body,
            maxDatabaseConnections, maxTasks, defaultWorkspaceName, defaultProjectName, maxDaysUse);

        FormText text = toolkit.createFormText(form, false);
        text.setFont("header", JFaceResources.getFont(JFaceResources.HEADER_FONT));
        text.setFont("banner", JFaceResources.getFont(JFaceResources.BANNER_FONT));
        // With parseTags true and expandURLs false, the body is parsed as form-text markup, and
        // only explicit link tags become hyperlinks.
        text.setText(body, true, false);
        text.setHyperlinkSettings(toolkit.getHyperlinkGroup());
        // Activating a link passes its href to the shell launcher; links without an href do
        // nothing.
        text.addHyperlinkListener(IHyperlinkListener.linkActivatedAdapter(e -> {
            Object href = e.getHref();
            if (href != null) {
                ShellUtils.launchProgram(href.toString());
            }
        }));
        // The 640 width hint gives the wrapped text a fixed preferred width instead of laying it
        // out as one long line.
        text.setLayoutData(GridDataFactory.fillDefaults()
            .grab(true, true)
            .hint(640, SWT.DEFAULT)
            .create());
        LabelFactory.newLabel(SWT.WRAP)
            .text(LMUIMessages.dialog_eap_agreement_body_confirm_label)
            .create(composite);

        // Each checkbox re-checks the button state whenever its selection changes.
        nonCommercialUsageCheck = ButtonFactory.newButton(SWT.CHECK)
            .text(LMUIMessages.dialog_eap_agreement_body_confirm_non_commercial_use_check)
            .onSelect(e -> updateButtonEnablement())
            .create(composite);

        usageStatisticsCheck = ButtonFactory.newButton(SWT.CHECK)
            .text(LMUIMessages.dialog_eap_agreement_body_confirm_usage_statistics_check)
            .onSelect(e -> updateButtonEnablement())
            .create(composite);

        return composite;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Dialog builds the button bar after the dialog area, so both checkboxes already exist
        // here; Proceed starts disabled because they start unticked.
        Button agree = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.PROCEED_LABEL, true);
        agree.setEnabled(false);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    private void updateButtonEnablement() {
        // The null check covers a selection event arriving before the button bar has been created.
        Button agree = getButton(IDialogConstants.OK_ID);
        if(agree != null) {
            // Ticking only the non-commercial box leaves Proceed disabled, ticking both enables
            // it, and clearing either one disables it again.
            agree.setEnabled(nonCommercialUsageCheck.getSelection() && usageStatisticsCheck.getSelection());
        }
    }
}
