/*
 * Presents a finished PDF, whose path comes in the "path" extra, and offers to share it, open it,
 * or save a copy. Saving goes through the system create-document picker. onActivityResult hands
 * the chosen URI to an Exporter task, which writes mFile there off the main thread and reports the
 * outcome in a dialog.
 */
package scanner.camera.document.activities

import android.app.Activity
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.widget.Button

import java.io.File

import scanner.camera.document.BaseActivity
import scanner.camera.document.R

class PdfResultActivity : BaseActivity() {

	var mFile : String = ""

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_pdf_result)
		init()
	}

	fun init() {
		setSupportActionBar(findViewById(R.id.toolbar_result))
		// Get the Intent that started this activity and extract the string
		val path = intent?.getStringExtra("path")
		// A missing path extra throws here.
		mFile = path!!
		//for the back button
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		findViewById<Button>(R.id.share_file).setOnClickListener{
			shareFile(mFile, "application/pdf")

		}
		findViewById<Button>(R.id.view_file).setOnClickListener{
			viewFile(mFile)

		}
		findViewById<Button>(R.id.save_to_device).setOnClickListener{
			createFilePicker()
		}

	}

	/**
	 * Suggests the source file's name as the new document's title. Returns false when no activity
	 * can handle the request.
	 */
	private fun createFilePicker() : Boolean {
		val file = File(mFile)
		val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
		intent.addCategory(Intent.CATEGORY_OPENABLE)
		intent.type = "application/pdf"
		intent.putExtra(Intent.EXTRA_TITLE, file.name)
		return try {
			startActivityForResult(intent, ACTIVITY_CREATE_DOCUMENT)
			return true
		} catch (e: ActivityNotFoundException) {
			return false
		}
	}
	override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
		// A cancelled picker or a missing target URI starts no export.
		if (requestCode == ACTIVITY_CREATE_DOCUMENT
			&& resultCode == Activity.RESULT_OK
			&& resultData != null && resultData.data != null
		) {
			val exporter = Exporter()
			exporter.docUri = resultData.data!!
			exporter.execute()
		}
		super.onActivityResult(requestCode, resultCode, resultData)
	}

	/**
	 * docUri must be set before execute because doInBackground reads it on a worker thread. The
	 * pre and post steps run on the main thread to show and dismiss the progress dialog.
	 */
	inner class Exporter : AsyncTask<Void, Void, Boolean>() {
		lateinit var mProgressDialog: ProgressDialog
		// Put URIs here for passing them into writePdfToFile()
		lateinit var docUri: Uri
		override fun doInBackground(vararg params: Void): Boolean {
			return writePdfToFile(mFile, docUri)
		}

		override fun onPreExecute() {
			// Create a progress dialog
			mProgressDialog = ProgressDialog(this@PdfResultActivity)
			mProgressDialog.setMessage(getString(R.string.saving_pdf))
			mProgressDialog.show()
			super.onPreExecute()
		}

		override fun onPostExecute(result: Boolean?) {
			mProgressDialog.dismiss()
			// A null or false result takes the error branch.
			if (result != null && result == true) {
				val message = getString(R.string.pdf_save_done)
				if(isInterstitialLoaded()) {
					showError(
						message + "\n\n" + getString(R.string.full_screen_ad_nessage),
						DialogInterface.OnClickListener { dialog, which ->
							showInterstitialBase()
						})
				} else {
					showError(getString(R.string.pdf_save_done), null)
				}
			} else {
				showError(getString(R.string.problem_pdf), null)
			}
			super.onPostExecute(result)
		}

	}

}
