// Replacement for the Dropbox SDK's files Metadata (Dropbox can't be reached here): name and
// lower-cased path ("/name" for an entry of the root) of an entry in the local account folder.
package com.dropbox.core.v2.files;

public class Metadata {
    private final String name;
    private final String pathLower;

    public Metadata(String name, String pathLower) {
        this.name = name;
        this.pathLower = pathLower;
    }

    public String getName() {
        return name;
    }

    public String getPathLower() {
        return pathLower;
    }
}
