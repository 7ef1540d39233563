/*
 * Plain record for one node of the document tree, whose kind is picked by itemType from the TYPE_
 * constants, with its child list; identity rests only on mId.
 */
package scanner.camera.document.model;

import java.util.ArrayList;
import java.util.Objects;

public class DocItem {
    public static final int TYPE_FOLDER = 1;
    public static final int TYPE_DOCUMENT = 2;
    public static final int TYPE_FILE = 3;
    public static final int TYPE_ROOT = 4;
    public static final int TYPE_DUMMY = 5;

    public long mLastModified;
    public String mId = "";
    public String mParentId = "";
    public String path;
    public String name;
    public int itemType = 0;
    /**
     * Attachment file names joined by '|'; the sync task splits this and skips empty pieces.
     */
    public String mFiles;
    public String displayPic;

    public ArrayList<DocItem> mChildItems = new ArrayList<>();

    /**
     * Two items with the same mId are equal whatever their other fields hold; mId defaults to
     * empty, so items never given an id all compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DocItem docItem = (DocItem) o;
        return mId.equals(docItem.mId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mId);
    }

}
