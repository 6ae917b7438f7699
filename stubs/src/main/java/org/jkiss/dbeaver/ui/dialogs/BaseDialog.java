// Stand-in for the host application's class: org.jkiss.dbeaver.ui.dialogs.BaseDialog.
package org.jkiss.dbeaver.ui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Resizable dialog with a title and icon, and a button bar that can hold buttons at its start.
 */
public class BaseDialog extends Dialog {

    private final String title;
    private final Image icon;

    public BaseDialog(Shell parentShell, String title, Image icon) {
        super(parentShell);
        this.title = title;
        this.icon = icon;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        if (title != null) {
            shell.setText(title);
        }
        if (icon != null) {
            shell.setImage(icon);
        }
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected Composite createDialogArea(Composite parent) {
        return (Composite) super.createDialogArea(parent);
    }

    /**
     * Like Dialog's bar, but createButtonsForLeftButtonBar runs first. When it adds buttons, the
     * bar spans the dialog and a filler pushes the other buttons to the end.
     */
    @Override
    protected Control createButtonBar(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        // createButton adds one column per button
        GridLayout layout = new GridLayout(0, true);
        layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
        layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
        layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
        layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_CENTER));
        composite.setFont(parent.getFont());

        createButtonsForLeftButtonBar(composite);
        if (layout.numColumns > 0) {
            layout.makeColumnsEqualWidth = false;
            composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER));
            new Label(composite, SWT.NONE).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            layout.numColumns++;
        }
        createButtonsForButtonBar(composite);
        return composite;
    }

    /**
     * Hook for buttons at the start of the button bar; none by default.
     */
    protected void createButtonsForLeftButtonBar(Composite parent) {
    }
}
