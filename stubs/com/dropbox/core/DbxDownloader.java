// Replacement for the Dropbox SDK's DbxDownloader (Dropbox can't be reached here): copies a file
// from the local account folder (system property dropbox.folder) into the given stream.
package com.dropbox.core;

import com.dropbox.core.v2.files.Metadata;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class DbxDownloader {
    private final File file;
    private final Metadata metadata;

    public DbxDownloader(File file, Metadata metadata) {
        this.file = file;
        this.metadata = metadata;
    }

    public Metadata download(OutputStream out) throws DbxException, IOException {
        if (!file.isFile()) throw new DbxException("path/not_found: " + metadata.getPathLower());
        Files.copy(file.toPath(), out);
        return metadata;
    }
}
