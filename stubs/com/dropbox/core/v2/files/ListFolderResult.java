// Replacement for the Dropbox SDK's ListFolderResult (Dropbox can't be reached here): one page of
// the entries of one folder of the local account folder, with the cursor of the next page.
package com.dropbox.core.v2.files;

import java.util.List;

public class ListFolderResult {
    private final List<Metadata> entries;
    private final String cursor;
    private final boolean hasMore;

    public ListFolderResult(List<Metadata> entries, String cursor, boolean hasMore) {
        this.entries = entries;
        this.cursor = cursor;
        this.hasMore = hasMore;
    }

    public List<Metadata> getEntries() {
        return entries;
    }

    public String getCursor() {
        return cursor;
    }

    public boolean getHasMore() {
        return hasMore;
    }
}
