/*
 * Shows a grid of scanned documents at one of three levels: the root listing, one folder's
 * contents, or one document's page images. The same activity is launched again for each deeper
 * level, with the item's id, name and parent in its intent. NewDocLoader reads folders and
 * documents from NewDBManager off the main thread, rebuilds each document's pages from its
 * '|'-joined file names, and hands the chosen level to DocAdapter. A scan collects page paths in
 * mCurrentDocumentFiles over camera, gallery, resize and crop round trips, and DocMerger then
 * stores them. Edits set mBackupRequired, and a root screen starts SyncService when it is
 * destroyed.
 */
package scanner.camera.document.activities

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioAttributes
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.system.ErrnoException
import android.system.OsConstants
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.OnCompleteListener
import com.google.android.play.core.tasks.Task
import com.scanlibrary.HelpActivity
import com.scanlibrary.ScanActivity

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.UUID

import kotlinx.android.synthetic.main.activity_docs.*

import scanner.camera.document.BaseActivity
import scanner.camera.document.NewDBManager
import scanner.camera.document.PDFMakerActivity
import scanner.camera.document.R
import scanner.camera.document.Utils
import scanner.camera.document.model.DocItem
import scanner.camera.document.model.DocNameComparator
import scanner.camera.document.sync.SyncService

class AllDocumentActivity : BaseActivity() {
    lateinit var mNewDBManager: NewDBManager
    /**
     * Replaced as a whole by NewDocLoader with the folders loaded from the database, each carrying
     * its documents in mChildItems. createFolder and renameItem check this list for duplicate
     * names, and the move dialog lists these folders as targets.
     */
    var mFolderArray = ArrayList<DocItem>()
    /**
     * Rebuilt each time the move dialog opens. moveToFolder maps the tapped index back through
     * this list, so the list must not change between showing the dialog and the tap.
     */
    var mFolderSelectionNames = ArrayList<CharSequence>()
    /**
     * Holds every loaded document, including those inside folders, and each one's page items.
     * Lookups by mCurrentItemId or by menu id search this list, so it must be filled by
     * NewDocLoader before a document action can find its target.
     */
    var mDocArray = ArrayList<DocItem>()
    /**
     * Cleared on every load. In document view, DocMerger inserts new pages at its front, next to
     * the adapter's own list.
     */
    var mFilesArray = ArrayList<DocItem>()
    var mDocFolder: File? = null
    /**
     * Page paths gathered during one scan session. A capture or pick appends a path, a cancelled
     * crop removes the last one, and DocMerger or cancelling the name dialog clears the list so
     * the next scan starts empty.
     */
    var mCurrentDocumentFiles = ArrayList<String>()
    var mSearchRoot: String? = ""
    /**
     * Id of the folder or document this screen shows, taken from the "id" extra. It is null on a
     * root screen launched without that extra, and every TextUtils.equals lookup against it then
     * matches nothing.
     */
    var mCurrentItemId: String? = ""
    var mParentName: String? = ""
    var mParentId: String? = ""
    private lateinit var mDocAdapter: DocAdapter
    var mCurrentItemName: String? = ""
    // 4: root listing, 1: folder, 2: document
    var mCurrentFolderType = DocItem.TYPE_ROOT
    var mIntentFilter = IntentFilter()
    lateinit var mProgressDialog: ProgressDialog
    /**
     * Set by any change to folders, documents or pages. onDestroy reads it to decide whether a
     * root screen starts a sync.
     */
    var mBackupRequired = false
    lateinit var mBroadcastReceiver: BroadcastReceiver
    /**
     * Gallery result kept when reading it threw SecurityException, so onRequestPermissionsResult
     * can replay the read after the permission is granted.
     */
    var mPendingDataRead: Intent? = null
    lateinit var mHandler: Handler
    lateinit var mFolderNameEditText: EditText
    /**
     * Target of the rename, delete and move actions. showMenu sets it, and so does the toolbar
     * delete when it finds the open document. Reading it before either has run throws, because it
     * is lateinit; moveToFolder checks isInitialized first.
     */
    lateinit var mOptionsItem: DocItem
    /**
     * Filled only by the completion callback in loadReviewInfo. requestReview checks
     * isInitialized, so no review flow starts until that request has succeeded.
     */
    lateinit var mReviewInfo: ReviewInfo

    /**
     * init relies on setContentView having run, because it reaches toolbar, items_recycler and
     * ad_holder through the synthetic view accessors.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_docs)
        init()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The menu resource follows the screen level read from the intent in init. A type value
        // outside the three levels inflates no menu at all.
        if (mCurrentFolderType == DocItem.TYPE_ROOT) menuInflater.inflate(R.menu.menu_doc_root, menu)
        else if (mCurrentFolderType == DocItem.TYPE_FOLDER) menuInflater.inflate(R.menu.menu_doc, menu)
        else if (mCurrentFolderType == DocItem.TYPE_DOCUMENT) menuInflater.inflate(R.menu.menu_files, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // The camera entry is removed every time the menu is prepared, so the toolbar never shows
        // it and scanning starts from the floating button instead.
        menu?.removeItem(R.id.menu_camera)
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onDestroy() {
        // The receiver is unregistered before anything else, so a sync broadcast can no longer
        // reach a progress dialog on a finishing screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver)
        // Only the root screen starts a sync. Nested screens pass RESULT_OK up the stack instead,
        // so one session of edits ends in a single sync. warning is false, so a missing token
        // shows no reminder dialog while the screen closes.
        if (mBackupRequired && mCurrentFolderType == DocItem.TYPE_ROOT) startSync(false)
        super.onDestroy()
    }

    /**
     * Apart from home, every branch falls through to super, which returns the framework's default
     * result. Actions gated on mForceRedirect show the redirect dialog instead of running while
     * the suspended or forceupdate preference is set.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.menu_camera -> if (!requestCameraPermission(PERMISSION_CAM_SCAN)) startCamera()
            R.id.menu_pdf_maker -> {
                if (mForceRedirect) forceRedirect()
                else startPDFMaker()
            }
            R.id.menu_gallery -> {
                if (mForceRedirect) forceRedirect()
                else pickImage(ACTIVITY_SCAN_GALLERY_PICK)
            }
            R.id.menu_help -> launchHelp()
            R.id.menu_rateus -> {
                // "rated" is stored before the store opens, and it is the flag that stops the
                // in-app rating prompt from being shown again.
                mSP.edit().putBoolean("rated", true).commit()
                launchPlayStore()
            }
            R.id.menu_share_app_link -> shareAppLink()
            R.id.menu_pdf -> startDocToPdf(mCurrentItemId)
            R.id.menu_share_doc -> shareDocOptions(mCurrentItemId)
            // In document view the toolbar delete targets the open document. The loop finds it in
            // mDocArray by mCurrentItemId so that confirmDelete reads the right mOptionsItem. If
            // nothing matches, mOptionsItem keeps whatever it held before.
            R.id.menu_delete -> {
                for (i in mDocArray) {
                    if (TextUtils.equals(i.mId, mCurrentItemId)) {
                        this.mOptionsItem = i
                        break
                    }

                }
                confirmDelete()
            }
            R.id.menu_new_folder -> {
                if (mForceRedirect) forceRedirect()
                else createFolderDialog()
            }
            R.id.menu_move -> {
                if (mForceRedirect) forceRedirect()
                else folderSelectDialog(mCurrentItemId)
            }
            R.id.menu_cloud_backup -> launchDropbox()
            R.id.menu_sync_now -> startSync(true)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The column count depends on the current screen width, so a rotation needs a new
        // GridLayoutManager before the adapter redraws.
        setupRecyclerView()
        mDocAdapter.notifyDataSetChanged()
        super.onConfigurationChanged(newConfig)
    }

    fun launchPlayStore() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.market_link) + packageName)))
    }

    fun shareAppLink() {
        // The store URL is built from the running package name, so the same code links to
        // whichever package is installed.
        val appLink = "https://play.google.com/store/apps/details?id=" + packageName

        val emailIntent = Intent(Intent.ACTION_SEND)

        // prompts email clients only
        emailIntent.type = "message/rfc822"

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_subject))
        val body = getString(R.string.invite_message) + appLink
        emailIntent.putExtra(Intent.EXTRA_TEXT, body)
        // createChooser still throws ActivityNotFoundException when no activity can take the
        // message/rfc822 intent, and the toast reports this instead of crashing.
        try {
            startActivity(Intent.createChooser(emailIntent, getString(R.string.invite_using_email)))
        } catch (ex: android.content.ActivityNotFoundException) {
            Toast.makeText(this, "Could not launch email composer", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A sync needs a stored access token. Without one it returns early, and it shows the backup
     * reminder only when warning is true, as it is for the explicit sync menu item. With the
     * Wi-Fi-only preference on, a non-Wi-Fi connection skips the sync silently.
     */
    fun startSync(warning: Boolean) {
        val accessToken = mSP.getString("ACCESS_TOKEN", "")
        if (TextUtils.isEmpty(accessToken)) {
            if (warning) {
                remindBackup()
            }
            return
        }
        if (mSP.getBoolean(Utils.ATTACHMENT_WIFI_ONLY, false)) {
            if (Utils.isConnectedWifi(this)) {
                startService(Intent(this, SyncService::class.java))
            }
        } else {
            startService(Intent(this, SyncService::class.java))
        }
    }

    /**
     * Registers the "files_sync" channel with the app name as its label and a sound from the app's
     * raw resources. init calls it on every start, and the platform does not add a second channel
     * for an id that already exists.
     */
    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = "Reminders"
            val notificationManager =
                getSystemService(NotificationManager::class.java)
            val appName = getString(R.string.app_name)

            val channel = NotificationChannel("files_sync", appName, NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = "Data Backup"
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this

            val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()
            channel.setSound(Uri.parse("android.resource://" + packageName + "/" + R.raw.hint), audioAttributes)
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Nags about cloud backup only while no access token is stored. The first call stores the
     * install time, so the two-day grace period counts from the first time this screen finishes a
     * load, and afterwards at most one reminder is shown every seven days.
     */
    private fun remindDropboxBackup() {
        val accessToken = mSP.getString("ACCESS_TOKEN", "")
        if (!TextUtils.isEmpty(accessToken)) {
            return
        }
        var installTime = mSP.getLong(Utils.PREFS_INSTALL, -1)
        if (installTime == -1L) {
            mSP.edit().putLong(Utils.PREFS_INSTALL, System.currentTimeMillis()).commit()
            installTime = System.currentTimeMillis()
        }
        val currentTime = System.currentTimeMillis()
        // 86400000 ms is one day, so the gate is 172800000 ms. For example, with the install time
        // stored at hour 0, a load at hour 49 passes the gate. The reminder time is stored at that
        // point, and the next reminder needs a load more than 168 hours later.
        if (currentTime - installTime > 86400000 * 2) {
            val lastReminded = mSP.getLong(Utils.PREFS_DROPBOX_REMINDER, -1)
            if (lastReminded == -1L || currentTime - lastReminded > 86400000 * 7) {
                mSP.edit().putLong(Utils.PREFS_DROPBOX_REMINDER, System.currentTimeMillis()).commit()
                remindBackup()
            }
        }
    }

    /**
     * Runs only from the root screen, through init. It shares PREFS_RATING_REMINDER as a timestamp
     * and asks Play for review info at most once every two days, and only while
     * Utils.getNetworkInfo returns a value. The time is stored before the request, so a failed
     * request also waits out the full two days.
     */
    fun loadReviewInfo() {
        val currentTime = System.currentTimeMillis()
        val lastReminded = mSP.getLong(Utils.PREFS_RATING_REMINDER, -1)
        if (lastReminded == -1L || currentTime - lastReminded > 86400000 * 2) {
            if (Utils.getNetworkInfo(this) != null) {
                mSP.edit().putLong(Utils.PREFS_RATING_REMINDER, System.currentTimeMillis()).commit()
                // mReviewManager is assigned only here. requestReview uses it only after
                // mReviewInfo has been set, which happens only in this request's callback, so the
                // manager is always set by then.
                mReviewManager = ReviewManagerFactory.create(this)
                val request: Task<ReviewInfo> = mReviewManager.requestReviewFlow()
                request.addOnCompleteListener(object : OnCompleteListener<ReviewInfo> {
                    override fun onComplete(request: Task<ReviewInfo>) {
                        if (request.isSuccessful()) {
                            Utils.log("got review info object")
                            mReviewInfo = request.getResult()
                        } else {
                            Utils.log("did not get review info object")
                            // There was some problem, continue regardless of the result.
                        }
                    }
                })
                return
            }
        }
        Utils.log("not requesting review info object")
    }

    /**
     * Launches the in-app review only when the review info arrived and the grid has items.
     * NewDocLoader further calls it only when the first item is not the empty placeholder, so an
     * empty library is never asked for a review.
     */
    fun requestReview() {
        if (this::mReviewInfo.isInitialized) {
            if (mDocAdapter.itemCount > 0) {
                val flow: Task<Void> = mReviewManager.launchReviewFlow(this, mReviewInfo)
                flow.addOnCompleteListener { task ->
                    Utils.log("request complete" + task)
                }
            }
        }
    }

    lateinit var mReviewManager: ReviewManager
    private fun remindRating() {
        val ratingAlready = mSP.getBoolean("rated", false)
        if (!ratingAlready) {
            val currentTime = System.currentTimeMillis()
            val lastReminded = mSP.getLong(Utils.PREFS_RATING_REMINDER, -1)
            if (lastReminded == -1L || currentTime - lastReminded > 86400000) {
                mSP.edit().putLong(Utils.PREFS_RATING_REMINDER, System.currentTimeMillis()).commit()
                showError(
                    getString(R.string.please_rate_title),
                    getString(R.string.please_rate_message),
                    getString(R.string.rate_now),
                    { _, _ ->
                        mSP.edit().putBoolean("rated", true).commit()
                        launchPlayStore()
                    },
                    getString(R.string.later),
                    null,
                    true,
                    -1
                )
            } else {
                Utils.log("last reminded for rating less than one day ago. not reminding now")
            }
        } else {
            Utils.log("user already rated!")
        }
    }

    fun launchHelp() {
        startActivity(Intent(this, HelpActivity::class.java))
    }

    /**
     * Offers to open the cloud backup screen. startSync and remindDropboxBackup both route to it
     * when no access token is stored.
     */
    fun remindBackup() {
        showError(getString(R.string.setup_cloud_sync), { _, _ ->
            launchDropbox()
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Utils.log("onActivityResult")
        // FilePagerActivity returns OK when pages were changed there. updateFiles drops the pages
        // whose files are gone, and RESULT_OK is passed up so the parent screen reloads too.
        if (requestCode == ACTIVITY_VIEW_FILES) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK)
                updateFiles()
                mBackupRequired = true
            }
        } else if (requestCode == ACTIVITY_VIEW_FOLDER || requestCode == ACTIVITY_VIEW_DOCUMENT) {
            // A nested folder or document screen may have changed anything, so the whole tree is
            // reloaded rather than patched, and the result is passed on to this screen's own
            // parent.
            if (resultCode == Activity.RESULT_OK) {
                NewDocLoader().execute()
                setResult(Activity.RESULT_OK)
                mBackupRequired = true
            }
        } else if (requestCode == ACTIVITY_SCAN_CLICK) {
            // mClickedFile holds the path the camera wrote to. The capture joins the session and
            // is resized first. ACTIVITY_SCAN_CLICK rides along, so the crop screen can offer to
            // take the next page with the camera.
            if (resultCode == Activity.RESULT_OK) {
                if (!TextUtils.isEmpty(mClickedFile)) {
                    val file = File(mClickedFile)
                    if (file.exists()) {
                        mCurrentDocumentFiles.add(mClickedFile!!)
                        val resizer = Resizer()
                        resizer.mRequestCode = ACTIVITY_SCAN_CLICK
                        resizer.mResizeListener = object : ResizeListener {
                            override fun onResizeComplete(requestCode: Int, srcFile: File, outputFile: File?) {
                                if (outputFile != null) {
                                    sendImageToCrop(requestCode, outputFile)
                                }
                            }
                        }
                        resizer.execute(file)
                    }
                } else {
                    Toast.makeText(this, "Opps! Looks like there was an issue. Please try again", Toast.LENGTH_SHORT)
                        .show()
                }
            } else {
                // The camera was cancelled in the middle of a session that already has pages. The
                // name dialog opens directly here rather than through mergeDocuments, so it
                // appears even in document view, where DocMerger then prepends the pages and
                // ignores the typed name.
                if (mCurrentDocumentFiles.size > 0) {
                    createDocNameDialog()
                }
            }
        } else if (requestCode == ACTIVITY_SCAN_GALLERY_PICK) {
            // The picked data is read off the main thread by GalleryFileReader, which decides
            // between the single-image crop path and the multi-image import.
            if (resultCode == Activity.RESULT_OK) {
                val reader: GalleryFileReader = GalleryFileReader()
                reader.data = data
                reader.execute()
            }
        } else if (requestCode == ACTIVITY_SCAN_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // continue_scan echoes the request code that sendImageToCrop put into the crop
                    // intent, and -1 means the user finished. A finished crop merges the session's
                    // pages. Otherwise the same source, gallery or camera, opens again after 500
                    // ms.
                    val continueScan = data.getIntExtra("continue_scan", -1)
                    Utils.log("continueScan - $continueScan total docs in this scan : ${mCurrentDocumentFiles.size}")
                    if (continueScan != -1) {
                        mHandler.postDelayed({
                            if (continueScan == ACTIVITY_SCAN_GALLERY_PICK) pickImage(ACTIVITY_SCAN_GALLERY_PICK)
                            else if (continueScan == ACTIVITY_SCAN_CLICK) startCamera()
                        }, 500)
                    } else {
                        if (mCurrentDocumentFiles.size > 0) {
                            mergeDocuments()
                        }
                    }
                }

            } else if (mCurrentDocumentFiles.size > 0) {
                // A cancelled crop drops the page it was given, the last one collected. Pages
                // collected before it are merged as after Done.
                mCurrentDocumentFiles.removeAt(mCurrentDocumentFiles.size - 1)
                if (mCurrentDocumentFiles.size > 0) mergeDocuments()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun launchDropbox() {
        startActivity(Intent(this, DropboxBackupActivity::class.java))
    }

    private fun shareDocOptions(docId: String?) {
        // The two choices map by index: 0 shares the page images, and 1 opens the PDF maker for
        // the same document.
        val actions = arrayOfNulls<CharSequence>(2)
        actions[0] = getString(R.string.share_images)
        actions[1] = getString(R.string.share_as_pdf)
        val adb = MaterialAlertDialogBuilder(this@AllDocumentActivity)

        adb.setTitle(getString(R.string.options))
        adb.setItems(actions) { di, i ->
            if (i == 0) shareDocFiles(docId)
            else if (i == 1) startDocToPdf(docId)
        }
        adb.show()
    }

    /**
     * Collects the pages of the matching document as content URIs from FileProvider, with the
     * package name as authority, and grants read permission on them. If no document matches docId,
     * the chooser still opens with an empty stream list.
     */
    fun shareDocFiles(docId: String?) {
        val fileUris = ArrayList<Uri>()
        val docIterator = mDocArray.iterator()
        while (docIterator.hasNext()) {
            val item = docIterator.next()
            if (TextUtils.equals(item.mId, docId)) {
                val fileIterator = item.mChildItems.iterator()
                while (fileIterator.hasNext()) {
                    val file = fileIterator.next()

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        fileUris.add(FileProvider.getUriForFile(this, packageName, File(file.path)))
                    } else {
                        fileUris.add(Uri.parse("file://" + file))
                    }
                }
                break
            }
        }
        val shareIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
        shareIntent.type = "*/*"
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris)
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share)))
    }

    /**
     * Works on the document this screen shows. Pages whose files no longer exist in the docs
     * folder are removed from the document and from the grid, and mFiles is rebuilt from the
     * survivors. For pages a, b and c with b deleted, mFiles becomes "a|c|", keeping the trailing
     * separator that NewDocLoader's split skips.
     */
    fun updateFiles() {
        var item: DocItem? = null
        val itToUpdate = mDocArray.iterator()
        while (itToUpdate.hasNext()) {
            item = itToUpdate.next()
            val deleteList = ArrayList<DocItem>()
            if (TextUtils.equals(item!!.mId, mCurrentItemId)) {
                var files = ""
                val docFilesIterator = item.mChildItems.iterator()
                while (docFilesIterator.hasNext()) {
                    val nextFile = docFilesIterator.next()
                    val file = File(getExternalFilesDir("docs"), nextFile.name)
                    if (!file.exists()) {
                        deleteList.add(nextFile)
                    } else {
                        files = files + nextFile.name + "|"
                    }
                }
                item.mChildItems.removeAll(deleteList)

                item.mLastModified = System.currentTimeMillis()
                item.mFiles = files
                mNewDBManager.updateDocument(item)
                // In document view the adapter list holds the document's own child objects, put
                // there by NewDocLoader, so removeAll drops the same items from the grid.
                mDocAdapter.mFilesArray.removeAll(deleteList)
                validateDummy()
                mDocAdapter.notifyDataSetChanged()
                break
            }
        }
    }

    /**
     * Keeps the placeholder consistent with the list. An empty list gets one placeholder. A list
     * holding at least one real item loses the first placeholder it contains. For example,
     * [placeholder, doc] becomes [doc], and [placeholder] stays unchanged.
     */
    fun validateDummy() {
        val dummyItem = DocItem()
        dummyItem.itemType = DocItem.TYPE_DUMMY
        val size = mDocAdapter.mFilesArray.size
        if (size == 0) {
            mDocAdapter.mFilesArray.add(dummyItem)
        } else if (size > 0) {
            var folderExists = false
            val docIterator = mDocAdapter.mFilesArray.iterator()
            while (docIterator.hasNext()) {
                val listItem = docIterator.next()
                if (listItem.itemType != DocItem.TYPE_DUMMY) {
                    folderExists = true
                    break
                }
            }
            if (folderExists) {
                var dummyitemDoc: DocItem? = null
                val docIterator = mDocAdapter.mFilesArray.iterator()
                while (docIterator.hasNext()) {
                    val listItem = docIterator.next()
                    if (listItem.itemType == DocItem.TYPE_DUMMY) {
                        dummyitemDoc = listItem
                        break
                    }
                }
                if (dummyitemDoc != null) {
                    mDocAdapter.mFilesArray.remove(dummyitemDoc)
                }
            }
        }
    }

    /**
     * In document view the new pages are appended to the open document without a name, and
     * DocMerger ignores the name there. Elsewhere the user names the new document first.
     */
    fun mergeDocuments() {
        if (mCurrentFolderType == DocItem.TYPE_DOCUMENT) {
            val dm = DocMerger()
            dm.mName = ""
            dm.execute()
        } else {
            createDocNameDialog()
        }
    }

    fun startPDFMaker() {
        val intent = Intent(this, PDFMakerActivity::class.java)
        intent.putExtra("files", true)
        startActivity(intent)
    }

    /**
     * Passes the document's page paths, the toolbar title and the id to PDFMakerActivity. An
     * unknown id sends an empty file list rather than failing here.
     */
    fun startDocToPdf(docid: String?) {
        val files = ArrayList<String>()

        var item: DocItem? = null
        for (i in mDocArray) {
            if (TextUtils.equals(i.mId, docid)) {
                item = i
                break
            }

        }
        item?.let {
            for (file in it.mChildItems) {
                files.add(file.path)
            }
        }

        val intentGen = Intent(this, PDFMakerActivity::class.java)
        intentGen.putExtra("files", files)
        intentGen.putExtra("title", supportActionBar?.title)
        intentGen.putExtra("id", docid)
        startActivityForResult(intentGen, ACTIVITY_PDF_GEN)
    }

    /**
     * Does nothing for a null or missing file. A requestCode of -1 leaves out continue_scan, so
     * the crop result looks like a finished scan and the pages are merged.
     */
    fun sendImageToCrop(requestCode: Int, output: File?) {
        if (output == null) return
        if (output.exists()) {
            val intent = Intent(this, ScanActivity::class.java)
            intent.putExtra("file", output.absolutePath)
            if (requestCode != -1) {
                intent.putExtra("continue_scan", requestCode)
            }
            startActivityForResult(intent, ACTIVITY_SCAN_CROP)
        }
    }

    fun init() {
        // The debuggable flag is only logged. Verbose logging is switched on below only when the
        // named package is installed.
        val isDebuggable = 0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE
        Utils.log("Debug : $isDebuggable")
        try {
            packageManager.getPackageInfo("dv.log", PackageManager.GET_ACTIVITIES)
            Utils.LOG_ENABLED = true
        } catch (e: Exception) {
            e.printStackTrace()
            Utils.clog("log not enabled : " + e.message)
        }
        // The floating button is the only shown way to start a camera scan, since the toolbar
        // camera item is removed. requestCameraPermission returns false when the camera can be
        // used right away.
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View?) {
                    if (mForceRedirect) forceRedirect()
                    else if (!requestCameraPermission(PERMISSION_CAM_SCAN)) startCamera()
                }
            })
        createNotificationChannel()
        // The progress dialog must exist before the receiver below is registered, because every
        // sync broadcast shows it.
        mProgressDialog = ProgressDialog(this@AllDocumentActivity)
        mIntentFilter.addAction("db_downloading_data")
        mIntentFilter.addAction("db_downloading_attachments")
        mIntentFilter.addAction("db_sync_failed")
        mIntentFilter.addAction("db_sync_success")
        mIntentFilter.addAction("db_uploading_data")
        mIntentFilter.addAction("db_uploading_attachments")

        // Either stored flag blocks folder creation, moves, imports and scans behind the redirect
        // dialog, and NewDocLoader shows that dialog after every load.
        mForceRedirect = mSP.getBoolean("suspended", false) || mSP.getBoolean("forceupdate", false)
        mNewDBManager = NewDBManager(this@AllDocumentActivity)
        setSupportActionBar(toolbar)
        mSearchRoot = intent?.getStringExtra("root")
        mCurrentItemId = intent?.getStringExtra("id")
        // A screen launched without extras gets the root type, and its id and parent stay null.
        // The !! only unwraps the intent, which an activity always has in onCreate.
        mCurrentFolderType = intent?.getIntExtra("type", DocItem.TYPE_ROOT)!!
        mParentId = intent?.getStringExtra("parentid")
        Utils.log("root folder : $mSearchRoot - currentItemId $mCurrentItemId")
        // Only nested screens get a title and an up arrow. The review request is made only from
        // the root.
        if (mCurrentFolderType != DocItem.TYPE_ROOT) {
            mCurrentItemName = intent?.getStringExtra("name")
            if (!TextUtils.isEmpty(mCurrentItemName)) {
                supportActionBar?.setTitle(mCurrentItemName)
            }
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            Utils.log("setDisplayHomeAsUpEnabled")
        } else {
            loadReviewInfo()
        }
        mHandler = Handler()
        mDocFolder = getExternalFilesDir("docs")
        setupRecyclerView()
        // The adapter is created before NewDocLoader starts, because the loader's onPostExecute
        // writes into mDocAdapter.mFilesArray.
        mDocAdapter = DocAdapter()
        items_recycler.adapter = mDocAdapter
        NewDocLoader().execute()
        // Each sync action first shows a non-cancelable progress dialog. Failure and success then
        // make it cancelable and dismiss it, store db_sync_failed, and on success reload the tree
        // with the downloaded data.
        mBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                mProgressDialog.setCancelable(false)
                mProgressDialog.show()
                val action = intent!!.action
                if ("db_downloading_data" == action) {
                    setProgressMessage(getString(R.string.download_progress_dropbox))
                } else if ("db_downloading_attachments" == action) {
                    // The current and total counts come from int extras and default to 0 when
                    // missing.
                    setProgressMessage(String.format(getString(R.string.downloading_attachments), intent.getIntExtra("current", 0), intent.getIntExtra("total", 0)))
                } else if ("db_sync_failed" == action) {
                    mSP.edit().putBoolean("db_sync_failed", true).commit()
                    mProgressDialog.setCancelable(true)
                    mProgressDialog.dismiss()
                    showError(getString(R.string.problem_download), null)
                } else if ("db_sync_success" == action) {
                    mSP.edit().putBoolean("db_sync_failed", false).commit()
                    mProgressDialog.setCancelable(true)
                    mProgressDialog.dismiss()
                    NewDocLoader().execute()
                } else if ("db_uploading_attachments" == action) {
                    setProgressMessage(String.format(getString(R.string.uploading_attachments), intent.getIntExtra("current", 0), intent.getIntExtra("total", 0)))
                } else if ("db_uploading_data" == action) {
                    setProgressMessage(getString(R.string.uploading_progress))
                }
            }
        }
        LocalBroadcastManager.getInstance(this@AllDocumentActivity).registerReceiver(mBroadcastReceiver, mIntentFilter)
        RedirectInfoFetch().execute()
        ad_holder.let {
            setAdHolder(it)
        }
    }

    /**
     * getTakePictureIntent receives the docs folder to write the capture into, and the capture
     * comes back as ACTIVITY_SCAN_CLICK.
     */
    fun startCamera() {
        try {
            val docsFolder = getExternalFilesDir("docs")

            val takePictureIntent = getTakePictureIntent(docsFolder!!)
            startActivityForResult(takePictureIntent, ACTIVITY_SCAN_CLICK)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this@AllDocumentActivity, "There was an issue!", Toast.LENGTH_SHORT).show()
        }
    }

    fun setProgressMessage(message: String) {
        // Messages are applied only while the dialog is showing. The receiver calls show() before
        // this, so its updates are always applied.
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing) {
                mProgressDialog.setMessage(message)
            }
        }
    }

    /**
     * The current permission state is checked instead of grantResults. The camera opens, or the
     * saved gallery data is read again, only if the permission is actually held now.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PERMISSION_CAM_SCAN) {
            if (ContextCompat.checkSelfPermission(
                    this@AllDocumentActivity,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                startCamera()
            }
        } else if (requestCode == PERMISSION_READ_EXTERNAL) {
            if (ContextCompat.checkSelfPermission(
                    this@AllDocumentActivity,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                if (mPendingDataRead != null) {
                    val reader = GalleryFileReader()
                    reader.data = mPendingDataRead
                    reader.execute()
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    fun setupRecyclerView() {
        // The column count comes from the big_grid_width dimension and the screen width, through
        // Utils.calculateColumnCount.
        val columns = Utils.calculateColumnCount(this@AllDocumentActivity, resources.getDimension(R.dimen.big_grid_width).toInt())
        items_recycler.layoutManager = GridLayoutManager(this@AllDocumentActivity, columns)
    }

    /**
     * A name made only of whitespace is refused with a toast. Any other text goes to createFolder
     * untrimmed, so leading and trailing spaces stay part of the folder name and of its duplicate
     * check.
     */
    private fun createFolderDialog() {
        mFolderNameEditText = EditText(this)
        mFolderNameEditText.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val container = LinearLayout(this)
        container.addView(mFolderNameEditText)
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.leftMargin = 30
        params.rightMargin = 30
        // This replaces the MATCH_PARENT params set above with a wrap-content height and 30-pixel
        // side margins.
        mFolderNameEditText.layoutParams = params
        mFolderNameEditText.setText("")
        val alertDialog = MaterialAlertDialogBuilder(this).setTitle(R.string.new_folder)
            .setCancelable(true)
            .setView(container)
            .setPositiveButton(getString(R.string.ok), object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, i: Int) {
                    val valueToCheck = mFolderNameEditText.text.toString()
                    if (TextUtils.isEmpty(valueToCheck.trim { it <= ' ' })) {
                        Toast.makeText(
                            this@AllDocumentActivity,
                            getString(R.string.empty_folder),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        createFolder(mFolderNameEditText.text.toString())
                    }
                }

            }).setNegativeButton(getString(R.string.cancel), null)
        val alert = alertDialog.create()
        alert.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        mFolderNameEditText.requestFocus()
        alert.show()
    }

    /**
     * Lists every folder except the document's current parent. When this screen has an item id and
     * the document has a parent, "." goes first in the list. No folder is normally named ".", so
     * choosing it leaves the new parent empty and moves the document back to the root.
     */
    private fun folderSelectDialog(docId: String?) {
        mFolderSelectionNames.clear()
        val iterator = mFolderArray.iterator()
        var parentId = ""
        for (i in mDocArray) {
            if (TextUtils.equals(docId, i.mId)) {
                parentId = i.mParentId
            }
        }

        while (iterator.hasNext()) {
            val item = iterator.next()
            if (!TextUtils.equals(item.mId, parentId)) {
                mFolderSelectionNames.add(item.name)
            }
        }
        Utils.log("parentId $parentId parentname $mParentName currentItem :  $mCurrentItemId ")
        if (!TextUtils.isEmpty(mCurrentItemId) && !TextUtils.isEmpty(parentId)) {
            mFolderSelectionNames.add(0, ".")
        }
        val alertDialog = MaterialAlertDialogBuilder(this).setTitle(R.string.menu_move)
            .setCancelable(true)
            .setItems(mFolderSelectionNames.toTypedArray(), { dialog, position: Int ->
                moveToFolder(position)
            })
        alertDialog.show()
    }

    /**
     * The tapped name is matched against folder names. count ends as the target folder's index in
     * mFolderArray, or as the folder count when nothing matches, as with ".". mOptionsItem takes
     * precedence over mCurrentItemId once it has been set. The item is added to the target's
     * children, so the folder's page count updates without a reload.
     */
    private fun moveToFolder(position: Int) {
        val name = mFolderSelectionNames[position]
        var newParentId = ""
        var currentItem = mCurrentItemId
        var docInfo: DocItem? = null
        val iterator = mFolderArray.iterator()
        var count = 0
        while (iterator.hasNext()) {
            val folder = iterator.next()
            if (TextUtils.equals(folder.name, name)) {
                newParentId = folder.mId
                docInfo = folder
                break
            }
            count++
        }
        if (this::mOptionsItem.isInitialized) {
            currentItem = mOptionsItem.mId
            if (docInfo != null) {
                docInfo.mChildItems?.add(mOptionsItem)
            }
        }
        // The database change comes first. The item is then removed from the grid, and on the root
        // screen every row from the smaller of the target and old positions onward is rebound, so
        // the folder counts and the shifted rows refresh.
        val res = mNewDBManager.updateParent(currentItem, newParentId)
        var prevPosition = -1
        val deletionIterator = mDocAdapter.mFilesArray.iterator()
        while (deletionIterator.hasNext()) {
            val nDocIt = deletionIterator.next()
            if (TextUtils.equals(currentItem, nDocIt.mId)) {
                prevPosition = removeFromAdapter(nDocIt)
                break
            }
        }
        setResult(Activity.RESULT_OK)
        if (mCurrentFolderType == DocItem.TYPE_ROOT) {
            // For example, with the target folder at index 1 and the document at position 4, rows
            // from 1 to the end are rebound.
            if (count < prevPosition) {
                mDocAdapter.notifyItemRangeChanged(count, mDocAdapter.itemCount)
            } else {
                mDocAdapter.notifyItemRangeChanged(prevPosition, mDocAdapter.itemCount)
            }
        }
        Utils.log("new parent $name - $newParentId documentId - $currentItem - $res")
    }

    /**
     * The dialog cannot be dismissed by tapping outside, so the collected pages end either in a
     * new document or in the cleared list.
     */
    private fun createDocNameDialog() {
        mFolderNameEditText = EditText(this)
        mFolderNameEditText.setHint(R.string.doc_scan_title_example)
        mFolderNameEditText.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val container = LinearLayout(this)
        container.addView(mFolderNameEditText)
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.leftMargin = 30
        params.rightMargin = 30
        mFolderNameEditText.layoutParams = params
        mFolderNameEditText.setText("")
        val alertDialog = MaterialAlertDialogBuilder(this).setTitle(R.string.new_scan)
            .setCancelable(false)
            .setView(container).setPositiveButton(
                getString(R.string.ok),
                object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface?, i: Int) {
                        // The name is trimmed and then made unique against the stored document
                        // names. If "Receipt" and "Receipt_1" exist, the loop tries "Receipt_1"
                        // and then "Receipt_2" and uses the latter. An empty name goes through
                        // unchanged and DocMerger then generates one.
                        var docName = mFolderNameEditText.text.toString().trim { it <= ' ' }
                        val existingNames = mNewDBManager.getdocNames()
                        var finalCandidate = docName
                        // append the first free numeric suffix when the name is taken
                        if (existingNames.contains(finalCandidate)) {
                            var postfix = 1
                            var newName = finalCandidate
                            do {
                                newName = finalCandidate + "_" + postfix
                                ++postfix
                            } while (existingNames.contains(newName))
                            finalCandidate = newName
                        }
                        val dm = DocMerger()
                        dm.mName = finalCandidate
                        dm.execute()
                    }
                })
            .setNegativeButton(getString(R.string.cancel)) { _, _ ->
                // The pages are dropped, so the next scan starts a fresh set.
                mCurrentDocumentFiles.clear()
                addDummyItem()
            }


        val alert = alertDialog.create()
        alert.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        mFolderNameEditText.requestFocus()
        alert.show()
    }

    /**
     * The field starts with the item's current name. renameItem receives the trimmed text and does
     * the duplicate check.
     */
    private fun renameDocNameDialog() {
        mFolderNameEditText = EditText(this)
        mFolderNameEditText.setHint(R.string.doc_scan_title_example)
        mFolderNameEditText.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val container = LinearLayout(this)
        container.addView(mFolderNameEditText)
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.leftMargin = 30
        params.rightMargin = 30
        mFolderNameEditText.layoutParams = params
        mFolderNameEditText.setText(mOptionsItem.name)
        val alertDialog = MaterialAlertDialogBuilder(this).setTitle(R.string.menu_rename)
            .setCancelable(true)
            .setView(container).setPositiveButton(
                getString(R.string.ok),
                object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface?, i: Int) {
                        var docName = mFolderNameEditText.text.toString().trim { it <= ' ' }
                        renameItem(docName)
                    }
                })
            .setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                dialog.dismiss()
            }
        val alert = alertDialog.create()
        alert.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        mFolderNameEditText.requestFocus()
        alert.show()
    }

    /**
     * Folder names are checked against the loaded folders and document names through isDocPresent.
     * Keeping a folder's own name therefore counts as a duplicate and shows folder_present. After
     * a rename, the grid is regrouped with folders first and documents after, each group sorted by
     * DocNameComparator.
     */
    fun renameItem(folderName: String) {
        var renameSuccess = false
        if (mOptionsItem.itemType == DocItem.TYPE_FOLDER) {
            var exists = false
            for (existing in mFolderArray) {
                if (TextUtils.equals(existing.name, folderName)) {
                    exists = true
                }
            }
            if (exists) {
                showError(getString(R.string.folder_present), null)
            } else {
                mOptionsItem.name = folderName
                mOptionsItem.mLastModified = System.currentTimeMillis()
                mNewDBManager.updateFolder(mOptionsItem)
                renameSuccess = true
            }
        } else if (mOptionsItem.itemType == DocItem.TYPE_DOCUMENT) {
            val exists = mNewDBManager.isDocPresent(folderName)
            if (exists) {
                showError(getString(R.string.folder_present), null)
            } else {
                mOptionsItem.name = folderName
                mOptionsItem.mLastModified = System.currentTimeMillis()
                mNewDBManager.updateDocument(mOptionsItem)
                renameSuccess = true
            }
        }
        if (renameSuccess) {
            var positionInAdapter = 0
            for (i in 0 until mDocAdapter.mFilesArray.size) {
                val allFilesItem = mDocAdapter.mFilesArray.get(i)
                if (TextUtils.equals(allFilesItem.mId, mOptionsItem.mId)) {
                    positionInAdapter = i
                    break
                }
            }
            val otherFiles = ArrayList<DocItem>()
            val folders = ArrayList<DocItem>()
            val allFiles = mDocAdapter.mFilesArray
            // Only folders and documents are kept by this regrouping, so any placeholder or page
            // item in the list is dropped.
            for (it in allFiles) {
                if (it.itemType == DocItem.TYPE_FOLDER) {
                    folders.add(it)
                } else if (it.itemType == DocItem.TYPE_DOCUMENT) {
                    otherFiles.add(it)
                }
            }
            otherFiles.sortWith(DocNameComparator())
            folders!!.sortWith(DocNameComparator())
            mDocAdapter.mFilesArray.clear()
            mDocAdapter.mFilesArray.addAll(otherFiles)
            mDocAdapter.mFilesArray.addAll(0, folders)
            var finalPos = 0
            for (i in 0 until mDocAdapter.mFilesArray.size) {
                val allFilesItem = mDocAdapter.mFilesArray.get(i)
                if (TextUtils.equals(allFilesItem.mId, mOptionsItem.mId)) {
                    finalPos = i
                    break
                }
            }
            // Every row from the smaller of the old and new positions onward is rebound. For
            // example, a rename that moves an item from 5 to 2 refreshes 2 through the end.
            val min = if (positionInAdapter < finalPos) positionInAdapter else finalPos
            mDocAdapter.notifyItemChanged(min)
            mDocAdapter.notifyItemRangeChanged(min, mDocAdapter.itemCount)
            mBackupRequired = true
        }
    }

    /**
     * Duplicate names are exact, case-sensitive matches against the loaded folders. A new folder
     * gets a random UUID, and the whole tree is reloaded afterwards instead of being inserted into
     * the grid directly.
     */
    fun createFolder(folderName: String) {
        var exists = false
        for (existing in mFolderArray) {
            if (TextUtils.equals(existing.name, folderName)) {
                exists = true
            }
        }
        if (exists) {
            showError(getString(R.string.folder_present), null)
        } else {
            Toast.makeText(this@AllDocumentActivity, R.string.folder_created, Toast.LENGTH_SHORT).show()
            val folder = DocItem()
            folder.mId = UUID.randomUUID().toString()
            folder.name = folderName
            folder.mLastModified = System.currentTimeMillis()
            folder.itemType = DocItem.TYPE_FOLDER
            mNewDBManager.addFolder(folder)
            NewDocLoader().execute()
        }
    }

    /**
     * A page opens the pager over all pages of the document this screen shows, starting at the
     * tapped page. A folder or document opens a new instance of this activity for that level, and
     * its result code tells onActivityResult which reload to do.
     */
    fun openItem(item: DocItem) {
        Utils.log("item type : " + item.itemType)
        if (item.itemType == DocItem.TYPE_FILE) {
            var doc: DocItem? = null
            val files = ArrayList<String>()
            for (i in mDocArray) {
                if (TextUtils.equals(i.mId, mCurrentItemId)) {
                    doc = i
                    break
                }

            }
            if (doc != null) {
                for (file in doc.mChildItems) {
                    files.add(file.path)
                }
            }
            val intent = Intent(this, FilePagerActivity::class.java)
            intent.putExtra("files", files)
            intent.putExtra("start", item.path)
            intent.putExtra("type", item.itemType)
            intent.putExtra("title", supportActionBar?.title)
            intent.putExtra("id", mCurrentItemId)
            startActivityForResult(intent, ACTIVITY_VIEW_FILES)
        } else if (item.itemType == DocItem.TYPE_FOLDER || item.itemType == DocItem.TYPE_DOCUMENT) {
            val intent = Intent(this@AllDocumentActivity, AllDocumentActivity::class.java)
            intent.putExtra("name", item.name)
            intent.putExtra("type", item.itemType)
            intent.putExtra("root", item.path)
            intent.putExtra("id", item.mId)
            intent.putExtra("parentid", item.mParentId)
            if (item.itemType == DocItem.TYPE_DOCUMENT)
                startActivityForResult(intent, ACTIVITY_VIEW_DOCUMENT)
            else
                startActivityForResult(intent, ACTIVITY_VIEW_FOLDER)
        }
    }

    /**
     * The popup works on the stored item, not on the view. Folders lose the move and PDF entries,
     * because only documents can be moved or converted.
     */
    fun showMenu(view: View, item: DocItem) {
        this.mOptionsItem = item
        val popup = PopupMenu(this, view)
        popup.inflate(R.menu.menu_folder_overflow)
        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {

            override fun onMenuItemClick(item: MenuItem): Boolean {
                when (item.getItemId()) {
                    R.id.menu_rename -> renameDocNameDialog()
                    R.id.menu_convert_pdf -> startDocToPdf(mOptionsItem.mId)
                    R.id.menu_share -> shareDocOptions(mOptionsItem.mId)
                    R.id.menu_delete -> confirmDelete()
                    R.id.menu_move -> folderSelectDialog(mOptionsItem.mId)
                }
                return true
            }
        })

        if (item.itemType == DocItem.TYPE_FOLDER) {
            popup.getMenu().removeItem(R.id.menu_move)
            popup.getMenu().removeItem(R.id.menu_convert_pdf)
        }
        popup.show()
    }

    /**
     * The message depends on the item type. After the delete, validateDummy shows the placeholder
     * if the grid became empty.
     */
    fun confirmDelete() {
        var message = getString(R.string.confirm_delete_document)
        if (mOptionsItem.itemType == DocItem.TYPE_FOLDER) {
            message = getString(R.string.confirm_delete_folder)
        }
        showError(getString(R.string.confirm_remove), message, getString(R.string.menu_delete), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                if (mOptionsItem.itemType == DocItem.TYPE_FOLDER) {
                    deleteFolder(mOptionsItem)
                } else if (mOptionsItem.itemType == DocItem.TYPE_DOCUMENT) {
                    deleteDocument(mOptionsItem)
                }
                validateDummy()
            }
        }, getString(R.string.cancel), null, true)
    }

    /**
     * A folder that the database reports as holding documents is never deleted, and the user is
     * told it is not empty. Otherwise the database row goes first. Any in-memory document still
     * naming this folder as parent is deleted too, and the lists and grid are updated.
     */
    fun deleteFolder(docItem: DocItem) {
        Utils.log("delete folder : " + docItem.name)
        val folderId = docItem.mId
        val hasContent = mNewDBManager.containsDocs(folderId)
        if (hasContent) {
            showError(getString(R.string.folder_not_empty), null)
        } else {
            mNewDBManager.deleteFolder(docItem.mId)
            val deletedDocs = ArrayList<DocItem>()
            var cardIterator = mDocArray.iterator()
            while (cardIterator.hasNext()) {
                val card = cardIterator.next()
                if (!TextUtils.isEmpty(card.mParentId)) {
                    if (TextUtils.equals(card.mParentId, docItem.mId)) {
                        deleteDocument(card)
                        deletedDocs.add(card)
                    }
                }
            }
            mDocArray.removeAll(deletedDocs)
            mFolderArray.remove(docItem)
            removeFromAdapter(docItem)
            mBackupRequired = true
        }
    }

    /**
     * Returns the item's former position, or -1 if no row has its id. Rows after it are rebound,
     * so the position tags that click handlers read stay correct.
     */
    fun removeFromAdapter(docItem: DocItem): Int {
        var prevPosition = -1
        var deletionIterator = mDocAdapter.mFilesArray.iterator()
        while (deletionIterator.hasNext()) {
            val nDocIt = deletionIterator.next()
            if (TextUtils.equals(docItem.mId, nDocIt.mId)) {
                prevPosition = mDocAdapter.mFilesArray.indexOf(nDocIt)
                break
            }
        }
        if (prevPosition != -1) {
            mDocAdapter.mFilesArray.remove(docItem)
            mDocAdapter.notifyItemRemoved(prevPosition)
            mDocAdapter.notifyItemRangeChanged(prevPosition, mDocAdapter.mFilesArray.size)
        }
        return prevPosition
    }

    /**
     * Deletes the page files from the docs folder, then the database row, then the grid row. On a
     * document screen, the only document that can be deleted is the open one, so the screen
     * finishes and RESULT_OK makes its parent reload.
     */
    fun deleteDocument(docItem: DocItem) {
        Utils.log("delete doc : " + docItem.name)
        var fileIterator = docItem.mChildItems.iterator()
        while (fileIterator.hasNext()) {
            val nextFile = fileIterator.next()
            val file = File(getExternalFilesDir("docs"), nextFile.name)
            if (file.exists()) {
                file.delete()
            }
        }
        mNewDBManager.deleteDocument(docItem.mId)
        removeFromAdapter(docItem)
        setResult(Activity.RESULT_OK)
        if (mCurrentFolderType == DocItem.TYPE_DOCUMENT) {
            finish()
        }
        mBackupRequired = true
    }

    /**
     * Saves the current session's pages. On a document screen they are prepended to the open
     * document; elsewhere they become a new document, inside this folder on a folder screen. The
     * session list is cleared on the background thread before the result reaches onPostExecute.
     */
    inner class DocMerger : AsyncTask<Void, Void, DocItem?>() {
        lateinit var mName: String
        lateinit var mProgress: ProgressDialog
        override fun onPreExecute() {
            mProgress = ProgressDialog(this@AllDocumentActivity)
            super.onPreExecute()
        }

        override fun doInBackground(vararg p0: Void?): DocItem? {
            val docItem = DocItem()
            // An empty name becomes "CS_" plus the current time in the dd_MMM_yyyy_hh_mm_ss
            // pattern. hh is the 12-hour clock without an AM/PM marker.
            if (TextUtils.isEmpty(mName)) {
                val dateFormat = SimpleDateFormat("dd_MMM_yyyy_hh_mm_ss")
                val c: Calendar = Calendar.getInstance()
                mName = "CS_" + dateFormat.format(c.time)
            }
            docItem.name = mName
            docItem.itemType = DocItem.TYPE_DOCUMENT
            docItem.mId = UUID.randomUUID().toString()
            docItem.mLastModified = System.currentTimeMillis()
            // Every page appends "name|", so three pages give "a|b|c|", the same format that
            // NewDocLoader splits and updateFiles writes.
            var files = ""
            val iterator = mCurrentDocumentFiles.iterator()
            while (iterator.hasNext()) {
                val filePath = iterator.next()
                val imageDoc = File(filePath)
                val docImage = DocItem()
                docImage.itemType = DocItem.TYPE_FILE
                docImage.name = imageDoc.name
                docImage.mId = imageDoc.name
                docImage.path = imageDoc.absolutePath
                docItem.mChildItems.add(docImage)
                files = files + imageDoc.name + "|"
            }
            docItem.mFiles = files
            Utils.log("current Item : " + mCurrentItemId)
            // The new names go before the old ones, in the file string and in the child list. For
            // example, "c|" + "a|b|" gives "c|a|b|", so the newest pages appear first.
            if (!TextUtils.isEmpty(mCurrentItemId) && mCurrentFolderType == DocItem.TYPE_DOCUMENT) {
                var fiterator = mDocArray.iterator()
                while (fiterator.hasNext()) {
                    val nItem = fiterator.next()
                    if (TextUtils.equals(nItem.mId, mCurrentItemId)) {
                        nItem.mFiles = docItem.mFiles + nItem.mFiles;
                        nItem.mLastModified = System.currentTimeMillis()
                        nItem.mChildItems.addAll(0, docItem.mChildItems)
                        mNewDBManager?.updateDocument(nItem)
                        setResult(Activity.RESULT_OK)
                        break
                    }
                }
            } else {
                if (!TextUtils.isEmpty(mCurrentItemId) && mCurrentFolderType == DocItem.TYPE_FOLDER) {
                    docItem.mParentId = mCurrentItemId
                }
                mNewDBManager?.addDocument(docItem)
                setResult(Activity.RESULT_OK)
            }
            mCurrentDocumentFiles.clear()
            return docItem
        }

        override fun onPostExecute(result: DocItem?) {
            mProgress.dismiss()
            if (mCurrentFolderType == DocItem.TYPE_DOCUMENT) {
                // On a document screen the new pages go to the front of the grid, after any
                // leading placeholder is dropped, and all rows are rebound so the position tags
                // shift with them.
                if (mDocAdapter.mFilesArray.size > 0) {
                    if (mDocAdapter.mFilesArray.get(0).itemType == DocItem.TYPE_DUMMY) {
                        mDocAdapter.mFilesArray.removeAt(0)
                        mDocAdapter.notifyDataSetChanged()
                    }
                }
                val resultCount = result!!.mChildItems!!.size
                for (i in 0..resultCount - 1) {
                    mDocAdapter.mFilesArray.add(i, result!!.mChildItems!!.get(i))
                    mFilesArray.add(i, result!!.mChildItems!!.get(i))
                }
                mDocAdapter.notifyItemRangeInserted(0, resultCount)
                mDocAdapter.notifyItemRangeChanged(0, mDocAdapter.itemCount)
            } else if (result != null) {
                // On other screens the new document is added to mDocArray. The grid is regrouped
                // with folders first and then documents, each sorted by name, and the insert is
                // announced at the position where the new document lands.
                if (mDocAdapter.mFilesArray.size > 0) {
                    if (mDocAdapter.mFilesArray.get(0).itemType == DocItem.TYPE_DUMMY) {
                        mDocAdapter.mFilesArray.removeAt(0)
                        mDocAdapter.notifyDataSetChanged()
                    }
                }
                mDocArray.add(result)
                val otherFiles = ArrayList<DocItem>()
                otherFiles.add(result)
                val folders = ArrayList<DocItem>()

                val allFiles = mDocAdapter.mFilesArray
                val fileIterator = allFiles.iterator()
                while (fileIterator.hasNext()) {
                    val next = fileIterator.next()
                    if (next.itemType == DocItem.TYPE_FOLDER) {
                        folders.add(next)
                    } else if (next.itemType == DocItem.TYPE_DOCUMENT) {
                        otherFiles.add(next)
                    }
                }
                otherFiles.sortWith(DocNameComparator())
                folders!!.sortWith(DocNameComparator())
                mDocAdapter.mFilesArray.clear()
                mDocAdapter.mFilesArray.addAll(otherFiles)
                mDocAdapter.mFilesArray.addAll(0, folders)
                for (i in 0 until mDocAdapter.mFilesArray.size) {
                    val fileItem = mDocAdapter.mFilesArray.get(i)
                    if (TextUtils.equals(fileItem.mId, result.mId)) {
                        mDocAdapter.notifyItemInserted(i);
                        mDocAdapter.notifyItemRangeChanged(0, mDocAdapter.itemCount)
                        break
                    }
                }
            }
            // The capture and attachment paths are reset, so a later result cannot reuse a page
            // from this session.
            mClickedFile = ""
            mAttachedFile = ""
            mBackupRequired = true
            super.onPostExecute(result)
        }

    }

    /**
     * The download button opens the URL stored under targetApp as an ACTION_VIEW intent.
     */
    fun forceRedirect() {
        showError(getString(R.string.redirect_title), getString(R.string.redirect_message), getString(R.string.download),
            { _, _ ->
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(mSP.getString("targetApp", "")))
                startActivity(i)
            }, getString(R.string.cancel), null)
    }

    fun addDummyItem() {}

    fun shareDocAsPdf() {}

    inner class PDFMaker : AsyncTask<Void, Void, String?>() {
        var mImagesForDoc = ArrayList<String>()
        var mCreatedFile = ""

        override fun onPreExecute() {
            mProgressDialog = ProgressDialog(this@AllDocumentActivity)
            if (mImagesForDoc.size == 0) {
                Toast.makeText(this@AllDocumentActivity, R.string.no_files, Toast.LENGTH_SHORT).show()
            } else {
                mProgressDialog.setMessage(getString(R.string.preparing_pdf))
                mProgressDialog.setCancelable(false)
                mProgressDialog.show()
            }
            super.onPreExecute()
        }

        override fun doInBackground(vararg p0: Void?): String? {
            return generatePDFinHaru(mImagesForDoc, mSP)
        }

        override fun onPostExecute(result: String?) {
            if (!TextUtils.isEmpty(result)) {
                Utils.log("file : " + result)
                mCreatedFile = result!!
                mProgressDialog.dismiss()
                val file = File(mCreatedFile)
                if (file.exists()) {
                    val intent = Intent(this@AllDocumentActivity, PdfResultActivity::class.java)
                    intent.putExtra("path", file.absolutePath)
                    startActivity(intent)
                } else {
                    Toast.makeText(this@AllDocumentActivity, getString(R.string.problem_pdf), Toast.LENGTH_SHORT).show()
                }
            }
            super.onPostExecute(result)
        }
    }

    class DocViewHolder : RecyclerView.ViewHolder, View.OnClickListener {
        lateinit var mImage: ImageView
        lateinit var mName: TextView
        lateinit var mTime: TextView
        var mFileName: String? = null
        var mMime: String? = null
        var mPosition = 0
        lateinit var mFileInfo: TextView
        lateinit var mCardView: CardView
        lateinit var mItemOptions: View
        lateinit var mMenuOptions: View
        constructor(itemView: View) : super(itemView) {
            // Each lookup expects these ids in doc_item_preview, and the casts fail if the layout
            // changes them.
            mImage = itemView.findViewById(R.id.attachment_item) as ImageView
            mName = itemView.findViewById(R.id.attachment_name) as TextView
            mTime = itemView.findViewById(R.id.file_date) as TextView
            mFileInfo = itemView.findViewById(R.id.file_info) as TextView
            mCardView = itemView.findViewById(R.id.cardview) as CardView
            mItemOptions = itemView.findViewById(R.id.item_options)
            mMenuOptions = itemView.findViewById(R.id.options)
            mImage.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            when (view.id) {
            }
        }

    }

    // item types: 1 folder, 2 document, 3 page image, 5 empty placeholder
    inner class DocAdapter : RecyclerView.Adapter<DocViewHolder>() {
        val activity get() = this@AllDocumentActivity
        /**
         * What the grid shows. NewDocLoader replaces it as a whole, and the edit methods change it
         * in place and then notify the matching range.
         */
        var mFilesArray = ArrayList<DocItem>()

        override fun onCreateViewHolder(parent: ViewGroup, type: Int): DocViewHolder {
            val view = layoutInflater.inflate(R.layout.doc_item_preview, null)
            val attachViewHolder = DocViewHolder(view)
            // Listeners are attached once per holder and read the position that onBindViewHolder
            // stores as a tag under the R.id.ad_holder key. That is why every insert or removal
            // above also rebinds the following rows.
            attachViewHolder.mImage.setOnClickListener { clicked ->
                val position = clicked.getTag(R.id.ad_holder) as Int
                openItem(mFilesArray[position])
            }
            attachViewHolder.mMenuOptions.setOnClickListener { clicked ->
                val position = clicked.getTag(R.id.ad_holder) as Int
                showMenu(clicked, mFilesArray[position])
            }
            return attachViewHolder
        }

        override fun getItemCount() = mFilesArray.size

        /**
         * Each row is drawn by item type: folders get a fixed icon and a child count, documents
         * get their first page or an add-photo icon, pages get their image and file date, and the
         * placeholder gets an empty-state image.
         */
        override fun onBindViewHolder(holder: DocViewHolder, position: Int) {
            Utils.log("adapter onBindViewHolder " + position)
            val itemAttached = mFilesArray.get(position)
            holder.mImage.setTag(R.id.ad_holder, position)
            holder.mMenuOptions.setTag(R.id.ad_holder, position)
            holder.mItemOptions.setVisibility(View.VISIBLE)
            if (itemAttached.itemType == DocItem.TYPE_FOLDER) {
                holder.mImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
                val format = SimpleDateFormat("dd-MM-yyyy")
                holder.mItemOptions.setVisibility(View.VISIBLE)
                holder.mFileInfo.setText(itemAttached.name)
                Glide.with(this@AllDocumentActivity).load(R.drawable.folder).thumbnail(0.1f).into(holder.mImage)
                holder.mFileInfo.setText(itemAttached.name + " [" + itemAttached.mChildItems.size + "]")
                val c = Calendar.getInstance()
                c.setTimeInMillis(itemAttached.mLastModified)
                holder.mTime.setText(format.format(c.time))
            } else if (itemAttached.itemType == DocItem.TYPE_DOCUMENT) {
                holder.mImage.setScaleType(ImageView.ScaleType.CENTER_CROP)
                holder.mItemOptions.setVisibility(View.VISIBLE)
                val format = SimpleDateFormat("dd-MM-yyyy")
                if (itemAttached.mChildItems.size > 0) {
                    // The Glide signature is the file's modification time, so a page rewritten in
                    // place, for example by a new crop, loads again instead of showing the cached
                    // thumbnail.
                    Glide.with(this@AllDocumentActivity).load("file://" + itemAttached.mChildItems[0].path).thumbnail(0.1f)
                        .signature(ObjectKey(File(itemAttached.mChildItems[0].path).lastModified())).into(holder.mImage)
                } else {
                    Glide.with(this@AllDocumentActivity).load(R.drawable.round_add_a_photo_white_24).thumbnail(0.1f).into(holder.mImage)
                }
                val c = Calendar.getInstance()
                c.setTimeInMillis(itemAttached.mLastModified)
                holder.mFileInfo.setText(itemAttached.name + " [" + itemAttached.mChildItems.size + "]")
                holder.mTime.setText(format.format(c.time))
            } else if (itemAttached.itemType == DocItem.TYPE_FILE) {
                holder.mImage.setScaleType(ImageView.ScaleType.CENTER_CROP)
                val file = File(itemAttached.path)
                holder.mItemOptions.setVisibility(View.GONE)
                Glide.with(this@AllDocumentActivity).load("file://" + itemAttached.path).thumbnail(0.1f)
                    .signature(ObjectKey(File(itemAttached.path).lastModified())).into(holder.mImage)
                val format = SimpleDateFormat("dd-MM-yyyy")
                val c = Calendar.getInstance()
                c.setTimeInMillis(file.lastModified())
                holder.mFileInfo.setText(format.format(c.time))
            } else if (itemAttached.itemType == DocItem.TYPE_DUMMY) {
                holder.mItemOptions.setVisibility(View.GONE)
                Glide.with(this@AllDocumentActivity).load(R.drawable.empty_app).thumbnail(0.1f).into(holder.mImage)
            }
        }
    }

    /**
     * Rebuilds the whole tree on a background thread. It loads folders and documents, recreates
     * each document's page items from mFiles, deletes loose files in the docs folder, attaches
     * documents to folders, and picks the items for this screen's level.
     */
    inner class NewDocLoader : AsyncTask<Void, Void, Int?>() {
        val mItems = ArrayList<DocItem>()
        override fun doInBackground(vararg p0: Void?): Int? {
            val rootFolder = getExternalFilesDir("docs")
            val files = rootFolder?.listFiles()
            mFilesArray.clear()
            mFolderArray.clear()
            mDocArray.clear()
            mFolderArray = mNewDBManager.loadFolders()
            // This local list hides the field of the same name inside doInBackground. The field is
            // filled from it below, before documents that belong to folders are removed from the
            // local copy.
            val mDocArray = mNewDBManager.loadDocuments()
            val docFolder = getExternalFilesDir("docs")
            val lists = if (docFolder != null) docFolder!!.list() else null
            val tempFiles = ArrayList<String>()
            if (lists != null) {
                tempFiles.addAll(lists)
            }
            val mAllDocIterator = mDocArray.listIterator()
            while (mAllDocIterator.hasNext()) {
                val nextDoc = mAllDocIterator.next()
                val filesList = nextDoc.mFiles
                // A trailing separator yields an empty last element. For example, "a|b|" splits
                // into "a", "b" and "", and the empty one is skipped.
                val fileArray = filesList.split("|")
                for (fileName in fileArray) {
                    if (!TextUtils.isEmpty(fileName)) {
                        val item = DocItem()
                        item.name = fileName
                        item.mId = fileName
                        item.itemType = DocItem.TYPE_FILE
                        item.mParentId = nextDoc.mId
                        item.path = docFolder?.absolutePath + "/" + fileName
                        Utils.log("path : " + item.path)
                        nextDoc.mChildItems.add(item)
                    }
                    // Every referenced name is taken off the directory listing, so what remains
                    // are files that no document mentions.
                    tempFiles.remove(fileName)
                }
            }
            // files in the docs folder that no document references are removed
            if (tempFiles.size > 0) {
                for (fileName in tempFiles) {
                    if (!TextUtils.isEmpty(fileName)) {
                        val file = File(docFolder?.absolutePath + "/" + fileName)
                        if (file.exists()) {
                            file.delete()
                        }
                    }
                }
            }
            // The field receives every document, including filed ones, so lookups by id and the
            // parent lookup in deleteFolder see all of them.
            this@AllDocumentActivity.mDocArray.addAll(mDocArray);
            Utils.log("total folders : " + mFolderArray.size + " docs: " + this@AllDocumentActivity.mDocArray.size + " ")
            for (folder in mFolderArray) {
                for (doc in mDocArray) {
                    if (!TextUtils.isEmpty(doc.mParentId)) {
                        if (TextUtils.equals(doc.mParentId, folder.mId)) {
                            folder.mChildItems.add(doc)
                        }
                    }
                }
                // After the loop, the local list holds only documents whose parent is empty or
                // matches no loaded folder.
                mDocArray.removeAll(folder.mChildItems)
            }
            // The grid's own list takes these items in onPostExecute, on the main thread.
            if (mCurrentFolderType == DocItem.TYPE_ROOT) {
                // Both calls insert at index 0, so the root grid shows the folders first, followed
                // by the unfiled documents.
                mItems.addAll(0, mDocArray)
                mItems.addAll(0, mFolderArray)
            } else if (mCurrentFolderType == DocItem.TYPE_FOLDER) {
                var itemIterator = mFolderArray.iterator()
                while (itemIterator.hasNext()) {
                    val item = itemIterator.next()
                    if (TextUtils.equals(item.mId, mCurrentItemId)) {
                        mItems.addAll(item.mChildItems)
                    }
                }
            } else if (mCurrentFolderType == DocItem.TYPE_DOCUMENT) {
                var itemIterator = this@AllDocumentActivity.mDocArray.iterator()
                while (itemIterator.hasNext()) {
                    val item = itemIterator.next()
                    if (TextUtils.equals(item.mId, mCurrentItemId)) {
                        mItems.addAll(item.mChildItems)
                        break
                    }
                }
            }
            // A document screen looks up its parent folder's name by the "parentid" extra.
            if (mCurrentFolderType == DocItem.TYPE_DOCUMENT && !TextUtils.isEmpty(mParentId)) {
                var iterator = mFolderArray.iterator()
                while (iterator.hasNext()) {
                    var item = iterator.next()
                    if (TextUtils.equals(mParentId, item.mId)) {
                        mParentName = item.name;
                        break;
                    }
                }
            }
            return 0
        }

        /**
         * launch_number counts every finished load, including reloads after edits and syncs. With
         * showad on and the default frequency of 3, the third load shows the promo and resets the
         * count to 0. Otherwise a non-empty grid may ask for a review. While the redirect flag is
         * set, the count does not change.
         */
        override fun onPostExecute(result: Int?) {
            mDocAdapter.mFilesArray.clear()
            mDocAdapter.mFilesArray.addAll(mItems)
            Utils.log("total : " + mDocAdapter.mFilesArray.size)
            validateDummy()
            mDocAdapter.notifyDataSetChanged()
            remindDropboxBackup()
            if (mForceRedirect) forceRedirect()
            else {
                var numberOfLaunches = mSP.getInt("launch_number", 0)
                val showpromo = mSP.getBoolean("showad", false)
                val frequency = mSP.getInt("frequency", 3)
                numberOfLaunches += 1
                Utils.log("number $numberOfLaunches showad $showpromo frequency $frequency")
                if (showpromo && numberOfLaunches >= frequency) {
                    numberOfLaunches = 0;
                    showPromo()
                } else {
                    if (mDocAdapter.itemCount > 0) {
                        if (mDocAdapter.mFilesArray.get(0).itemType != DocItem.TYPE_DUMMY) {
                            requestReview()
                        }
                    }
                }
                mSP.edit().putInt("launch_number", numberOfLaunches).commit()
            }
            super.onPostExecute(result)
        }

    }

    /**
     * Copies the picked images into the docs folder through getPickedImage. An IOException whose
     * cause is ENOSPC marks the disk as full. A SecurityException saves the data and asks for read
     * permission, then returns null with no flag set, so onPostExecute only logs.
     */
    inner class GalleryFileReader : AsyncTask<Void, Void, ArrayList<File?>?>() {
        val activity get() = this@AllDocumentActivity
        var data: Intent? = null
        var noSpace = false
        var readFailed = false
        override fun doInBackground(vararg p0: Void?): ArrayList<File?>? {
            var attachedFiles: ArrayList<File?>? = null
            try {
                attachedFiles = ArrayList(getPickedImage(data, mDocFolder!!))
            } catch (e: IOException) {
                readFailed = true
                if (e.cause is ErrnoException) {
                    val ex = e.cause as ErrnoException
                    if (ex.errno == OsConstants.ENOSPC) {
                        noSpace = true
                    }
                }
            } catch (se: SecurityException) {
                mPendingDataRead = data
                requestFileReadPermission(PERMISSION_READ_EXTERNAL)
            }
            return attachedFiles
        }

        override fun onPostExecute(attachdFiles: ArrayList<File?>?) {
            if (attachdFiles != null && attachdFiles.size > 0) {
                setResult(Activity.RESULT_OK)
                Utils.log("attached file count : " + attachdFiles.size)
                // A single image takes the crop path and keeps ACTIVITY_SCAN_GALLERY_PICK so the
                // crop screen can offer another pick. Several images skip cropping: MultiResizer
                // resizes them and merges them straight away.
                if (attachdFiles.size == 1) {
                    val file = attachdFiles.get(0)
                    if (file!!.exists()) {
                        mCurrentDocumentFiles.add(file.absolutePath)
                        mAttachedFile = file.absolutePath
                        Utils.log("single resizer...")
                        val resizer = Resizer()
                        resizer.mRequestCode = ACTIVITY_SCAN_GALLERY_PICK
                        resizer.mResizeListener = object : ResizeListener {
                            override fun onResizeComplete(requestCode: Int, srcFile: File, outputFile: File?) {
                                if (outputFile != null) {
                                    sendImageToCrop(requestCode, outputFile)
                                }
                            }
                        }
                        resizer.execute(file)
                    }
                } else {
                    setResult(Activity.RESULT_OK)
                    val resizer = MultiResizer()
                    resizer.mRequestCode = ACTIVITY_SCAN_GALLERY_PICK
                    resizer.mSource = attachdFiles
                    resizer.execute()
                }
            } else {
                if (noSpace) {
                    showError(
                        getString(R.string.space_full_title),
                        getString(R.string.space_full),
                        getString(R.string.ok),
                        null,
                        null,
                        null
                    )
                } else if (readFailed) {
                    showError(getString(R.string.problem_image), null)
                } else {
                    Utils.log("no attached files...")
                }
            }
            super.onPostExecute(attachdFiles)
        }

    }

    /**
     * Resizes every picked image for a multi-image import. When resizing yields no usable file,
     * the original is kept if it exists and is not empty. Images with neither are left out, and
     * the rest become one document through mergeDocuments.
     */
    inner class MultiResizer : AsyncTask<Void, Void, Int>() {
        var mRequestCode = 0
        var mOutput = ArrayList<File>()
        var mSource = ArrayList<File?>()
        var mPDFDocs = ArrayList<File>()

        override fun onPreExecute() {
            mProgressDialog = ProgressDialog(this@AllDocumentActivity)
            mProgressDialog.setCancelable(false)
            mProgressDialog.setMessage(getString(R.string.importing_scans))
            mProgressDialog.show();
            super.onPreExecute()
        }

        override fun doInBackground(vararg p0: Void?): Int? {
            for (item in mSource) {
                // Utils.resizeImage runs on the background thread. Only outputs that exist and are
                // longer than zero bytes are accepted.
                val newFile = Utils.resizeImage(this@AllDocumentActivity, item)
                if (newFile != null && newFile!!.exists() && newFile!!.length() > 0) {
                    mOutput.add(newFile)
                } else {
                    if (item != null && item.exists() && item.length() > 0) {
                        mOutput.add(item)
                    }
                }
            }

            return mOutput.size
        }

        override fun onPostExecute(result: Int?) {
            mProgressDialog.dismiss()
            // Existence is checked again on the main thread before each path joins the session.
            // mergeDocuments runs even if no file survived.
            for (file in mOutput) {
                if (file?.exists()!!) {
                    mCurrentDocumentFiles.add(file!!.absolutePath)
                }
            }
            mergeDocuments()
            super.onPostExecute(result)
        }

    }


    /**
     * Orders by name with String.compareTo, which is case-sensitive, so "Zeta" sorts before
     * "alpha".
     */
    class NameComparator : Comparator<DocItem> {
        override fun compare(item: DocItem?, other: DocItem?): Int {
            return item?.name?.compareTo(other?.name!!)!!
        }
    }

    /**
     * Sorts newest first: a later mLastModified returns -1. For example, items modified at 200 and
     * 100 end up ordered 200 then 100, and equal times return 0.
     */
    class DateComparator : Comparator<DocItem> {
        override fun compare(item: DocItem?, other: DocItem?): Int {
            if (item?.mLastModified!! > other?.mLastModified!!) {
                return -1;
            } else {
                if (item?.mLastModified!! < other?.mLastModified ?: 0) {
                    return 1
                }
                return 0
            }
        }

    }
}
