/*
 * Shows a list of image files passed in the launching intent as swipeable pages, and lets the user
 * rotate, crop, paint, delete, share or save the page on screen. mFiles is the shared state: the
 * adapter draws from it, every action indexes it with the pager's current item, and deletion
 * changes it before telling the adapter. Editor screens are started for a result and the pager is
 * redrawn when one returns RESULT_OK. Rotation and PDF creation run as AsyncTasks that refresh the
 * adapter or share the output. The path of the last generated PDF is kept so that onDestroy can
 * delete it.
 */
package scanner.camera.document.activities

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.scanlibrary.ScanActivity

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.UUID

import kotlinx.android.synthetic.main.activity_file_pager.*

import scanner.camera.document.BaseActivity
import scanner.camera.document.NewDBManager
import scanner.camera.document.R
import scanner.camera.document.model.DocItem
import scanner.camera.document.Utils.Companion.copyFile
import scanner.camera.document.Utils.Companion.log

import uk.co.senab.photoview.PhotoView

class FilePagerActivity : BaseActivity() {

    /**
     * Assigned in init(), so it is only usable after onCreate has run.
     */
    lateinit var mFileAdapter: FileAdapter
    /**
     * Created fresh in SinglePdfMaker.onPreExecute each time a PDF is built.
     */
    lateinit var mProgressDialog: ProgressDialog
    /**
     * Ordered absolute image paths; an index here is the same as a pager position.
     */
    var mFiles = ArrayList<String>()
    /**
     * Stays empty until a PDF is built; each new PDF overwrites it, so deltempFile only removes
     * the latest one.
     */
    var mCreatedFile = ""

    /**
     * Wraps the single path it is given in a one-item list, passes it to generatePDFinHaru with
     * mSP off the main thread, then shares the resulting PDF.
     */
    inner class SinglePdfMaker : AsyncTask<String, Void, String>() {
        override fun onPreExecute() {
            mProgressDialog = ProgressDialog(this@FilePagerActivity).apply {
                setMessage(getString(R.string.preparing_pdf))
                setCancelable(false)
            }
            mProgressDialog.show()
            super.onPreExecute()
        }

        override fun doInBackground(vararg strings: String): String? {
            val mList = arrayListOf<String>()
            mList.add(strings[0])
            return generatePDFinHaru(mList, mSP)
        }

        override fun onPostExecute(result: String?) {
            mProgressDialog.dismiss()
            // If the result is null or empty, nothing is shared, but the dialog has already been
            // dismissed.
            if (!TextUtils.isEmpty(result)) {
                val file = File(result)
                // The path is stored before the existence check, so deltempFile still tries to
                // remove it later.
                mCreatedFile = result!!
                if (file.exists()) {
                    shareFile(result, "application/pdf")
                }
            }
            super.onPostExecute(result)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_pager)
        init()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_doc_files, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.menu_delete -> confirmFileDelete()
            R.id.menu_share -> showShareOptions()
            R.id.menu_gallery_save ->
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    if (!requestWritePermission(PERMISSION_WRITE_EXTERNAL)) saveImageToGalleryLegacy()
                } else
                    saveImageToGallery()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Removes the temporary shared PDF before the activity goes away.
        deltempFile()
        super.onDestroy()
    }

    fun deltempFile() {
        if (!TextUtils.isEmpty(mCreatedFile)) {
            val file = File(mCreatedFile)
            if (file.exists()) {
                file.delete()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PERMISSION_WRITE_EXTERNAL) {
            // Checks the live permission state instead of reading grantResults.
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                saveImageToGalleryLegacy()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (
            requestCode == ACTIVITY_SECOND_CROP ||
            requestCode == ACTIVITY_ADD_TEXT ||
            requestCode == ACTIVITY_PAINT
        ) {
            if (resultCode == Activity.RESULT_OK) {
                // Redrawing is enough because each binding keys Glide's cache on the file's
                // last-modified time, so a file changed on disk loads again.
                mFileAdapter.notifyDataSetChanged()
            }
        } else if (requestCode == ACTIVITY_DS_EDITOR) {
            // For this request code the returned uri and the cache folder contents are only
            // logged; the pages do not change.
            if (resultCode == Activity.RESULT_OK) {
                val resultUri: Uri? = data?.data
                if (resultUri != null) {
                    log("uri : ${resultUri.toString()}")
                }
                log("output folder : ${cacheDir.list().size}")
                cacheDir.listFiles()?.forEach {
                    log("file : ${it.absolutePath}")
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun init() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = intent?.getStringExtra("title")
        val files = intent?.getStringArrayListExtra("files")
        // The launching intent must carry a "files" string list, or this line throws.
        for (s in files!!) {
            mFiles.add(s)
        }
        log("total files : ${files.size}")
        intent?.getStringExtra("path")
        val start = intent?.getStringExtra("start")
        mFileAdapter = FileAdapter()
        var startPos = 0
        // The last matching entry wins, and the pager starts at 0 when start is null or not found.
        // For example, files [a, b, a] with start "a" gives 2.
        for (i in 0 until mFiles.size) {
            if (TextUtils.equals(start, mFiles[i])) {
                startPos = i
            }
        }
        items_pager.adapter = mFileAdapter
        // Passing false jumps straight to the page without a scroll animation.
        items_pager.setCurrentItem(startPos, false)
        items_pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                updateSubtitle()
                super.onPageSelected(position)
            }
        })
        rotate_right.setOnClickListener { rotateRight() }
        crop.setOnClickListener { launchUCropEditor() }
        edit.setOnClickListener { launchImageEditor() }
        free_crop.setOnClickListener { secondaryCrop() }
        add_text.setOnClickListener { launchAddText() }
        paint.setOnClickListener { launchBrush() }
        // Sets the "n/total" subtitle for the starting page.
        updateSubtitle()
        setAdHolder(ad_holder)
    }

    fun launchBrush() {
        // The path is sent under the "file" extra, and the result is handled in onActivityResult
        // under ACTIVITY_PAINT.
        val path = mFiles[items_pager.currentItem]
        val paintIntent = Intent(this, ImagePaintActivity::class.java)
        paintIntent.putExtra("file", path)
        startActivityForResult(paintIntent, ACTIVITY_PAINT)
    }

    fun launchAddText() {
    }

    fun launchUCropEditor() {
    }

    fun launchImageEditor() {
    }

    /**
     * Copies the current page into Pictures/<app name> on shared storage and asks the media
     * scanner to index it so gallery apps can show it.
     */
    private fun saveImageToGalleryLegacy() {
        val pictures =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val appDir = File(pictures, getString(R.string.app_name))
        if (!appDir.exists()) appDir.mkdirs()
        val path = mFiles[items_pager.currentItem]
        val file = File(path)
        if (file.exists()) {
            val docName = file.name
            var output = File(appDir, docName)
            // A name clash is settled by putting a random UUID before the name, so an existing
            // "page1.jpg" gives "<uuid>page1.jpg" and the older copy is kept.
            if (output.exists()) output = File(appDir, UUID.randomUUID().toString() + file.name)
            copyFile(mFiles[items_pager.currentItem], output.absolutePath)
            log("path : ${output.absolutePath}")
            Toast.makeText(this, "Image Saved", Toast.LENGTH_SHORT).show()
            // The scan callback is left empty, so nothing reacts when indexing finishes.
            MediaScannerConnection.scanFile(
                this,
                arrayOf(output.absolutePath),
                null
            ) { path1, uri -> }
        } else Toast.makeText(this, "There was a problem. Please try again later!", Toast.LENGTH_SHORT).show()
    }

    /**
     * On API 29 and higher, inserts a MediaStore row marked as pending, streams the file into it,
     * then clears the pending flag. This makes the image visible only after its bytes are written.
     */
    private fun saveImageToGallery() {
        val collection =
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val relativeLocation = Environment.DIRECTORY_PICTURES + File.separator + getString(R.string.app_name)
        val path = mFiles[items_pager.currentItem]
        val file = File(path)
        val imageDetails = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
            // The MIME type is always declared as JPEG, whatever the source file is.
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis())
            put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis())
            put(MediaStore.Images.ImageColumns.SIZE, file.length())
            // RELATIVE_PATH puts the image under Pictures/<app name>/ without needing a storage
            // permission.
            put(MediaStore.Images.Media.RELATIVE_PATH, "$relativeLocation/")
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val uri = contentResolver.insert(collection, imageDetails)
        try {
            val out: OutputStream? = contentResolver.openOutputStream(uri!!, "w")
            val buffer = ByteArray(512)
            var byteRead: Int
            // Both streams are closed by use, even when a write fails.
            out.use { FileInputStream(file).use { inStream ->
                while (true) {
                    byteRead = inStream.read(buffer, 0, buffer.size)
                    // read returns -1 at end of stream, which ends the loop.
                    if (byteRead <= 0) break
                    out?.write(buffer, 0, byteRead)
                }
            } }
            Toast.makeText(this, "Image Saved", Toast.LENGTH_SHORT).show()
        } catch (e: IOException) {
            Toast.makeText(this, "Failed to save", Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }
        // Clear the pending flag so the image becomes visible to other apps
        imageDetails.clear()
        imageDetails.put(MediaStore.Images.Media.IS_PENDING, 0)
        contentResolver.update(uri!!, imageDetails, null, null)
    }

    private fun showShareOptions() {
        // The order matters: index 0 shares the image and index 1 builds and shares a PDF,
        // matching the checks on "which" below.
        val items = arrayOf<CharSequence>(getString(R.string.share_as_image), getString(R.string.share_as_pdf))
        val builder = MaterialAlertDialogBuilder(this)
        builder.setTitle(getString(R.string.share_single_image))
        builder.setItems(items) { dialog, which ->
            if (which == 0) shareCurrentImage()
            else if (which == 1) {
                val pdfMaker = SinglePdfMaker()
                pdfMaker.execute(mFiles[items_pager.currentItem])
            }
        }
        builder.show()
    }

    /**
     * Copies the page into filesDir/share under its own name, replacing any earlier copy with that
     * name, and shares that copy instead of the original path.
     */
    fun shareCurrentImage() {
        val path = mFiles[items_pager.currentItem]
        val file = File(path)
        val appDir = File(filesDir, "share")
        if (!appDir.exists()) appDir.mkdir()
        val docName = file.name
        val output = File(appDir, docName)
        copyFile(file.absolutePath, output.absolutePath)
        shareFile(output.absolutePath, "image/*")
    }

    fun secondaryCrop() {
        val path = mFiles[items_pager.currentItem]
        val scanIntent = Intent(this, ScanActivity::class.java)
        scanIntent.putExtra("file", path)
        startActivityForResult(scanIntent, ACTIVITY_SECOND_CROP)
    }

    private fun confirmFileDelete() {
        // The delete button runs deleteCurrentFile. Cancel has no listener and only closes the
        // dialog.
        showError(
            getString(R.string.confirm_delete_message),
            getString(R.string.confirm_remove_message),
            getString(R.string.menu_delete),
            DialogInterface.OnClickListener { dialog, which -> deleteCurrentFile() },
            getString(R.string.cancel), null, true
        )
    }

    /**
     * The path must leave mFiles before notifyItemRemoved, because getItemCount reads mFiles.size.
     * The removal is also written to NewDBManager with the current time, and RESULT_OK tells the
     * caller that the list changed.
     */
    fun deleteCurrentFile() {
        val currentPath = mFiles[items_pager.currentItem]
        // remove(Object) drops the first entry equal to this path.
        mFiles.remove(currentPath)
        var file = File(currentPath)
        if (file.exists()) {
            file.delete()
        }
        NewDBManager(this).addDeleted(currentPath, DocItem.TYPE_FILE, System.currentTimeMillis())
        setResult(Activity.RESULT_OK)
        // When the last page is deleted, the activity closes instead of showing an empty pager.
        if (mFiles.size > 0) {
            mFileAdapter.notifyItemRemoved(items_pager.currentItem)
            updateSubtitle()
        } else finish()
    }

    /**
     * Rotates the image at mPath by 90 degrees and writes it back to the same file. mPath must be
     * set before execute.
     */
    inner class RotateRightTask :
        AsyncTask<Void, Void, Boolean>() {
        var mPath = ""

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg p0: Void?): Boolean {
            var bmp = BitmapFactory.decodeFile(mPath)
            val matrix = Matrix()
            // In Android's Matrix a positive angle turns clockwise, so a 4000x3000 image becomes
            // 3000x4000.
            matrix.postRotate(90F)
            val initialSize = File(mPath).length()
            log("Initial size : $initialSize width : ${bmp!!.width} height : ${bmp!!.height}")
            val rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp!!.width, bmp!!.height, matrix, true)
            // Frees the original pixels once the rotated copy exists, so both bitmaps do not stay
            // in memory.
            bmp!!.recycle()
            bmp = rotatedBitmap
            return try {
                // Overwrites the source file as JPEG at quality 100. The Boolean returned is false
                // in both branches and onPostExecute does not read it.
                FileOutputStream(mPath).use { out ->
                    bmp!!.compress(Bitmap.CompressFormat.JPEG, 100, out)
                }
                val finalSize = File(mPath).length()
                log("After rotate size : $finalSize width : ${bmp!!.width} height : ${bmp!!.height}")
                false
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                false
            }
        }

        override fun onPostExecute(result: Boolean) {
            // The file's new last-modified time changes the Glide signature, so the rotated image
            // loads again instead of the cached one.
            mFileAdapter.notifyDataSetChanged()
            super.onPostExecute(result)
        }
    }

    inner class FileAdapter : RecyclerView.Adapter<DocViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DocViewHolder {
            val view = layoutInflater.inflate(R.layout.doc_item, parent, false)
            return DocViewHolder(view)
        }

        override fun onBindViewHolder(holder: DocViewHolder, position: Int) {
            // thumbnail(0.1f) shows a tenth-size preview first. The lastModified signature makes
            // edits on disk bypass the old cache entry.
            Glide.with(this@FilePagerActivity).load("file://${mFiles[position]}").thumbnail(0.1f)
                .signature(ObjectKey(File(mFiles[position]).lastModified())).into(holder.mImage)
        }

        override fun getItemCount(): Int {
            return mFiles.size
        }
    }

    class DocViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {
        /**
         * PhotoView gives each page pinch-zoom.
         */
        var mImage: PhotoView = itemView.findViewById(R.id.doc_item)
        override fun onClick(v: View) {
            when (v.id) {
            }
        }
    }

    fun updateSubtitle() {
        // Pager positions start at 0, so the first of five pages shows as "1/5".
        supportActionBar?.subtitle = "${items_pager.currentItem + 1}/${mFiles.size}"
    }

    fun rotateRight() {
        // A new task is made for every tap because an AsyncTask instance can only be executed
        // once.
        val rotateTask = RotateRightTask()
        rotateTask.mPath = mFiles[items_pager.currentItem]
        rotateTask.execute()
    }
}
