/*
 * Shows the contents of the folder named by the "path" intent extra as a grid, with folders first
 * and then files. init sets up the toolbar and grid, then starts DocLoader, which lists the folder
 * on a background thread into mDocsArray. Its onPostExecute copies that list into DocAdapter and
 * refreshes the grid. Creating a folder runs the loader again. The toolbar menu opens the camera
 * or the gallery picker, and the permission callback can start the camera later.
 */
package scanner.camera.document.activities

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.util.Collections
import scanner.camera.document.BaseActivity
import scanner.camera.document.R
import scanner.camera.document.Utils
import scanner.camera.document.model.DocItem

class DocFilesActivity : BaseActivity() {

    lateinit var mFolderNameEditText: EditText
    private lateinit var mDocAdapter: DocAdapter
    /**
     * Filled by DocLoader off the main thread, then copied into the adapter's own list on the main
     * thread. The adapter never reads this list directly.
     */
    var mDocsArray = ArrayList<DocItem>()
    /**
     * Set once in init from the "path" extra, which is expected to be present. Every load and
     * folder creation is relative to it, so it must be set before DocLoader runs.
     */
    lateinit var mStartFolder: File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_docs)
        init()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_files, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * If requestCameraPermission returns true, nothing starts here. The camera is then started
     * from onRequestPermissionsResult, with ACTIVITY_SCAN_CLICK instead of ACTIVITY_CAMERA_CLICK.
     * Every branch except home falls through to the superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.menu_camera -> {
                if (!requestCameraPermission(PERMISSION_CAM_SCAN)) {
                    startActivityForResult(getTakePictureIntent(getExternalFilesDir("docs")!!), ACTIVITY_CAMERA_CLICK)
                }
            }
            R.id.menu_gallery -> pickImage(ACTIVITY_PICK_IMAGE)
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The order matters: mStartFolder and mDocAdapter must both exist before DocLoader starts,
     * because its background work reads the folder and onPostExecute writes into the adapter.
     */
    fun init() {
        mStartFolder = File(intent.getStringExtra("path"))
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        setupRecyclerView()

        mDocAdapter = DocAdapter()
        findViewById<RecyclerView>(R.id.items_recycler).run {
            adapter = mDocAdapter
        }
        DocLoader().execute()
    }

    fun setupRecyclerView() {
        val spacing = resources.getDimension(R.dimen.big_grid_width).toInt()
        val columns = Utils.calculateColumnCount(this, spacing)
        val recyclerView: RecyclerView = findViewById(R.id.items_recycler)
        recyclerView.layoutManager = GridLayoutManager(this@DocFilesActivity, columns)
    }

    /**
     * Builds a single-field dialog for a new folder name inside mStartFolder.
     */
    private fun createFolderDialog() {
        val dialog: AlertDialog.Builder = MaterialAlertDialogBuilder(this)
        mFolderNameEditText = EditText(this)
        mFolderNameEditText.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        val layout = LinearLayout(this)
        layout.addView(mFolderNameEditText)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // setMargins takes pixels, so the field is inset by 30 px on each side whatever the screen
        // density.
        params.setMargins(30, 0, 30, 0)
        mFolderNameEditText.layoutParams = params
        mFolderNameEditText.setText("")
        dialog.setTitle(R.string.new_folder).setCancelable(true).setView(layout).setPositiveButton(getString(R.string.ok),
                object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface?, i: Int) {

                        // Only characters at or below a space are trimmed for this check. A name
                        // of "   " is rejected with a toast, and no folder is created.
                        if (TextUtils.isEmpty(mFolderNameEditText.text.toString().trim { it <= ' ' })) {
                            Toast.makeText(this@DocFilesActivity, getString(R.string.empty_folder), Toast.LENGTH_SHORT).show()
                        } else {
                            createFolder(mFolderNameEditText.text.toString())
                        }
                    }
                }).setNegativeButton(getString(R.string.cancel), null)
        val alert: AlertDialog = dialog.create()
        // Asks for the soft keyboard when the dialog opens, so the user can type at once.
        alert.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        mFolderNameEditText.requestFocus()
        alert.show()
    }


    /**
     * The name is used as given, one level below mStartFolder. mkdir does not create missing
     * parents.
     */
    fun createFolder(folderName: String) {
        val folder: File = File(mStartFolder, folderName)
        // An existing folder with this name is reported. The toast and reload run only when the
        // folder was made.
        if (folder.exists()) {
            showError(getString(R.string.folder_present), null)
        } else if (folder.mkdir()) {
            Toast.makeText(this@DocFilesActivity, R.string.folder_created, Toast.LENGTH_SHORT).show()
            // A fresh loader lists the folder again, so the new folder appears in its sorted place
            // among the directories.
            DocLoader().execute()
        } else Toast.makeText(this@DocFilesActivity, "There was a problem. Please try again later!", Toast.LENGTH_SHORT).show()
    }

    /**
     * Uses String.compareTo, which is case-sensitive and compares by character code. "Zeta"
     * therefore sorts before "alpha", because uppercase letters come first.
     */
    class NameComparator : Comparator<DocItem?> {

        override fun compare(li: DocItem?, li2: DocItem?): Int {
            return li!!.name!!.compareTo(li2!!.name!!)
        }

    }

    /**
     * Sorts newest first. If li was modified at 2000 and li2 at 1000, it returns -1, so li comes
     * first. Equal times return 0, and Collections.sort is stable, so such files keep their
     * listing order.
     */
    class DateComparator : Comparator<DocItem?> {

        override fun compare(li: DocItem?, li2: DocItem?): Int {
            return if (li!!.mLastModified!! > li2!!.mLastModified!!) {
                -1
            } else if (li.mLastModified!! < li2.mLastModified!!) 1 else 0
        }

    }

    /**
     * doInBackground runs off the main thread and returns 0 on both paths. onPostExecute then runs
     * on the main thread, where views may be touched.
     */
    inner class DocLoader : AsyncTask<Void, Void, Int?>() {

        override fun doInBackground(vararg p0: Void?): Int? {

            if (mStartFolder.isDirectory) {
                // listFiles returns null on an I/O error or when the folder cannot be read. The
                // safe calls below then skip the loop, and the sorted lists stay empty.
                val startFiles: Array<File>? = mStartFolder.listFiles()
                val innerDirectories = ArrayList<DocItem>()
                val innerFiles = ArrayList<DocItem>()
                val items = ArrayList<DocItem>()
                Utils.log("total inner files ${startFiles?.size}")

                startFiles?.forEach { file ->
                    val li = DocItem()
                    li.path = file.absolutePath
                    li.name = file.name
                    if (file.isDirectory) {
                        Utils.log("found a directory")
                        // itemType 0 marks a directory and 1 a file. Only files get mLastModified,
                        // so DateComparator only ever compares items that have it set.
                        li.itemType = 0
                        loadInnerFiles(li)
                        innerDirectories.add(li)
                    } else {
                        li.itemType = 1
                        li.mLastModified = file.lastModified()
                        innerFiles.add(li)
                    }
                }
                val nameComparator: Comparator<DocItem?> = NameComparator()
                Collections.sort(innerDirectories, nameComparator)
                val dateComparator: Comparator<DocItem?> = DateComparator()
                Collections.sort(innerFiles, dateComparator)
                // Files are added first, then directories are inserted at index 0. For example,
                // folders [A, B] and files [f2, f1] give [A, B, f2, f1].
                mDocsArray.clear()
                mDocsArray.addAll(innerFiles)
                mDocsArray.addAll(0, innerDirectories)
            } else {
                // When the path is not a directory, the path itself is added as a single
                // directory-type entry.
                val li = DocItem()
                li.path = mStartFolder.absolutePath
                li.name = mStartFolder.name
                li.itemType = 0
                mDocsArray.add(li)
            }

            Utils.clog("size : ${mDocsArray.size}")
            return 0
        }

        /**
         * Copies rather than shares mDocsArray, so later background loads do not change the list
         * the adapter is showing until the next onPostExecute.
         */
        override fun onPostExecute(result: Int?) {
            mDocAdapter.mFilesArray.clear()
            mDocAdapter.mFilesArray.addAll(mDocsArray)
            mDocAdapter.notifyDataSetChanged()
            super.onPostExecute(result)
        }

        // Walks the folder tree below li; the collected lists are not used further.
        private fun loadInnerFiles(li: DocItem) {
            val startFiles: Array<File>? = File(li.path).listFiles()
            startFiles?.let {
                val innerDirectories = ArrayList<DocItem>()
                val innerFiles = ArrayList<DocItem>()
                for (file in startFiles) {
                    // Entries named "." are skipped. Every other subdirectory is descended into
                    // recursively.
                    if (!TextUtils.equals(file.name, ".")) {
                        val innerItem = DocItem()
                        innerItem.path = file.absolutePath
                        innerItem.name = file.name
                        if (file.isDirectory) {
                            innerItem.itemType = 0
                            innerDirectories.add(innerItem)
                            loadInnerFiles(innerItem)
                        } else {
                            innerFiles.add(innerItem)
                        }
                    }
                }
            }
        }

    }

    /**
     * Binds each DocItem to a file_item cell. Its list is replaced wholesale by
     * DocLoader.onPostExecute.
     */
    private inner class DocAdapter : RecyclerView.Adapter<DocViewHolder>() {

        var mFilesArray = ArrayList<DocItem>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DocViewHolder {
            val v = layoutInflater.inflate(R.layout.file_item, null)
            return DocViewHolder(v)
        }

        override fun getItemCount(): Int {
            return mFilesArray.size
        }

        override fun onBindViewHolder(holder: DocViewHolder, position: Int) {
            val item = mFilesArray[position]
            // The file system is checked again at bind time, so an item's itemType is not used
            // here. Both branches hide share and delete and show the name; only the image source
            // differs.
            if (File(item.path).isDirectory) {
                holder.mShare.visibility = View.GONE
                holder.mDelete.visibility = View.GONE
                holder.mFileInfo.text = item.name
                // The signature is the file's lastModified time, so Glide reloads the image when
                // the item changes. For example, a time going from 1000 to 2000 gives a new cache
                // key.
                Glide.with(this@DocFilesActivity).load(R.drawable.folder).thumbnail(0.1f).signature(ObjectKey(
                        File(item.path).lastModified())).into(holder.mImage)
            } else {
                holder.mShare.visibility = View.GONE
                holder.mDelete.visibility = View.GONE
                holder.mFileInfo.text = item.name
                Glide.with(this@DocFilesActivity).load("file://${item.path}").thumbnail(0.1f).signature(ObjectKey(
                        File(item.path).lastModified())).into(holder.mImage)
            }
        }
    }

    class DocViewHolder : RecyclerView.ViewHolder, View.OnClickListener {

        lateinit var mImage: ImageView
        lateinit var mPlay: ImageView
        lateinit var mName: TextView
        var mPosition = 0
        lateinit var mDelete: View
        lateinit var mShare: View
        lateinit var mFileInfo: TextView
        var mMime: String? = null
        var mFileName: String? = null


        /**
         * The file_item layout must contain all six ids. The casts to ImageView and TextView fail
         * at creation if a view is missing or of another type.
         */
        constructor(itemView: View) : super(itemView) {
            mImage = itemView.findViewById<View>(R.id.attachment_item) as ImageView
            mPlay = itemView.findViewById<View>(R.id.play) as ImageView
            mName = itemView.findViewById<View>(R.id.attachment_name) as TextView
            mDelete = itemView.findViewById(R.id.delete)
            mShare = itemView.findViewById(R.id.share)
            mFileInfo = itemView.findViewById(R.id.file_info)
            mImage.setOnClickListener(this)
            mDelete.setOnClickListener(this)
            mShare.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            when (v.id) {
            }
        }
    }

    /**
     * The decision uses the current camera permission state, not grantResults. The camera starts
     * only when that permission is held and the request was PERMISSION_CAM_SCAN.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

        var granted = true
        for (result in grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false
                break
            }
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == PERMISSION_CAM_SCAN) {
                startActivityForResult(getTakePictureIntent(getExternalFilesDir("docs")!!), ACTIVITY_SCAN_CLICK)
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

}
