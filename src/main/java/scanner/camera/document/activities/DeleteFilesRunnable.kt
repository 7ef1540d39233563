/*
 * Deletes each path in the activity's mCurrentDocumentFiles, on whatever thread runs it.
 */
package scanner.camera.document.activities

import java.io.File

class DeleteFilesRunnable(private val listener: DeleteFilesClickListener) : Runnable {
    override fun run() {
        // The list is read when run() executes, not when the runnable is created.
        listener.activity.mCurrentDocumentFiles.forEach { delete(it) }
    }

    private fun delete(f: String) {
        val file = File(f)
        file.delete()
    }

}
