// Stand-in for the host workbench's class: org.eclipse.ui.internal.Workbench.
package org.eclipse.ui.internal;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * Workbench of one display. Closing it disposes every shell of the display, which ends a host
 * loop that waits on its main window.
 */
public class Workbench implements IWorkbench {

    private final Display display;
    private final ISharedImages sharedImages;
    private volatile boolean closing;

    public Workbench(Display display) {
        this.display = display;
        this.sharedImages = new PlaceholderImages(display);
    }

    @Override
    public ISharedImages getSharedImages() {
        return sharedImages;
    }

    @Override
    public boolean isClosing() {
        return closing;
    }

    @Override
    public boolean close() {
        return close(0, false);
    }

    @Override
    public boolean restart() {
        return close(PlatformUI.RETURN_RESTART, false);
    }

    /**
     * Called by reflection with PlatformUI.RETURN_RESTART for a forced restart; the stand-in
     * host only closes.
     */
    public boolean close(int returnCode, boolean force) {
        this.closing = true;
        if (!display.isDisposed()) {
            display.syncExec(() -> {
                for (Shell shell : display.getShells()) {
                    shell.dispose();
                }
            });
        }
        return true;
    }

    /**
     * Every key maps to a cached blank (fully transparent) 16x16 image.
     */
    private static final class PlaceholderImages implements ISharedImages {

        private final Display display;
        private final Map<String, Image> images = new HashMap<>();

        private PlaceholderImages(Display display) {
            this.display = display;
        }

        @Override
        public synchronized Image getImage(String symbolicName) {
            return images.computeIfAbsent(symbolicName, key -> {
                ImageData data = new ImageData(16, 16, 1, new PaletteData(new RGB(0, 0, 0), new RGB(255, 255, 255)));
                data.transparentPixel = 0;
                return new Image(display, data);
            });
        }
    }
}
