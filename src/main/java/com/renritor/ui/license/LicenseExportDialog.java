/*
 * Shows a license's encoded bytes as Base64 text in an editable multi-line box, with buttons that
 * copy the text to the clipboard or save it to a file the user picks. Both actions read the box's
 * current contents instead of encoding the license again, so any edits typed into the box are what
 * gets copied or saved.
 */
package com.renritor.ui.license;

import com.renritor.lm.api.LMLicense;
import com.renritor.ui.license.internal.LMUIMessages;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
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
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.dialogs.BaseDialog;
import org.jkiss.dbeaver.ui.dialogs.DialogUtils;
import org.jkiss.utils.Base64;
import org.jkiss.utils.IOUtils;

public class LicenseExportDialog extends BaseDialog
{
    /**
     * The license is only read once, to fill the text box when the dialog area is built.
     */
    private final LMLicense licence;
    private Text licenseText;

    public LicenseExportDialog(Shell parentShell, LMLicense licence)
    {
        super(parentShell, "Export License", null);
        this.licence = licence;
    }

    @Override
    protected Composite createDialogArea(Composite parent)
    {
        Composite composite = super.createDialogArea(parent);
        {
            Label infoLabel = new Label(composite, SWT.NONE);
            infoLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            infoLabel.setText("Copy/paste license text or save it from file");

            Composite licenseGroup =
                UIUtils.createTitledComposite(composite, "License text", 1,
                    GridData.FILL_BOTH);
            licenseText = new Text(licenseGroup, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
            GridData gd = new GridData(GridData.FILL_BOTH);
            // The size hints are given in line heights (6 tall, 30 wide), so the box scales with
            // the font.
            gd.heightHint = licenseText.getLineHeight() * 6;
            gd.widthHint = licenseText.getLineHeight() * 30;
            licenseText.setLayoutData(gd);

            // The encoded bytes become Base64 text split into lines of 76 characters.
            String exportText = Base64.splitLines(
                Base64.encode(licence.getEncoded()),
                76);
            licenseText.setText(exportText);

            Composite buttonsBar = UIUtils.createPlaceholder(licenseGroup, 2, 5);
            UIUtils.createPushButton(
                buttonsBar,
                WorkbenchMessages.Workbench_copy,
                PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_TOOL_COPY)
            ).addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> copyLicenseToClipboard()));

            UIUtils.createPushButton(
                buttonsBar,
                WorkbenchMessages.Save,
                PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FILE)
            ).addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> saveLicenseToFile()));
        }

        return parent;
    }

    private void saveLicenseToFile() {
        // The text is read when the button is clicked, so it includes any edits the user made.
        String licenseText = this.licenseText.getText();
        // A null path means the user cancelled the file chooser, and nothing is written.
        Path file = DialogUtils.selectFileForSave(getShell(), "License file");
        if (file != null) {
            // The newly created or truncated file is written through a writer that
            // try-with-resources closes even on failure; an IOException is shown as an error
            // dialog rather than propagated.
            try (Writer os = Files.newBufferedWriter(file)) {
                IOUtils.copyText(new StringReader(licenseText), os);
            } catch (IOException e) {
                DBWorkbench.getPlatformUI().showError(LMUIMessages.license_save_title, LMUIMessages.license_save_file_error, e);
            }
        }
    }

    private void copyLicenseToClipboard() {
        // Display.getCurrent() is valid here because this method only runs from a button selection
        // listener on the UI thread.
        UIUtils.setClipboardContents(Display.getCurrent(), TextTransfer.getInstance(), licenseText.getText());
    }
}
