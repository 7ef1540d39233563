/*
 * Drives the document screens under Robolectric against data made the app's way, page JPEGs in the
 * docs directory and rows through NewDBManager. Each test then checks both what is shown and what
 * the database and files hold afterwards. Helpers find list rows by their shown text, open popup
 * menus and answer the latest dialog, so each test reads as a sequence of taps. Started activities
 * are taken from the shadow and built by hand with the captured intent. The page viewer tests
 * share one document, built the first time viewer runs.
 */
package scanner.camera.document

import android.content.ContentUris
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.RectF
import android.net.Uri
import android.os.AsyncTask
import android.provider.MediaStore.Images.Media
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.flask.colorpicker.ColorPickerView
import com.scanlibrary.ScanActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import scanner.camera.document.activities.*
import scanner.camera.document.model.DocItem
import tech.picnic.fingerpaintview.FingerPaintImageView
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/** Folders, documents, page viewer, paint, folder browser, as a user runs them. */
@RunWith(RobolectricTestRunner::class)
class DocumentsTest {
    @Before
    fun forgetRoots() = forgetFileProviderRoots()

    // Test data made the way the app makes it: page JPEGs in docs/, rows through NewDBManager.
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Built afresh on each access rather than held in a field.
     */
    private val db get() = NewDBManager(app)
    private val docsDir get() = app.getExternalFilesDir("docs")!!

    private fun page(name: String): File = File(docsDir, name).also { f ->
        val b = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        FileOutputStream(f).use { b.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    }

    private fun doc(name: String, parent: String, vararg pages: String) = DocItem().apply {
        // itemType 2 here and 1 for the folder below are the values these tests use for documents
        // and folders; an empty parent puts the item at the root.
        mId = UUID.randomUUID().toString(); this.name = name; itemType = 2; mParentId = parent
        // Each page file is written and its name followed by a pipe, so two pages become
        // "t1.jpg|t2.jpg|", the same form checked in mFiles later.
        mLastModified = System.currentTimeMillis(); mFiles = pages.joinToString("") { page(it); "$it|" }
        db.addDocument(this)
    }


    /** The list as the intent (null: the launcher's) opens it, once its loader has shown. */
    private fun openList(intent: Intent? = null): AllDocumentActivity {
        val a = Robolectric.buildActivity(AllDocumentActivity::class.java, intent).setup().get()
        // Returns once the list shows at least one row; an empty list still shows its placeholder
        // row.
        return a.also { waitFor { list(a).childCount > 0 } }
    }

    private fun list(a: AppCompatActivity) = a.findViewById<RecyclerView>(R.id.items_recycler)
    private fun items(a: AllDocumentActivity) = (list(a).adapter as AllDocumentActivity.DocAdapter).mFilesArray

    /** The list row showing this text. */
    private fun row(a: AppCompatActivity, text: String): View {
        // Recomputed on every call, since rows are rebound as the list updates.
        val rows = { (0 until list(a).childCount).map { list(a).getChildAt(it) }.filter { text in shownTexts(it) } }
        waitFor { rows().isNotEmpty() }
        return rows()[0]
    }

    private fun openRow(a: AllDocumentActivity, text: String): Intent {
        // Opening a row starts another activity; its intent is returned so the test can build that
        // screen itself.
        row(a, text).findViewById<View>(R.id.attachment_item).performClick()
        return shadowOf(a).nextStartedActivity
    }

    private fun popup(a: AllDocumentActivity, text: String, id: Int) {
        row(a, text).findViewById<View>(R.id.options).performClick()
        // Taps the item on the latest popup menu through the menu itself rather than through a
        // view.
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(id, 0)
        idle()
    }

    /**
     * Idles first so the dialog opened by the last tap exists.
     */
    private fun dialog(): AlertDialog { idle(); return ShadowDialog.getLatestDialog() as AlertDialog }
    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
    private fun ok() { dialog().getButton(BUTTON_POSITIVE).performClick(); idle() }
    private fun choose(i: Int) { dialog().listView.performItemClick(null, i, 0); idle() }

    private fun str(id: Int) = app.getString(id)

    private fun named(a: AllDocumentActivity, name: String, row: String? = null) {
        if (row == null) clickMenu(a, R.id.menu_new_folder) else popup(a, row, R.id.menu_rename)
        // With no row the new-folder menu opens the name dialog, with a row the rename item does;
        // the name is then typed into the activity's field before OK.
        a.mFolderNameEditText.setText(name)
        ok()
    }

    @Test
    fun folderCreateOpenRenameDelete() {
        val root = openList()
        named(root, "Bills")
        assertEquals(str(R.string.folder_created), ShadowToast.getTextOfLatestToast())
        // Folders are listed with their item count in brackets, here zero.
        row(root, "Bills [0]")
        // Added straight to the database; the folder's own list, built next, must show it.
        doc("Invoice", db.loadFolders().single().mId, "i1.jpg")

        // Opening the folder row yields an intent for another list activity, which shows just that
        // folder's document.
        assertEquals(listOf("Invoice"), items(openList(openRow(root, "Bills [0]"))).map { it.name })

        named(root, "Papers", "Bills [0]")
        assertEquals("Papers", db.loadFolders().single().name)

        named(root, "Old")
        // Deleting an empty folder removes it and records one deleted entry with mType 1.
        popup(root, "Old [0]", R.id.menu_delete)
        ok()
        assertEquals(listOf("Papers"), db.loadFolders().map { it.name })
        assertEquals(1, db.loadDeletedDocs().single().mType)
        assertFalse(items(root).any { it.name == "Old" })
    }

    @Test
    fun folderNamesMustBeFreeAndOnlyEmptyFoldersGo() {
        val root = openList()
        // A name of only spaces is refused with a toast and makes no folder, as the final folder
        // list confirms.
        named(root, "  ")
        assertEquals(str(R.string.empty_folder), ShadowToast.getTextOfLatestToast())
        named(root, "Bills")
        row(root, "Bills [0]")
        // A second folder with a taken name is refused with a message dialog instead.
        named(root, "Bills")
        assertEquals(str(R.string.folder_present), message())
        named(root, "Tax")
        // Renaming Tax to Bills is refused the same way.
        named(root, "Bills", "Tax [0]")
        assertEquals(str(R.string.folder_present), message())
        assertEquals(listOf("Bills", "Tax"), db.loadFolders().map { it.name })

        doc("Invoice", db.loadFolders()[0].mId, "i1.jpg")
        // Bills now holds a document, so delete must be refused, leaving both folders and no
        // deleted record.
        popup(root, "Bills [0]", R.id.menu_delete)
        ok()
        assertEquals(str(R.string.folder_not_empty), message())
        assertEquals(2, db.loadFolders().size)
        assertTrue(db.loadDeletedDocs().isEmpty())
    }

    @Test
    fun documentOpenRenameShareDelete() {
        val trip = doc("Trip", "", "t1.jpg", "t2.jpg")
        val root = openList()
        assertEquals(listOf("t1.jpg", "t2.jpg"), items(openList(openRow(root, "Trip [2]"))).map { it.name })

        named(root, "Journey", "Trip [2]")
        assertEquals("Journey", db.loadDocuments().single().name)

        popup(root, "Journey [2]", R.id.menu_share)
        // Option 0 sends the pages; the started chooser carries the real send intent in
        // EXTRA_INTENT.
        choose(0)
        val send = shadowOf(root).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        // One stream URI per page, in page order, through the app's file provider.
        assertEquals(listOf("content://document.pdf.maker/docs/t1.jpg", "content://document.pdf.maker/docs/t2.jpg"),
            send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.map { it.toString() })

        popup(root, "Journey [2]", R.id.menu_delete)
        ok()
        assertTrue(db.loadDocuments().isEmpty())
        // Deleting a document also removes its page files and records mType 2 under the document's
        // id.
        assertFalse(File(docsDir, "t1.jpg").exists() || File(docsDir, "t2.jpg").exists())
        assertEquals(2, db.loadDeletedDocs().single { it.mRecordId == trip.mId }.mType)
    }

    @Test
    fun moveIntoAFolderAndOutWithDotAndRenameToATakenDocumentName() {
        // Added straight to the database with a fixed id, so the move can be checked against it.
        val box = DocItem().apply { mId = "box"; name = "Box"; itemType = 1; db.addFolder(this) }
        val trip = doc("Trip", "", "t1.jpg")
        doc("Notes", "", "n1.jpg")
        val root = openList()
        // A document may not take another document's name either.
        named(root, "Notes", "Trip [1]")
        assertEquals(str(R.string.folder_present), message())

        popup(root, "Trip [1]", R.id.menu_move)
        // Position 0 of the move dialog is Box, the only folder.
        choose(0)
        assertEquals(box.mId, db.getParentId(trip.mId))
        assertFalse(items(root).any { it.name == "Trip" })

        val inBox = openList(openRow(root, "Box [1]"))
        popup(inBox, "Trip [1]", R.id.menu_move)
        // Inside a folder the first target is ".", and choosing it clears the parent id back to
        // the root's empty one.
        assertEquals(".", dialog().listView.adapter.getItem(0).toString())
        choose(0)
        assertEquals("", db.getParentId(trip.mId))
        // Moving a document out sets RESULT_OK on the folder's list.
        assertEquals(AppCompatActivity.RESULT_OK, shadowOf(inBox).resultCode)
    }

    @Test
    fun aReloadLeavesTheGridListToTheMainThread() {
        doc("Trip", "", "t1.jpg")
        val root = openList()
        val opened = openRow(root, "Trip [1]")
        doc("Notes", "", "n1.jpg")
        // Notes was added after the list loaded; delivering RESULT_OK for the opened document
        // makes the list reload.
        shadowOf(root).receiveResult(opened, AppCompatActivity.RESULT_OK, null) // back from it: the list reloads
        val loaded = AtomicBoolean()
        // Queued behind the reload on the serial executor, this marker runs only after the loader;
        // the loop sleeps until then without running the main looper.
        AsyncTask.SERIAL_EXECUTOR.execute { loaded.set(true) }
        while (!loaded.get()) Thread.sleep(10)
        // The adapter array must still hold the old contents, since the new ones may only be
        // swapped in on the main thread.
        assertEquals(listOf("Trip"), items(root).map { it.name }) // the loader is done; the main thread has not run
        // Once the main looper runs, both documents appear.
        waitFor { items(root).size == 2 }
    }

    private lateinit var book: AllDocumentActivity
    private lateinit var viewerIntent: Intent

    /** The page viewer as a user reaches it: root list -> document "Book" -> its page at index. */
    private fun viewer(index: Int): FilePagerActivity {
        // JUnit builds a new test instance per test, so each viewer test gets its own Book,
        // created on its first viewer call.
        if (!::book.isInitialized) {
            doc("Book", "", "p1.jpg", "p2.jpg", "p3.jpg")
            book = openList(openRow(openList(), "Book [3]"))
        }
        // The row must be bound before it can be clicked.
        waitFor { list(book).findViewHolderForAdapterPosition(index) != null }
        list(book).findViewHolderForAdapterPosition(index)!!.itemView.findViewById<View>(R.id.attachment_item).performClick()
        viewerIntent = shadowOf(book).nextStartedActivity
        return Robolectric.buildActivity(FilePagerActivity::class.java, viewerIntent).setup().get()
    }

    private fun started(a: AppCompatActivity, c: Class<*>, file: File) = shadowOf(a).nextStartedActivity.let {
        assertEquals(c.name, it.component!!.className)
        assertEquals(file.path, it.getStringExtra("file"))
        it
    }

    private fun touch(v: View, action: Int, x: Float, y: Float) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    private fun picker(v: View): ColorPickerView? = v as? ColorPickerView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { picker(g.getChildAt(it)) } }

    @Test
    fun pageViewerRotatesCropsPaintsSharesAndSaves() {
        val v = viewer(1)
        val p2 = File(docsDir, "p2.jpg")
        // The subtitle is position over page count, so index 1 of three shows 2/3.
        assertEquals("2/3", v.supportActionBar!!.subtitle)
        v.findViewById<View>(R.id.rotate_right).performClick()
        // The 400 x 600 page turned right is 600 wide, which shows the rotation was written to the
        // file.
        waitFor { BitmapFactory.decodeFile(p2.path)?.width == 600 }
        v.findViewById<View>(R.id.free_crop).performClick()
        // Crop and paint each start their screen on the current page's file.
        started(v, ScanActivity::class.java, p2)
        v.findViewById<View>(R.id.paint).performClick()
        started(v, ImagePaintActivity::class.java, p2)

        clickMenu(v, R.id.menu_share)
        choose(0)
        val image = shadowOf(v).nextStartedActivity
        assertEquals("image/*", image.type)
        // Option 0 shares the single page as an image.
        assertEquals("content://document.pdf.maker/share/p2.jpg", image.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        clickMenu(v, R.id.menu_share)
        choose(1)
        var pdf: Intent? = null
        // The PDF is built first, so its send intent appears only later.
        waitFor { pdf = shadowOf(v).nextStartedActivity; pdf != null }
        assertEquals("application/pdf", pdf!!.type)
        assertTrue(pdf!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString().startsWith("content://document.pdf.maker/files/"))

        clickMenu(v, R.id.menu_gallery_save)
        // The saved entry on the external_primary volume must sit under Pictures/ and the app
        // name, be no longer pending, and hold the page's exact bytes.
        val images = Media.getContentUri("external_primary")
        v.contentResolver.query(images, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("p2.jpg", it.getString(it.getColumnIndexOrThrow(Media.DISPLAY_NAME)))
            assertEquals("Pictures/" + str(R.string.app_name) + "/", it.getString(it.getColumnIndexOrThrow(Media.RELATIVE_PATH)))
            assertEquals(0, it.getInt(it.getColumnIndexOrThrow(Media.IS_PENDING)))
            val saved = ContentUris.withAppendedId(images, it.getLong(it.getColumnIndexOrThrow(Media._ID)))
            assertArrayEquals(p2.readBytes(), v.contentResolver.openInputStream(saved)!!.readBytes())
        }
    }

    @Test
    fun deletingPagesKeepsTheSubtitleRightAndTheLastClosesTheViewer() {
        var v = viewer(1)
        clickMenu(v, R.id.menu_delete)
        // Deleting page 2 of 3 removes its file and leaves the viewer on the page now at that
        // position, 2/2.
        ok()
        assertFalse(File(docsDir, "p2.jpg").exists())
        assertEquals("2/2", v.supportActionBar!!.subtitle)
        clickMenu(v, R.id.menu_delete)
        ok()
        // Deleting again leaves only the first page, 1/1.
        assertEquals("1/1", v.supportActionBar!!.subtitle)
        v.finish()
        // The viewer's result goes back to the document list, which must then show only p1.jpg and
        // store "p1.jpg|".
        shadowOf(book).receiveResult(viewerIntent, shadowOf(v).resultCode, null)
        assertEquals(listOf("p1.jpg"), items(book).map { it.name })
        assertEquals("p1.jpg|", db.loadDocuments().single().mFiles)

        v = viewer(0)
        clickMenu(v, R.id.menu_delete)
        ok()
        // Deleting the last page closes the viewer; the list then shows its placeholder and mFiles
        // becomes empty.
        assertTrue(v.isFinishing)
        shadowOf(book).receiveResult(viewerIntent, shadowOf(v).resultCode, null)
        assertEquals(listOf(5), items(book).map { it.itemType })
        assertEquals("", db.loadDocuments().single().mFiles)
    }

    @Test
    fun paintDrawsInTheChosenColourUndoesAndSavesOverThePage() {
        val v = viewer(0)
        v.findViewById<View>(R.id.paint).performClick()
        val paint = started(v, ImagePaintActivity::class.java, File(docsDir, "p1.jpg"))
        val p = Robolectric.buildActivity(ImagePaintActivity::class.java, paint).setup().get()
        p.findViewById<View>(R.id.color_picker).performClick()
        // The colour chooser is found by searching the dialog's views for a ColorPickerView.
        val chooser = picker(dialog().window!!.decorView)!!
        // second swatch row, first column: full red
        touch(chooser, MotionEvent.ACTION_DOWN, chooser.width / 20f, chooser.height * 3 / 8f)
        touch(chooser, MotionEvent.ACTION_UP, chooser.width / 20f, chooser.height * 3 / 8f)
        ok()

        val finger = p.findViewById<FingerPaintImageView>(R.id.finger)
        // The drawable's bounds mapped through the image matrix give where the picture sits on
        // screen, so the strokes land on it.
        val shown = RectF(finger.drawable.bounds).also { finger.imageMatrix.mapRect(it) }
        // Two horizontal strokes, at half and at a quarter of the shown height.
        for (at in listOf(0.5f, 0.25f)) {
            val y = shown.top + at * shown.height()
            touch(finger, MotionEvent.ACTION_DOWN, shown.left + 2, y)
            touch(finger, MotionEvent.ACTION_MOVE, shown.right - 2, y)
            touch(finger, MotionEvent.ACTION_UP, shown.right - 2, y)
        }
        // Undo must remove only the second stroke.
        p.findViewById<View>(R.id.undo).performClick()
        clickMenu(p, R.id.menu_done)
        assertEquals(AppCompatActivity.RESULT_OK, shadowOf(p).resultCode)
        assertTrue(p.isFinishing)

        val out = BitmapFactory.decodeFile(File(docsDir, "p1.jpg").path)
        val stroke = out.getPixel(out.width / 2, out.height / 2)
        // The middle pixel must carry the red stroke.
        assertTrue(Color.red(stroke) > 200 && Color.green(stroke) < 60 && Color.blue(stroke) < 60)
        val undone = out.getPixel(out.width / 2, out.height / 4)
        // At a quarter of the height the undone stroke must have left the gray page, near 128
        // after JPEG.
        assertTrue(listOf(Color.red(undone), Color.green(undone), Color.blue(undone)).all { it in 120..150 })
    }

    @Test
    fun folderBrowserListsDirectoriesByNameThenFilesNewestFirst() {
        val top = File(app.filesDir, "browse")
        File(top, "beta").mkdirs(); File(top, "alpha/inner").mkdirs()
        // Modified times of 1000, 3000 and 2000 ms give the newest-first order new, mid, old.
        listOf("old.pdf" to 1000L, "new.pdf" to 3000L, "mid.jpg" to 2000L).forEach { (n, t) ->
            File(top, n).apply { writeText(n); setLastModified(t) }
        }
        val a = Robolectric.buildActivity(DocFilesActivity::class.java,
            Intent(app, DocFilesActivity::class.java).putExtra("path", top.path)).setup().get()
        // Five rows: two directories and three files, with alpha/inner not listed at the top
        // level.
        waitFor { list(a).childCount == 5 }
        // Directories come first by name, then files newest first.
        assertEquals(listOf("alpha", "beta", "new.pdf", "mid.jpg", "old.pdf"), a.mDocsArray.map { it.name })
    }

    @Test
    fun folderBrowserRowsScrolledIntoViewShowTheirOwnNames() {
        val top = File(app.filesDir, "browse")
        // Forty entries, more than fit on one screen.
        for (i in 10..29) { File(top, "dir$i").mkdirs(); File(top, "file$i.pdf").writeText("x") }
        val a = Robolectric.buildActivity(DocFilesActivity::class.java,
            Intent(app, DocFilesActivity::class.java).putExtra("path", top.path)).setup().get()
        waitFor { list(a).childCount > 0 }
        // Scrolls far past the end, so rows are bound to positions beyond the first screen.
        list(a).scrollBy(0, 100000)
        idle()
        val rows = (0 until list(a).childCount).map { list(a).getChildAt(it) }
        // Each visible row's only text must be the name at its own adapter position, so reused
        // rows show their own entry.
        rows.forEach { assertEquals(listOf(a.mDocsArray[list(a).getChildAdapterPosition(it)].name), shownTexts(it)) }
    }
}
