/*
 * Builds, in code, a vertical column of two check boxes, each bound to one boolean in mSP under
 * its key; every tick is saved at once with apply(), and Up just finishes the screen.
 */
package scanner.camera.document

import android.os.Bundle
import android.widget.CheckBox
import android.widget.LinearLayout

/**
 * The PDF settings that generatePDFinHaru reads: page margin and page numbers, both on by default.
 */
class SettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(settingBox("page_margin", R.string.page_margin))
        layout.addView(settingBox("page_numbers", R.string.page_numbers))
        setContentView(layout)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun settingBox(key: String, label: Int): CheckBox {
        val box = CheckBox(this)
        box.setText(label)
        // A key never written reads as true, which is why both options start ticked.
        box.isChecked = mSP.getBoolean(key, true)
        box.setOnCheckedChangeListener { _, checked -> mSP.edit().putBoolean(key, checked).apply() }
        return box
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
