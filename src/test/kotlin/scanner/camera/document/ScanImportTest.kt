/*
 * Drives AllDocumentActivity under Robolectric through camera capture, cropping, gallery import
 * and naming, then checks what was stored in the database, in the docs folder and in the visible
 * list. The private helpers act as the other side of each activity-for-result exchange: camera()
 * writes a JPEG into the uri the app passed, crop() builds a real ScanActivity from the intent the
 * app started and sends its result back, and GalleryProvider serves cache files under a content
 * authority. The app does its work in AsyncTasks on background threads, so each step ends in
 * settle() or waitFor(), which pump the main looper until queued tasks and their follow-ups have
 * run. FileProvider's static roots are cleared before every test.
 */
package scanner.camera.document

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.AsyncTask
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.scanlibrary.ScanActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import scanner.camera.document.activities.AllDocumentActivity
import scanner.camera.document.model.DocItem
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Random
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Pages scanned with the camera or imported from the gallery into documents, from
 * the document list as a user reaches them; then the rules scanning and importing rest on.
 */
@RunWith(RobolectricTestRunner::class)
class ScanImportTest {
    /**
     * A getter, so each access reads the application of the test that is running now.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Opened on first use over the same application the activities run in, so rows a test adds are
     * the ones AllDocumentActivity loads, and the reverse.
     */
    private val db by lazy { NewDBManager(app) }
    /**
     * Saved pages land here, and the names in mFiles are file names in this folder; the !! fails
     * the test if the folder cannot be had.
     */
    private val docs get() = app.getExternalFilesDir("docs")!!

    /**
     * Runs before every test, because FileProvider's cached roots would still point at the
     * previous test's folders.
     */
    @Before
    fun forgetRoots() = forgetFileProviderRoots()

    /** Stands for the gallery app's provider: content://gallery/NAME is the test's file cache/NAME. */
    class GalleryProvider : ContentProvider() {
        override fun onCreate() = true
        // Projection and selection are ignored and DISPLAY_NAME is the uri's last segment, so a
        // pick of a uri ending in page.png reports the name page.png.
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        // Opens the cache file named by the last segment, read-only; a name with no file behind it
        // makes ParcelFileDescriptor.open throw.
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
        // No MIME type is reported, so the app cannot learn the kind of file from the provider.
        override fun getType(uri: Uri): String? = null
        // Insert, delete and update change nothing; the provider is only read.
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /** A light page on a dark background, or noise (a large photo) when noise is set. */
    private fun picture(out: OutputStream, w: Int = 600, h: Int = 800, noise: Boolean = false) {
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // Seeding Random with 1 gives the same pixels each run, and OR-ing with -0x1000000 sets
        // the alpha byte so every pixel is opaque; noise compresses badly, which is how a 3200 by
        // 700 image at quality 100 passes 1.5 MB.
        if (noise) Random(1).let { r -> bitmap.setPixels(IntArray(w * h) { r.nextInt() or -0x1000000 }, 0, w, 0, 0, w, h) }
        else Canvas(bitmap).apply {
            drawColor(Color.rgb(40, 45, 50))
            // The light rectangle is inset 15% across and 10% down, e.g. from (90, 80) to (510,
            // 720) for 600 by 800, leaving dark edges for the crop screen to find.
            drawRect(w * 0.15f, h * 0.1f, w * 0.85f, h * 0.9f, Paint().apply { color = Color.rgb(235, 230, 220) })
        }
        // use closes the stream after compress, including the content resolver stream that
        // camera() passes in.
        out.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
    }

    /**
     * Registers the provider on every call, then writes the file; the default writer always writes
     * JPEG bytes, even for a name ending in .png.
     */
    private fun inGallery(name: String, write: (OutputStream) -> Unit = { picture(it) }): Uri {
        Robolectric.setupContentProvider(GalleryProvider::class.java, "gallery")
        write(FileOutputStream(File(app.cacheDir, name)))
        return Uri.parse("content://gallery/$name")
    }

    /** Lets queued AsyncTasks (and the ones their results start) finish on the main thread. */
    private fun settle() = repeat(3) {
        val done = AtomicBoolean()
        AsyncTask.SERIAL_EXECUTOR.execute { done.set(true) }
        waitFor { done.get() }
    }

    /**
     * setup() runs create through visible; settle() then lets the first load of the list finish.
     */
    private fun start(intent: Intent? = null) =
        Robolectric.buildActivity(AllDocumentActivity::class.java, intent).setup().get().also { settle() }

    /**
     * Reads the adapter's backing list, so items are counted even if they are not laid out.
     */
    private fun listed(a: Activity) =
        (a.findViewById<RecyclerView>(R.id.items_recycler).adapter as AllDocumentActivity.DocAdapter).mFilesArray

    private fun pickFromGallery(a: Activity, data: Intent) {
        // The toolbar menu is built in a posted runnable, so the looper is idled before findItem.
        shadowOf(Looper.getMainLooper()).idle()
        a.onOptionsItemSelected(a.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_gallery))
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // Answers with the same intent the app started, so the result carries the request code the
        // app expects.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, data)
        settle()
    }

    /** The camera app: writes a page to the EXTRA_OUTPUT it was given and returns RESULT_OK. */
    private fun camera(a: Activity, cancel: Boolean = false) {
        val shot = shadowOf(a).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
        // Only a shot that is not cancelled writes a page, and it writes into the EXTRA_OUTPUT uri
        // the app supplied.
        if (!cancel) picture(app.contentResolver.openOutputStream(shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!)
        // The result's data is null, so the page can reach the app only through its own output
        // uri.
        shadowOf(a).receiveResult(shot.intent, if (cancel) Activity.RESULT_CANCELED else Activity.RESULT_OK, null)
        settle()
    }

    /** The crop screen as the app starts it: corners found, Scan, then Done or Next (null: back out); its result goes back. */
    private fun crop(a: Activity, button: Int? = R.id.doneButton) {
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(ScanActivity::class.java.name, req.intent.component!!.className)
        val scan = Robolectric.buildActivity(ScanActivity::class.java, req.intent).setup().get()
        // The polygon view appears once corner detection is done; Scan is clicked only after that.
        waitFor { scan.findViewById<View>(R.id.polygonView).visibility == View.VISIBLE }
        if (button == null) scan.onBackPressed() else {
            scan.findViewById<View>(R.id.scanButton).performClick()
            // Child 1 of the flipper is the result view that holds Done and Next.
            waitFor { scan.findViewById<ViewFlipper>(R.id.flipper).displayedChild == 1 }
            scan.findViewById<View>(button).performClick()
        }
        waitFor { scan.isFinishing }
        // ScanActivity's own result code and intent are handed to the list as that request's
        // result, whatever they are.
        shadowOf(a).receiveResult(req.intent, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        // Moves the main looper's clock 500 ms so the camera relaunch that Next leads to has
        // started before the next camera() call looks for it.
        if (button == R.id.nextScanButton) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    /**
     * Depth-first search for the first EditText under the view, or null when there is none.
     */
    private fun editText(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editText(g.getChildAt(it)) } }

    /** Types the name into the name dialog, clicks OK and lets the merge finish. */
    private fun name(text: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The field is found by walking the dialog's decor view, with no view id.
        editText(dialog.window!!.decorView)!!.setText(text)
        // settle() afterwards lets the save that OK starts finish before the test reads the
        // database.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
    }

    /**
     * mFiles is a pipe-joined list of page file names that can end in "|", so empty pieces are
     * dropped before writing a picture per page into docs; "old.jpg|" makes just old.jpg, and the
     * id is the name plus "-id".
     */
    private fun doc(name: String, files: String, parent: String = "") = DocItem().apply {
        mId = name + "-id"; this.name = name; itemType = 2; mFiles = files; mParentId = parent
        mLastModified = System.currentTimeMillis()
        files.split("|").filter { it.isNotEmpty() }.forEach { picture(FileOutputStream(File(docs, it))) }
    }

    @Test
    fun cameraScanAsksPermissionCropsTwoPagesAndSavesTheNamedDocument() {
        // With the camera denied, the fab has to ask for permission first.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val list = start()
        list.findViewById<View>(R.id.fab).performClick()
        val asked = shadowOf(list).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        assertEquals(asked.requestCode, shadowOf(list).nextStartedActivityForResult.requestCode) // not the camera
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The permission answer is delivered by hand, after granting, as the system dialog would.
        list.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        camera(list)
        crop(list, R.id.nextScanButton) // Next relaunches the camera
        camera(list)
        crop(list)
        name("Receipts")

        // single() also asserts that exactly one document was saved.
        val saved = db.loadDocuments().single()
        assertEquals("Receipts", saved.name)
        val pages = saved.mFiles.split("|").filter { it.isNotEmpty() }
        assertEquals(2, pages.size)
        pages.forEach { assertTrue(File(docs, it).length() > 0) }
        // The row shows the name and the page count in brackets.
        waitFor { shownTexts(list.window.decorView).contains("Receipts [2]") }

        // At once, before any reload: its popup converts it and shares it with both pages.
        val options = list.findViewById<RecyclerView>(R.id.items_recycler).getChildAt(0).findViewById<View>(R.id.options)
        // The first row's options button is clicked straight after saving, so the item in the
        // adapter must already hold its page list.
        options.performClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.menu_convert_pdf, 0)
        // The PDF screen gets absolute page paths in page order under the extra "files".
        assertEquals(pages.map { File(docs, it).path }, shadowOf(list).nextStartedActivity.getStringArrayListExtra("files"))
        options.performClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.menu_share, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        // The chooser wraps the send intent in EXTRA_INTENT; each stream uri's last segment is a
        // page file name.
        val send = shadowOf(list).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(pages, send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.map { it.lastPathSegment })
    }

    @Test
    fun severalGalleryImagesAreResizedAndMergedWithoutCrop() {
        val list = start()
        val big = inGallery("photo.jpg") { picture(it, 3200, 700, noise = true) }
        assertTrue(File(app.cacheDir, "photo.jpg").length() > 1_500_000)
        val data = Intent().apply {
            // Two clip items: page.png first, then the large photo; the pages keep that order.
            clipData = ClipData.newRawUri("", inGallery("page.png")).apply { addItem(ClipData.Item(big)) }
        }
        pickFromGallery(list, data)
        assertNull(shadowOf(list).peekNextStartedActivityForResult()) // no crop screen
        name("Imported")

        val saved = db.loadDocuments().single()
        assertEquals("Imported", saved.name)
        val pages = saved.mFiles.split("|").filter { it.isNotEmpty() }
        // Saved names carry a prefix ending in "_" before the picked name; substringAfter strips
        // it, e.g. "X_page.png" gives "page.png".
        assertEquals(listOf("page.png", "photo.jpg"), pages.map { it.substringAfter("_") })
        assertTrue(File(docs, pages[1]).length() < File(app.cacheDir, "photo.jpg").length()) // recompressed
        assertEquals(File(app.cacheDir, "page.png").length(), File(docs, pages[0]).length()) // small: kept
        // The new document is in the list without restarting the activity.
        assertEquals("Imported", listed(list).single().name)
    }

    @Test
    fun aTakenNameGetsTheFirstFreeSuffixAndAnEmptyNameTheDate() {
        // Receipts and Receipts_1 are taken, so a third Receipts has to become Receipts_2.
        db.addDocument(doc("Receipts", ""))
        db.addDocument(doc("Receipts_1", ""))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val list = start()
        list.findViewById<View>(R.id.fab).performClick()
        camera(list)
        crop(list, R.id.nextScanButton)
        camera(list, cancel = true) // cancelling with a page collected asks for the name
        name("Receipts")
        list.findViewById<View>(R.id.fab).performClick()
        camera(list)
        crop(list)
        // A name of blank spaces counts as empty and gets the dated name.
        name("  ")

        val names = db.getdocNames()
        assertTrue(names.toString(), names.contains("Receipts_2"))
        val dated = names.single { it!!.startsWith("CS_") }!!
        val today = SimpleDateFormat("dd_MMM_yyyy").format(Date())
        // The dated name is CS_, the day, month and year, and three two-digit groups; today's part
        // is formatted with the same pattern in the default locale.
        assertTrue(dated, Regex("CS_${today}_\\d\\d_\\d\\d_\\d\\d").matches(dated))
    }

    @Test
    fun pagesOfACancelledNameOrCropStayOutOfTheNextDocument() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val list = start()
        list.findViewById<View>(R.id.fab).performClick()
        camera(list)
        crop(list)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        list.findViewById<View>(R.id.fab).performClick()
        camera(list)
        crop(list, R.id.nextScanButton)
        camera(list)
        crop(list, null) // backing out drops this page; the one before it is offered under a name
        name("Kept")

        // One page is left: the cancelled round's page and the backed-out page are both gone.
        assertEquals(1, db.loadDocuments().single().mFiles.split("|").filter { it.isNotEmpty() }.size)
    }

    @Test
    fun aFileThatIsNoImageIsDeletedAndTheInvalidFileDialogShows() {
        val list = start()
        // A single pick comes as the intent's data, not as clip data.
        pickFromGallery(list, Intent().setData(inGallery("notes.txt") { it.use { o -> o.write("text".toByteArray()) } }))

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.invalid_file), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The copied file is deleted from docs and no row is written.
        assertEquals(0, docs.list()!!.size)
        assertEquals(0, db.loadDocuments().size)
    }

    @Test
    fun pagesAddedInsideAnOpenDocumentJoinIt() {
        db.addDocument(doc("Notes", "old.jpg|"))
        val intent = Intent(app, AllDocumentActivity::class.java)
            .putExtra("type", 2).putExtra("id", "Notes-id").putExtra("name", "Notes")
        val open = start(intent)
        assertEquals(listOf("old.jpg"), listed(open).map { it.name })

        pickFromGallery(open, Intent().setData(inGallery("new.jpg")))
        crop(open) // one image goes through the crop screen
        settle()

        // The cropped page goes in front of the old one in mFiles.
        val added = db.loadDocuments().single().mFiles.split("|")[0]
        assertTrue(added.endsWith("_new.jpg"))
        assertEquals(Activity.RESULT_OK, shadowOf(open).resultCode)

        // Several at once go in front, in the order picked: database, grid and the PDF maker agree.
        pickFromGallery(open, Intent().apply { clipData = ClipData.newRawUri("", inGallery("a.jpg")).apply { addItem(ClipData.Item(inGallery("b.jpg"))) } })
        val pages = db.loadDocuments().single().mFiles.split("|").dropLast(1)
        // dropLast(1) removes the empty piece after the trailing "|"; the expected order is a.jpg,
        // b.jpg, the cropped page, then old.jpg.
        assertEquals(listOf("a.jpg", "b.jpg", added, "old.jpg"), pages.take(2).map { it.substringAfter("_") } + pages.drop(2))
        assertEquals(pages, listed(open).map { it.name })
        clickMenu(open, R.id.menu_pdf)
        // The PDF maker gets the same paths, in the same order as the database and the grid.
        assertEquals(pages.map { File(docs, it).path }, shadowOf(open).nextStartedActivity.getStringArrayListExtra("files"))
    }

    @Test
    fun listingShowsFoldersFirstKeepsFolderDocumentsOutOfTheRootAndDeletesUnnamedPages() {
        db.addFolder(DocItem().apply { mId = "f1"; name = "Work"; itemType = 1 })
        db.addFolder(DocItem().apply { mId = "f2"; name = "Empty"; itemType = 1 })
        db.addDocument(doc("Alpha", "a.jpg|"))
        db.addDocument(doc("Beta", "b.jpg|", parent = "f1"))
        // A file in docs that no document names.
        picture(FileOutputStream(File(docs, "orphan.jpg")))

        val root = start()
        // The folders come first, then the one root document; Beta is missing because it sits in
        // folder f1.
        assertEquals(listOf("Empty", "Work", "Alpha"), listed(root).map { it.name })
        assertEquals(listOf("Beta"), listed(root)[1].mChildItems.map { it.name })
        // Listing deleted orphan.jpg and kept each file a document names.
        assertEquals(setOf("a.jpg", "b.jpg"), docs.list()!!.toSet())

        // Type 1 with an id lists the contents of that folder.
        val folder = start(Intent(app, AllDocumentActivity::class.java).putExtra("type", 1).putExtra("id", "f1"))
        assertEquals(listOf("Beta"), listed(folder).map { it.name })
        val empty = start(Intent(app, AllDocumentActivity::class.java).putExtra("type", 1).putExtra("id", "f2"))
        // The empty folder's list still holds one item, whose itemType is 5.
        assertEquals(listOf(5), listed(empty).map { it.itemType })
    }
}
