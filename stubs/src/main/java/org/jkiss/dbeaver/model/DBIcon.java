// Stand-in for the host application's class: org.jkiss.dbeaver.model.DBIcon.
package org.jkiss.dbeaver.model;

import org.eclipse.swt.SWT;

/**
 * Status icon, shown with one of SWT's system images.
 */
public final class DBIcon {

    public static final DBIcon STATUS_ERROR = new DBIcon(SWT.ICON_ERROR);
    public static final DBIcon STATUS_WARNING = new DBIcon(SWT.ICON_WARNING);
    public static final DBIcon STATUS_INFO = new DBIcon(SWT.ICON_INFORMATION);

    private final int systemImageId;

    private DBIcon(int systemImageId) {
        this.systemImageId = systemImageId;
    }

    /**
     * The SWT.ICON_* id for Display.getSystemImage.
     */
    public int getSystemImageId() {
        return systemImageId;
    }
}
