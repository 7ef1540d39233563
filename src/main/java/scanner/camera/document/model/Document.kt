/*
 * Mutable holder for a document's id, name, parent, modified value and a file list that starts
 * empty.
 */
package scanner.camera.document.model

import java.io.File

class Document {
    var mModified: Long = 0
    var mId: String = ""
    var mName: String = ""
    var mParent: String = ""
    var mFiles = arrayListOf<File>()
}
