// Stand-in for the view properties that the removed Kotlin Android Extensions compiler plugin
// made from layout activity_docs: each is a findViewById on the activity.
package kotlinx.android.synthetic.main.activity_docs

import android.app.Activity
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import scanner.camera.document.R

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.items_recycler: RecyclerView get() = findViewById(R.id.items_recycler)
val Activity.ad_holder: ViewGroup get() = findViewById(R.id.ad_holder)
