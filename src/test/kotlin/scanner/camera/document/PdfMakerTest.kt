/*
 * Drives PDF creation under Robolectric from a document's pages, from the PDF maker with scanned
 * and gallery pages, and through the settings and result screens. Each generated file is read back
 * with PDFBox. pages() turns each page into its extracted text and, for each drawn image, a
 * "filter WxH at x,y" string. Tests compare these with strings that at() builds from the page size
 * in W and H. Helpers start activities, take the intents they start and feed results back with
 * receiveResult, and the maker's page order is checked in both mImagesForDoc and DBManager's
 * stored doc images.
 */
package scanner.camera.document

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import org.apache.pdfbox.contentstream.operator.Operator
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.cos.COSNumber
import org.apache.pdfbox.pdfparser.PDFStreamParser
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowToast
import scanner.camera.document.activities.AllDocumentActivity
import scanner.camera.document.activities.PdfResultActivity
import scanner.camera.document.model.DocItem
import java.io.File
import java.time.Duration

/** Document to PDF, PDF maker, PDF settings, PDF result screen. */
@RunWith(RobolectricTestRunner::class)
class PdfMakerTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * W and H are the page width and height in PDF points, which at() centres images in.
     */
    private val W = 595.276f
    private val H = 841.89f

    @Before
    fun forgetRoots() = forgetFileProviderRoots()

    /**
     * Writes a blank bitmap of the given size, as PNG when the name ends in "png" and as JPEG
     * otherwise, so the PDF shows FlateDecode or DCTDecode for it. The directory is created first
     * and defaults to the local "docs" folder.
     */
    private fun img(name: String, w: Int, h: Int, dir: File = app.getExternalFilesDir("docs")!!) = File(dir.apply { mkdirs() }, name).apply {
        outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(if (name.endsWith("png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 90, it) }
    }
    /**
     * Advances the main looper clock by s seconds, running delayed tasks such as a long-press
     * timeout or a later rebind.
     */
    private fun pass(s: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))
    private fun click(v: View) { v.performClick(); idle() }
    /**
     * Takes the next activity started for result from the shadow's queue, or null, so successive
     * calls see different intents.
     */
    private fun started(a: Activity) = shadowOf(a).nextStartedActivityForResult
    private fun dialogText() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()
    /**
     * Clicks entry i of the latest AlertDialog's list, as a user choosing an option.
     */
    private fun chooseItem(i: Int) { (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, i, 0); idle() }
    private fun rows(m: PDFMakerActivity) = m.mDocMakerView.findViewById<RecyclerView>(R.id.recycler_view)
    private fun row(m: PDFMakerActivity, i: Int, id: Int) = rows(m).findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(id)
    /**
     * Builds the expected entry for a centred image, where x and y are the margins left around it.
     * For example, a 300x200 JPEG gives x = (595.276 - 300) / 2 = 147.638, printed as 147.6.
     */
    private fun at(f: String, w: Float, h: Float) = "%s %.0fx%.0f at %.1f,%.1f".format(f, w, h, (W - w) / 2, (H - h) / 2)
    /**
     * Uses the package name as the FileProvider authority, matching the Uris the screens put in
     * their intents.
     */
    private fun uriOf(a: Activity, path: String) = FileProvider.getUriForFile(a, a.packageName, File(path))

    /** Per page: its text, and its images as "filter WxH at x,y" from the content stream. */
    private fun pages(path: String) = PDDocument.load(File(path)).use { doc ->
        doc.pages.mapIndexed { i, page ->
            val ops = ArrayList<Any>(); var cm = listOf<Float>(); val images = ArrayList<String>()
            // Operands are collected until an operator arrives. On "cm" they become the transform,
            // whose entries 0 and 3 are the drawn width and height and entries 4 and 5 the offset,
            // as long as there is no rotation or skew. On "Do", ops[0] names the image XObject,
            // reported with its filter and the last transform. Operands are cleared after every
            // operator, so each sees only its own.
            for (t in PDFStreamParser(page).apply { parse() }.tokens) if (t is Operator) {
                if (t.name == "cm") cm = ops.map { (it as COSNumber).floatValue() }
                if (t.name == "Do") images.add("%s %.0fx%.0f at %.1f,%.1f".format((page.resources.getXObject(ops[0] as COSName) as PDImageXObject)
                    .cosObject.getCOSName(COSName.FILTER).name, cm[0], cm[3], cm[4], cm[5]))
                ops.clear()
            } else ops.add(t)
            // PDFTextStripper numbers pages from 1, hence i + 1; the text is the page label when
            // page numbers are on.
            PDFTextStripper().apply { startPage = i + 1; endPage = i + 1 }.getText(doc).trim() to images
        }
    }

    private fun generate(m: PDFMakerActivity): String {
        // save_to_device exists only once the result views are shown, so waiting for it marks the
        // PDF as written; mCreatedFile then holds its path.
        click(m.findViewById(R.id.generate_pdf_new))
        waitFor { m.findViewById<View>(R.id.save_to_device) != null }
        return m.mCreatedFile!!
    }

    /**
     * Passes the page paths as the "files" extra, then waits until at least two rows are laid out,
     * or all of them when there are fewer.
     */
    private fun startMaker(vararg files: File) = Robolectric.buildActivity(PDFMakerActivity::class.java,
        Intent(app, PDFMakerActivity::class.java).putExtra("files", ArrayList(files.map { it.path }))).setup().get().also { m -> waitFor { rows(m).childCount >= minOf(2, files.size) } }

    /** Result screen: share, view; save through the picker to a Uri that can't be written, then to a file. */
    private fun shareViewSave(a: Activity, pdf: String) {
        // Share sends the PDF as application/pdf with a FileProvider Uri in EXTRA_STREAM, and view
        // opens the same Uri.
        click(a.findViewById(R.id.share_file))
        val share = started(a).intent
        assertEquals(listOf(Intent.ACTION_SEND, "application/pdf", uriOf(a, pdf)), listOf(share.action, share.type, share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)))
        click(a.findViewById(R.id.view_file))
        assertEquals(Intent.ACTION_VIEW to uriOf(a, pdf), started(a).intent.let { it.action to it.data })
        click(a.findViewById(R.id.save_to_device))
        val pick = started(a).intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT to "application/pdf", pick.action to pick.type)
        // A file Uri under a directory that doesn't exist can't be opened for writing, so the save
        // shows problem_pdf. The same picker intent is then answered again with a writable target,
        // which must end up with identical bytes.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File("/no/such/dir/x.pdf"))))
        waitFor { dialogText() == app.getString(R.string.problem_pdf) }
        val target = File(app.cacheDir, "saved.pdf")
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        waitFor { dialogText() == app.getString(R.string.pdf_save_done) }
        assertTrue(target.readBytes().contentEquals(File(pdf).readBytes()))
    }

    /**
     * A document's pages go through convert-to-PDF to the maker and are generated into a PDF that
     * is shared, viewed and saved. The saved PDF survives the maker, while one that was only
     * generated is deleted when its maker is destroyed.
     */
    @Test
    fun documentConvertedToPdfIsSharedViewedAndSaved() {
        img("p1.jpg", 300, 200); img("p2.png", 970, 500)
        NewDBManager(app).addDocument(DocItem().apply { mId = "d1"; name = "Doc"; mFiles = "p1.jpg|p2.png|"; mLastModified = 1 })
        val list = Robolectric.buildActivity(AllDocumentActivity::class.java).setup().get()
        val recycler = list.findViewById<RecyclerView>(R.id.items_recycler)
        waitFor { recycler.childCount == 1 && list.mDocArray.size == 1 }
        click(recycler.getChildAt(0).findViewById(R.id.options))
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.menu_convert_pdf))
        val toMaker = started(list).intent
        // The maker receives full paths in page order; only the names are compared.
        assertEquals(listOf("p1.jpg", "p2.png"), toMaker.getStringArrayListExtra("files")!!.map { File(it).name })

        val controller = Robolectric.buildActivity(PDFMakerActivity::class.java, toMaker).setup()
        val maker = controller.get()
        waitFor { rows(maker).childCount == 2 }
        val pdf = generate(maker)
        // Margin 110 and page labels by default; a small image keeps its size, a big one fits the margin box.
        assertEquals(listOf("1 / 2" to listOf(at("DCTDecode", 300f, 200f)), "2 / 2" to listOf(at("FlateDecode", 485f, 250f))), pages(pdf))
        shareViewSave(maker, pdf)
        // Saving records the PDF in DBManager's history under its path.
        assertEquals(listOf(pdf), DBManager(app).loadPdfHistory().map { it.path })

        // The saved PDF outlives its maker and opens from the next one's Saved PDFs tab; an unsaved one is removed.
        controller.pause().stop().destroy()
        val next = Robolectric.buildActivity(PDFMakerActivity::class.java, toMaker).setup()
        next.get().findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        waitFor { next.get().mHistoryView.childCount == 1 && rows(next.get()).childCount == 2 }
        click(next.get().mHistoryView.getChildAt(0).findViewById(R.id.open))
        // The history entry in the second maker opens the file saved from the first.
        assertEquals(uriOf(maker, pdf), started(next.get()).intent.data)
        assertTrue(File(pdf).exists())
        val unsaved = generate(next.get())
        next.pause().stop().destroy()
        assertEquals(listOf(true, false), listOf(File(pdf).exists(), File(unsaved).exists()))
    }

    /**
     * The maker opened from the list menu refuses to generate with no pages, and its Saved PDFs
     * tab opens, shares and deletes a history entry. A camera page and then a gallery page each
     * pass through the crop screen before the PDF is built with the newest page first.
     */
    @Test
    fun pdfMakerBuildsAPdfFromPagesAddedByScanAndGallery() {
        // The history entry points at a small JPEG under the name "Old.pdf"; only its name and Uri
        // are checked, not its content.
        val saved = img("old.jpg", 10, 10, app.getExternalFilesDir("files")!!).path
        DBManager(app).addPdfHistory(FileHistory(saved, "Old.pdf"))
        val list = Robolectric.buildActivity(AllDocumentActivity::class.java).setup().get()
        clickMenu(list, R.id.menu_pdf_maker)
        val maker = Robolectric.buildActivity(PDFMakerActivity::class.java, started(list).intent).setup().get()
        waitFor { rows(maker).adapter != null }
        click(maker.findViewById(R.id.generate_pdf_new))
        // With no pages, generating shows the no_files toast and produces nothing.
        assertEquals(app.getString(R.string.no_files), ShadowToast.getTextOfLatestToast())

        // Saved PDFs tab: the generate-PDF bar in place of the bottom buttons; name; open, share, delete.
        maker.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        assertEquals(View.VISIBLE, maker.findViewById<View>(R.id.generate_pdf_holder).visibility)
        val history = maker.mHistoryView
        waitFor { history.childCount == 1 }
        assertEquals("Old.pdf", history.getChildAt(0).findViewById<TextView>(R.id.fileName).text.toString())
        click(history.getChildAt(0).findViewById(R.id.open))
        assertEquals(Intent.ACTION_VIEW to uriOf(maker, saved), started(maker).intent.let { it.action to it.data })
        click(history.getChildAt(0).findViewById(R.id.share))
        assertEquals(uriOf(maker, saved), started(maker).intent.getParcelableExtra(Intent.EXTRA_STREAM))
        click(history.getChildAt(0).findViewById(R.id.delete_button))
        // Deleting removes both the row and the database record.
        waitFor { history.childCount == 0 && DBManager(app).loadPdfHistory().isEmpty() }
        maker.findViewById<TabLayout>(R.id.tabs).getTabAt(0)!!.select()

        // Scan: the camera writes to its EXTRA_OUTPUT, then the crop screen.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // A resolvable capture activity lets the camera intent be started; its package and name
        // are only labels.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        clickMenu(maker, R.id.menu_camera)
        val camera = started(maker).intent
        val shot = img("shot.jpg", 300, 200, app.cacheDir)
        // Writes the shot through the content Uri in EXTRA_OUTPUT, as a camera app would, before
        // reporting RESULT_OK.
        maker.contentResolver.openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!.use { it.write(shot.readBytes()) }
        shadowOf(maker).receiveResult(camera, Activity.RESULT_OK, null)
        cropAndAdd(maker, 3)
        // Gallery: the picker hands back a file Uri, then the crop screen.
        clickMenu(maker, R.id.menu_gallery)
        val pick = started(maker).intent
        shadowOf(maker).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(img("g.png", 200, 300, app.cacheDir))))
        cropAndAdd(maker, 6)
        waitFor { rows(maker).childCount == 2 }
        // Pages added through crop are stored in the database in the same order the maker holds
        // them.
        assertEquals(maker.mImagesForDoc, DBManager(app).loadDocImages())
        // The newest page comes first.
        assertEquals(listOf(at("DCTDecode", 200f, 300f), at("DCTDecode", 300f, 200f)), pages(generate(maker)).map { it.second[0] })
    }

    /** The crop screen gets the file and [continueScan]; its Done hands the file back. */
    private fun cropAndAdd(maker: PDFMakerActivity, continueScan: Int) {
        // The crop screen may start after a delay, so the wait keeps the first intent found.
        var crop: Intent? = null
        waitFor { started(maker)?.intent?.also { crop = it } != null }
        assertEquals("com.scanlibrary.ScanActivity" to continueScan, crop!!.component!!.className to crop!!.getIntExtra("continue_scan", 0))
        val file = crop!!.getStringExtra("file")!!
        assertTrue(File(file).length() > 0)
        // The result hands back the same file and sets continue_scan to -1.
        shadowOf(maker).receiveResult(crop, Activity.RESULT_OK, Intent().putExtra("file", file).putExtra("continue_scan", -1))
        idle()
    }

    /**
     * Unchecking the first two settings boxes, both on by default, gives the next PDF no page
     * label and no margin. The 1190x600 PNG then scales to the full width, 595x300, at x =
     * (595.276 - 595) / 2, printed as 0.1.
     */
    @Test
    fun settingsTurnOffMarginAndPageNumbersForTheNextPdf() {
        val maker = startMaker(img("s.png", 1190, 600))
        click(maker.findViewById(R.id.pdf_settings))
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, started(maker).intent).setup().get()
        // The settings screen's content root holds the boxes as its first child, in order.
        val boxes = settings.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        for (i in 0..1) (boxes.getChildAt(i) as CheckBox).apply { assertTrue(isChecked); performClick() }
        // The maker picks up the changed settings when it generates, as the check below shows.
        settings.finish()
        assertEquals(listOf("" to listOf(at("FlateDecode", 595f, 300f))), pages(generate(maker)))
    }

    @Test
    fun pdfResultScreenSharesViewsAndSavesItsPdf() {
        // A one-page blank PDF made with PDFBox in the app's "files" directory; the result screen
        // gets its path as the "path" extra.
        val pdf = File(app.getExternalFilesDir("files")!!.apply { mkdirs() }, "r.pdf")
        PDDocument().use { it.addPage(PDPage()); it.save(pdf) }
        shareViewSave(Robolectric.buildActivity(PdfResultActivity::class.java, Intent().putExtra("path", pdf.path)).setup().get(), pdf.path)
    }

    /** Long-presses row [from] and drags it one row down. */
    private fun dragDown(rv: RecyclerView, from: Int) {
        // Events go to the RecyclerView, so the touch point is the row's centre in the
        // RecyclerView's coordinates.
        val v = rv.findViewHolderForAdapterPosition(from)!!.itemView
        val t = SystemClock.uptimeMillis()
        val x = v.width / 2f; val y = v.top + v.height / 2f
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // Holding the pointer down for a second lets the long-press fire and start the drag.
        pass(1)
        // Four moves of 0.3 row heights each, then a release 1.2 row heights below, carry the row
        // just past its neighbour.
        for (k in 1..4) rv.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 10, MotionEvent.ACTION_MOVE, x, y + v.height * 0.3f * k, 0))
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y + v.height * 1.2f, 0))
        // Two more seconds let the drop and any delayed rebind run.
        pass(2)
    }

    /**
     * Page order is checked in mImagesForDoc and in the database after a drag, a move down, a move
     * up and a delete. Then a page's options share it as an image and as a one-page PDF, and crop
     * it again without changing the order.
     */
    @Test
    fun pageOrderAfterDragMovesAndRemovalIsKeptInTheDatabase() {
        val maker = startMaker(img("a.jpg", 30, 20), img("b.jpg", 30, 20), img("c.jpg", 30, 20))
        // Waits for the stored order, then requires the maker's in-memory list to match it.
        fun expect(vararg order: String) {
            waitFor { DBManager(app).loadDocImages().map { File(it).name } == order.toList() }
            assertEquals(order.toList(), maker.mImagesForDoc.map { File(it).name })
        }
        expect("a.jpg", "b.jpg", "c.jpg")
        dragDown(rows(maker), 0)
        expect("b.jpg", "a.jpg", "c.jpg")
        // Row 1 holds a.jpg after the drag, so moving it down gives b, c, a. Moving row 1 (now c)
        // up gives c, b, a, and deleting row 0 removes c.
        click(row(maker, 1, R.id.move_down))
        expect("b.jpg", "c.jpg", "a.jpg")
        click(row(maker, 1, R.id.move_up))
        expect("c.jpg", "b.jpg", "a.jpg")
        click(row(maker, 0, R.id.delete_button))
        expect("b.jpg", "a.jpg")
        pass(1) // the rows are rebound a second later

        // Per-page options: share image, share as PDF, crop again.
        val page = maker.mImagesForDoc[0]
        click(row(maker, 0, R.id.options_button)); chooseItem(0)
        assertEquals("image/*" to uriOf(maker, page), started(maker).intent.let { it.type to it.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) })
        click(row(maker, 0, R.id.options_button)); chooseItem(1)
        var single: Intent? = null
        waitFor { started(maker)?.intent?.also { single = it } != null }
        // The shared PDF's Uri ends in its file name under the "files" directory, and the PDF must
        // hold one page.
        assertEquals(1, pages(File(maker.getExternalFilesDir("files"), single!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.lastPathSegment!!).path).size)
        click(row(maker, 0, R.id.options_button)); chooseItem(2)
        val crop = started(maker).intent
        assertEquals(page, crop.getStringExtra("file"))
        // Returning the same file from crop leaves the page where it was.
        shadowOf(maker).receiveResult(crop, Activity.RESULT_OK, Intent().putExtra("file", page))
        expect("b.jpg", "a.jpg")
    }
}
