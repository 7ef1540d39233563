/*
 * A dialog button listener that takes no action on click.
 */
package scanner.camera.document.activities

import android.content.DialogInterface

object RenameDocNameDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
    }
}
