// Replacement for the Dropbox SDK's WriteMode (Dropbox can't be reached here): OVERWRITE replaces
// an existing file; an upload without it fails when the file already exists.
package com.dropbox.core.v2.files;

public enum WriteMode {
    OVERWRITE
}
