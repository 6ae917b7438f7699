/*
 * The license service for one product, built on LMLicenseManager for the files and LMPublicAPI for
 * the server. Decoded licenses are cached in a list that is filled lazily; import, delete and
 * refresh change both the store and the list while holding the instance lock. Decoding is done by
 * the server, so loading, validation, refresh and subscription lookups each make a network call.
 * The active license and the trial license are chosen with LMLicense's local status checks.
 */
package com.renritor.model.license.embedded;

import com.renritor.lm.api.LMException;
import com.renritor.lm.api.LMLicense;
import com.renritor.lm.api.LMLicenseManager;
import com.renritor.lm.api.LMLicenseStatus;
import com.renritor.lm.api.LMLicenseType;
import com.renritor.lm.api.LMProduct;
import com.renritor.lm.api.LMStatusDetails;
import com.renritor.lm.api.LMSubscription;
import com.renritor.lm.api.LMUtils;
import com.renritor.lm.api.LMValidateException;
import com.renritor.model.license.DBPLicenseService;
import com.renritor.model.license.validate.LMPublicAPI;
import com.renritor.model.license.validate.LicenseRequest;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;

/**
 * The license service of the desktop application: the active product's licenses, kept in the
 * license folder and decoded and validated by the licence server.
 */
public class LicenseServiceEmbedded implements DBPLicenseService {

    private final LMProduct product;
    private final LMLicenseManager licenseManager;
    /**
     * Null until the first getLicenses call; after that it is the cache that the other methods
     * read and change while holding the lock on this.
     */
    private List<LMLicense> licenses;

    public LicenseServiceEmbedded(LMProduct product, Path licenseFolder) {
        this.product = product;
        this.licenseManager = new LMLicenseManager(licenseFolder);
    }

    public LMProduct getActiveProduct() {
        return product;
    }

    /**
     * Loads the stored licenses once; a license that the server can't decode is left out and its
     * error kept as the last read error.
     */
    private synchronized List<LMLicense> getLicenses() {
        // Loaded only once per instance, so files written by other means are not seen later; each
        // stored license is decoded over the network while the lock is held.
        if (licenses == null) {
            licenses = new ArrayList<>();
            for (byte[] encoded : licenseManager.readLicenses()) {
                try {
                    licenses.add(LMPublicAPI.decodeLicense(encoded));
                } catch (LMException e) {
                    // Replaces any error the manager recorded, so only the last failure is kept.
                    LMLicenseManager.setLastLicenseReadError(e);
                }
            }
        }
        return licenses;
    }

    @Override
    public synchronized LMLicense[] getAllProductLicenses() {
        // Returns a new array, so a caller iterating it is not affected by later cache changes.
        return getLicenses().stream().filter(license -> license.isValidForProduct(product)).toArray(LMLicense[]::new);
    }

    @Override
    public LMLicense getActiveProductLicense(boolean validate) throws LMException {
        LMLicense active = null;
        for (LMLicense license : getAllProductLicenses()) {
            // Picks the locally valid license with the latest start time; pending activation does
            // not count as valid, and when start times are equal the first one seen is kept.
            if (license.getLicenseStatus(product).isValid()
                && (active == null || license.getLicenseStartTime().after(active.getLicenseStartTime()))) {
                active = license;
            }
        }
        if (active != null && validate) {
            // A validation failure throws, so the chosen license is not returned.
            validateLicense(active);
        }
        return active;
    }

    @Override
    public LMLicense importProductLicense(String licenseText) throws LMException {
        byte[] encoded;
        try {
            // Strips the armour lines and decodes Base64; the IOException becomes an LMException
            // with the same message.
            encoded = LMUtils.readEncryptedString(new StringReader(licenseText));
        } catch (IOException e) {
            throw new LMException(e.getMessage(), e);
        }
        LMLicense license = LMPublicAPI.decodeLicense(encoded);
        LMStatusDetails remoteStatus = license.getRemoteStatus();
        // Pending activation is accepted and stored, while any other non-valid server status
        // rejects the import before anything is written; the details and status travel in the
        // cause.
        if (remoteStatus != null && !remoteStatus.isValid() && remoteStatus.getStatus() != LMLicenseStatus.PENDING_ACTIVATION) {
            throw new LMException(remoteStatus.getMessage(),
                new LMValidateException(remoteStatus.getDetails(), license, remoteStatus.getStatus()));
        }
        // The file is written before the cache changes, so a failed write leaves the cache as it
        // was.
        licenseManager.storeLicense(license, licenseText);
        synchronized (this) {
            // The cache is updated under the lock, but the server call above runs outside it;
            // replacing by id means importing the same license again does not add a duplicate.
            getLicenses().removeIf(stored -> stored.getLicenseId().equals(license.getLicenseId()));
            getLicenses().add(license);
        }
        return license;
    }

    /**
     * Asks the licence server. A refusal, or an answer with a status other than valid, is an
     * LMValidateException whose license carries the server's status.
     */
    @Override
    public void validateLicense(LMLicense license) throws LMException {
        LMStatusDetails remoteStatus;
        try {
            // Decodes the license again on every call; a server failure becomes an INVALID status
            // carrying the error text, so an unreachable server fails validation.
            remoteStatus = LMPublicAPI.decodeLicense(license.getEncoded()).getRemoteStatus();
        } catch (LMException e) {
            remoteStatus = new LMStatusDetails(LMLicenseStatus.INVALID, "License validation failed", e.getMessage());
        }
        // When the answer has no status, the license is left unchanged and validation passes.
        if (remoteStatus != null) {
            // Stored before throwing, so a caller holding the license can see why it failed.
            license.setRemoteStatus(remoteStatus);
            if (!remoteStatus.isValid()) {
                throw new LMValidateException(remoteStatus.getDetails(), license, remoteStatus.getStatus());
            }
        }
    }

    @Override
    public synchronized void deleteLicense(LMLicense license) throws LMException {
        // The file is deleted first; if that throws, the cache still holds the license.
        licenseManager.deleteLicense(license);
        getLicenses().removeIf(stored -> stored.getLicenseId().equals(license.getLicenseId()));
    }

    @Override
    public synchronized LMLicense refreshProductLicense(LMLicense license) throws LMException {
        LMLicense refreshed = LMPublicAPI.decodeLicense(license.getEncoded());
        // Only the cache changes, because the stored text is the same; when the id is not in the
        // cache nothing is replaced, but the decoded license is still returned.
        getLicenses().replaceAll(stored -> stored.getLicenseId().equals(license.getLicenseId()) ? refreshed : stored);
        return refreshed;
    }

    @Override
    public LMSubscription getSubscriptionInfo(LMLicense license) throws LMException {
        // A license that is not a subscription returns null without calling the server.
        return license.isSubscription() ? LMPublicAPI.decodeLicense(license.getEncoded()).getSubscription() : null;
    }

    @Override
    public String getLicenseStatus(LMLicense license) {
        // This is the local status message, such as "License has expired", not the server's.
        return license.getLicenseStatus(product).getMessage();
    }

    /**
     * A stored trial license for this product version, or null.
     */
    public LMLicense findTrialLicense() throws LMException {
        for (LMLicense license : getAllProductLicenses()) {
            // The version must match exactly, and the first match in cache order wins.
            if (license.getLicenseType() == LMLicenseType.TRIAL && license.getProductVersion().equals(product.getVersion())) {
                return license;
            }
        }
        return null;
    }

    /**
     * Requests a trial license from the licence server and imports it.
     */
    public LMLicense requestTrialLicense(DBRProgressMonitor monitor, LicenseRequest request) throws DBException {
        // monitor.done runs in the finally block, so the task is closed on failure as well.
        monitor.beginTask("Request trial license", 1);
        try {
            monitor.subTask("Send the request to the licence server");
            // The workspace id is sent as the client id.
            String licenseText = LMPublicAPI.requestTrialLicense(request, product.getId(), product.getVersion(),
                DBWorkbench.getPlatform().getWorkspace().getWorkspaceId());
            return importProductLicense(licenseText);
        } catch (LMException e) {
            // Only LMException is wrapped in DBException; unchecked errors pass through unchanged.
            throw new DBException(e.getMessage(), e);
        } finally {
            monitor.done();
        }
    }

    /**
     * Exchanges the license for an early access license and imports it.
     */
    public LMLicense joinEarlyAccessProgram(DBRProgressMonitor monitor, LMLicense license) throws LMException {
        monitor.beginTask("Join Early Access Program", 1);
        try {
            // The new license goes through the same import checks; the old one stays stored unless
            // it has the same id.
            return importProductLicense(LMPublicAPI.joinEarlyAccessProgram(license));
        } finally {
            monitor.done();
        }
    }
}
