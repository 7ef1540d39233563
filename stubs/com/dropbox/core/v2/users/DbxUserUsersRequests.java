// Replacement for the Dropbox SDK's DbxUserUsersRequests (Dropbox can't be reached here): the
// account is the file account.properties in the folder named by the system property
// dropbox.folder, with keys name and email. Missing file or keys give the name "Dropbox user"
// and an empty e-mail.
package com.dropbox.core.v2.users;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.LocalDropbox;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

public class DbxUserUsersRequests {
    private final String accessToken;

    public DbxUserUsersRequests(String accessToken) {
        this.accessToken = accessToken;
    }

    public FullAccount getCurrentAccount() throws DbxException {
        File file = new File(LocalDropbox.accountFolder(accessToken), "account.properties");
        Properties account = new Properties();
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                account.load(reader);
            } catch (IOException e) {
                throw new DbxException("cannot read " + file, e);
            }
        }
        return new FullAccount(new Name(account.getProperty("name", "Dropbox user")), account.getProperty("email", ""));
    }
}
