/*
 * Passes the output of a finished image resize to the activity's crop step, keeping the original
 * request code.
 */
package scanner.camera.document.activities

import java.io.File
import scanner.camera.document.BaseActivity

class GalleryResizeListener(private val reader: AllDocumentActivity.GalleryFileReader) : BaseActivity.ResizeListener {
    override fun onResizeComplete(requestCode: Int, srcFile: File, outputFile: File?) {
        // If there is no output file, nothing is sent to crop.
        if (outputFile != null) {
            reader.activity.sendImageToCrop(requestCode, outputFile)
        }
    }
}
