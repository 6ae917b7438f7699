// Stand-in for the host application's class: org.jkiss.dbeaver.ui.UIUtils.
package org.jkiss.dbeaver.ui;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.jkiss.dbeaver.model.runtime.DBRRunnableWithProgress;
import org.jkiss.dbeaver.model.runtime.DefaultProgressMonitor;
import org.jkiss.utils.CommonUtils;

/**
 * Widget factories and UI-thread helpers. All widget methods must run on the UI thread.
 */
public final class UIUtils {

    /**
     * Builds SWT widgets laid out on GridLayout grids, with null label or text values shown as
     * empty strings, and runs work on the UI thread. syncExec runs a task inline when the caller
     * is already on a display's thread, and otherwise blocks until the default display has run it.
     * getActiveShell goes through syncExec, and the message and progress dialogs use it to find a
     * parent shell when none is given.
     */
    private UIUtils() {
    }

    /**
     * A titled group with a grid of the given columns.
     */
    public static Composite createTitledComposite(Composite parent, String label, int columns, int gridDataStyle) {
        Group group = new Group(parent, SWT.NONE);
        group.setText(label);
        group.setLayout(new GridLayout(columns, false));
        group.setLayoutData(new GridData(gridDataStyle));
        return group;
    }

    /**
     * A composite without margins and with the grid's default spacing.
     */
    public static Composite createPlaceholder(Composite parent, int columns) {
        Composite placeholder = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(columns, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        placeholder.setLayout(layout);
        return placeholder;
    }

    public static Composite createPlaceholder(Composite parent, int columns, int spacing) {
        Composite placeholder = createPlaceholder(parent, columns);
        GridLayout layout = (GridLayout) placeholder.getLayout();
        layout.horizontalSpacing = spacing;
        layout.verticalSpacing = spacing;
        return placeholder;
    }

    public static Composite createComposite(Composite parent, int columns) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(columns, false));
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return composite;
    }

    public static Button createPushButton(Composite parent, String label, Image image) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(CommonUtils.notEmpty(label));
        if (image != null) {
            button.setImage(image);
        }
        return button;
    }

    public static Text createLabelText(Composite parent, String label, String value) {
        return createLabelText(parent, label, value, SWT.BORDER);
    }

    public static Text createLabelText(Composite parent, String label, String value, int style) {
        return createLabelText(parent, label, value, style, new GridData(GridData.FILL_HORIZONTAL));
    }

    /**
     * A label and then a text field holding the value (empty for null); returns the field.
     */
    public static Text createLabelText(Composite parent, String label, String value, int style, Object layoutData) {
        Label labelControl = new Label(parent, SWT.NONE);
        labelControl.setText(CommonUtils.notEmpty(label));
        labelControl.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
        Text text = new Text(parent, style);
        text.setText(CommonUtils.notEmpty(value));
        text.setLayoutData(layoutData);
        return text;
    }

    public static Label createLabelSeparator(Composite parent, int style, int hSpan) {
        Label separator = new Label(parent, SWT.SEPARATOR | style);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = hSpan;
        separator.setLayoutData(gd);
        return separator;
    }

    public static Label createInfoLabel(Composite parent, String text, int gdStyle, int hSpan) {
        Label label = new Label(parent, SWT.WRAP);
        label.setText(CommonUtils.notEmpty(text));
        GridData gd = new GridData(gdStyle);
        gd.horizontalSpan = hSpan;
        label.setLayoutData(gd);
        return label;
    }

    public static Button createCheckbox(Composite parent, String label, boolean checked) {
        return createCheckbox(parent, label, null, checked, 1);
    }

    public static Button createCheckbox(Composite parent, String label, String tooltip, boolean checked, int hSpan) {
        Button checkbox = new Button(parent, SWT.CHECK);
        checkbox.setText(CommonUtils.notEmpty(label));
        if (tooltip != null) {
            checkbox.setToolTipText(tooltip);
        }
        checkbox.setSelection(checked);
        GridData gd = new GridData();
        gd.horizontalSpan = hSpan;
        checkbox.setLayoutData(gd);
        return checkbox;
    }

    public static Button createDialogButton(Composite parent, String label, SelectionListener listener) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(CommonUtils.notEmpty(label));
        if (listener != null) {
            button.addSelectionListener(listener);
        }
        button.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
        return button;
    }

    public static TableColumn createTableColumn(Table table, int style, String text) {
        TableColumn column = new TableColumn(table, style);
        column.setText(CommonUtils.notEmpty(text));
        return column;
    }

    public static void packColumns(Table table) {
        for (TableColumn column : table.getColumns()) {
            column.pack();
        }
    }

    /**
     * A JFace message dialog whose kind follows the icon in style (error, warning, else
     * information); a null shell shows it over the active one.
     */
    public static void showMessageBox(Shell shell, String title, String message, int style) {
        int kind = (style & SWT.ICON_ERROR) != 0 ? MessageDialog.ERROR
            : (style & SWT.ICON_WARNING) != 0 ? MessageDialog.WARNING : MessageDialog.INFORMATION;
        MessageDialog.open(kind, shell != null ? shell : getActiveShell(), title, message, SWT.NONE);
    }

    /**
     * Runs inline on the UI thread; from any other thread, waits for the default display to run it.
     */
    public static void syncExec(Runnable runnable) {
        if (Display.getCurrent() != null) {
            runnable.run();
        } else {
            Display.getDefault().syncExec(runnable);
        }
    }

    /**
     * Runs the operation on a worker thread while a modal progress dialog is shown. A cancel
     * (InterruptedException) ends it quietly; its failures come out as InvocationTargetException.
     */
    public static void runInProgressDialog(DBRRunnableWithProgress runnable) throws InvocationTargetException {
        try {
            new ProgressMonitorDialog(getActiveShell()).run(true, false, monitor -> runnable.run(new DefaultProgressMonitor(monitor)));
        } catch (InterruptedException e) {
            // cancelled
        }
    }

    /**
     * The display's active shell, else the last visible shell, else null.
     */
    public static Shell getActiveShell() {
        Shell[] result = new Shell[1];
        syncExec(() -> {
            Display display = Display.getCurrent();
            Shell shell = display.getActiveShell();
            Shell[] shells = display.getShells();
            for (int i = shells.length - 1; shell == null && i >= 0; i--) {
                if (!shells[i].isDisposed() && shells[i].isVisible()) {
                    shell = shells[i];
                }
            }
            result[0] = shell;
        });
        return result[0];
    }

    public static Shell getActiveWorkbenchShell() {
        return getActiveShell();
    }

    public static boolean openWebBrowser(String url) {
        return Program.launch(url);
    }

    public static void setClipboardContents(Display display, Transfer transfer, Object contents) {
        Clipboard clipboard = new Clipboard(display);
        try {
            clipboard.setContents(new Object[]{contents}, new Transfer[]{transfer});
        } finally {
            clipboard.dispose();
        }
    }
}
