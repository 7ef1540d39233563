// Replacement for the Dropbox SDK's DbxException (Dropbox can't be reached here): thrown by every
// call of the local stand-in when the account folder is not set, the token is empty, or the
// requested path is missing or invalid.
package com.dropbox.core;

public class DbxException extends Exception {
    public DbxException(String message) {
        super(message);
    }

    public DbxException(String message, Throwable cause) {
        super(message, cause);
    }
}
