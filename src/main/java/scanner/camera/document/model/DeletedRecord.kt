/*
 * Mutable holder for a record id, a deleted value and an item type, which defaults to the document
 * type.
 */
package scanner.camera.document.model

class DeletedRecord {
    @JvmField
    var mRecordId: String = ""
    @JvmField
    var mDeleted: Long = 0
    @JvmField
    var mType: Int = DocItem.TYPE_DOCUMENT
}
