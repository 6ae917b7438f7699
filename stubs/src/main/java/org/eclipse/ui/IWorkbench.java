// Stand-in for the host workbench's interface: org.eclipse.ui.IWorkbench.
package org.eclipse.ui;

/**
 * The running workbench.
 */
public interface IWorkbench {

    ISharedImages getSharedImages();

    boolean isClosing();

    /**
     * Closes every window; returns false when the close was vetoed.
     */
    boolean close();

    /**
     * Closes every window so that the application starts again.
     */
    boolean restart();
}
