/*
 * Pairs a page position with its image path for the current_doc table.
 */
package scanner.camera.document

class ImageItem (var position: Int = 0, var path: String = "") {
}
