/*
 * Runs under Robolectric with the main looper driven by hand, so the splash's switch happens only
 * when the test moves the clock two seconds. The intent the splash started is then fed into a
 * second activity, chaining the two screens as a launch would. The test checks the list's adapter
 * contents and renders what it shows.
 */
package scanner.camera.document

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import scanner.camera.document.activities.AllDocumentActivity
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The start: the launcher splash opens the document list after 2 s; an empty list shows the one
 * placeholder item. Prints the texts shown and writes target/start.png of that screen.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun splashOpensTheDocumentListWithItsPlaceholder() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Checked before the clock moves, so the switch must be delayed rather than immediate.
        assertEquals(null, shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(AllDocumentActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        val list = Robolectric.buildActivity(AllDocumentActivity::class.java, next).setup().get()
        val recycler = list.findViewById<RecyclerView>(R.id.items_recycler)
        // The condition needs a laid-out first row whose attachment image already holds a
        // drawable, so the screenshot below shows that row filled in.
        waitFor { recycler.childCount > 0 && recycler.getChildAt(0).findViewById<ImageView>(R.id.attachment_item).drawable != null }
        val items = (recycler.adapter as AllDocumentActivity.DocAdapter).mFilesArray
        assertEquals(1, items.size)
        assertEquals(5, items[0].itemType)

        val root = list.window.decorView
        println("Shown: " + shownTexts(root))
        // Sized from the decor view, so the PNG matches the screen as laid out.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        FileOutputStream(File("target/start.png")).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
