/*
 * Builds a PDF from a list of image paths and saves it wherever the user chooses. Paths collect in
 * mFiles and are shown through ImageAdapter with Glide thumbnails. The gallery and camera menu
 * entries start picker or capture activities, and the camera entry writes to a file whose path is
 * kept in mClickedFile. PDFMaker puts each image on its own page in a background task, writes the
 * PDF into app storage, stores its path in mCreatedFile and then opens a document-creation picker,
 * after which Exporter copies that file to the chosen Uri. Both tasks use mProgressDialog, which
 * must be assigned before either one runs.
 */
package scanner.camera.document.ui.main

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import crl.android.pdfwriter.PDFWriter

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import scanner.camera.document.R
import scanner.camera.document.Utils

class DocMakerFragment : Fragment() {

    /**
     * Request codes passed to startActivityForResult so each returning result can be told apart by
     * origin.
     */
    private val ACTIVITY_CAMERA_CLICK = 2
    private val ACTIVITY_CREATE_DOCUMENT = 3

    val ACTIVITY_PICK_IMAGE : Int = 1

    private lateinit var pageViewModel: PageViewModel
    /**
     * Absolute image paths; their order is both the adapter position order and the page order of
     * the generated PDF.
     */
    var mFiles: ArrayList<String> = ArrayList()
    /**
     * Path of the last PDF built by PDFMaker, read by writeToFile; it is set to an empty string
     * when generation fails.
     */
    var mCreatedFile: String? = ""
    /**
     * Assigned only inside createImageFile, so reading it before the first camera launch throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mClickedFile: String
    lateinit var mAdapter: ImageAdapter
    lateinit var mProgressDialog : ProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mAdapter = ImageAdapter()
        pageViewModel = ViewModelProviders.of(this).get(PageViewModel::class.java).apply {
            // Uses the section number passed through newInstance, or 1 when the fragment was
            // created without arguments.
            setIndex(arguments?.getInt(ARG_SECTION_NUMBER) ?: 1)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.menu_gallery -> {
                pickImage()
            }
            R.id.menu_camera -> {
                // A true result means a permission request was just issued, so the camera starts
                // here only when the permission is already held; 3 is the request code for that
                // request.
                if (!requestCameraPermission(3)) {
                    startActivityForResult(getTakePictureIntent(), ACTIVITY_CAMERA_CLICK)
                }
            }
        }
        // The superclass result is returned even for the two handled items.
        return super.onOptionsItemSelected(item)
    }


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_doc_tab, container, false)

        pageViewModel.text.observe(this, Observer<String> { })
        return root
    }



    fun pickImage() {
        val photoPickerIntent: Intent = Intent()

        photoPickerIntent.action = Intent.ACTION_GET_CONTENT
        photoPickerIntent.type = "image/*"
        startActivityForResult(photoPickerIntent, ACTIVITY_PICK_IMAGE)
    }

    private fun getTakePictureIntent() : Intent {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // When no activity can handle image capture, the intent is returned without EXTRA_OUTPUT.
        if (takePictureIntent.resolveActivity(activity!!.packageManager) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
                Utils.log("path : "+photoFile?.absolutePath)

            } catch (ex: IOException) {
                // Error occurred while creating the File
                Utils.log("exception : "+ex.message)
            }
            // Continue only if the File was successfully created
            if (photoFile != null && activity != null) {
                // The FileProvider authority is the package name, so a provider must be declared
                // under exactly that authority or getUriForFile throws.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity!!.applicationContext, activity!!.packageName, photoFile))
            }
        }

        return takePictureIntent
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "IMG_" + timeStamp + "_"
        val dir: File = File(activity?.filesDir, "share")
        if (!dir.exists()) {
            dir?.mkdir()
        }
        // createTempFile inserts random digits between prefix and suffix, so two shots in the same
        // second still get distinct files under filesDir/share.
        val image: File = File.createTempFile(imageFileName, /* prefix */
                ".png", /* suffix */
                dir /* directory */

                )

        mClickedFile = image.absolutePath
        return image
    }

    fun writeToFile(uri: Uri?) {
        val parcelFileDescriptor: ParcelFileDescriptor? =
                activity?.contentResolver?.openFileDescriptor(uri!!, "w")
        if(parcelFileDescriptor != null) {

            var fileOutputStream : OutputStream? = null
            var fileInputStream : FileInputStream? = null

            try {
                fileOutputStream = FileOutputStream(parcelFileDescriptor.fileDescriptor)
                fileInputStream = FileInputStream(File(mCreatedFile))

                Utils.log("Writing to uri : " + uri?.toString())
                val buffer = ByteArray(500)
                // Copies mCreatedFile in 500-byte chunks; read returns -1 at end of stream, so the
                // loop stops on any non-positive count and an empty source writes nothing.
                var i = fileInputStream.read(buffer, 0, buffer.size)
                if(i > 0) {
                    do {
                        fileOutputStream.write(buffer, 0, i)
                    } while ((fileInputStream.read(buffer, 0, buffer.size).also { i = it }) > 0)
                }
            } finally {
                // The streams and the descriptor are closed in finally, so a failed copy still
                // releases the target document.
                fileOutputStream?.close()
                fileInputStream?.close()
                parcelFileDescriptor.close()
            }
        }
    }


    private fun requestCameraPermission(which: Int) : Boolean {
        var permRequested = false
        if(ContextCompat.checkSelfPermission(activity!!, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permRequested = true
            // The result arrives in the activity's permission callback, keyed by the request code
            // passed as which.
            ActivityCompat.requestPermissions(activity!!, arrayOf(android.Manifest.permission.CAMERA), which)
        }
        return permRequested
    }

    fun generateName(): String {
        val c: Calendar = Calendar.getInstance()
        val df = SimpleDateFormat("ddMMMyy")
        var pref: SharedPreferences? = activity?.getSharedPreferences("pdf_prefs", Context.MODE_PRIVATE)
        // A stored count that is missing counts as 1; the value stored afterwards is always the
        // number the next call will use.
        val i: Int? = pref?.getInt("count", 1)
        // The format is "Pdf_" plus a ddMMMyy day stamp, an underscore and the counter, so the
        // first two calls on one day differ only in ending "_1.pdf" and "_2.pdf".
        val name = "Pdf_" + df.format(c.getTime()) + "_" + i + ".pdf"
        if (i != null) {
            // commit writes synchronously, so the incremented count is persisted before the name
            // is used.
            pref?.edit()?.putInt("count", i + 1)?.commit()
        }
        return name
    }

    private fun createFilePicker() {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "application/pdf"
        // The generated name is only a suggested title; the user may change it in the picker.
        intent.putExtra(Intent.EXTRA_TITLE, generateName())
        startActivityForResult(intent, ACTIVITY_CREATE_DOCUMENT)
    }

    inner class ImageAdapter : RecyclerView.Adapter<ImageHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageHolder {
            val view : View = layoutInflater.inflate(R.layout.image_item, null)
            return ImageHolder(view)
        }

        override fun getItemCount(): Int {
            Utils.log("item count called : "+mFiles.size)
            return mFiles.size
        }

        override fun onBindViewHolder(holder: ImageHolder, position: Int) {
                val filename = mFiles[position]
                Glide.with(activity!!)
                        .load("file://" + filename)
                        .thumbnail(0.1f)
                        .into(holder.mImageView)
            Utils.log("onBindViewHolder")
        }
    }

    class ImageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var mImageView: ImageView

        init {
            mImageView = itemView.findViewById(document.pdf.maker.R.id.image)
        }
    }

    companion object {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private const val ARG_SECTION_NUMBER = "section_number"

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        @JvmStatic
        fun newInstance(sectionNumber: Int): DocMakerFragment {
            return DocMakerFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_SECTION_NUMBER, sectionNumber)
                }
            }
        }


    }
    inner class PDFMaker : AsyncTask<Void, Void, String>() {



        override fun onPreExecute() {
            // mProgressDialog is lateinit and is read here first, so it must be assigned before
            // execute().
            mProgressDialog.setMessage(getString(R.string.preparing_pdf))
            mProgressDialog.show()
            super.onPreExecute()
        }

        override fun doInBackground(vararg params: Void?): String {
            return generatePdf()
        }

        override fun onPostExecute(result: String?) {
            Utils.log("file : " + result)
            mCreatedFile = result
            mProgressDialog.dismiss()
            // An empty result is the failure signal from generatePdf; otherwise the save-location
            // picker opens and Exporter does the copy.
            if (result.isNullOrEmpty()) showError(getString(R.string.problem_pdf), null) else createFilePicker()
            super.onPostExecute(result)
        }

        fun generatePdf() : String {
            Utils.log("generating pdf...")
            // A millisecond timestamp keeps each generated PDF under a fresh name in the app's
            // external files directory.
            val pdfPath : String = activity?.getExternalFilesDir("files")?.absolutePath + "/file1_" + System.currentTimeMillis() + ".pdf"
            val pdf: PDFWriter = PDFWriter()
            for(i in 0 until mFiles.size) {
                val imagePath = mFiles[i]
                var options = BitmapFactory.Options()
                // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFile(imagePath, options)

                Utils.log("Bitmap : Width :" + options.outWidth + " Height : " + options.outHeight)
                // Images wider than 485 or taller than 732 are scaled down to fit that box; a
                // 400x600 image is decoded as is, while a 1000x600 image is scaled.
                var bmp = if(options.outWidth > 485 || options.outHeight > 732) {
                    Utils.log("Bitmap too big needs to be reiszed")
                    createScaledBitmap(imagePath, 485, 732)
                } else {
                    BitmapFactory.decodeFile(imagePath)
                }

                if(bmp != null) {
                    Utils.log("adding bitmap " + i)
                    // Centers the bitmap on a 595 by 842 page, so a 485x242 bitmap is placed at
                    // x=(595-485)/2=55, y=(842-242)/2=300.
                    pdf.addImage((595 - bmp.width) / 2, (842 - bmp.height) / 2, bmp)
                    // Frees the bitmap's pixel memory before the next image is decoded.
                    bmp.recycle()
                }
                // A new page is added between images only, so no blank page follows the last one.
                if(i < mFiles.size-1) pdf.newPage()
            }

            val pdfStr: String = pdf.asString()
            // ISO-8859-1 encodes every character up to 255 as exactly one byte; on a write failure
            // "" is returned, which onPostExecute treats as an error.
            return if (outputToFile(pdfPath, pdfStr, "ISO-8859-1")) pdfPath else ""
        }

        private fun outputToFile(fileName: String, pdfContent: String, encoding: String): Boolean {
            val newFile = File(fileName)
            try {
                // The false returned when the file already exists is ignored; FileOutputStream
                // then truncates the file anyway.
                newFile.createNewFile()
                try {
                    FileOutputStream(newFile).use { pwrite ->
                        pwrite.write(pdfContent.toByteArray(charset(encoding)))
                    }
                } catch (e: FileNotFoundException) {
                    return false
                }
            } catch (e: IOException) {
                return false
            }
            return true
        }

        fun createScaledBitmap(pathOfInputImage: String, dstWidth: Int, dstHeight: Int): Bitmap? {
            try {
                Log.d("ImageEdit", " path: ${pathOfInputImage}w: $dstWidth h: $dstHeight")
                var inputStream = FileInputStream(pathOfInputImage)
                val dbo = BitmapFactory.Options()
                dbo.inJustDecodeBounds = true
                BitmapFactory.decodeStream(inputStream, null, dbo)
                inputStream.close()
                val srcWidth = dbo.outWidth
                val srcHeight = dbo.outHeight
                inputStream = FileInputStream(pathOfInputImage)
                val dbo2 = BitmapFactory.Options()
                // Integer ratios pick the subsampling, so a 1940x2928 source with a 485x732 target
                // gives max(4, 4)=4 and decodes to about 485x732.
                dbo2.inSampleSize = Math.max(srcWidth / dstWidth, srcHeight / dstHeight)
                val src = BitmapFactory.decodeStream(inputStream, null, dbo2)
                inputStream.close()
                val m = Matrix()
                m.postRotate(0f)
                // The CENTER fit uses one uniform scale that keeps the aspect ratio; values[0] and
                // values[4] are the matrix's x and y scale factors.
                m.setRectToRect(RectF(0f, 0f, src!!.width.toFloat(), src!!.height.toFloat()), RectF(0f, 0f, dstWidth.toFloat(), dstHeight.toFloat()), Matrix.ScaleToFit.CENTER)
                val values = FloatArray(9)
                m.getValues(values)
                // For a 1000x500 decoded source the scale is min(485/1000, 732/500)=0.485, giving
                // 485x242; because a limit is exceeded, the scale never exceeds 1.
                val resizedBitmap = Bitmap.createScaledBitmap(src, (src.width * values[0]).toInt(), (src.height * values[4]).toInt(), true)
                if (!src.isRecycled) {
                    src.recycle()
                }
                return resizedBitmap
            } catch (e: IOException) {
            }
            return null
        }
    }

    inner class Exporter : AsyncTask<Void, Void, String>() {
        /**
         * Must be assigned before execute(), or doInBackground throws on first access.
         */
        lateinit var docUri : Uri
        override fun doInBackground(vararg params: Void?): String {
            writeToFile(docUri)
            // The returned string is not used by onPostExecute.
            return ""
        }

        override fun onPreExecute() {
            mProgressDialog.setMessage(getString(R.string.saving_pdf))
            mProgressDialog.show()
            super.onPreExecute()
        }

        override fun onPostExecute(result: String?) {
            mProgressDialog.dismiss()
            // Shown once writeToFile has returned, using the saving-done message.
            showError(getString(R.string.pdf_save_done), null)
            super.onPostExecute(result)
        }

    }

    fun showError(message: String, clickListener: DialogInterface.OnClickListener?) {


    }
}
