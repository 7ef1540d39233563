/*
 * Lets the user draw over an image file and write the result back over that same file. The path
 * arrives in the "file" intent extra, and init loads it into the FingerPaintImageView that the
 * undo and palette labels act on. Colors chosen in colorPicker pass through setPalateColor, which
 * keeps mStrokeColor, the palette icon tint and the view's stroke color in step. The done menu
 * item runs saveImage, which saves the view's bitmap as JPEG and finishes with RESULT_OK, while
 * the up button finishes without saving.
 */
package scanner.camera.document.activities

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.drawable.DrawableCompat

import com.flask.colorpicker.ColorPickerView
import com.flask.colorpicker.builder.ColorPickerDialogBuilder
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.io.File
import java.io.FileOutputStream

import scanner.camera.document.R
import scanner.camera.document.Utils

import tech.picnic.fingerpaintview.FingerPaintImageView

class ImagePaintActivity : AppCompatActivity() {

	/**
	 * Last color applied by setPalateColor. It only seeds the picker's initial color and starts at
	 * white before any choice.
	 */
	var mStrokeColor: Int = Color.WHITE

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_image_paint)
		init()
	}

	fun init() {
		setSupportActionBar(findViewById(R.id.toolbar))
		//for the back button
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		findViewById<TextView>(R.id.color_picker).setOnClickListener {
			colorPicker()
		}

		val mImageView = findViewById<FingerPaintImageView>(R.id.finger)
		// The extra is a plain file-system path, so a file scheme is prefixed to make a URI the
		// view can load.
		mImageView.setImageURI(Uri.parse("file://" + intent.getStringExtra("file")))

		findViewById<TextView>(R.id.undo).setOnClickListener {
			val imageView = findViewById<FingerPaintImageView>(R.id.finger)
			imageView.undo()
		}

	}

	/**
	 * Home consumes the event and closes without saving. Done saves, then still falls through to
	 * the superclass call after saveImage has called finish.
	 */
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when(item.itemId) {
			android.R.id.home -> {
				finish()
				return true
			}
			R.id.menu_done ->{
				saveImage()
			}

		}
		return super.onOptionsItemSelected(item)
	}

	override fun onCreateOptionsMenu(menu: Menu?): Boolean {
		menuInflater.inflate(R.menu.menu_add_text, menu)
		return super.onCreateOptionsMenu(menu)
	}


	/**
	 * The color-selected listener applies each tap at once, so a color tapped before pressing
	 * cancel stays applied. OK applies the final choice again.
	 */
	fun colorPicker() {
		ColorPickerDialogBuilder
			.with(this)
			.setTitle("Choose color")
			.initialColor(mStrokeColor)
			.wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
			.density(12)
			.setOnColorSelectedListener { selectedColor -> // Handle on color change
				setPalateColor(selectedColor)
			}
			.setPositiveButton(
				getString(R.string.ok)
			) { dialog, selectedColor, allColors -> // Handle color selection
				setPalateColor(selectedColor)
			}
			.setNegativeButton("cancel") { dialog, which -> }
			.build()
			.show()
	}

	fun saveImage() {
		val imageView = findViewById<FingerPaintImageView>(R.id.finger)
		// With no drawable there is nothing to save, so the activity stays open.
		val drawable = imageView.getDrawable() ?: return
		val bitmap = (drawable as BitmapDrawable).bitmap
		val options = BitmapFactory.Options()
		// Bounds-only decoding reads the stored width and height without allocating pixels. Here
		// they feed only the log line, for comparison with the saved bitmap's size.
		options.inJustDecodeBounds = true

		BitmapFactory.decodeFile(intent?.getStringExtra("file"), options)
		Utils.log("Original width - ${options.outWidth} height : ${options.outHeight}")
		val file = File(intent?.getStringExtra("file"))
		// This overwrites the source file at quality 100. The use block closes the stream even if
		// compress throws.
		FileOutputStream(file).use { fileOutStream ->
			bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, fileOutStream)
		}
		Utils.log("width - ${bitmap.width} height : ${bitmap.height}")
		Toast.makeText(this, "file saved", Toast.LENGTH_SHORT).show()
		setResult(Activity.RESULT_OK)
		finish()
	}

	/**
	 * Stores the color so the next picker opens on it. It then tints a fresh palette drawable as
	 * the label's top icon and sets the stroke color for new strokes.
	 */
	fun setPalateColor(color : Int) {
		val drawable = resources.getDrawable(R.drawable.baseline_palette_white_24)
		if (drawable != null) {
			DrawableCompat.setTint(drawable, color)
			mStrokeColor = color
			findViewById<TextView>(R.id.color_picker).setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null)
			findViewById<FingerPaintImageView>(R.id.finger).strokeColor = color
		}

	}

	private fun createAddTextDialog() {
		val context: Context = this
		val input = EditText(context)
		input.layoutParams = LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.MATCH_PARENT
		)
		val container = LinearLayout(context)
		container.addView(input)
		val lp = LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		)
		lp.setMargins(30, 0, 30, 0)
		input.layoutParams = lp

		input.setText("")

		val builder: AlertDialog.Builder = MaterialAlertDialogBuilder(context)
		builder.setTitle(R.string.add_text)
			.setCancelable(true)
			.setView(container)
			.setPositiveButton(
				getString(R.string.ok)
			) { dialog, id ->
				if (!TextUtils.isEmpty(input.text.toString().trim { it <= ' ' })) {
					addTextToImage(input.text.toString())
				}
			}
			.setNegativeButton(
				getString(R.string.cancel),
				null)
		val alertDialog = builder.create()
		val window = alertDialog.window!!
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
		input.requestFocus()
		alertDialog.show()
	}

	fun addTextToImage(text : String) {
	}
}
