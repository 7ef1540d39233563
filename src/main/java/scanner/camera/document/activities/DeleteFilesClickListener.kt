/*
 * Handles a dialog button press by starting deletion of the activity's current document files.
 */
package scanner.camera.document.activities

import android.content.DialogInterface

class DeleteFilesClickListener(
    val activity: AllDocumentActivity
) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        // The files are deleted on a new background thread, not the UI thread.
        Thread(DeleteFilesRunnable(this)).start()
    }
}
