/*
 * Starts the host once and a new application before each test, then drives the startup license
 * check and the plug-in's info and support commands through DialogDriver, listing every dialog
 * each flow must show in order. Because the server refuses every request, each flow ends in a
 * refusal, a missing license or an error box. Tests that set a system property or the thread's
 * class loader restore it in finally.
 */
package com.renritor.ui.license;

import static com.renritor.ui.license.DialogDriver.button;
import static com.renritor.ui.license.DialogDriver.find;
import static com.renritor.ui.license.DialogDriver.press;
import static com.renritor.ui.license.DialogDriver.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.TestHost;
import com.renritor.lm.api.LMLicense;
import com.renritor.ui.license.app.LicensedDesktopApplication;
import com.renritor.ui.license.handlers.LicenseInfoDialogHandler;
import com.renritor.ui.license.handlers.TechnicalSupportInfoHandler;
import com.renritor.ui.license.internal.LMUIActivator;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the plug-in offers, as the example host starts it, driven through its dialogs.
 */
class LicenseDialogsTest {

    /**
     * Title of the startup dialog shown when no license is found; steps match it exactly.
     */
    private static final String MISSING = "No license found";
    /**
     * Start of every refusal message; the request name and a closing quote follow, as in REFUSED +
     * "trial'".
     */
    private static final String REFUSED = "The licence server refused the request '";

    private LicensedDesktopApplication application;

    @BeforeAll
    static void startHost() throws Exception {
        TestHost.start();
    }

    /**
     * A new application per test also rebuilds its license service over the workspace's license
     * folder, which the whole run shares.
     */
    @BeforeEach
    void createApplication() {
        application = new LicensedDesktopApplication();
    }

    @Test
    void startupWithoutLicenseShowsMissingDialogAndExitStops() throws Throwable {
        DialogDriver ui = new DialogDriver().on(MISSING, s -> {
            assertTrue(text(s).contains("License for 'Desktop Application' not found."));
            assertTrue(text(s).contains("Desktop Application 26.3.0"));
            assertNotNull(button(s, "Import license"));
            assertNotNull(button(s, "License Manager"));
            assertNotNull(button(s, "Trial"));
            press(s, "Exit");
        });
        // Pressing Exit on the missing-license dialog makes start return null.
        assertNull(ui.run(() -> application.start()));
    }

    @Test
    void importShowsErrorsForEmptyIncorrectAndRefusedText() throws Throwable {
        // Each error box returns to the import dialog, and cancelling that dialog returns to the
        // missing-license dialog, so the steps must follow this loop.
        DialogDriver ui = new DialogDriver()
            .on(MISSING, s -> press(s, "Import license"))
            .on("Import License", s -> press(s, "Import"))
            .on("Empty license", s -> press(s, "OK"))
            .on("Import License", s -> importText(s, "not a license"))
            .on("Invalid license text", s -> press(s, "OK"))
            .on("Import License", s -> importText(s, "License Key for Ann\n-----\nAAECAw==\n-----"))
            .on("License import error", s -> {
                assertTrue(text(s).contains(REFUSED + "license'"));
                press(s, "OK");
            })
            .on("Import License", s -> importText(s, "L-1 // AAECAw=="))
            .on("License import error", s -> press(s, "OK"))
            // A one-line license whose Base64 holds "//" reaches the server whole.
            .on("Import License", s -> importText(s, "AAEC//8="))
            .on("License import error", s -> press(s, "OK"))
            .on("Import License", s -> press(s, "Cancel"))
            .on(MISSING, s -> press(s, "Exit"));
            assertNull(ui.run(() -> application.start()));
        // None of the refused imports left a license in the shared folder.
        assertEquals(0, application.getLicenseService().getAllProductLicenses().length);
    }

    private static void importText(Shell dialog, String license) {
        // The license text field is the first Text in the dialog.
        find(dialog, Text.class).get(0).setText(license);
        press(dialog, "Import");
    }

    @Test
    void trialRequestValidatesSavesAndShowsTheRefusal() throws Throwable {
        DBPPreferenceStore preferences = LMUIActivator.getDefault().getPreferences();
        // The saved company must appear pre-filled in the fourth text field when the trial dialog
        // opens.
        preferences.setValue("trialCompany", "Acme");
        DialogDriver ui = new DialogDriver()
            .on(MISSING, s -> press(s, "Trial"))
            .on("Request Trial License", s -> {
                assertEquals("Acme", find(s, Text.class).get(3).getText());
                // The first attempt must be rejected for its email and the second for a blank last
                // name before the third reaches the server.
                fillTrial(s, "ann@example", "Ann", "Lee");
            })
            .on("Invalid input", s -> {
                assertTrue(text(s).contains("Email has an invalid value"));
                press(s, "OK");
            })
            .on("Request Trial License", s -> fillTrial(s, "ann@example.com", "Ann", " "))
            .on("Invalid input", s -> {
                assertTrue(text(s).contains("Last name must not be empty"));
                press(s, "OK");
            })
            .on("Request Trial License", s -> fillTrial(s, "ann@example.com", "Ann", "Lee"))
            .on("Trial license request failed", s -> {
                assertTrue(text(s).contains(REFUSED + "trial'"));
                press(s, "OK");
            })
            .on("Request Trial License", s -> press(s, "Cancel"))
            .on(MISSING, s -> press(s, "Exit"));
            assertNull(ui.run(() -> application.start()));
        // The values of the last attempt are kept in preferences even though the server refused
        // the request.
        assertEquals("ann@example.com", preferences.getString("trialEmail"));
        assertEquals("Lee", preferences.getString("trialLastName"));
    }

    private static void fillTrial(Shell dialog, String email, String firstName, String lastName) {
        // Text fields are taken by position: email, first name and last name, with the company
        // fourth.
        find(dialog, Text.class).get(0).setText(email);
        find(dialog, Text.class).get(1).setText(firstName);
        find(dialog, Text.class).get(2).setText(lastName);
        press(dialog, "Request");
    }

    @Test
    void licenseManagerShowsActiveProductAndEmptyTable() throws Throwable {
        DialogDriver ui = new DialogDriver()
            .on(MISSING, s -> press(s, "License Manager"))
            .on("License Management", s -> {
                assertTrue(text(s).contains("Desktop Application (26.3.0)"));
                // With no stored license the table has no rows.
                assertEquals(0, find(s, Table.class).get(0).getItemCount());
                press(s, "Refresh from server");
                press(s, "Close");
            })
            .on(MISSING, s -> press(s, "Exit"));
            assertNull(ui.run(() -> application.start()));
    }

    @Test
    void infoCommandShowsNoValidLicenseAndOpensTheManager() throws Throwable {
        DialogDriver ui = new DialogDriver()
            .on("License Information", s -> {
                assertTrue(text(s).contains("No Valid License Found"));
                assertNull(button(s, "Export"));
                press(s, "License Manager");
            })
            .on("License Management", s -> press(s, "Close"));
        // The handler runs without start, so the dialog finds no valid license and offers no
        // Export button.
        ui.run(() -> new LicenseInfoDialogHandler().execute(new ExecutionEvent()));
    }

    @Test
    void supportCommandWithoutLicenseShowsAnErrorBox() throws Throwable {
        DialogDriver ui = new DialogDriver().on("No valid license", s -> {
            assertTrue(text(s).contains("Technical support is available only with a valid license."));
            press(s, "OK");
        });
        // The new Shell goes in as the event's application context, the fourth constructor
        // argument.
        ui.run(() -> new TechnicalSupportInfoHandler().execute(new ExecutionEvent(null, Map.of(), null, new Shell())));
    }

    @Test
    void customLicenseFileErrorNamesThePathAndStops(@TempDir Path folder) throws Throwable {
        // The file is never created, so it is missing; both the message and its detail must name
        // the full path.
        Path file = folder.resolve("missing.lic");
        System.setProperty("lm.license.path", file.toString());
        try {
            DialogDriver ui = new DialogDriver().on("License information", s -> {
                assertTrue(text(s).contains("The license file " + file + " is missing or cannot be read."));
                assertTrue(text(s).contains("Can't read license file " + file));
                press(s, "OK");
            });
            assertNull(ui.run(() -> new LicensedDesktopApplication().start()));
        } finally {
            System.clearProperty("lm.license.path");
        }
    }

    @Test
    void distributedModeReportsAndStops() throws Throwable {
        // With host.distributed set, start only shows an information box and returns null once it
        // closes.
        System.setProperty("host.distributed", "true");
        try {
            DialogDriver ui = new DialogDriver().on("License information", s -> {
                assertTrue(text(s).contains("Contact your administrator"));
                press(s, "OK");
            });
            assertNull(ui.run(() -> application.start()));
        } finally {
            System.clearProperty("host.distributed");
        }
    }

    /**
     * Registered for one test only, through a class loader that holds its service file.
     */
    public static class RecordingInvalidService implements LicenseInvalidService {

        /**
         * Static because ServiceLoader creates the instances itself; the test resets it to zero
         * before use.
         */
        static int calls;

        @Override
        public boolean importMissingLicenseInUI(Shell window, Throwable validationError) {
            calls++;
            // Returning false leaves start returning null, as the test checks.
            return false;
        }
    }

    @Test
    void registeredInvalidServiceReplacesTheMissingDialog(@TempDir Path folder) throws Throwable {
        // ServiceLoader looks for a provider file named after the interface under
        // META-INF/services, listing this class.
        Path services = Files.createDirectories(folder.resolve("META-INF/services"));
        Files.writeString(services.resolve(LicenseInvalidService.class.getName()), RecordingInvalidService.class.getName());
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        // The new loader adds the folder and delegates to the old one, and it becomes the thread's
        // context loader, which ServiceLoader.load uses by default; finally restores the old
        // loader so no later test sees the service.
        thread.setContextClassLoader(new URLClassLoader(new URL[]{folder.toUri().toURL()}, loader));
        try {
            RecordingInvalidService.calls = 0;
            // A driver with no steps fails on any visible dialog, so this shows the service fully
            // replaced the missing-license dialog.
            assertNull(new DialogDriver().run(() -> application.start()));
            assertEquals(1, RecordingInvalidService.calls);
        } finally {
            thread.setContextClassLoader(loader);
        }
    }

    @Test
    void licenseTextsForUsersSupportPeriodAndClientId() throws Exception {
        LMLicense expired = TestHost.license();
        // The default license allows 25 users; unlimitedUsers=true and users=0 give the other two
        // labels.
        assertEquals("25 users", LicenseUIUtils.getLicenseUserNumber(expired));
        assertEquals("Unlimited", LicenseUIUtils.getLicenseUserNumber(TestHost.license("unlimitedUsers=true")));
        assertEquals("Single user", LicenseUIUtils.getLicenseUserNumber(TestHost.license("users=0")));
        assertEquals("Until " + LMUIConstants.DATE_FORMAT.format(expired.getLicenseEndTimeForPersistence()),
            LicenseUIUtils.getLicenseSupportPeriod(expired));
        // A license of type E reads as N/A.
        assertEquals("N/A", LicenseUIUtils.getLicenseSupportPeriod(TestHost.license("type=E")));
        // The refused subscription lookup is logged and reads as not applicable.
        assertEquals("N/A", LicenseUIUtils.getLicenseSupportPeriod(TestHost.license("subscription=true")));
        // The application built before this test is the platform's current one, because
        // construction registers it.
        assertSame(application, DBWorkbench.getPlatform().getApplication());
        // The client id must parse as a UUID whose canonical form equals the workspace id.
        assertEquals(DBWorkbench.getPlatform().getWorkspace().getWorkspaceId(), UUID.fromString(LicenseUIUtils.getClientId()).toString());
    }
}
