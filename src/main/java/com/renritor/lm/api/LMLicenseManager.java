/*
 * Keeps license texts as .lic files in one folder. readLicenses collects either the single file
 * named by lm.license.path or every .lic file in the folder, and unwraps each one with
 * LMUtils.readEncryptedString. storeLicense and deleteLicense work on a file name derived from the
 * license id. Read failures don't stop the read; they are kept in a static last-error field that
 * LicenseServiceEmbedded also sets when decoding fails.
 */
package com.renritor.lm.api;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The license store: one file per license text in the license folder, or only the file that the
 * setting lm.license.path names.
 */
public class LMLicenseManager {

    private static final String LICENSE_FILE_EXT = ".lic";

    /**
     * Shared by all instances and threads; each readLicenses call resets it, and when several
     * files fail only the last error is kept.
     */
    private static volatile Throwable lastLicenseReadError;

    private final Path licenseFolder;

    public LMLicenseManager(Path licenseFolder) {
        this.licenseFolder = licenseFolder;
    }

    public static Path getLicenseCustomPath() {
        String path = System.getProperty("lm.license.path");
        // A blank setting is treated the same as an unset one.
        return path == null || path.isBlank() ? null : Path.of(path);
    }

    /**
     * The last failure to read or decode a stored license, or null.
     */
    public static Throwable getLastLicenseReadError() {
        return lastLicenseReadError;
    }

    public static void setLastLicenseReadError(Throwable error) {
        lastLicenseReadError = error;
    }

    /**
     * Reads and unwraps every stored license. A file that can't be read is skipped and its error
     * kept as the last read error.
     */
    public List<byte[]> readLicenses() {
        lastLicenseReadError = null;
        List<Path> files = new ArrayList<>();
        Path customPath = getLicenseCustomPath();
        // The custom path takes precedence and the folder is not scanned, although storeLicense
        // and deleteLicense still use the folder.
        if (customPath != null) {
            files.add(customPath);
        } else if (Files.isDirectory(licenseFolder)) {
            // The glob matches only names ending in .lic, and the directory stream gives no
            // particular order.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(licenseFolder, "*" + LICENSE_FILE_EXT)) {
                stream.forEach(files::add);
            } catch (IOException e) {
                // A failure to open the folder is recorded, and reading goes on with whatever
                // files were collected.
                lastLicenseReadError = e;
            }
        }
        List<byte[]> licenses = new ArrayList<>();
        for (Path file : files) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                licenses.add(LMUtils.readEncryptedString(reader));
            } catch (IOException e) {
                // This also catches the empty-text and non-Base64 errors from readEncryptedString;
                // the file is skipped and the remaining files are still read.
                lastLicenseReadError = new LMException("Can't read license file " + file.toAbsolutePath() + ": "
                    + (e instanceof NoSuchFileException ? "no such file" : e.getMessage()), e);
            }
        }
        return licenses;
    }

    public void storeLicense(LMLicense license, String licenseText) throws LMException {
        try {
            Files.createDirectories(licenseFolder);
            // Writes the original armoured text, not the decoded bytes, and replaces any file with
            // the same name.
            Files.writeString(getLicenseFile(license), licenseText, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new LMException("Can't save license '" + license.getLicenseId() + "': " + e.getMessage(), e);
        }
    }

    public void deleteLicense(LMLicense license) throws LMException {
        try {
            Files.deleteIfExists(getLicenseFile(license));
        } catch (IOException e) {
            throw new LMException("Can't delete license '" + license.getLicenseId() + "': " + e.getMessage(), e);
        }
    }

    private Path getLicenseFile(LMLicense license) {
        // Every character other than a letter, digit, underscore, dot or hyphen becomes an
        // underscore, so the id "AB/12 3" is stored as "AB_12_3.lic".
        return licenseFolder.resolve(license.getLicenseId().replaceAll("[^\\w.-]", "_") + LICENSE_FILE_EXT);
    }
}
