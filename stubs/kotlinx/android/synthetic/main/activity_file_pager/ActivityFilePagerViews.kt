// Stand-in for the view properties that the removed Kotlin Android Extensions compiler plugin
// made from layout activity_file_pager: each is a findViewById on the activity.
package kotlinx.android.synthetic.main.activity_file_pager

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.viewpager2.widget.ViewPager2
import scanner.camera.document.R

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.items_pager: ViewPager2 get() = findViewById(R.id.items_pager)
val Activity.rotate_right: View get() = findViewById(R.id.rotate_right)
val Activity.crop: View get() = findViewById(R.id.crop)
val Activity.edit: View get() = findViewById(R.id.edit)
val Activity.free_crop: View get() = findViewById(R.id.free_crop)
val Activity.add_text: View get() = findViewById(R.id.add_text)
val Activity.paint: View get() = findViewById(R.id.paint)
val Activity.ad_holder: ViewGroup get() = findViewById(R.id.ad_holder)
