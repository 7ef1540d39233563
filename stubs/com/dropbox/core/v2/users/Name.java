// Replacement for the Dropbox SDK's users Name (Dropbox can't be reached here): the display name
// read from account.properties in the local account folder.
package com.dropbox.core.v2.users;

public class Name {
    private final String displayName;

    public Name(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
