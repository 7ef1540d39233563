// Replacement for the Dropbox SDK's DbxClientV2 (Dropbox can't be reached here): files and the
// account live in the local folder named by the system property dropbox.folder (see LocalDropbox).
// Any non-empty access token is accepted.
package com.dropbox.core.v2;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.v2.users.DbxUserUsersRequests;

public class DbxClientV2 {
    private final DbxRequestConfig config;
    private final String accessToken;

    public DbxClientV2(DbxRequestConfig config, String accessToken) {
        this.config = config;
        this.accessToken = accessToken;
    }

    public DbxUserFilesRequests files() {
        return new DbxUserFilesRequests(accessToken);
    }

    public DbxUserUsersRequests users() {
        return new DbxUserUsersRequests(accessToken);
    }
}
