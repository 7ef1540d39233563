/*
 * Draws a known page into a JPEG and starts ScanActivity on it through an intent carrying the file
 * path and an optional continue_scan code. Each test then checks one stage: the corners found, the
 * scan that flips to the result page, the filters, rotation, and the result written back. Helpers
 * find views by id and read the bitmaps behind ImageViews. scan and finishWith keep the order the
 * screen needs, a scan before Done or Next, and every check after an action waits for its visible
 * effect.
 */
package scanner.camera.document

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.drawable.BitmapDrawable
import android.os.AsyncTask
import android.view.View
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ViewFlipper
import androidx.appcompat.widget.Toolbar
import com.scanlibrary.ScanActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch

/**
 * The crop screen: ScanActivity started as the app starts it, on a page the test draws.
 */
@RunWith(RobolectricTestRunner::class)
class CropScreenTest {

    // the page drawn on a 600 x 800 picture: top-left, top-right, bottom-left, bottom-right
    private val drawn = listOf(PointF(110f, 120f), PointF(470f, 90f), PointF(80f, 700f), PointF(530f, 730f))

    /** A light quadrilateral with a red mark near its top-left corner, on a dark background. */
    private fun drawPage(blank: Boolean = false): File {
        // Portrait 600 x 800, the size the coordinates in drawn are given for, so the expected
        // corners are known exactly.
        val bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // A dark background gives the light page a clear edge; the blank variant has only this, so
        // there is no page to find.
        canvas.drawColor(Color.rgb(40, 45, 50))
        if (!blank) {
            val path = Path().apply {
                moveTo(drawn[0].x, drawn[0].y); lineTo(drawn[1].x, drawn[1].y)
                // Traced top-left, top-right, bottom-right, bottom-left; since drawn is ordered
                // TL, TR, BL, BR, index 3 comes before 2 so the outline does not cross itself.
                lineTo(drawn[3].x, drawn[3].y); lineTo(drawn[2].x, drawn[2].y); close()
            }
            canvas.drawPath(path, Paint().apply { color = Color.rgb(235, 230, 220) })
            // The red mark spans x 150..270 and y 160..290, centred at (210, 225), the point the
            // rotation test tracks.
            canvas.drawRect(150f, 160f, 270f, 290f, Paint().apply { color = Color.rgb(200, 30, 30) })
        }
        val context = RuntimeEnvironment.getApplication()
        // The same path goes into the intent, and the Done tests decode this file again to read
        // the written crop.
        val file = File(context.getExternalFilesDir("docs"), "page.jpg")
        // Saved as JPEG at quality 95, so colours come back only approximately; the checks use
        // thresholds rather than exact values.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return file
    }

    private fun start(file: File, continueScan: Int? = null): ScanActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ScanActivity::class.java)
        intent.putExtra("file", file.absolutePath)
        // Added only when given, so the default start carries no continue_scan extra at all.
        if (continueScan != null) intent.putExtra("continue_scan", continueScan)
        val activity = Robolectric.buildActivity(ScanActivity::class.java, intent).setup().get()
        val frame = activity.findViewById<FrameLayout>(R.id.sourceFrame)
        // The source frame must be laid out, since corners are compared in the displayed bitmap's
        // coordinates.
        assertTrue(frame.width > 0 && frame.height > 0)
        // Returns only after the polygon view is visible, so each test begins on the corner screen
        // with corners placed.
        waitFor { polygon(activity).visibility == View.VISIBLE }
        return activity
    }

    private fun polygon(a: Activity) = a.findViewById<scanner.camera.document.view.PolygonView>(R.id.polygonView)
    private fun flipper(a: Activity) = a.findViewById<ViewFlipper>(R.id.flipper)
    /**
     * Throws if the image holds no BitmapDrawable; thumb below allows null because the thumbnails
     * are set only after a scan.
     */
    private fun shown(a: Activity, id: Int) = (a.findViewById<ImageView>(id).drawable as BitmapDrawable).bitmap

    private fun thumb(a: Activity) = (a.findViewById<ImageView>(R.id.grayMode).drawable as BitmapDrawable?)?.bitmap

    /** Scan, then wait for the filter thumbnails made from the scan. */
    private fun scan(a: Activity) {
        a.findViewById<View>(R.id.scanButton).performClick()
        // Flipper child 1 is the result page; a bitmap in the grayMode thumbnail shows the filter
        // previews exist as well.
        waitFor { flipper(a).displayedChild == 1 && thumb(a) != null }
    }

    private fun finishWith(a: Activity, button: Int): Intent {
        a.findViewById<View>(button).performClick()
        waitFor { a.isFinishing }
        // Both Done and Next must finish with RESULT_OK; the result intent carries the file path
        // and, for Next, the continue_scan code.
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        return shadowOf(a).resultIntent
    }

    @Test
    fun cornersFoundThenScanAndDoneWritesTheUprightCropOverTheSource() {
        val file = drawPage()
        val activity = start(file)
        // The displayed bitmap may be scaled from the 600-pixel-wide picture, so each drawn point
        // is multiplied by this factor and compared with a 4-pixel tolerance.
        val scale = shown(activity, R.id.sourceImageView).width / 600f
        val points = polygon(activity).getPoints()
        for (i in 0..3) {
            assertEquals(drawn[i].x * scale, points[i]!!.x, 4f)
            assertEquals(drawn[i].y * scale, points[i]!!.y, 4f)
        }
        scan(activity)

        val result = finishWith(activity, R.id.doneButton)
        assertEquals(file.absolutePath, result.getStringExtra("file"))
        val crop = BitmapFactory.decodeFile(file.absolutePath)
        // The drawn page is about 405 wide by 610 tall on average, a ratio near 1.5, so an upright
        // crop must be clearly taller than wide.
        assertTrue(crop.height > crop.width * 1.3)
        // light paper to the edges, the mark in the top-left
        for ((x, y) in listOf(0.1 to 0.9, 0.9 to 0.1, 0.9 to 0.9, 0.5 to 0.5))
            // Points near three corners and the centre must be light paper, which holds only if
            // the dark background was cut away.
            assertTrue(Color.red(crop.getPixel((x * crop.width).toInt(), (y * crop.height).toInt())) > 180)
        // Relative to the page, the mark's centre sits about 0.25 across and 0.17 down, so this
        // point falls inside it; a turned or mirrored crop would put paper here.
        val mark = crop.getPixel((0.22 * crop.width).toInt(), (0.17 * crop.height).toInt())
        assertTrue(Color.red(mark) > 150 && Color.green(mark) < 90)
    }

    @Test
    fun filtersChangeTheResult() {
        val file = drawPage()
        val activity = start(file)
        scan(activity)
        // Each filter must put a new bitmap object into the view; waiting on identity keeps the
        // old result from being read.
        fun filter(id: Int): Bitmap {
            val before = shown(activity, R.id.scannedImage)
            activity.findViewById<View>(id).performClick()
            waitFor { shown(activity, R.id.scannedImage) !== before }
            return shown(activity, R.id.scannedImage)
        }
        val scanned = shown(activity, R.id.scannedImage)
        val paper = scanned.getPixel(scanned.width / 2, scanned.height * 3 / 4)
        val bw = filter(R.id.BWMode)
        val colours = HashSet<Int>()
        for (y in 0 until bw.height step 3) for (x in 0 until bw.width step 3) colours.add(bw.getPixel(x, y))
        // With every third pixel sampled, pure black and pure white must be the only colours, and
        // both must occur.
        assertEquals(setOf(Color.BLACK, Color.WHITE), colours)
        val magic = filter(R.id.magicColor)
        // The paper is not pure white in the plain scan, but the magic colour filter turns the
        // same spot pure white.
        assertTrue(Color.red(paper) < 255 && magic.getPixel(magic.width / 2, magic.height * 3 / 4) == Color.WHITE)
        // Original must give back the very bitmap object first scanned.
        assertTrue(filter(R.id.original) === scanned)
        filter(R.id.grayMode)
        // Gray is chosen last, so the file Done writes must be the gray version.
        finishWith(activity, R.id.doneButton)
        val crop = BitmapFactory.decodeFile(file.absolutePath)
        for (y in 0 until crop.height step 5) for (x in 0 until crop.width step 5) {
            val c = crop.getPixel(x, y)
            // Every sampled pixel must have its three channels within 3 of each other, the slack
            // allowing for JPEG noise.
            assertTrue(Math.abs(Color.red(c) - Color.green(c)) <= 3 && Math.abs(Color.blue(c) - Color.green(c)) <= 3)
        }
    }

    /** Lets the work queued so far finish, without running what it hands to the screen. */
    private fun workDone() {
        val done = CountDownLatch(1)
        // AsyncTask's serial executor runs tasks in order, so the latch counts down only after the
        // work queued ahead has run; the main looper is not idled, so that work's results are not
        // yet posted to the views.
        AsyncTask.SERIAL_EXECUTOR.execute { done.countDown() }
        done.await()
    }

    @Test
    fun theShownResultStaysDrawableUntilAFilterOrARotationReplacesIt() {
        val activity = start(drawPage())
        scan(activity)
        val image = activity.findViewById<ImageView>(R.id.scannedImage)
        val rotate = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_rotate_right)
        val click = { id: Int -> { activity.findViewById<View>(id).performClick() } }
        // Rotate, black and white, gray, rotate: each step replaces the shown result in turn.
        for (step in listOf({ activity.onOptionsItemSelected(rotate) }, click(R.id.BWMode), click(R.id.grayMode), { activity.onOptionsItemSelected(rotate) })) {
            step()
            workDone()
            // a frame drawn before the new result is shown
            image.draw(Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)))
            // Then lets the result reach the view before the next step.
            idle()
        }
    }

    @Test
    fun aSecondTapOnDoneLeavesTheWrittenPage() {
        val file = drawPage()
        val activity = start(file)
        scan(activity)
        // The first tap starts the write; the second, made through finishWith, must leave what the
        // first wrote intact.
        activity.findViewById<View>(R.id.doneButton).performClick()
        finishWith(activity, R.id.doneButton)
        // Lets any work started by the second tap finish before the file is read.
        workDone()
        // The file must still decode to an image with a height.
        assertTrue(BitmapFactory.decodeFile(file.absolutePath).height > 0)
    }

    @Test
    fun rotateOnBothPagesBackToCornersAndNextReturnsTheContinueScanCode() {
        val file = drawPage()
        // Seven is only a marker: the test checks the same value comes back through Next.
        val activity = start(file, continueScan = 7)
        // With continue_scan given, the Next button must be visible.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.nextScanButton).visibility)
        val source = shown(activity, R.id.sourceImageView)
        clickMenu(activity, R.id.menu_rotate_left)
        // Rotation replaces the source bitmap, so a change of identity shows it has been applied.
        waitFor { shown(activity, R.id.sourceImageView) !== source }
        // After fullSelect, the scan must keep the whole rotated picture, as the 800 x 600 check
        // below shows.
        activity.findViewById<View>(R.id.fullSelect).performClick()
        scan(activity)
        // turned counter-clockwise: the mark at (210, 225) of the 600 x 800 page is now at (225, 390)
        var scanned = shown(activity, R.id.scannedImage)
        assertEquals(800 to 600, scanned.width to scanned.height)
        // Green below 90 at the rotated mark position means the red mark landed there.
        assertTrue(Color.green(scanned.getPixel(225, 390)) < 90)
        clickMenu(activity, R.id.menu_rotate_right)
        val thumbs = thumb(activity)
        // Both the result and the thumbnails must be rebuilt, so each is compared by identity with
        // its old object.
        waitFor { shown(activity, R.id.scannedImage) !== scanned && thumb(activity) !== thumbs }
        scanned = shown(activity, R.id.scannedImage)
        assertEquals(600 to 800, scanned.width to scanned.height)
        // Turning right undoes the left turn, so the mark is back at its drawn position.
        assertTrue(Color.green(scanned.getPixel(210, 225)) < 90)

        activity.onBackPressed()
        // Back from the result page must return to the corner page rather than close the screen.
        assertEquals(0, flipper(activity).displayedChild)
        scan(activity)
        val result = finishWith(activity, R.id.nextScanButton)
        assertEquals(7, result.getIntExtra("continue_scan", -1))
        val crop = BitmapFactory.decodeFile(result.getStringExtra("file"))
        // The rescan starts again from the left-turned source, so the file is landscape; the right
        // turn made before Back is not in it.
        assertEquals(800 to 600, crop.width to crop.height)
    }

    @Test
    fun cornerRules() {
        // A blank page gives the screen no page outline to find.
        val activity = start(drawPage(blank = true))
        val view = polygon(activity)
        // nothing found: the outline of the displayed bitmap
        val shownBitmap = shown(activity, R.id.sourceImageView)
        val w = shownBitmap.width.toFloat()
        val h = shownBitmap.height.toFloat()
        assertEquals(mapOf(0 to PointF(0f, 0f), 1 to PointF(w, 0f), 2 to PointF(0f, h), 3 to PointF(w, h)), view.getPoints())
        // The activity's getPoints lists all x values and then all y values, in key order 0..3.
        assertEquals(listOf(0f, w, 0f, w, 0f, 0f, h, h), activity.getPoints(shownBitmap).toList())

        // any four points sorted into top-left, top-right, bottom-left, bottom-right
        val ordered = view.getOrderedPoints(listOf(PointF(90f, 95f), PointF(5f, 10f), PointF(10f, 80f), PointF(100f, 0f)))
        // With y values 95, 10, 80 and 0, the two smallest, (100, 0) and (5, 10), form the top
        // pair, sorted by x to (5, 10) then (100, 0); the bottom pair becomes (10, 80) then (90,
        // 95).
        assertEquals(listOf(PointF(5f, 10f), PointF(100f, 0f), PointF(10f, 80f), PointF(90f, 95f)), (0..3).map { ordered[it] })
        assertTrue(view.isValidShape(ordered))
        // crossed, concave and three-cornered shapes are refused
        assertFalse(view.isValidShape(mapOf(0 to PointF(0f, 0f), 1 to PointF(100f, 0f), 2 to PointF(100f, 100f), 3 to PointF(0f, 100f))))
        // Bottom-right at (20, 20) passes all four ordering checks, but the turn test gives -6000
        // at that corner, a turn the wrong way.
        assertFalse(view.isValidShape(mapOf(0 to PointF(0f, 0f), 1 to PointF(100f, 0f), 2 to PointF(0f, 100f), 3 to PointF(20f, 20f))))
        // Only three entries, so the size check refuses it before any corner is read.
        assertFalse(view.isValidShape(mapOf(0 to PointF(0f, 0f), 1 to PointF(100f, 0f), 2 to PointF(0f, 100f))))

        // a finger drags the top-left corner
        val pad = activity.resources.getDimension(R.dimen.scanPadding)
        // Down at (0, 0) plus padding picks key 0, the nearest corner within twice the padding;
        // the move to 30 plus padding sets it to (30, 30) once padding is subtracted.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 30f, MotionEvent.ACTION_UP to 30f))
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x + pad, x + pad, 0))
        assertEquals(PointF(30f, 30f), view.getPoints()[0])
    }
}
