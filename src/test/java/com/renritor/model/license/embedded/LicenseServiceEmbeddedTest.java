/*
 * Runs the embedded service over a fresh temporary folder per test, with the host started once,
 * and checks how each server refusal surfaces. Import throws an LMException and validation an
 * LMValidateException that carries a remote status. A trial request throws a DBException, the
 * server time reads as null, and a custom license file's failure becomes the last read error.
 */
package com.renritor.model.license.embedded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.TestHost;
import com.renritor.lm.api.LMException;
import com.renritor.lm.api.LMLicense;
import com.renritor.lm.api.LMLicenseManager;
import com.renritor.lm.api.LMProduct;
import com.renritor.lm.api.LMValidateException;
import com.renritor.model.license.validate.LMPublicAPI;
import com.renritor.model.license.validate.LicenseRequest;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DefaultProgressMonitor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Through the service, against the licence server stand-in, which refuses every request.
 */
class LicenseServiceEmbeddedTest {

    /**
     * JUnit gives each test its own empty folder, so file counts see only that test's writes.
     */
    @TempDir
    Path folder;

    @BeforeAll
    static void startHost() throws Exception {
        TestHost.start();
    }

    private LicenseServiceEmbedded service() {
        return new LicenseServiceEmbedded(new LMProduct("desktop", "Desktop Application", "26.3.0"), folder);
    }

    @Test
    void importEndsInTheRefusalAndStoresNothing() throws Exception {
        LicenseServiceEmbedded service = service();
        // Armoured text is unwrapped and sent to the server; the refusal reaches the caller as the
        // exception message, and afterwards neither the service nor its folder holds a license.
        LMException error = assertThrows(LMException.class, () -> service.importProductLicense("-----\nAAECAw==\n-----"));
        assertEquals("The licence server refused the request 'license'.", error.getMessage());
        assertEquals(0, service.getAllProductLicenses().length);
        assertEquals(0, Files.list(folder).count());
        assertThrows(LMException.class, () -> service.importProductLicense("not a license"));
    }

    @Test
    void refusedValidationCarriesTheServerTextAsRemoteStatus() throws Exception {
        LMLicense license = TestHost.license();
        // The exception keeps the refused license, with the server's text as its remote status
        // details.
        LMValidateException error = assertThrows(LMValidateException.class, () -> service().validateLicense(license));
        assertEquals("The licence server refused the request 'license'.", error.getLicense().getRemoteStatus().getDetails());
    }

    @Test
    void trialRequestReportsTheRefusal() {
        DBException error = assertThrows(DBException.class, () -> service().requestTrialLicense(
            new DefaultProgressMonitor(new NullProgressMonitor()), new LicenseRequest("a@b.c", "Ann", "Lee", "", false)));
        assertEquals("The licence server refused the request 'trial'.", error.getMessage());
    }

    @Test
    void serverTimeIsNullWhenRefused() {
        assertNull(LMPublicAPI.getServerTime());
    }

    @Test
    void customLicenseFileErrorBecomesTheLastReadError() throws Exception {
        Path file = folder.resolve("custom.lic");
        // The property is process-wide, so the finally block clears it to keep it from reaching
        // other tests.
        System.setProperty("lm.license.path", file.toString());
        try {
            // With the file absent no license is active, and the read error names the path.
            assertNull(service().getActiveProductLicense(true));
            assertTrue(LMLicenseManager.getLastLicenseReadError().getMessage().contains(file.toString()));

            // Once the file exists its text is sent on, and the server's refusal replaces the
            // earlier error.
            Files.writeString(file, "AAECAw==");
            assertNull(service().getActiveProductLicense(true));
            assertEquals("The licence server refused the request 'license'.", LMLicenseManager.getLastLicenseReadError().getMessage());
        } finally {
            System.clearProperty("lm.license.path");
        }
    }
}
