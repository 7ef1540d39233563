package scanner.camera.document

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until the condition holds; AsyncTask work runs on real background threads.
 */
fun waitFor(seconds: Int = 20, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $seconds s")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Every text shown under the view, in layout order. */
fun shownTexts(view: View): List<String> {
    val texts = ArrayList<String>()
    if (view.visibility != View.VISIBLE) return texts
    if (view is TextView && view.text.isNotEmpty()) texts.add(view.text.toString())
    if (view is ViewGroup) for (i in 0 until view.childCount) texts.addAll(shownTexts(view.getChildAt(i)))
    return texts
}

/** FileProvider keeps its roots in a static cache, and every test has its own app folders: drop them. */
fun forgetFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Picks the toolbar's menu item as a user does (the menu is built in a posted runnable). */
fun clickMenu(a: Activity, id: Int) {
    idle()
    a.onOptionsItemSelected(a.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id))
    idle()
}
