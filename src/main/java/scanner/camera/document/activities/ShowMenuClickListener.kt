/*
 * Passes the clicked view and the document at its tagged list position to the activity's showMenu.
 */
package scanner.camera.document.activities

import android.view.View
import document.pdf.maker.R

class ShowMenuClickListener(private val adapter: AllDocumentActivity.DocAdapter) : View.OnClickListener {
    override fun onClick(view: View) {
        // The R.id.ad_holder tag must be an Int index into mFilesArray, or the cast throws.
        val position = view.getTag(R.id.ad_holder) as Int
        adapter.activity.showMenu(view, adapter.mFilesArray[position])
    }
}
