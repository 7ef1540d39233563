// Replacement for the Dropbox SDK's FullAccount (Dropbox can't be reached here): name and e-mail
// read from account.properties in the local account folder.
package com.dropbox.core.v2.users;

public class FullAccount {
    private final Name name;
    private final String email;

    public FullAccount(Name name, String email) {
        this.name = name;
        this.email = email;
    }

    public Name getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
