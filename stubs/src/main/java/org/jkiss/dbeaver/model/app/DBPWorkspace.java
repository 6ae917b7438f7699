// Stand-in for the host application's class: org.jkiss.dbeaver.model.app.DBPWorkspace.
package org.jkiss.dbeaver.model.app;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

/**
 * The workspace folder, from system property workspace.dir (read again on every call).
 */
public class DBPWorkspace {

    private static final String ID_FILE = ".workspace-id";

    /**
     * Creates the folder when it is missing.
     */
    public Path getAbsolutePath() {
        Path path = Path.of(System.getProperty("workspace.dir", System.getProperty("user.home") + "/.renritor-workspace"));
        try {
            Files.createDirectories(path);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create workspace folder " + path, e);
        }
        return path;
    }

    /**
     * A UUID kept in the workspace folder: made on first use, read back afterwards.
     */
    public synchronized String getWorkspaceId() {
        Path idFile = getAbsolutePath().resolve(ID_FILE);
        try {
            if (Files.exists(idFile)) {
                String id = Files.readString(idFile, StandardCharsets.UTF_8).trim();
                if (!id.isEmpty()) {
                    return id;
                }
            }
            String id = UUID.randomUUID().toString();
            Files.writeString(idFile, id, StandardCharsets.UTF_8);
            return id;
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read or write workspace id " + idFile, e);
        }
    }
}
