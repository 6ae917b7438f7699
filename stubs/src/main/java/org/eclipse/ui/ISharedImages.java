// Stand-in for the host workbench's interface: org.eclipse.ui.ISharedImages.
package org.eclipse.ui;

import org.eclipse.swt.graphics.Image;

/**
 * Images shared by the workbench; they must not be disposed.
 */
public interface ISharedImages {

    String IMG_TOOL_PASTE = "IMG_TOOL_PASTE";
    String IMG_TOOL_COPY = "IMG_TOOL_COPY";
    String IMG_OBJ_FILE = "IMG_OBJ_FILE";

    Image getImage(String symbolicName);
}
