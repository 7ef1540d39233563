// Replacement for the Dropbox SDK's DbxUserFilesRequests (Dropbox can't be reached here): works on
// the folder files/ inside the folder named by the system property dropbox.folder. Paths are
// Dropbox style ("" is the root, "/a/b.txt" a file) and matched case-insensitively, as on Dropbox.
// A listing comes in pages of PAGE_SIZE entries, sorted by name; the cursor is "<offset>:<path>".
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.LocalDropbox;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

public class DbxUserFilesRequests {
    static final int PAGE_SIZE = 100;
    private final String accessToken;

    public DbxUserFilesRequests(String accessToken) {
        this.accessToken = accessToken;
    }

    public ListFolderResult listFolder(String path) throws DbxException {
        return page(path, 0);
    }

    public ListFolderResult listFolderContinue(String cursor) throws DbxException {
        int colon = cursor.indexOf(':');
        return page(cursor.substring(colon + 1), Integer.parseInt(cursor.substring(0, colon)));
    }

    private ListFolderResult page(String path, int offset) throws DbxException {
        File folder = path.isEmpty() ? LocalDropbox.root(accessToken) : existing(path);
        if (!folder.isDirectory()) throw new DbxException("path/not_folder: " + path);
        List<Metadata> entries = new ArrayList<>();
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (!child.getName().startsWith(".upload")) entries.add(metadataOf(child));
            }
        }
        entries.sort(Comparator.comparing(Metadata::getName));
        int end = Math.min(offset + PAGE_SIZE, entries.size());
        List<Metadata> page = new ArrayList<>(entries.subList(Math.min(offset, end), end));
        return new ListFolderResult(page, end + ":" + path, end < entries.size());
    }

    public DbxDownloader download(String path) throws DbxException {
        File file = existing(path);
        if (!file.isFile()) throw new DbxException("path/not_file: " + path);
        return new DbxDownloader(file, metadataOf(file));
    }

    public Metadata delete(String path) throws DbxException {
        File file = existing(path);
        Metadata metadata = metadataOf(file);
        try (Stream<Path> tree = Files.walk(file.toPath())) {
            for (Path p : (Iterable<Path>) tree.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        } catch (IOException e) {
            throw new DbxException("delete failed: " + path, e);
        }
        return metadata;
    }

    public UploadBuilder uploadBuilder(String path) {
        return new UploadBuilder(this, path);
    }

    /** The existing entry at path, matched case-insensitively; DbxException if there is none. */
    private File existing(String path) throws DbxException {
        File file = resolveForWrite(path);
        if (!file.exists()) throw new DbxException("path/not_found: " + path);
        return file;
    }

    /** The file for path: existing names are matched case-insensitively, missing parts keep the given case. */
    File resolveForWrite(String path) throws DbxException {
        if (!path.startsWith("/") || path.endsWith("/")) throw new DbxException("path/malformed_path: " + path);
        File current = LocalDropbox.root(accessToken);
        for (String part : path.substring(1).split("/")) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                throw new DbxException("path/malformed_path: " + path);
            }
            File next = new File(current, part);
            File[] children = current.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.getName().equalsIgnoreCase(part)) next = child;
                }
            }
            current = next;
        }
        return current;
    }

    Metadata metadataOf(File file) throws DbxException {
        String root = LocalDropbox.root(accessToken).getAbsolutePath();
        String relative = file.getAbsolutePath().substring(root.length()).replace(File.separatorChar, '/');
        return new Metadata(file.getName(), relative.toLowerCase(Locale.ROOT));
    }
}
