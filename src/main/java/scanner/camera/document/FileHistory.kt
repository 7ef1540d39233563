package scanner.camera.document

/**
 * A saved PDF (or image) in the history tables of DBManager.
 */
class FileHistory() {
    var id = 0
    var name: String = ""
    var path: String = ""
    var time: Long = 0

    constructor(path: String, name: String) : this() {
        this.path = path
        this.name = name
    }
}
