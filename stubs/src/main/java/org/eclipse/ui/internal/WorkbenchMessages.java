// Stand-in for the host workbench's class: org.eclipse.ui.internal.WorkbenchMessages.
package org.eclipse.ui.internal;

/**
 * Texts of the workbench.
 */
public class WorkbenchMessages {

    public static String Workbench_paste = "Paste";
    public static String Workbench_copy = "Copy";
    public static String Save = "Save";
    public static String Workbench_delete = "Delete";
    public static String WorkbenchWindow_close = "Close";
    public static String Exit_text = "Exit";

    private WorkbenchMessages() {
    }
}
