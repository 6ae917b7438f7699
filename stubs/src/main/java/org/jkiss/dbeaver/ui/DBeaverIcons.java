// Stand-in for the host application's class: org.jkiss.dbeaver.ui.DBeaverIcons.
package org.jkiss.dbeaver.ui;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.jkiss.dbeaver.model.DBIcon;

/**
 * Images of the host's icons.
 */
public final class DBeaverIcons {

    private DBeaverIcons() {
    }

    /**
     * The display's system image for the icon; it belongs to the display and must not be disposed.
     */
    public static Image getImage(DBIcon icon) {
        return Display.getDefault().getSystemImage(icon.getSystemImageId());
    }
}
