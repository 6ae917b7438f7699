// Stand-in for the host application's start: the example host that loads the plug-in.
package example;

import com.renritor.ui.license.app.LicensedDesktopApplication;
import com.renritor.ui.license.handlers.LicenseInfoDialogHandler;
import com.renritor.ui.license.handlers.TechnicalSupportInfoHandler;
import com.renritor.ui.license.internal.LMUIActivator;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Starts the licence server stand-in (unless lm.server.url is set), the display, the workbench
 * stand-in, the plug-in activator and the licensed application, whose start runs the license
 * check. Without a license it exits; with one it opens a main window whose Help menu runs the
 * plug-in's two commands.
 */
public class ExampleHost {

    public static void main(String[] args) throws Exception {
        LicenceServerStandIn server = null;
        if (System.getProperty("lm.server.url") == null) {
            server = LicenceServerStandIn.start();
            System.setProperty("lm.server.url", server.getUrl());
        }
        Display display = Display.getDefault();
        PlatformUI.getWorkbench();
        LMUIActivator activator = new LMUIActivator();
        activator.start(null);
        LicensedDesktopApplication application = new LicensedDesktopApplication();
        if (application.start() != null) {
            Shell shell = new Shell(display);
            shell.setText("Example host");
            shell.setLayout(new FillLayout());
            new Label(shell, SWT.NONE).setText("The application is running. See the Help menu.");
            Menu bar = new Menu(shell, SWT.BAR);
            MenuItem help = new MenuItem(bar, SWT.CASCADE);
            help.setText("&Help");
            Menu helpMenu = new Menu(shell, SWT.DROP_DOWN);
            help.setMenu(helpMenu);
            addCommand(helpMenu, "License information", new LicenseInfoDialogHandler(), shell);
            addCommand(helpMenu, "Technical support", new TechnicalSupportInfoHandler(), shell);
            shell.setMenuBar(bar);
            shell.setSize(480, 240);
            shell.open();
            while (!shell.isDisposed()) {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            }
        }
        activator.stop(null);
        display.dispose();
        if (server != null) {
            server.stop();
        }
    }

    private static void addCommand(Menu menu, String text, AbstractHandler handler, Shell shell) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(text);
        item.addListener(SWT.Selection, e -> {
            try {
                handler.execute(new ExecutionEvent(null, Map.of(), null, shell));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }
}
