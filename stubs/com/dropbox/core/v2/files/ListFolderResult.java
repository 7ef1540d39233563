// Replacement for the Dropbox SDK's ListFolderResult (Dropbox can't be reached here): all entries
// of one folder of the local account folder, in one batch.
package com.dropbox.core.v2.files;

import java.util.List;

public class ListFolderResult {
    private final List<Metadata> entries;

    public ListFolderResult(List<Metadata> entries) {
        this.entries = entries;
    }

    public List<Metadata> getEntries() {
        return entries;
    }
}
