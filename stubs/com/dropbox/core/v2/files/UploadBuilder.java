// Replacement for the Dropbox SDK's UploadBuilder (Dropbox can't be reached here): writes the
// stream to the file at the given path of the local account folder, creating parent folders.
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class UploadBuilder {
    private final DbxUserFilesRequests files;
    private final String path;
    private WriteMode mode;

    UploadBuilder(DbxUserFilesRequests files, String path) {
        this.files = files;
        this.path = path;
    }

    public UploadBuilder withMode(WriteMode mode) {
        this.mode = mode;
        return this;
    }

    public Metadata uploadAndFinish(InputStream in) throws DbxException, IOException {
        File target = files.resolveForWrite(path);
        if (target.isDirectory()) throw new DbxException("path/conflict/folder: " + path);
        if (target.exists() && mode != WriteMode.OVERWRITE) throw new DbxException("path/conflict/file: " + path);
        File parent = target.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new DbxException("path/conflict: " + path);
        // Unlike the SDK, which sends the bytes to Dropbox, this stub writes a .upload temp file
        // beside the target and then moves it into place.
        File temp = File.createTempFile(".upload", ".tmp", parent);
        try {
            Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            temp.delete();
        }
        return files.metadataOf(target);
    }
}
