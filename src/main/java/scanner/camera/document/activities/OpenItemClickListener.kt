/*
 * Opens the document at the list position tagged on the clicked view.
 */
package scanner.camera.document.activities

import android.view.View
import document.pdf.maker.R

class OpenItemClickListener(private val adapter: AllDocumentActivity.DocAdapter) : View.OnClickListener {
    override fun onClick(view: View) {
        // The tag under R.id.ad_holder must hold an Int index into mFilesArray, or the cast
        // throws.
        val position = view.getTag(R.id.ad_holder) as Int
        adapter.activity.openItem(adapter.mFilesArray[position])
    }
}
