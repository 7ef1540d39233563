/*
 * Mutable holder for a folder's modified value, id and name, which default to zero or empty.
 */
package scanner.camera.document.model

class Folder {
    var mModified: Long = 0
    var mId: String = ""
    var mName: String = ""
}
