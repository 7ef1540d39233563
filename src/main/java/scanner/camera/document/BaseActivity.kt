/*
 * Serves as a shared base activity for document-scanner screens, handling permission requests,
 * image import and capture, image shrinking, PDF building, file viewing and sharing, error
 * dialogs, banner and interstitial ads, and a cross-promotion dialog. Picked or captured images
 * are copied into a caller-given directory by getPickedImage, saveFileFromUri and
 * getTakePictureIntent. Resizer then shrinks large images in place, and generatePDFinHaru lays out
 * one image per A4 page before viewFile, shareFile or writePdfToFile pass the PDF on. Banners flow
 * from setAdHolder through loadAd to loadAdmob, and an AdMob failure falls through to MoPub. Daily
 * counters, click times and promo data all live in mSP, which onCreate must assign before any ad,
 * counter or PDF call runs, while mDestroyed decides whether the showError overloads may display a
 * dialog.
 */
package scanner.camera.document

import android.Manifest
import android.app.Dialog
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.mopub.common.MoPub
import com.mopub.common.SdkConfiguration
import com.mopub.common.SdkInitializationListener
import com.mopub.common.logging.MoPubLog
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubInterstitial
import com.mopub.mobileads.MoPubView
import id.zelory.compressor.Compressor
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.URLConnection
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.UUID
import org.libharu.PdfDocument
import org.libharu.PdfPage

open class BaseActivity : AppCompatActivity() {

    /**
     * Request codes for startActivityForResult and for permission requests. Every value in this
     * block differs from every other, so one result callback can tell each flow apart by its code
     * alone.
     */
    val ACTIVITY_CAMERA_CLICK = 2
    val ACTIVITY_CREATE_DOCUMENT = 4
    val ACTIVITY_SCAN_CROP = 5
    val ACTIVITY_SCAN_GALLERY_PICK = 6
    val ACTIVITY_SECOND_CROP = 7
    val ACTIVITY_PAINT = 12
    val ACTIVITY_DS_EDITOR = 11
    val ACTIVITY_VIEW_FOLDER = 13
    val ACTIVITY_VIEW_DOCUMENT = 14
    val ACTIVITY_VIEW_FILES = 15
    val ACTIVITY_PDF_GEN = 16
    val PERMISSION_CAM_SCAN = 101
    val PERMISSION_CAM = 102
    val PERMISSION_READ_EXTERNAL = 105
    val ACTIVITY_EDIT_ADVANCED = 9
    val ACTIVITY_ADD_TEXT = 10
    val ACTIVITY_FILE_SHARE = 8
    val PERMISSION_WRITE_EXTERNAL = 103
    val ACTIVITY_SCAN_CLICK = 3
    val ACTIVITY_PICK_IMAGE = 1


    /**
     * The lateinit ad views are created lazily by the load methods. Lifecycle callbacks check
     * isInitialized before touching them, because any of them may never have been created, and
     * reading an unassigned lateinit property throws.
     */
    lateinit var mAdHolder: ViewGroup
    lateinit var mFBAdView: com.facebook.ads.AdView
    lateinit var mInHouseAd: View
    lateinit var mAdmobAdView: com.google.android.gms.ads.AdView
    /**
     * Holds ad counters, click times, recorded banner heights and promo data. Every write below
     * uses commit, so a value is on disk before the call returns.
     */
    lateinit var mSP: SharedPreferences
    lateinit var mAdmobInter: InterstitialAd
    /**
     * Set true by the AdMob interstitial listener when an ad loads and false when loading fails.
     * showInterstitialBase checks this flag before it asks mAdmobInter whether it is loaded.
     */
    var mAdMobInterstitialLoaded = false
    lateinit var mMoPubInter: MoPubInterstitial
    var mMoPubInterstitialLoaded = false
    /**
     * Becomes true once markAdTime records that an interstitial was shown.
     */
    var mAdShown = false
    /**
     * True from onPause until the next onResume, and again after onDestroy. Every showError
     * overload skips showing its dialog while this is true.
     */
    var mDestroyed = false
    lateinit var mMoPubView: MoPubView
    var mForceRedirect = false
    /**
     * Raised by onConfigurationChanged so that the banner reload which follows is not counted as a
     * new AdMob show in the daily tally.
     */
    var mConfigChange = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Preferences are opened before super.onCreate, so mSP is already usable by any code that
        // runs inside the superclass call.
        mSP = getSharedPreferences(Utils.PREFS_FILE_NAME, MODE_PRIVATE)
        super.onCreate(savedInstanceState)
    }

    override fun onPause() {
        // Marks the activity as out of the foreground so that dialogs are held back, and pauses
        // the AdMob banner only if one was ever created.
        mDestroyed = true
        if (::mAdmobAdView.isInitialized) mAdmobAdView.pause()
        super.onPause()
    }

    override fun onResume() {
        mDestroyed = false
        if (::mAdmobAdView.isInitialized) mAdmobAdView.resume()
        super.onResume()
    }

    override fun onDestroy() {
        // Each banner view is destroyed only if it exists, because a lateinit view that was never
        // assigned would throw here.
        mDestroyed = true
        if (::mAdmobAdView.isInitialized) mAdmobAdView.destroy()
        if (::mFBAdView.isInitialized) mFBAdView.destroy()
        if (::mMoPubView.isInitialized) mMoPubView.destroy()
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration){
        // A banner is rebuilt only if one already exists, because adSize depends on the current
        // width and orientation. The flag set just above keeps that reload out of the daily count.
        mConfigChange = true
        if (::mAdmobAdView.isInitialized) loadAdmob()
        super.onConfigurationChanged(newConfig)
    }


    /**
     * Returns true when CAMERA was not granted and a request was just issued, so the caller must
     * wait for onRequestPermissionsResult with requestCode. Returns false when the permission is
     * already granted and the caller can go ahead at once.
     */
    fun requestCameraPermission(requestCode: Int): Boolean {
        var request = false
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), requestCode)
            request = true
        }

        return request
    }

    /**
     * Follows the same contract as requestCameraPermission but for WRITE_EXTERNAL_STORAGE: true
     * means a request is now pending under requestCode.
     */
    fun requestWritePermission(requestCode: Int): Boolean {
        var request = false
        val p = Manifest.permission.WRITE_EXTERNAL_STORAGE
        if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(p), requestCode)
            request = true
        }
        return request
    }

    /**
     * Follows the same contract for READ_EXTERNAL_STORAGE: it returns false only when the
     * permission is already held.
     */
    fun requestFileReadPermission(requestCode: Int): Boolean {
        val p = Manifest.permission.READ_EXTERNAL_STORAGE
        var request = false
        if (ContextCompat.checkSelfPermission(this@BaseActivity, p) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this@BaseActivity, arrayOf(p), requestCode)
            request = true
        }
        return request
    }

    /**
     * Opens a content picker for images that allows several choices. With more than one choice the
     * results arrive in clipData, otherwise in data, and getPickedImage handles both shapes.
     */
    fun pickImage(requestCode: Int) {
        val intent = Intent()
        intent.action = Intent.ACTION_GET_CONTENT
        intent.type = "image/*"
        intent.putExtra(
            Intent.EXTRA_ALLOW_MULTIPLE,
            true
        )
        startActivityForResult(intent, requestCode)
    }

    /**
     * Copies each picked image into scannedFiles and returns the copies that pass the extension
     * check. The result is an empty list when data is null or when nothing passes.
     */
    fun getPickedImage(data: Intent?, scannedFiles: File): ArrayList<File> {
        val list = ArrayList<File>()
        if (data != null && data.clipData != null) {
            for (i in 0 until if (data.clipData != null) data.clipData!!.itemCount else 0) {
                // A clip item without a uri throws NullPointerException, which ends the whole
                // loop.
                val imageUri = data.clipData?.getItemAt(i)?.uri ?: throw NullPointerException()


                val file = saveFileFromUri(imageUri, scannedFiles)
                if(file!=null) {
                    val name = file.name
                    // Only names ending in jpg, jpeg, png, bmp, heic or gif, in any letter case,
                    // are kept; for example "scan.PNG" is kept while "doc.pdf" is deleted. A
                    // separate invalid-file dialog is shown for each rejected file.
                    if (!TextUtils.isEmpty(name) && (
                                name.endsWith("jpg", true) ||
                                        name.endsWith("jpeg", true) ||
                                        name.endsWith("png", true) ||
                                        name.endsWith("bmp", true) ||
                                        name.endsWith("heic", true) ||
                                        name.endsWith("gif", true)
                                )
                    ) {
                        list.add(file)
                    } else {
                        file.delete()
                        showError(getString(R.string.invalid_file), null)
                    }
                }
            }
        } else if (data != null && data.data != null) {
            // In the single-pick branch the same test runs, but the copy is added below only if it
            // still exists. A rejected copy has already been deleted, so it drops out of the list.
            val file = saveFileFromUri(data.data!!, scannedFiles)
            if (file != null && file.exists()) {
                val name = file.name
                if (!TextUtils.isEmpty(name) && (
                            name.endsWith("jpg", true) ||
                                    name.endsWith("jpeg", true) ||
                                    name.endsWith("png", true) ||
                                    name.endsWith("bmp", true) ||
                                    name.endsWith("heic", true) ||
                                    name.endsWith("gif", true)
                            )
                ) {

                } else {
                    file!!.delete()
                    showError(getString(R.string.invalid_file), null)
                }
            }

            if (file != null && file.exists()) list.add(file)

        }
        return list
    }

    /**
     * Copies the content behind uri into directory under a fresh unique name and returns that
     * file. An IOException during the copy makes it return null instead.
     */
    fun saveFileFromUri(uri: Uri?, directory: File): File? {
        var outputFile: File? = null
        try {
            var name = ""
            try {
                // File(...).name keeps only the last path part of the display name, so
                // "a/b/scan.png" becomes "scan.png". Any exception leaves the name empty.
                name = File(queryName(contentResolver, uri)).name
            } catch (e: Exception) {
            }

            var fileName: String? = ""
            // A random UUID prefix keeps repeated picks of the same name from overwriting each
            // other. For example "scan.png" becomes "<uuid>_scan.png", and an empty name becomes
            // "<uuid>.jpeg".
            if (TextUtils.isEmpty(name)) fileName =
                UUID.randomUUID().toString() + ".jpeg" else fileName =
                UUID.randomUUID().toString() + "_" + name

            outputFile = File(directory, fileName)
            // On the unlikely clash, a second UUID is prepended to the already prefixed name.
            if (outputFile.exists()) {
                outputFile = File(directory, UUID.randomUUID().toString() + fileName)
            }
            // Copies in 500-byte chunks until read returns 0 or -1, so a zero-length source yields
            // an empty file. Only IOException is caught here, so a null uri or null stream throws
            // NullPointerException to the caller.
            contentResolver.openInputStream(uri!!)!!.use { inputStream ->
                FileOutputStream(outputFile).use { fos ->
                    val buffer = ByteArray(500)
                    var len = inputStream.read(buffer, 0, buffer.size)
                    if (len > 0) {
                        do {
                            fos.write(buffer, 0, len)
                            len = inputStream.read(buffer, 0, buffer.size)
                        } while (len > 0)
                    }
                }
            }

            // The logged size is bytes divided by 1000 in integer math, so 2,500,000 bytes shows
            // as 2500 Kb.
            Utils.log("save fileName success : ${outputFile.absolutePath} fileName size : ${outputFile.length() / 1000} Kb")
        } catch (e: IOException) {
            outputFile = null
            Utils.log("save file problem : " + e.message)
            e.printStackTrace()
        }

        return outputFile
    }


    /**
     * Builds an image capture intent that asks the camera app to write into a new temp file under
     * scannedFiles, using a FileProvider uri whose authority is the package name. If the file
     * cannot be created, the intent is still returned, just without EXTRA_OUTPUT.
     */
    fun getTakePictureIntent(scannedFiles: File): Intent {
        Utils.log("getTakePictureIntent")
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        try {

            val file = createImageFile(scannedFiles)
            Utils.log("path : " + file.absolutePath)
            takePictureIntent.putExtra(
                MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(this, packageName, file)
            )
        } catch (ex: IOException) {
            Utils.log("exception : " + ex.message)
        }

        return takePictureIntent
    }

    /**
     * Reads DISPLAY_NAME from the first row of the provider's cursor, printing and swallowing any
     * exception.
     */
    fun queryName(resolver: ContentResolver, uri: Uri?): String {
        var name: String = ""
        try {
            val returnCursor = resolver.query(uri!!, null, null, null, null)!!
            if (returnCursor.columnCount > 0 && returnCursor.count > 0) {
                val nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (nameIndex != -1) {
                    if (returnCursor.moveToFirst()) {
                        name = returnCursor.getString(nameIndex)
                    }
                }
            }
            returnCursor.close()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // An empty or missing display name falls back to "<uuid>.jpeg", so the returned name is
        // never empty.
        return if (TextUtils.isEmpty(name)) UUID.randomUUID().toString() + ".jpeg" else name
    }

    /**
     * Makes an empty .jpg in scannedFiles named IMG_, then the timestamp, an underscore and the
     * random digits that createTempFile inserts before the suffix. It throws IOException when the
     * directory cannot take the file.
     */
    @Throws(IOException::class)
    private fun createImageFile(scannedFiles: File): File {
        Utils.log("createImageFile")
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "IMG_" + timeStamp + "_"
        val image = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",  /* suffix */
            scannedFiles /* directory */
        )


        // Records the absolute path in mClickedFile, which is the only place this class keeps the
        // path once the method returns.
        mClickedFile = image.absolutePath
        Utils.log("clicked file " + mClickedFile)
        return image
    }



    /**
     * Holds the absolute path of the last file made by createImageFile, and is empty before the
     * first call.
     */
    var mClickedFile = ""
    var mAttachedFile = ""

    /**
     * Stores the container that every banner is added to, then starts the banner chain. It must
     * run before any banner callback fires, since those callbacks all write into mAdHolder.
     */
    fun setAdHolder(holder: ViewGroup) {
        mAdHolder = holder
        loadAd()
    }

    /**
     * Sizes the in-house banner to the height loadAdmob recorded for the current orientation, or
     * 50 dp when none was recorded. mInHouseAd must already have been set by loadDummyAd, or the
     * lateinit read throws.
     */
    open fun setInhouseBannerHeight() {
        val height: Int
        height = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mSP.getInt("banner_height_portrait", 50)
        } else {
            mSP.getInt("banner_height_landscape", 50)
        }
        val lp = mInHouseAd.layoutParams
        // A view inflated without a parent has no layoutParams, and in that case the height is
        // left alone.
        if (lp != null) {
            lp.height = convertDpToPixel(height.toFloat(), this)
            mInHouseAd.layoutParams = lp
        }
    }

    fun removeAds() {
        if (::mAdHolder.isInitialized) mAdHolder.removeAllViews()
    }

    /**
     * Records the first-launch time once, then decides whether to request an AdMob banner or
     * report failure to mBannerListener.
     */
    internal fun loadAd() {

        if (!mSP.contains("first_launch")) {
            mSP.edit().putLong("first_launch", System.currentTimeMillis()).commit()
        }

        val time = mSP.getLong("lastClick", 0)
        // AdMob is requested only when the last ad click is more than 30 minutes old, that is 30 ×
        // 60 × 1000 = 1,800,000 ms. A missing lastClick reads as 0, so a user who never clicked
        // always passes this check.
        if (System.currentTimeMillis() - time > 30 * 60 * 1000) {
            //safe to click on admob
            val admobCount = getAdmobShowCount()

            // The daily show count comes from getAdmobShowCount, so the first call on a new day
            // resets it to 0 and passes.
            if (admobCount < Constants.ADMOB_DAILY_LIMIT) {
                Utils.log("loading admob in safe count, today count : $admobCount safe range : 100")
                loadAdmob()
            } else {
                onBannerFailed()
            }
        } else {
            Utils.log("admob clicked recently")
            onBannerFailed()
        }


    }


    /**
     * Returns today's AdMob banner show count, keyed by day of year. For example, with a stored
     * day of 40, a count of 7 and today being 41, it writes day 41 with count 0 and returns 0; on
     * day 40 it returns 7.
     */
    fun getAdmobShowCount(): Int {
        val day = mSP.getInt("day", -1)
        val today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        var admobCount = 0

        if (today != day) {
            mSP.edit().putInt("day", today).commit()
            mSP.edit().putInt("adcount", 0).commit() // new day, restart the count
        } else {
            admobCount = mSP.getInt("adcount", 0)
        }

        return admobCount

    }

    /**
     * Adds one AdMob show and returns the new total. With stored day 40 and count 7, calling it on
     * day 40 gives 8, while calling it on day 41 writes day 41 with count 1.
     */
    fun incrementAdmobCount(): Int {
        val day = mSP.getInt("day", -1)
        val today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        var admobCount = 1

        if (today != day) {
            mSP.edit().putInt("day", today).commit()
            mSP.edit().putInt("adcount", admobCount).commit() // new day, restart the count
        } else {
            admobCount = mSP.getInt("adcount", 0) + 1
            mSP.edit().putInt("adcount", admobCount).commit()
        }

        return admobCount

    }

    /**
     * Works like getAdmobShowCount but uses the separate fb_day and fb_adcount keys, so the two
     * networks are counted independently.
     */
    fun getFBShowCount(): Int {
        val day = mSP.getInt("fb_day", -1)
        val today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        var fbCount = 0

        if (today != day) {
            mSP.edit().putInt("fb_day", today).commit()
            mSP.edit().putInt("fb_adcount", 0).commit() // new day, restart the count
        } else {
            fbCount = mSP.getInt("fb_adcount", 0)
        }

        return fbCount

    }

    /**
     * Works like incrementAdmobCount on the fb_ keys. Only the Facebook banner's load callback
     * calls it.
     */
    private fun incrementFBCount(): Int {
        val day = mSP.getInt("fb_day", -1)
        val today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        var fbCount = 1

        if (today != day) {
            mSP.edit().putInt("fb_day", today).commit()
            mSP.edit().putInt("fb_adcount", fbCount).commit() // new day, restart the count
        } else {
            fbCount = mSP.getInt("fb_adcount", 0) + 1
            mSP.edit().putInt("fb_adcount", fbCount)
                .commit()
        }

        return fbCount

    }


    /**
     * Replaces any earlier AdMob banner with a fresh adaptive one. On load it swaps the banner
     * into mAdHolder and counts the show; on failure it falls through to MoPub; and a click or
     * open stamps lastClick, which blocks loadAd from requesting AdMob for the next 30 minutes.
     */
    internal fun loadAdmob() {
        Utils.log("loading admob")
        // The old view is destroyed before its reference is overwritten, so a banner replaced
        // after rotation does not keep running.
        if (::mAdmobAdView.isInitialized) mAdmobAdView.destroy()
        mAdmobAdView = com.google.android.gms.ads.AdView(this@BaseActivity)
        val adRequest = AdRequest.Builder().build()
        mAdmobAdView.adUnitId = Constants.ADMOB_BANNER_ID
        val adSize = this.adSize
        mAdmobAdView.adSize = adSize

        // Only the first height seen for each orientation is stored. setInhouseBannerHeight reads
        // it back as dp, since AdSize heights are in dp.
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (!mSP.contains("banner_height_portrait"))
                mSP.edit().putInt("banner_height_portrait", adSize.height).commit()
        } else {
            if (!mSP.contains("banner_height_landscape"))
                mSP.edit().putInt("banner_height_landscape", adSize.height).commit()
        }


        mAdmobAdView.loadAd(adRequest)
        mAdmobAdView.adListener = object : AdListener() {

            override fun onAdLoaded() {
                Utils.log("Admob loaded...")

                mAdHolder.removeAllViews()
                mAdHolder.setBackgroundColor(resources.getColor(R.color.admob_ad_bg))
                mAdHolder.addView(mAdmobAdView)
                // A reload triggered by onConfigurationChanged clears the flag instead of
                // counting, so rotating the screen does not add to the daily tally.
                if(mConfigChange) mConfigChange = false else incrementAdmobCount()
                onBannerLoaded()
                super.onAdLoaded()
            }

            override fun onAdFailedToLoad(i: Int) {
                Utils.log("Admob ad failed : $i")
                //go for mopub
                if (MoPub.isSdkInitialized()) {
                    // MoPub's SDK must be initialized before a banner can load;
                    // initMopubAndRequest(0) makes initSdkListener call loadMopub once
                    // initialization finishes.
                    loadMopub()
                } else {
                    initMopubAndRequest(0)
                }
                super.onAdFailedToLoad(i)
            }

            override fun onAdClicked() {
                Utils.log("Admob clicked")
                // Stamping lastClick on click and on open is what loadAd compares against its
                // 30-minute window.
                mSP.edit().putLong("lastClick", System.currentTimeMillis()).commit()
                super.onAdClicked()
            }

            override fun onAdOpened() {
                Utils.log("Admob opened")
                mSP.edit().putLong("lastClick", System.currentTimeMillis()).commit()
                super.onAdOpened()
            }
        }
    }

    /**
     * This listener is optional; onBannerFailed and onBannerLoaded do nothing until it has been
     * assigned.
     */
    lateinit var mBannerListener: BannerFailListener

    /**
     * Clears the holder and notifies the listener. It is called when loadAd skips AdMob, so
     * mAdHolder must already be set through setAdHolder.
     */
    fun onBannerFailed() {
        if (::mBannerListener.isInitialized) {
            mAdHolder.removeAllViews()
            mBannerListener.onBannerFailed()
        }
    }

    /**
     * Is called only after an AdMob banner has been placed; MoPub and Facebook loads do not call
     * it.
     */
    fun onBannerLoaded() {
        if (::mBannerListener.isInitialized) {
            mBannerListener.onBannerLoaded()
        }
    }

    /**
     * Computed on each read, because the adaptive banner's height depends on the current width and
     * orientation.
     */
    val adSize: AdSize
        get() {
            // Determine the screen width (less decorations) to use for the ad width.
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)

            val density = outMetrics.density

            // Converts the width from pixels to dp, so 1080 px at density 2.75 gives 392 dp, which
            // is the width the anchored adaptive size expects.
            var adWidth = (outMetrics.widthPixels / density).toInt()

            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }


    /**
     * Requests a fixed 50-dp Facebook banner. On error it falls through to MoPub in the same way
     * loadAdmob does, and on load it counts the show and swaps the banner into the holder.
     */
    internal fun loadFacebook() {
        Utils.log("loading FB banner...")
        mFBAdView = com.facebook.ads.AdView(this, Constants.FACEBOOK_BANNER_ID, com.facebook.ads.AdSize.BANNER_HEIGHT_50)
        mFBAdView.setAdListener(object : com.facebook.ads.AdListener {
            override fun onError(ad: Ad, adError: AdError) {
                Utils.log("FaceBook ad failed... requesting MoPub")
                //go for mopub
                if (MoPub.isSdkInitialized()) {
                    loadMopub()
                } else {
                    initMopubAndRequest(0)
                }
            }

            override fun onAdLoaded(ad: Ad) {
                Utils.log("FaceBook loaded...")
                incrementFBCount()

                mAdHolder.removeAllViews()
                mAdHolder.setBackgroundColor(resources.getColor(R.color.fb_ad_bg))
                mAdHolder.addView(mFBAdView)

            }

            override fun onAdClicked(ad: Ad) {
            }

            override fun onLoggingImpression(ad: Ad) {
            }
        })
        mFBAdView.loadAd()
    }

    /**
     * Replaces any earlier MoPub banner. MoPub is the last step of the chain, so a failure simply
     * empties the holder and no banner is left.
     */
    internal fun loadMopub() {
        if (::mMoPubView.isInitialized) mMoPubView.destroy()
        mMoPubView = MoPubView(this)
        mMoPubView.setAdUnitId(Constants.MOPUB_BANNER_ID)
        mMoPubView.setBannerAdListener(object : MoPubView.BannerAdListener {
            override fun onBannerLoaded(banner: MoPubView) {

                Utils.log("MoPub loaded")

                mAdHolder.removeAllViews()
                mAdHolder.setBackgroundColor(resources.getColor(R.color.mopub_ad_bg))
                mAdHolder.addView(mMoPubView)
            }

            override fun onBannerFailed(banner: MoPubView, errorCode: MoPubErrorCode) {
                Utils.log("mopub banner failed : " + errorCode.toString() + " int code : " + errorCode.intCode)
                 mAdHolder.removeAllViews()
            }

            override fun onBannerClicked(banner: MoPubView) {

            }

            override fun onBannerExpanded(banner: MoPubView) {

            }

            override fun onBannerCollapsed(banner: MoPubView) {

            }
        })
        mMoPubView.loadAd()
    }

    /**
     * Opens the promoted store listing, and only prints the exception when no app can handle the
     * view intent.
     */
    private fun launchInHouseAd() {
        val browse =
            Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.gs.stickit"))
        try {
            startActivity(browse)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }


    /**
     * Reports the banner outcome. onBannerLoaded comes only after an AdMob success, while
     * onBannerFailed comes when loadAd declines AdMob, after the holder has been emptied.
     */
    interface BannerFailListener {
        fun onBannerFailed()
        fun onBannerLoaded()
    }

    /**
     * Receives the request code passed through Resizer, the source file and the resized file.
     */
    interface ResizeListener {
        fun onResizeComplete(requestCode: Int, srcFile: File, outputFile: File?)
    }



    /**
     * Shrinks one image off the UI thread behind a progress dialog. onPreExecute shows the dialog,
     * doInBackground resizes the first argument, and onPostExecute reports to mResizeListener
     * before dismissing the dialog; mRequestCode and mResizeListener must be set before execute.
     */
    inner class Resizer : AsyncTask<File, Void, Int>() {
        lateinit var mSrcFile: File
        var mFinalFile: File? = null
        lateinit var mProgressDialog: ProgressDialog
        var mResizeListener: ResizeListener? = null
        var mRequestCode = 0


        override fun onPreExecute() {

            mProgressDialog = ProgressDialog(this@BaseActivity)
            mProgressDialog.setMessage(this@BaseActivity.getString(R.string.please_wait))
            mProgressDialog.show()

            super.onPreExecute()
        }

        override fun doInBackground(vararg files: File?): Int? {
            // Only the first file passed to execute is used, and a null argument throws.
            mSrcFile = files[0]!!
            mFinalFile = resizeImage(mSrcFile)
            return 0
        }

        override fun onPostExecute(integer: Int?) {
            if (mResizeListener != null) mResizeListener!!.onResizeComplete(
                mRequestCode,
                mSrcFile,
                mFinalFile
            )
            mProgressDialog.dismiss()
            super.onPostExecute(integer)
        }

        /**
         * Files over 1,500,000 bytes are compressed by Compressor into a JPEG no larger than 3000
         * by 3000, and the result is copied over the source. Smaller or missing files are left
         * untouched. It always returns srcFile, so the path the caller sees never changes, and on
         * any compression error the original bytes stay in place.
         */
        fun resizeImage(srcFile: File): File {
            var outputFile: File? = null
            if (srcFile.exists()) {
                //not resize very small images
                val fileSize = srcFile.length()
                Utils.log(srcFile.absolutePath + " file size " + srcFile.length())
                if (fileSize > 1_500_000) {
                    val imgOptions = BitmapFactory.Options()

                    // A bounds-only decode reads the width and height for the log without
                    // allocating pixel memory.
                    imgOptions.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(srcFile.absolutePath, imgOptions)

                    Utils.log("Initial size : Height : ${imgOptions.outHeight} Width: ${imgOptions.outWidth} Size : ${Utils.getFileSize(srcFile.length())}")

                    var format = Bitmap.CompressFormat.JPEG
                    try {


                        outputFile = Compressor(this@BaseActivity).setMaxHeight(3000).setMaxWidth(3000).setCompressFormat(format).compressToFile(srcFile)

                        val gOptions = BitmapFactory.Options()
                        gOptions.inJustDecodeBounds = true
                        BitmapFactory.decodeFile(outputFile.absolutePath, gOptions)
                        Utils.log("AfterResize size : Height : ${gOptions.outHeight} Width: ${gOptions.outWidth} Size : ${Utils.getFileSize(outputFile.length())}")

                        Utils.log(srcFile.name + " compressed size " + outputFile.length())
                        // Copying the compressed output over the source keeps the caller's path
                        // valid, and deleting the temporary output avoids leaving two copies of
                        // the image.
                        moveFile(outputFile, srcFile)
                    } catch (e: Exception) {
                        Utils.log(srcFile.name + " error compressing file : " + e.message)
                        e.printStackTrace()
                    }

                } else Utils.log("not compressing the file")
            }
            return srcFile
        }

        /**
         * Replaces newPath's contents with those of src via Utils.copyFile, then deletes src. When
         * src is absent it does nothing.
         */
        @Throws(IOException::class)
        fun moveFile(src: File, newPath: File) {
            if (src.exists()) {
                if (newPath.exists()) newPath.delete()
                Utils.copyFile(src.absolutePath, newPath.absolutePath)
                src.delete()
            }
        }
    }

    /**
     * AdMob takes precedence over MoPub. When the AdMob flag is set, MoPub is not tried even if
     * the AdMob ad reports that it is not ready. Returns true only when a show call was made.
     */
    fun showInterstitialBase(): Boolean {
        var shown = false
        if (mAdMobInterstitialLoaded) {
            if (mAdmobInter.isLoaded) {
                mAdmobInter.show()
                shown = true

                //setting ad show time...
                markAdTime()
            }
        } else if (mMoPubInterstitialLoaded) {
            if (mMoPubInter.isReady) {
                mMoPubInter.show()
                shown = true
                markAdTime()
            }
        }
        return shown
    }

    /**
     * Counts interstitial shows per day. If the stored last_ad_shown falls on day 100, ad_count is
     * 3 and today is 101, it writes 1; on day 100 it writes 4. When nothing is stored, the default
     * is now, so the first show counts as the same day and 0 becomes 1.
     */
    fun markAdTime() {

        //marking when ad is shown .. for next ad schedule
        val lastShown = mSP.getLong("last_ad_shown", System.currentTimeMillis())

        val adCount = mSP.getInt("ad_count", 0)

        val today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        val lastCal = Calendar.getInstance()
        lastCal.timeInMillis = lastShown
        if (lastCal.get(Calendar.DAY_OF_YEAR) != today) {
            mSP.edit().putInt("ad_count", 1).commit()
        } else {
            mSP.edit().putInt("ad_count", adCount + 1).commit()
        }

        mSP.edit().putLong("last_ad_shown", System.currentTimeMillis()).commit()
        mAdShown = true
    }

    /**
     * mMoPubInter must already be assigned before this runs. Only a successful load changes state
     * here, by raising mMoPubInterstitialLoaded.
     */
    private fun loadMoPubInterstitialBase() {
        Utils.log("loading MoPub interstitial...")
        mMoPubInter.setInterstitialAdListener(object : MoPubInterstitial.InterstitialAdListener {
            override fun onInterstitialLoaded(interstitial: MoPubInterstitial) {
                mMoPubInterstitialLoaded = true
                Utils.log("mopub Inter loaded")

            }

            override fun onInterstitialFailed(interstitial: MoPubInterstitial, errorCode: MoPubErrorCode) {
                Utils.log("mopub mAdmobInter failed " + errorCode.toString() + " - " + errorCode.intCode)
            }

            override fun onInterstitialShown(interstitial: MoPubInterstitial) {
            }

            override fun onInterstitialClicked(interstitial: MoPubInterstitial) {
            }

            override fun onInterstitialDismissed(interstitial: MoPubInterstitial) {
            }


        })
        mMoPubInter.load()
    }

    /**
     * Shares the banner's daily AdMob counter, and only reads it, so interstitial loads stop once
     * banners have reached Constants.ADMOB_DAILY_LIMIT.
     */
    fun loadInterstitialBase() {

        val admobCount = getAdmobShowCount()

        if (admobCount < Constants.ADMOB_DAILY_LIMIT) {
            loadAdmobInterstitialBase()
            Utils.log("Started interstitial request....")
        } else {
            Utils.log("Not loading interstitial. Limit reached or IAP : $admobCount")
        }

    }

    /**
     * Returns false when no AdMob interstitial was ever created, and otherwise reports the ad's
     * own loaded state.
     */
    fun isInterstitialLoaded(): Boolean {
        if (::mAdmobInter.isInitialized) {
            if (mAdmobInter.isLoaded) return true
        }
        return false
    }

    /**
     * Reports whether an AdMob interstitial request is still in flight, and returns false when
     * none was made.
     */
    fun isInterLoading(): Boolean {
        if (::mAdmobInter.isInitialized) {
            if (mAdmobInter.isLoading) return true
        }
        return false
    }

    /**
     * Creates a new InterstitialAd on each call, replacing the earlier one. Its listener keeps
     * mAdMobInterstitialLoaded in step, and a click stamps lastClick, which also pauses banner
     * loads for 30 minutes.
     */
    internal fun loadAdmobInterstitialBase() {
        //***** ADMOB
        mAdmobInter = InterstitialAd(this)
        mAdmobInter.adUnitId = Constants.ADMOB_INTERSTITIAL_ID
        val adRequest = AdRequest.Builder().build()

        mAdmobInter.adListener = object : AdListener() {

            override fun onAdClosed() {
                super.onAdClosed()
            }

            override fun onAdFailedToLoad(i: Int) {
                Utils.log("admob Inter failed ")
                MoPub.isSdkInitialized()
                mAdMobInterstitialLoaded = false
                super.onAdFailedToLoad(i)
            }

            override fun onAdLoaded() {
                Utils.log("admob Inter loaded ")
                mAdMobInterstitialLoaded = true
                super.onAdLoaded()
            }

            override fun onAdClicked() {
                Utils.log("admob Inter onAdClicked ")
                mSP.edit().putLong("lastClick", System.currentTimeMillis()).commit()
                super.onAdClicked()
            }

            override fun onAdOpened() {
                Utils.log("admob Inter onAdOpened ")
                super.onAdOpened()
            }
        }

        mAdmobInter.loadAd(adRequest)

    }

    fun loadDummyAd(): View {

        // Inflating without a parent leaves layoutParams null until the view is added to a
        // container, which is why setInhouseBannerHeight checks for null.
        mInHouseAd = layoutInflater.inflate(R.layout.dummy_banner_ad, null)
        mInHouseAd.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                launchInHouseAd()
            }

        })
        return mInHouseAd

    }



    /**
     * Scales by densityDpi / 160 and truncates the result. For example, 50 dp at 440 dpi gives
     * 137.5, which becomes 137 px.
     */
    fun convertDpToPixel(dp: Float, context: Context): Int {
        val resources = context.resources
        val metrics = resources.displayMetrics
        val px = dp * (metrics.densityDpi / 160f)
        return px.toInt()
    }


    /**
     * Opens the file at pdfFile through a FileProvider uri with a read grant, using the type the
     * provider reports. If no viewer app exists, it shows a toast instead.
     */
    fun viewFile(pdfFile: String?) {
        val pdfIntent = Intent(Intent.ACTION_VIEW)

        val path = FileProvider.getUriForFile(this, packageName, File(pdfFile))

        pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        pdfIntent.setDataAndType(path, contentResolver.getType(path))

        try {
            startActivityForResult(pdfIntent, ACTIVITY_VIEW_FILES)
            Utils.log("view fileName intent")
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                this, "PDF viewer app not found!",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Copies the PDF at pdfFile into the document uri opened for writing. It returns true only
     * when the path is non-empty, the file exists and the copy finishes without an exception.
     */
    fun writePdfToFile(pdfFile: String?, data: Uri?): Boolean {
        var success = false

        if (!TextUtils.isEmpty(pdfFile) && File(pdfFile).exists()) {
            try {
                contentResolver.openFileDescriptor(data!!, "w").use { pfd ->
                    FileOutputStream(pfd?.fileDescriptor).use { fileOutputStream ->
                        FileInputStream(File(pdfFile)).use { inStream ->


                            Utils.log("Writing to uri : " + data.toString())

                            val buffer = ByteArray(500)
                            var len = inStream.read(buffer, 0, buffer.size)
                            if (len > 0) {
                                do {
                                    fileOutputStream.write(buffer, 0, len)
                                    len = inStream.read(buffer, 0, buffer.size)
                                } while (len > 0)
                            }
                        }
                    }
                }
                success = true

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return success
    }


    /**
     * Sends the file at pdfPath with the given MIME type, using a granted FileProvider uri on API
     * 19 and above and a plain file uri below that.
     */
    fun shareFile(pdfPath: String?, mimeType: String) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = mimeType

        var pdfURI: Uri? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            pdfURI = FileProvider.getUriForFile(this, packageName, File(pdfPath))
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            pdfURI = Uri.parse("file://$pdfPath")
        }


        shareIntent.putExtra(Intent.EXTRA_STREAM, pdfURI)
        try {
            startActivityForResult(
                shareIntent,
                ACTIVITY_FILE_SHARE
            )
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                this, "Could not launch email composer",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    //MOPUB
    var mMopubAdType = 0
    /**
     * Initializes the MoPub SDK and remembers adType for the init callback to read. An
     * ExceptionInInitializerError during startup is swallowed, and in that case no MoPub banner
     * follows.
     */
    internal fun initMopubAndRequest(adType: Int) {
        try {
            mMopubAdType = adType
            val builder: SdkConfiguration.Builder = SdkConfiguration.Builder(Constants.MOPUB_BANNER_ID)
            builder.withLogLevel(MoPubLog.LogLevel.NONE)
            builder.withLegitimateInterestAllowed(false)
            val config: SdkConfiguration = builder.build()
            MoPub.initializeSdk(this, config, initSdkListener())

        } catch (e: ExceptionInInitializerError) {
        }
    }

    private fun initSdkListener(): SdkInitializationListener {
        return object : SdkInitializationListener {
            override fun onInitializationFinished() {
                // Only type 0 triggers an action, a banner request; any other value finishes
                // initialization without loading an ad.
                when (mMopubAdType) {
                    0 -> {
                        //request banner
                        loadMopub()
                    }

                }
            }
        }
    }


    /**
     * A message dialog that is configured by setting its fields before show. Those fields are not
     * saved, so when the fragment manager recreates the dialog they return to their defaults,
     * mActivity is null and the base onCreateDialog is used instead.
     */
    class ErrorDialog : DialogFragment() {

        var mCancelable = true

        override fun onDismiss(dialog: DialogInterface) {
            if (mOnDismissListener != null) mOnDismissListener!!.onDismiss(dialog)
            super.onDismiss(dialog)
        }

        override fun onCancel(dialog: DialogInterface) {
            if (mOnCancelListener != null) mOnCancelListener!!.onCancel(dialog)
            super.onCancel(dialog)
        }

        /**
         * A weak reference lets the dialog build itself with the activity without keeping a
         * finished activity alive.
         */
        var mActivity: WeakReference<BaseActivity>? = null
        var mClickListener: DialogInterface.OnClickListener? = null
        var mMessage: String? = null
        var mTitle: String? = null
        var mPosText: String? = null
        var mNegText: String? = null
        /**
         * Setting this to -1 leaves the dialog without an icon.
         */
        var mIcon = android.R.drawable.ic_dialog_alert

        var mNegClickListener: DialogInterface.OnClickListener? = null
        var mOnCancelListener: DialogInterface.OnCancelListener? = null
        var mOnDismissListener: DialogInterface.OnDismissListener? = null
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            if (mActivity != null) {
                val activity = mActivity!!.get()

                return if (activity != null) {
                    // An empty positive label falls back to the platform's OK string, so the
                    // dialog always has at least one button.
                    if (TextUtils.isEmpty(mPosText)) {
                        mPosText = getString(android.R.string.ok)
                    }

                    val builder = MaterialAlertDialogBuilder(activity)
                    builder.setMessage(mMessage)
                        .setPositiveButton(mPosText, mClickListener)
                        .setCancelable(mCancelable)

                    if (mIcon != -1) builder.setIcon(mIcon)

                    if (!TextUtils.isEmpty(mTitle)) builder.setTitle(mTitle)
                    if (!TextUtils.isEmpty(mNegText)) builder.setNegativeButton(mNegText, mNegClickListener)

                    builder.create()
                } else {
                    super.onCreateDialog(savedInstanceState)
                }
            }
            return super.onCreateDialog(savedInstanceState)
        }


    }

    /**
     * Uses a cancelable dialog with only a message and a positive listener.
     */
    open fun showError(message: String?, listener: DialogInterface.OnClickListener?) {
        showError(message, listener, true)
    }

    /**
     * Fills in the message, listener and cancelable flag, and shows the dialog only while
     * mDestroyed is false, so a call made between onPause and onResume is dropped.
     */
    open fun showError(message: String?, listener: DialogInterface.OnClickListener?, cancel: Boolean) {
        val dialog = ErrorDialog()
        dialog.mMessage = message
        dialog.mActivity = WeakReference(this)
        dialog.mClickListener = listener
        dialog.mCancelable = cancel

        if (!mDestroyed) dialog.show(supportFragmentManager, "")

    }

    /**
     * Also forwards cancel and dismiss events to the given listeners through ErrorDialog's
     * onCancel and onDismiss.
     */
    open fun showError(
        message: String?,
        listener: DialogInterface.OnClickListener?,
        cancelListener: DialogInterface.OnCancelListener?,
        dismissListener: DialogInterface.OnDismissListener?,
        cancel: Boolean
    ) {
        val dialog = ErrorDialog()
        dialog.mCancelable = cancel
        dialog.mOnCancelListener = cancelListener
        dialog.mOnDismissListener = dismissListener
        dialog.mMessage = message
        dialog.mActivity = WeakReference(this)
        dialog.mClickListener = listener
        if (!mDestroyed) dialog.show(supportFragmentManager, "")

    }

    /**
     * Adds a custom positive label; the dialog stays cancelable because mCancelable keeps its
     * default of true.
     */
    open fun showError(message: String?, posText: String?, listener: DialogInterface.OnClickListener?) {
        val dialog = ErrorDialog()
        dialog.mMessage = message
        dialog.mPosText = posText
        dialog.mActivity = WeakReference(this)
        dialog.mClickListener = listener
        if (!mDestroyed) dialog.show(supportFragmentManager, "")

    }

    /**
     * Creates a two-button dialog with a title, which stays cancelable by default and shows the
     * alert icon.
     */
    open fun showError(

        title: String?, message: String?, posText: String?, posListener: DialogInterface.OnClickListener?,
        negText: String?, negListener: DialogInterface.OnClickListener?
    ) {
        val dialog = ErrorDialog()
        dialog.mMessage = message
        dialog.mTitle = title
        dialog.mActivity = WeakReference(this)
        dialog.mClickListener = posListener
        dialog.mPosText = posText
        dialog.mNegText = negText
        dialog.mNegClickListener = negListener
        if (!mDestroyed) dialog.show(supportFragmentManager, "")
    }

    /**
     * Works like the two-button form, but also sets cancelability and the icon, where -1 means no
     * icon.
     */
    open fun showError(
        title: String?, message: String?, posText: String?, posListener: DialogInterface.OnClickListener?,
        negText: String?, negListener: DialogInterface.OnClickListener?, cancel: Boolean, icon: Int
    ) {
        val dialog = ErrorDialog()
        dialog.mMessage = message
        dialog.mTitle = title
        dialog.mActivity = WeakReference(this)
        dialog.mClickListener = posListener
        dialog.mPosText = posText
        dialog.mNegText = negText
        dialog.mNegClickListener = negListener
        dialog.mCancelable = cancel
        dialog.mIcon = icon
        if (!mDestroyed) dialog.show(supportFragmentManager, "")
    }

    /**
     * Works like the two-button form with explicit cancelability and the default alert icon.
     */
    open fun showError(
        title: String?, message: String?, posText: String?, posListener: DialogInterface.OnClickListener?,
        negText: String?, negListener: DialogInterface.OnClickListener?, cancel: Boolean
    ) {
        val dialog = ErrorDialog()
        dialog.mMessage = message
        dialog.mTitle = title
        dialog.mActivity = WeakReference(this)
        dialog.mClickListener = posListener
        dialog.mPosText = posText
        dialog.mNegText = negText
        dialog.mNegClickListener = negListener
        dialog.mCancelable = cancel
        if (!mDestroyed) dialog.show(supportFragmentManager, "")
    }


    /**
     * Fetches remote promo data at most once every 12 hours, that is 43,200,000 ms since
     * lastfetch_info. It builds a POST request to Constants.TITLE_DATA_URL with the given
     * listeners and queues it on a new Volley queue; Volley runs the network call on its own
     * threads, so doInBackground returns as soon as the request is queued.
     */
    inner class RedirectInfoFetch : AsyncTask<Int, Int, Int>() {
        val activity get() = this@BaseActivity

        override fun doInBackground(vararg params: Int?): Int? {
            //if we did not fetch this info for last 12 hours. fetch
            val lastFetch = mSP.getLong("lastfetch_info", 0)
            if (System.currentTimeMillis() - lastFetch > 12 * 60 * 60 * 1000) {
                //fetch data

                val queue = Volley.newRequestQueue(this@BaseActivity)
                val url = Constants.TITLE_DATA_URL
                val myReq = RedirectInfoStringRequest(this, url, Request.Method.POST, url, RedirectInfoResponseListener<String>(this), RedirectInfoErrorListener)

                queue.add(myReq)
            }
            return 0
        }
    }



    ///*****PDF****/
    fun generatePDFinHaru(filesToConvert: ArrayList<String>, sp: SharedPreferences): String {
        // Builds one A4 portrait page for each image path, in list order, with optional page
        // labels and margins, and saves the result under the app's external "files" directory. An
        // empty list returns "" and writes nothing.
        Utils.log("generating pdf...")
        var pdfPath = ""
        if (filesToConvert.size > 0) {
            pdfPath = getExternalFilesDir("files")?.absolutePath + "/file_" + System.currentTimeMillis() + ".pdf"
            var margin = 110
            // The 110-point margin is a total; because images are centered, it comes to 55 points
            // on each side. Turning off page_margin lets images fill the page.
            if (!sp.getBoolean("page_margin", true)) margin = 0
            val pageCount = sp.getBoolean("page_numbers", true)
            val pdf = PdfDocument.createPdf()
            pdf?.apply {
                setCompressionMode(15)
                for (fileNumber in 0 until filesToConvert.size) {
                    val page = addPage()
                    page.setSize(PdfPage.Size.A4, PdfPage.Direction.PORTRAIT)
                    if(pageCount) {
                        page.setFontSize(15f)
                        page.beginText()
                        // For example, the second of five pages gets the label "2 / 5". PDF
                        // coordinates start at the bottom left, so the rectangle ending 10 points
                        // short of the label width from the right edge places the label near the
                        // bottom right corner.
                        val pageLabel = (fileNumber+1).toString()+" / "+filesToConvert.size
                        val pageLabelWidth = page.getTextWidth(pageLabel)
                        page.textRect(
                            page.width-pageLabelWidth-10, 30f,  page.width, 20f, pageLabel, PdfPage.TextAlign.LEFT
                        )
                        page.endText()
                    }
                    val img = filesToConvert[fileNumber]

                    val options = BitmapFactory.Options()
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(img, options)

                    var mime = getMimeType(img)
                    mime = if (TextUtils.isEmpty(mime)) "jpeg" else mime.toLowerCase()

                    // For an A4 page of about 595 by 842 points, these come to about 485 by 731
                    // points of usable area.
                    val w = (page.width.toInt() - margin)
                    val h = (page.height.toInt() - margin)
                    var w2 = 0
                    var h2 = 0
                    var origImage: Bitmap? = null
                    // An image that already fits is decoded in full and drawn at its own pixel
                    // size, measured in points.
                    if(options.outWidth<=w && options.outHeight<=h) {
                        origImage = BitmapFactory.decodeFile(img)
                        Utils.log("Bitmap within size for PDF.")
                        w2 = options.outWidth
                        h2 = options.outHeight
                    } else {
                        // The first scaled decode only measures the fitted size. For example, a
                        // 4000 by 3000 image fitted to 485 by 731 becomes 485 by 363, which is
                        // recorded in w2 and h2 before that bitmap is recycled.
                        Utils.log("Bitmap too big for PDF. Needs to be reiszed")
                        origImage = createScaledBitmap(img, w, h)
                        if(origImage!=null) {
                            w2 = origImage.width
                            h2 = origImage.height
                            // The second decode targets twice the box, giving 970 by 727 pixels in
                            // the same example. That bitmap is then drawn into 485 by 363 points,
                            // which doubles its pixel density.
                            origImage.recycle()
                            // decode at double resolution for better print quality
                            origImage = createScaledBitmap(img, w*2, h*2)
                        }
                    }

                    if (origImage != null) {
                        // createScaledBitmap recycles its decoded bitmap, and
                        // Bitmap.createScaledBitmap can return that same object when no scaling is
                        // needed, so a recycled result is decoded again in full.
                        if(origImage.isRecycled) origImage = BitmapFactory.decodeFile(img)
                        val stream = ByteArrayOutputStream()
                        Utils.log("mime : " + mime)
                        when {
                            // PNG sources are kept lossless, and anything else is written as JPEG
                            // at quality 100. The offset (page size − image size) / 2 centers the
                            // image, for example (595 − 485) / 2 = 55.
                            mime.contains("png") && origImage != null -> {
                                origImage.compress(Bitmap.CompressFormat.PNG, 100, stream)
                                val byteArray = stream.toByteArray()
                                page.drawPngImage(
                                    byteArray,
                                    (page.width-w2.toFloat())/2,
                                    (page.height-h2.toFloat())/2,
                                    w2.toFloat(),
                                    h2.toFloat()
                                )
                            }
                            origImage != null ->
                            {
                                origImage.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                                val byteArray = stream.toByteArray()
                                page.drawJpegImage(
                                    byteArray,
                                    (page.width-w2.toFloat())/2,
                                    (page.height-h2.toFloat())/2,
                                    w2.toFloat(),
                                    h2.toFloat()
                                )
                            }
                        }
                    } else {
                        Utils.log("Bitmap is null")
                    }
                }

                // The document is written to pdfPath and then closed, so the same pdf object
                // cannot be used after this block.
                saveToFile(pdfPath)
                close()
                Utils.log("pdf file -> $pdfPath")
            }
        }

        return pdfPath
    }
    //********PDF************

    //*****PDF*****
    private fun getMimeType(path: String): String {
        // Looks up a MIME type by file name, for example "scan.png" gives "image/png", and falls
        // back to MimeTypeMap on an exception. An unknown type yields "", which the PDF code
        // treats as jpeg.
        var type: String? = ""
        if (!TextUtils.isEmpty(path)) {
            try {
                type = URLConnection.getFileNameMap().getContentTypeFor(path)
            } catch (e: Exception) {
                e.printStackTrace()
                try {
                    val extension = path.substring(path.lastIndexOf('.') + 1, path.length)
                    type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                } catch (e2: Exception) {
                    e.printStackTrace()
                    type = ""
                }

            }

        } else type = ""
        return if (!TextUtils.isEmpty(type)) type!! else ""
    }

    /**
     * Create a bitmap from file and reduce it to specified size.
     */
    fun createScaledBitmap(pathOfInputImage: String, dstWidth: Int, dstHeight: Int): Bitmap? {
        // Decodes at a reduced sample size, then scales to fit inside dstWidth by dstHeight while
        // keeping the aspect ratio. For example, 4000 by 3000 into 485 by 731 gives a sample size
        // of max(8, 4) = 8, a 500 by 375 decode, and then 485 by 363. An IOException returns null.
        var inputStream: FileInputStream? = null
        try {
            Log.d("ImageEdit", " path: " + pathOfInputImage + "w: " + dstWidth + " h: " + dstHeight)
            inputStream = FileInputStream(pathOfInputImage)

            //Decode image size
            val o = BitmapFactory.Options()
            o.inJustDecodeBounds = true
            BitmapFactory.decodeStream(inputStream, null, o)
            inputStream.close()

            val width_tmp = o.outWidth
            val height_tmp = o.outHeight

            inputStream = FileInputStream(pathOfInputImage)

            //decode to the nearest power of 2
            val o2 = BitmapFactory.Options()
            // When the image is smaller than the target, integer division gives 0. BitmapFactory
            // treats any value of 1 or less as no subsampling, and rounds other values down to a
            // power of two.
            o2.inSampleSize = Math.max(width_tmp / dstWidth, height_tmp / dstHeight)

            val bitmap = BitmapFactory.decodeStream(inputStream, null, o2)!!
            inputStream.close()
            val m = Matrix()

            // Setup matrix for rotation
            m.postRotate(0f)

            //Resize to fit in the dstWidth or dstHeight
            val src = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
            val dst = RectF(0f, 0f, dstWidth.toFloat(), dstHeight.toFloat())
            // CENTER keeps the aspect ratio, so the scale is the smaller of the two width and
            // height ratios. v[0] and v[4] are the x and y scale factors read back from the
            // matrix.
            m.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER)

            val v = FloatArray(9)
            m.getValues(v)

            val scaleWidth = (bitmap.width * v[0]).toInt()
            val scaleHeight = (bitmap.height * v[4]).toInt()

            val result = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, true)
            if (!bitmap.isRecycled) bitmap.recycle()
            return result

        } catch (e: IOException) {
            return null

        }

    }

    //**********

    //*****Cross promo

    fun showPromo() {
        // Shows a promotion dialog built from stored preferences, but only when the promoted
        // package is not installed.
        var installed = false
        try {
            val packageName = mSP.getString("promo_package", "")
            if (!TextUtils.isEmpty(packageName)) {
                // getPackageInfo throws when the package is absent. That exception is caught below
                // and installed stays false, so a missing or empty promo_package also shows the
                // dialog.
                packageManager.getPackageInfo(packageName!!, PackageManager.GET_ACTIVITIES)
                installed = true
            }
        } catch (e: Exception) {
        }

        if (!installed) {
            val builder = MaterialAlertDialogBuilder(this)
            builder.setTitle(mSP.getString("title", ""))
            var dlg: AlertDialog? = null
            val inflater = layoutInflater
            val view = inflater.inflate(R.layout.cross_promo, null)
            view.findViewById<ImageView>(R.id.image).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val browse = Intent(
                        Intent.ACTION_VIEW, Uri.parse(mSP.getString("androidappurl", ""))
                    )
                    startActivity(browse)
                    // dlg is assigned only after builder.show returns, but the image can be tapped
                    // only once the dialog is visible, so dlg is set by the time this runs.
                    dlg?.dismiss()
                }

            })
            Utils.log("pic url ${mSP.getString("picurl", "")}")
            Glide.with(this).load(mSP.getString("picurl", "")).override(512).centerInside()
                .into(view.findViewById<ImageView>(R.id.image))
            builder.setView(view)
            builder.setPositiveButton(R.string.visit_app, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    val browse = Intent(
                        Intent.ACTION_VIEW, Uri.parse(mSP.getString("androidappurl", ""))
                    )
                    startActivity(browse)
                }
            })
            builder.setNegativeButton(R.string.close, null)

            // Turning off outside-touch dismissal means the dialog closes only through a button,
            // the back key or the image tap.
            dlg = builder.show()
            dlg?.setCanceledOnTouchOutside(false)

        } else {
            Utils.log("promo app installed")
        }
    }

    fun saveMultipleFiles() {

    }
}
