// Stand-in helper (no counterpart in the Dropbox SDK; Dropbox can't be reached here): finds the
// local folder that plays the Dropbox account. The folder is the system property dropbox.folder,
// read at every call. Inside it, account.properties holds the account (keys name and email) and
// the subfolder files/ is the Dropbox root "" (created on first use). Calls fail with
// DbxException when the property is empty or absent, or when the access token is empty.
package com.dropbox.core.v2;

import com.dropbox.core.DbxException;
import java.io.File;

public final class LocalDropbox {
    private LocalDropbox() {
    }

    public static File accountFolder(String accessToken) throws DbxException {
        String folder = System.getProperty("dropbox.folder");
        if (folder == null || folder.isEmpty()) throw new DbxException("Dropbox server unreachable");
        if (accessToken == null || accessToken.isEmpty()) throw new DbxException("invalid_access_token");
        return new File(folder);
    }

    public static File root(String accessToken) throws DbxException {
        File root = new File(accountFolder(accessToken), "files");
        if (!root.isDirectory() && !root.mkdirs()) throw new DbxException("cannot open Dropbox folder " + root);
        return root;
    }
}
