/*
 * Runs the document-to-PDF screen. Images from the camera or gallery are resized, usually cropped
 * in ScanActivity, copied into the app's "images" directory and put at the head of mImagesForDoc,
 * the ordered page list. That list feeds ImageAdapter on the first ViewPager page and is mirrored
 * to DBManager on background threads after each add, reorder or removal; the second page lists
 * saved PDFs. PDFMaker builds the PDF with generatePDFinHaru, keeps its path in mCreatedFile and
 * swaps in a result layout for sharing, viewing or copying it to a document the user picks. Slow
 * steps run in AsyncTasks that share mProgressDialog, and native and interstitial ads are loaded
 * and shown.
 */
package scanner.camera.document

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout
import com.scanlibrary.HelpActivity
import com.scanlibrary.ScanActivity
import document.pdf.maker.R

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLConnection
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Calendar
import java.util.Date
import java.util.UUID

class PDFMakerActivity : BaseActivity() {

    /**
     * Page 0 of the pager, inflated once in init and kept for the activity's life; methods look up
     * the page recycler and the empty-state "add" pane through it rather than through the activity
     * layout.
     */
    lateinit var mDocMakerView: View
    lateinit var mHistoryView: RecyclerView
    private var shortAnimationDuration: Int = 0
    /**
     * getItemViewType always returns ITEM_TYPE_VIEW and onCreateViewHolder ignores the type, so
     * every row of the page list is built as an ImageHolder.
     */
    var ITEM_TYPE_AD = 1
    var ITEM_TYPE_VIEW = 2
    var MAX_HISTORY = 2000
    /**
     * Position of the row whose options button was tapped last, taken from that button's tag; the
     * option actions read it only after the dialog choice and check it against the list size
     * first.
     */
    var mImageOptionPosition = 0

    /**
     * Created lazily on its first use in init. Drags are allowed in all four directions; the swipe
     * flags are 0, so rows cannot be swiped away.
     */
    private val itemTouchHelper by lazy {

        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END, 0) {
             // First source and latest target of the current drag gesture; -1 means no drag is in
             // progress, and clearView resets both.
             var dragFrom = -1
             var dragTo = -1

            override fun onMove(recyclerView: RecyclerView, source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                val fromPosition = source.adapterPosition
                val toPosition = target.adapterPosition

                // Only the first step of a gesture records the start. Example: dragging row 0 down
                // two places calls onMove(0,1) then onMove(1,2), which leaves dragFrom 0 and
                // dragTo 2.
                if (dragFrom == -1) {
                    dragFrom = fromPosition
                }
                dragTo = toPosition

                // The in-memory list is reordered on every step so the adapter stays consistent
                // with it; the database is written once, when the drag ends.
                mAdapter.moveItem(fromPosition, toPosition)
                mAdapter.notifyItemMoved(fromPosition, toPosition)
                return true
            }

            // Swipe directions are 0 in the constructor, so the helper reports no swipes here.
            override fun onSwiped(source: RecyclerView.ViewHolder, direction: Int) {

            }

            // When the drag ends, the new order is written to the database and the rows are
            // rebound, so their position tags and "n of m" labels follow the new order.
            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                // A drag that ends where it began, for example 1→2→1, leaves dragFrom equal to
                // dragTo and skips the database write and the full rebind.
                if (dragFrom != -1 && dragFrom != dragTo) {
                    updateDocImages()
                    mAdapter.notifyDataSetChanged()
                }
                dragFrom = -1
                dragTo = -1
            }
        }

        ItemTouchHelper(simpleItemTouchCallback)
    }

    lateinit var mDBManager: DBManager
    /**
     * Page image paths in document order, index 0 being the first page. ImageAdapter, the database
     * writes and both PDF builders read it; new pages are inserted at index 0.
     */
    var mImagesForDoc: ArrayList<String> = arrayListOf()
    /**
     * getCount returns 2, so only the first two titles are ever read by getPageTitle.
     */
    private val TAB_TITLES = arrayOf(R.string.tab_text_1, R.string.tab_text_2, R.string.tab_text_3)
    lateinit var mPagerAdapter: MyPagerAdapter
    lateinit var mAdapter: ImageAdapter
    /**
     * Shared by all tasks. Several of them replace it with a new dialog before showing it, so a
     * later dismiss() acts on whichever dialog was created last.
     */
    lateinit var mProgressDialog: ProgressDialog
    lateinit var mHandler: Handler
    lateinit var mScannedFilesDir: File
    lateinit var mFileToDelete: FileHistory
    lateinit var adLoader: AdLoader
    /**
     * Stays empty until PDFMaker stores the generated file's path. The back button, the native ad
     * listener, the result buttons, Exporter and onDestroy all test or read it.
     */
    var mCreatedFile: String? = ""
    /**
     * Native ads returned by adLoader. initPdfResult and the load listener show only the first.
     * The banner listener set in init empties the list when a banner loads.
     */
    private val mNativeAds = ArrayList<UnifiedNativeAd>()
    private lateinit var firebaseAnalytics: Analytics

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        firebaseAnalytics = Analytics.getInstance(this)
        setContentView(R.layout.activity_pdf_print)

        init()

        // Diagnostic output only: it lists the names in the external "files" directory through
        // Utils.log.
        Utils.log("external folder - ${getExternalFilesDir("files")?.absolutePath}")
        getExternalFilesDir("files")?.listFiles()?.forEach {
            Utils.log("file : ${it.name}")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_pdf_settings, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onBackPressed() {
        // The interstitial is offered only while no PDF has been made. Back then finishes as usual
        // either way.
        if (TextUtils.isEmpty(mCreatedFile)) {
            if (isInterstitialLoaded()) {
                showInterstitialBase()
            }
        }

        super.onBackPressed()
    }

    override fun onDestroy() {
        // The lookup is null-checked because it runs against whichever layout is current when the
        // activity is destroyed.
        if (findViewById<View>(R.id.native_ad_medium) != null) {
            findViewById<TemplateView>(R.id.native_ad_medium).destroyNativeAd()
        }
        // The generated PDF is a working copy that is removed when the activity goes away, unless
        // it was saved to the device: its history row in the Saved PDFs tab still opens it.
        if (!TextUtils.isEmpty(mCreatedFile) && mDBManager.loadPdfHistory().none { it.path == mCreatedFile }) {
            val tmp = File(mCreatedFile)
            if (tmp.exists()) {
                tmp.delete()
            }
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_camera -> {
                //getting camera permission
                if (!requestCameraPermission(PERMISSION_CAM_SCAN)) {
                    firebaseAnalytics.logEvent(EVENT_SCAN_CLICK, Bundle())
                    startActivityForResult(takePictureIntent, ACTIVITY_SCAN_CLICK)
                }
            }
            R.id.menu_settings -> {
                firebaseAnalytics.logEvent(EVENT_SETTINGS, Bundle())
                launchSettings()
            }
            R.id.menu_gallery -> {
                firebaseAnalytics.logEvent(EVENT_SCAN_GALLERY, Bundle())
                pickImage(ACTIVITY_SCAN_GALLERY_PICK)
            }
            R.id.menu_rateus -> {
                firebaseAnalytics.logEvent(EVENT_RATE, Bundle())
                launchPlayStore()
            }
            R.id.menu_help -> {
                firebaseAnalytics.logEvent(EVENT_HELP, Bundle())
                launchHelp()
            }
            R.id.menu_scan -> {
                // Offers camera or gallery in a dialog, the same two actions as the separate
                // camera and gallery menu items.
                showDocImportOptions()
            }
            R.id.menu_pdf_settings -> {
                launchSettings()
            }
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun init() {

        try {
            // Logging is switched on only if a package with this name is installed; when it is
            // not, the lookup throws and the exception is ignored.
            packageManager.getPackageInfo("dv.log", PackageManager.GET_ACTIVITIES)
            Utils.LOG_ENABLED = true
        } catch (e: Exception) {

        }

        mDBManager = DBManager(this)
        mHandler = Handler()
        // With no external storage the elvis operator throws here, so init stops before any later
        // step runs.
        mScannedFilesDir = getExternalFilesDir("docs") ?: throw NullPointerException()
        if (mScannedFilesDir == null) {
            mScannedFilesDir = File(filesDir, "share")
        }

        // The directory is created up front because createImageFile and getPickedImage write into
        // it.
        if (!mScannedFilesDir.exists()) {
            mScannedFilesDir.mkdirs()
        }

        shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)

        mAdapter = ImageAdapter()
        mProgressDialog = ProgressDialog(this)

        // Inflated without a parent because MyPagerAdapter attaches it to the pager itself in
        // instantiateItem.
        mDocMakerView = this.layoutInflater.inflate(R.layout.fragment_doc_images, null)
        mDocMakerView.findViewById<RelativeLayout>(R.id.add_somthing).setOnClickListener { pickImage(ACTIVITY_SCAN_GALLERY_PICK) }

        val recycler_view = mDocMakerView.findViewById<RecyclerView>(R.id.recycler_view)
        recycler_view.layoutManager = LinearLayoutManager(this)

        // The second page lists the saved PDFs.
        mHistoryView = RecyclerView(this)
        mHistoryView.layoutManager = LinearLayoutManager(this)
        mHistoryView.adapter = PdfHistoryAdapter(mDBManager.loadPdfHistory())

        findViewById<Button>(R.id.pdf_settings).setOnClickListener { launchSettings() }
        // A new PDFMaker is created on every click because an AsyncTask instance can be executed
        // only once.
        findViewById<Button>(R.id.generate_pdf_new).setOnClickListener { PDFMaker().execute() }

        mPagerAdapter = MyPagerAdapter()
        findViewById<ViewPager>(R.id.view_pager).adapter = mPagerAdapter
        findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Page 0 shows the import buttons and hides the generate bar, and every other page
                // does the reverse. The alpha animation and the visibility change run together, so
                // the hiding side becomes INVISIBLE at once.
                if (position == 0) {
                    findViewById<LinearLayout>(R.id.generate_pdf_holder).animate().alpha(0f)
                    findViewById<LinearLayout>(R.id.bottom_buttons).animate().alpha(1f)
                    findViewById<LinearLayout>(R.id.bottom_buttons).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.generate_pdf_holder).visibility = View.INVISIBLE
                } else {
                    findViewById<LinearLayout>(R.id.generate_pdf_holder).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.generate_pdf_holder).animate().alpha(1f)
                    findViewById<LinearLayout>(R.id.bottom_buttons).animate().alpha(0f)
                    findViewById<LinearLayout>(R.id.bottom_buttons).visibility = View.INVISIBLE
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        val tabs: View = findViewById(R.id.tabs)
        (tabs as TabLayout).setupWithViewPager(findViewById(R.id.view_pager))
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // Any launch carrying extras, such as the "files" list HistoryLoader reads, shows the up
        // arrow, and android.R.id.home then finishes the activity.
        if (intent != null && intent.extras != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        // attaching the touch helper to recycler view
        itemTouchHelper.attachToRecyclerView(recycler_view)

        // The page recycler gets its adapter only in HistoryLoader.onPostExecute, after the list
        // has been filled on the worker thread.
        HistoryLoader().execute()

        // When a banner loads, held native ads are dropped, so a later initPdfResult finds none to
        // show.
        mBannerListener = object : BannerFailListener {
            override fun onBannerLoaded() {
                if (mNativeAds.size > 0) {
                    mNativeAds.clear()
                    mAdapter.notifyDataSetChanged()
                }
            }

            override fun onBannerFailed() {

            }
        }

        setAdHolder(findViewById(R.id.ad_holder))
        // Starts the single native ad request; its result is shown only on the result screen.
        loadNativeAds()
    }

    fun initPdfResult() {
        // Replaces the whole layout. The pager, the tabs and the page list views are gone after
        // this, and the result buttons all act on mCreatedFile.
        setContentView(R.layout.activity_pdf_result)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar_result))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.generate_pdf)

        findViewById<Button>(R.id.share_file).setOnClickListener {
            shareFile(mCreatedFile, "application/pdf")
        }
        findViewById<Button>(R.id.view_file).setOnClickListener {
            viewFile(mCreatedFile)
        }
        findViewById<Button>(R.id.save_to_device).setOnClickListener {
            createFilePicker()
        }

        // If the ad arrives later, the loader's listener sets it instead, because mCreatedFile is
        // then non-empty and the view exists.
        if (mNativeAds.size > 0) {
            findViewById<TemplateView>(R.id.native_ad_medium).setNativeAd(mNativeAds[0])
        }
    }

    fun launchHelp() {
        startActivity(Intent(this, HelpActivity::class.java))
    }

    fun launchPlayStore() {
        // The store link is the string resource followed by this app's package name.
        val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.market_link) + packageName))
        startActivity(marketIntent)
    }

    fun launchSettings() {
        startActivity(Intent(this, SettingsActivity::class.java))
    }

    private fun loadNativeAds() {
        val list = Arrays.asList("9A077990E79F09EE800C94200347FD5D", "217425330DA911CFB7FDF5ED547790F2", "19EB5009923545EC54E180ABC0F810E5")
        val configuration = RequestConfiguration.Builder().setTestDeviceIds(list).build()
        MobileAds.setRequestConfiguration(configuration)

        var unitId = Constants.AD_UNIT_NATIVE
        // The last ad click time is stored by onAdClicked below, and 0 is used when no click has
        // been recorded.
        val lastClick = mSP.getLong("lastClick", 0)
        val pastLastClick = System.currentTimeMillis() - lastClick
        // The promo unit is chosen within 30 minutes (1,800,000 ms) of the last ad click or once
        // the daily count reaches the limit. Example: a click 10 minutes ago gives a gap of
        // 600,000 ms, so the promo unit is used. With no stored click the gap is the whole epoch
        // time, so the normal unit is used unless the limit applies.
        if (pastLastClick < 30 * 60 * 1000 || getAdmobShowCount() >= Constants.ADMOB_DAILY_LIMIT) {
            unitId = Constants.AD_UNIT_NATIVE_PROMO
            Utils.log("Using promo native ad")
        }
        Utils.log("Using ad unit - $unitId - gap-$pastLastClick")

        val builder = AdLoader.Builder(this, unitId)
        adLoader = builder.forUnifiedNativeAd(object : UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
            override fun onUnifiedNativeAdLoaded(unifiedNativeAd: UnifiedNativeAd) {
                Utils.log("native ad loaded")
                mNativeAds.add(unifiedNativeAd)

                // The ad goes straight into the result view only when a PDF exists and the result
                // layout is showing; otherwise initPdfResult picks it up from mNativeAds.
                if (!TextUtils.isEmpty(mCreatedFile) && findViewById<View>(R.id.native_ad_medium) != null) {
                    findViewById<TemplateView>(R.id.native_ad_medium).setNativeAd(mNativeAds[0])
                }
            }
        }).withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                Utils.log("The previous native ad failed to load. Attempting to load another. $errorCode")
                // The fallback view is added only once the loader has stopped loading, so a
                // failure while a request is still running adds nothing.
                if (!adLoader.isLoading) {
                    mAdHolder.addView(loadDummyAd())
                    setInhouseBannerHeight()
                }
            }

            override fun onAdClicked() {
                // commit() writes synchronously, so the next loadNativeAds call already sees this
                // click time.
                mSP.edit().putLong("lastClick", System.currentTimeMillis()).commit()
                super.onAdClicked()
            }
        }).build()

        // Requests exactly one ad, so mNativeAds normally holds at most one entry per launch.
        adLoader.loadAds(AdRequest.Builder().build(), 1)
    }

    private fun showDocImportOptions() {

        val options = arrayOfNulls<CharSequence>(2)
        options[0] = getString(R.string.doc_click)
        options[1] = getString(R.string.gallery_pick)

        val builder = MaterialAlertDialogBuilder(this)
        builder.setTitle(getString(R.string.document))

        // Choice 0 repeats the camera path of the camera menu item and choice 1 the gallery path.
        builder.setItems(options) { _, which ->
            when {
                which == 0 -> {
                    if (!requestCameraPermission(PERMISSION_CAM_SCAN)) {
                        firebaseAnalytics.logEvent(EVENT_SCAN_CLICK, Bundle())
                        startActivityForResult(takePictureIntent, ACTIVITY_SCAN_CLICK)
                    }
                }
                which == 1 -> {
                    firebaseAnalytics.logEvent(EVENT_SCAN_GALLERY, Bundle())
                    pickImage(ACTIVITY_SCAN_GALLERY_PICK)
                }
            }
        }
        builder.show()
    }

    fun showImageOptions() {
        val options = arrayOfNulls<CharSequence>(3)
        options[0] = getString(R.string.share_as_image)
        options[1] = getString(R.string.share_as_pdf)
        options[2] = getString(R.string.crop_document)

        val builder = MaterialAlertDialogBuilder(this)
        builder.setTitle(getString(R.string.options))

        // Each action works on mImageOptionPosition, which was set from the tapped row just before
        // this dialog opened.
        builder.setItems(options) { _, which ->
            when (which) {
                0 -> {
                    shareImageItem(mImageOptionPosition)
                }
                1 -> {
                    shareAsPdf(mImageOptionPosition)
                }
                2 -> {
                    secondaryCrop()
                }
            }
        }
        builder.show()
    }

    fun clearFiles() {
        // The adapter is refreshed at once, and the stored page rows are cleared on a separate
        // thread so the database call stays off the UI thread.
        mAdapter.notifyDataSetChanged()
        Thread(Runnable {
            mDBManager.clearDocItems()
        }).start()
    }

    /**
     * Builds names as "Pdf_" + date in ddMMMyy form + "_" + counter + ".pdf". Example: with count
     * 3 stored, the name ends in "_3.pdf" and 4 is saved for the next call. The counter starts at
     * 1 and never resets.
     */
    fun generateName(): String {
        val calender = Calendar.getInstance()
        val pdfNameFormat = SimpleDateFormat("ddMMMyy")
        val mPrefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE)
        val nameVal = mPrefs.getInt("count", 1)
        val tempName = "Pdf_" + pdfNameFormat.format(calender.time) + "_" + nameVal + ".pdf"
        // The counter is bumped even if the picker is later cancelled, so numbers can be skipped
        // but are not reused.
        mPrefs.edit().putInt("count", nameVal + 1).commit()
        return tempName
    }

    /**
     * Copies the generated PDF into the document chosen in the system picker. Exporter calls it on
     * a worker thread, and it returns true only when the whole copy ends without an exception.
     */
    fun writePdfToFile(uri: Uri?): Boolean {

        var success = false

        // With no generated file, or a file that has since been deleted, nothing is written and
        // false is returned.
        if (!TextUtils.isEmpty(mCreatedFile) && File(mCreatedFile).exists()) {


            try {

                if (uri == null) throw NullPointerException()

                // "w" opens the chosen document for writing, and each use block closes its stream
                // or descriptor even when the copy throws.
                contentResolver.openFileDescriptor(uri, "w").use { pfd ->
                    FileOutputStream(pfd?.fileDescriptor).use { fileOutputStream ->

                        val mCopyFrom = File(mCreatedFile)
                        FileInputStream(mCopyFrom).use { inputStream ->
                            Utils.log("Writing to uri : " + uri.toString())

                            // The copy runs in 500-byte chunks. Example: a 1,200-byte file is read
                            // as 500, 500 and 200 bytes, and the next read returns -1, which ends
                            // the loop. A file whose first read returns 0 or less writes nothing
                            // and still counts as success.
                            var count = 0
                            var buffer = 500
                            val b = ByteArray(buffer)
                            count = inputStream.read(b, 0, buffer)
                            if (count > 0) {
                                do {
                                    fileOutputStream.write(b, 0, count)
                                    count = inputStream.read(b, 0, buffer)
                                } while (count > 0)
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
     * Copies the image into the external "images" directory and returns the copy, or null with a
     * toast when the source is missing. Keeping private copies lets HistoryLoader prune that
     * directory against the page list.
     */
    fun addImageToDocList(strFile: String): File? {
        var tempFile: File? = null
        val file = File(strFile)
        if (file.exists()) {
            tempFile = File(getExternalFilesDir("images"), file.name)
            if (tempFile.exists()) {
                // A name clash gets a random UUID prefix, so an earlier page is never overwritten.
                // Example: a second "scan.jpg" becomes "<uuid>scan.jpg".
                tempFile = File(getExternalFilesDir("images"), UUID.randomUUID().toString() + file.name)
            }
            Utils.copyFile(file.absolutePath, tempFile.absolutePath)
        } else {
            Toast.makeText(this, "Failed to add!", Toast.LENGTH_SHORT).show()
        }

        return tempFile
    }

    /**
     * Routes every result: camera or single gallery image → Resizer → ScanActivity (crop) →
     * ACTIVITY_SCAN_CROP here → page added. Several gallery images go through MultiResizer
     * instead. A picked save location goes to Exporter.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        Utils.log("onActivityResult $requestCode")

        if (requestCode == ACTIVITY_SCAN_CLICK) {
            if (resultCode == Activity.RESULT_OK) {

                // mClickedFile is set by createImageFile when the camera intent is built, so it
                // names the file the camera was asked to fill.
                if (!TextUtils.isEmpty(mClickedFile)) {

                    val mFile = File(mClickedFile)
                    // An empty file means the camera wrote nothing, and that case is dropped
                    // without a message.
                    if (mFile.exists() && mFile.length() > 0) {
                        val resizer = Resizer()
                        resizer.mRequestCode = ACTIVITY_SCAN_CLICK
                        resizer.execute(File(mClickedFile))
                        // Each successful import starts loading an interstitial if none is loaded
                        // or loading, so one may be ready for the later prompts.
                        if (!isInterstitialLoaded() && !isInterLoading()) {
                            loadInterstitialBase()
                        }
                    }
                } else {
                    Toast.makeText(this, "Opps! Looks like there was an issue. Please try again", Toast.LENGTH_SHORT).show()
                }
            }
        } else if (requestCode == ACTIVITY_SCAN_GALLERY_PICK) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // Picked images are placed under mScannedFilesDir; a SecurityException while
                    // reading them is turned into a toast.
                    val files = getPickedImage(data, mScannedFilesDir)

                    if (files != null) {

                        if (!isInterstitialLoaded() && !isInterLoading()) {
                            loadInterstitialBase()
                        }

                        // One image goes through Resizer and then the crop screen. Several are
                        // resized and added at once by MultiResizer with no crop step.
                        if (files.size == 1) {
                            val resizer = Resizer()
                            resizer.mRequestCode = ACTIVITY_SCAN_GALLERY_PICK
                            resizer.execute(files[0])
                        } else if (files.size > 1) {
                            val resizer = MultiResizer()
                            resizer.mRequestCode = ACTIVITY_SCAN_GALLERY_PICK
                            resizer.mSource = files
                            resizer.execute()
                        }
                    }
                } catch (e: SecurityException) {
                    Toast.makeText(this, getString(R.string.problem_image), Toast.LENGTH_SHORT).show()
                }
            }
        } else if (requestCode == ACTIVITY_CREATE_DOCUMENT) {
            // Only a real document uri starts Exporter; a cancelled picker leaves the generated
            // file unchanged.
            if (resultCode == Activity.RESULT_OK && data != null && data.data != null) {
                val exporter = Exporter()
                exporter.docUri = data.data!!
                exporter.execute()
            }
        } else if (requestCode == ACTIVITY_SCAN_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                if (!isInterstitialLoaded() && !isInterLoading()) {
                    loadInterstitialBase()
                }

                if (data != null) {
                    // The crop screen returns the path in the "file" extra, and it is copied into
                    // "images" before being added as the newest page.
                    var mFile = File(data.getStringExtra("file"))
                    if (mFile.exists()) {

                        val finalFile = addImageToDocList(mFile.absolutePath)
                        if (finalFile != null && finalFile.exists()) {
                            addFileToPdfAdapter(finalFile.absolutePath)
                        }
                    }

                    // When the crop screen returns a continue_scan code, the same source is
                    // reopened after 500 ms for the next page. In that case the ad prompt below is
                    // skipped.
                    val continueScan = data.getIntExtra("continue_scan", -1)
                    if (continueScan != -1) {
                        mHandler?.postDelayed({
                            if (continueScan == ACTIVITY_SCAN_GALLERY_PICK) {
                                pickImage(ACTIVITY_SCAN_GALLERY_PICK)
                            } else if (continueScan == ACTIVITY_SCAN_CLICK) {
                                startActivityForResult(takePictureIntent, ACTIVITY_SCAN_CLICK)
                            }
                        }, 500)
                    } else if (mImagesForDoc.size > 3 && isInterstitialLoaded()) {
                        mHandler?.postDelayed({
                            informAboutAd()
                        }, 1000)
                    }
                }
            }
        } else if (requestCode == ACTIVITY_SECOND_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                // The page keeps its path, so a refresh is enough. Glide's lastModified signature
                // in onBindViewHolder makes a file rewritten at the same path load again instead
                // of coming from the cache.
                mAdapter.notifyDataSetChanged()
            }
        } else if (requestCode == ACTIVITY_VIEW_FILES || requestCode == ACTIVITY_FILE_SHARE) {

            // Returning from viewing or sharing a file offers the interstitial one second later if
            // one is loaded.
            if (isInterstitialLoaded()) {
                mHandler?.postDelayed({
                    informAboutAd()
                }, 1000)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun informAboutAd() {
        Utils.log("inter loaded")

        // Each of the three callbacks passed to showError shows the interstitial, so every way of
        // closing the message leads to the ad.
        showError(getString(R.string.full_screen_ad_nessage), DialogInterface.OnClickListener { _, _ ->
            showInterstitialBase()

        }, { showInterstitialBase() }, { showInterstitialBase() }, true)
    }

    /**
     * New pages go to index 0 both in the database and in mImagesForDoc, so the newest image is
     * the first page. Example: adding c to [a, b] gives [c, a, b].
     */
    fun addFileToPdfAdapter(path: String) {
        mDocMakerView.findViewById<RelativeLayout>(R.id.add_somthing).visibility = View.INVISIBLE
        mDBManager.addImageItem(0, path, true)
        mImagesForDoc.add(0, path)
        if (mDocMakerView.findViewById<RecyclerView>(R.id.recycler_view) != null) {
            // Setting the adapter again rebinds every row, which refreshes all position tags and
            // "n of m" labels after the insert.
            mDocMakerView.findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter
        }
    }

    /**
     * Asks the system to create a PDF document with a suggested name; the chosen uri comes back as
     * ACTIVITY_CREATE_DOCUMENT. It returns false only when no app can handle the request.
     */
    private fun createFilePicker(): Boolean {

        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "application/pdf"
        intent.putExtra(Intent.EXTRA_TITLE, generateName())


        return try {
            startActivityForResult(intent, ACTIVITY_CREATE_DOCUMENT)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {

        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "IMG_" + timeStamp + "_"

        // createTempFile adds its own unique part between prefix and suffix, so two captures in
        // the same second still get different files.
        val image = File.createTempFile(imageFileName, ".jpg", mScannedFilesDir)


        // Recording the path here is what lets onActivityResult find the photo, because the camera
        // returns it through the output uri.
        mClickedFile = image.absolutePath
        return image
    }

    /**
     * Every read of this property builds a new intent and creates a new empty image file, so it
     * should be read only right before launching the camera.
     */
    private val takePictureIntent: Intent
        get() {
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

            // With no camera app to resolve the intent, it is returned without an output uri and
            // mClickedFile is left unchanged.
            if (takePictureIntent.resolveActivity(packageManager) != null) {
                var photoFile: File? = null
                try {
                    photoFile = createImageFile()
                    Utils.log("path : " + photoFile?.absolutePath)
                } catch (ex: IOException) {
                    Utils.log("exception : " + ex.message)
                }

                if (photoFile != null) {
                    // The FileProvider authority is the package name itself, so it must match the
                    // provider declared for this app.
                    val photoURI = FileProvider.getUriForFile(this,
                            packageName + "", photoFile)
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                }
            }

            return takePictureIntent
        }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PERMISSION_CAM || requestCode == PERMISSION_CAM_SCAN) {
            // The current permission state is checked instead of grantResults, so a camera
            // permission already held when the dialog ends also starts the capture.
            if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                firebaseAnalytics.logEvent(EVENT_SCAN_CLICK, Bundle())
                startActivityForResult(takePictureIntent, ACTIVITY_SCAN_CLICK)
            }
        } else if (requestCode == PERMISSION_WRITE_EXTERNAL) {

        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    fun secondaryCrop() {
        // The stale-position check matters because the list can shrink between tapping the options
        // button and choosing an action.
        if (mImageOptionPosition < mImagesForDoc.size) {
            val path = mImagesForDoc[mImageOptionPosition]
            val secondCrop = Intent(this, ScanActivity::class.java)
            secondCrop.putExtra("file", path)
            startActivityForResult(secondCrop, ACTIVITY_SECOND_CROP)
        }
    }

    fun shareImageItem(position: Int) {
        if (position < mImagesForDoc.size) {
            shareFile(mImagesForDoc[position], "image/*")
        }
    }

    fun shareAsPdf(position: Int) {
        if (position < mImagesForDoc.size) {
            val path = mImagesForDoc[position]
            // The one-page PDF is built and shared by SinglePdfMaker. It never sets mCreatedFile,
            // so onDestroy does not delete it.
            SinglePdfMaker().execute(path)
        }
    }

    /**
     * Example: with [a, b, c], moving position 2 up gives [a, c, b]. At position 0 nothing moves,
     * but the order is still saved and the list rebound.
     */
    fun moveImageUp(currentPosition: Int) {
        if (currentPosition < mImagesForDoc.size) {

            val s = mImagesForDoc[currentPosition]
            val length = mImagesForDoc.size

            if (currentPosition > 0 && length > 1) {
                // remove(s) drops the first entry equal to s, which is the one at currentPosition
                // as long as no path appears earlier in the list.
                mImagesForDoc.remove(s)
                mImagesForDoc.add(currentPosition - 1, s)
            }

            updateDocImages()
            mAdapter.notifyDataSetChanged()
        }
    }

    fun moveImageDown(currentPosition: Int) {
        val s = mImagesForDoc[currentPosition]
        val length = mImagesForDoc.size

        // Example: with [a, b, c], moving position 0 down gives [b, a, c]. The last row cannot
        // move down, and its down button is hidden in onBindViewHolder.
        if (length > 1 && currentPosition < length - 1) {
            mImagesForDoc.remove(s)
            mImagesForDoc.add(currentPosition + 1, s)
        }

        updateDocImages()
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Saves the current page order on a plain background thread, from a copy of the list so the
     * worker never reads mImagesForDoc while the UI thread changes it.
     */
    fun updateDocImages() {
        val imgs = ArrayList(mImagesForDoc)
        Thread(Runnable {
            mDBManager.updateDocImages(imgs)
        }).start()
    }

    /**
     * Removes a page from the list and rebuilds the stored page rows from scratch on a worker
     * thread. A non-cancelable dialog blocks further edits until that rewrite is done.
     */
    fun removeImageItem(position: Int) {
        if (position < mImagesForDoc.size) {
            val s = mImagesForDoc[position]

            mImagesForDoc.removeAt(position)

            if (mImagesForDoc.size > 0) {
                // notifyItemRemoved animates the removal but leaves the rows below with their old
                // position tags, so a full rebind follows one second later to correct the tags and
                // labels.
                mAdapter.notifyItemRemoved(position)
                mHandler.postDelayed({ mAdapter.notifyDataSetChanged() }, 1000)
            } else {
                mAdapter.notifyDataSetChanged()
            }

            if (mImagesForDoc.size == 0) {
                // An empty list shows the add pane again, the reverse of addFileToPdfAdapter.
                mDocMakerView.findViewById<RelativeLayout>(R.id.add_somthing).visibility = View.VISIBLE
            }

            mProgressDialog = ProgressDialog(this)
            mProgressDialog.setCancelable(false)
            mProgressDialog.setMessage(getString(R.string.please_wait))
            mProgressDialog.show()
            // The worker uses a copy, so UI changes made meanwhile cannot affect the rows being
            // written.
            val imgs = ArrayList<String>()
            imgs.addAll(mImagesForDoc)
            Thread(Runnable {

                mDBManager.clearDocItems()
                // Rows are re-added with their list index, so after removing b from [a, b, c] the
                // table holds a at 0 and c at 1.
                for (i in imgs.indices) {
                    val path = imgs[i]
                    mDBManager.addImageItem(i, path, false)
                }
                hideProgress()
            }).start()
        }
    }

    fun hideProgress() {
        // Posted through mHandler because the worker thread in removeImageItem calls this, and the
        // dialog must be dismissed on the UI thread.
        mHandler.post { mProgressDialog.dismiss() }
    }

    /**
     * Fills each asset view of a native ad. Missing optional assets are set INVISIBLE, which keeps
     * their layout space, and setNativeAd registers the view with the ad last, after all assets
     * are in place.
     */
    private fun populateNativeAdView(nativeAd: UnifiedNativeAd, adView: UnifiedNativeAdView) {
        (adView.headlineView as TextView).text = nativeAd.headline
        (adView.bodyView as TextView).text = nativeAd.body
        (adView.callToActionView as Button).text = nativeAd.callToAction

        val icon = nativeAd.icon

        if (icon == null) {
            adView.iconView.visibility = View.INVISIBLE
        } else {
            (adView.iconView as ImageView).setImageDrawable(icon.drawable)
            adView.iconView.visibility = View.VISIBLE
        }

        if (nativeAd.price == null) {
            adView.priceView.visibility = View.INVISIBLE
        } else {
            adView.priceView.visibility = View.VISIBLE
            (adView.priceView as TextView).text = nativeAd.price
        }

        if (nativeAd.store == null) {
            adView.storeView.visibility = View.INVISIBLE
        } else {
            adView.storeView.visibility = View.VISIBLE
            (adView.storeView as TextView).text = nativeAd.store
        }

        if (nativeAd.starRating == null) {
            adView.starRatingView.visibility = View.INVISIBLE
        } else {
            (adView.starRatingView as RatingBar).rating = nativeAd.starRating.toFloat()
            adView.starRatingView.visibility = View.VISIBLE
        }

        if (nativeAd.advertiser == null) {
            adView.advertiserView.visibility = View.INVISIBLE
        } else {
            (adView.advertiserView as TextView).text = nativeAd.advertiser
            adView.advertiserView.visibility = View.VISIBLE
        }

        adView.setNativeAd(nativeAd)
    }

    /**
     * Offers to share the generated PDF directly, for example when saving it to a chosen location
     * cannot be used.
     */
    fun showOptionToShare() {
        val builder = MaterialAlertDialogBuilder(this)

        builder.setTitle(getString(R.string.app_name))
        builder.setMessage(R.string.problem_file_picker)
        builder.setPositiveButton(R.string.share) { _, _ -> shareFile(mCreatedFile, "application/pdf") }
        builder.setNegativeButton(R.string.cancel, null)
        builder.show()

    }

    /**
     * Tries URLConnection's file-name map first; the extension lookup runs only if that call
     * throws. Example: "scan.pdf" gives extension "pdf". A null or empty type comes back as "".
     */
    private fun getMimeType(path: String): String? {
        var type: String? = ""

        try {
            if (!TextUtils.isEmpty(path)) {

                type = URLConnection.getFileNameMap().getContentTypeFor(path)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(path.lastIndexOf('.') + 1, path.length))
            } catch (err: Exception) {
                e.printStackTrace()
            }

        }

        return if (!TextUtils.isEmpty(type)) type else ""
    }


    /**
     * Holds one saved-PDF row. mHistory is set on each bind, and the click handlers read it at
     * click time.
     */
    class PdfHistoryHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var mFileName: TextView = itemView.findViewById(R.id.fileName)
        var mFileTime: TextView = itemView.findViewById(R.id.fileTime)
        var mClear: ImageView = itemView.findViewById(R.id.delete_button)
        var mShare: ImageView = itemView.findViewById(R.id.share)
        var mAdd: ImageView = itemView.findViewById(R.id.add_tolist)
        var mOpen: ImageView = itemView.findViewById(R.id.open)
        var mImage: ImageView = itemView.findViewById(R.id.image)
        var mRoot: View = itemView
        lateinit var mHistory: FileHistory
        var mPosition = 0
    }

    /**
     * Rows of saved PDFs: name and date; open and share the file, delete the row.
     */
    inner class PdfHistoryAdapter(val mHistory: ArrayList<FileHistory>) : RecyclerView.Adapter<PdfHistoryHolder>() {

        /**
         * Listeners are attached once per holder and read holder.mHistory when clicked, so a
         * recycled holder always acts on the entry it currently shows.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PdfHistoryHolder {
            val holder = PdfHistoryHolder(layoutInflater.inflate(R.layout.pdf_history_item, parent, false))
            holder.mOpen.setOnClickListener { viewFile(holder.mHistory.path) }
            holder.mShare.setOnClickListener { shareFile(holder.mHistory.path, "application/pdf") }
            holder.mClear.setOnClickListener {
                // The entry is deleted from the database and from this adapter's list. Rows are
                // matched by object identity through remove.
                mDBManager.deletePdfHistory(holder.mHistory)
                mHistory.remove(holder.mHistory)
                notifyDataSetChanged()
            }
            return holder
        }

        override fun getItemCount(): Int = mHistory.size

        override fun onBindViewHolder(holder: PdfHistoryHolder, position: Int) {
            holder.mHistory = mHistory[position]
            holder.mPosition = position
            holder.mFileName.text = holder.mHistory.name
            // The stored time is read as epoch milliseconds and shown as day-month-year with hours
            // and minutes.
            holder.mFileTime.text = SimpleDateFormat("dd-MM-yyyy HH:mm").format(Date(holder.mHistory.time))
        }
    }

    /**
     * Saves the generated PDF to the document the user picked and records it in PDF history.
     * docUri must be set before execute.
     */
    inner class Exporter : AsyncTask<Void, Void, Boolean>() {

        lateinit var fileName: String
        lateinit var docUri: Uri

        override fun onPreExecute() {
            mProgressDialog.setMessage(getString(R.string.saving_pdf))
            mProgressDialog.show()
            super.onPreExecute()
        }

        override fun doInBackground(vararg p0: Void?): Boolean {

            val written = writePdfToFile(docUri)

            if (written) {
                fileName = queryName(contentResolver, docUri)
                // The history row stores the local working file's path together with the
                // document's name from queryName, not the picked uri.
                val fileHistory = FileHistory(mCreatedFile!!, fileName)
                mDBManager.addPdfHistory(fileHistory)
                Utils.log("file name : " + fileName)
            }
            return written
        }

        override fun onPostExecute(result: Boolean?) {
            mProgressDialog.dismiss()


            if (result == true) {
                val message = getString(R.string.pdf_save_done)

                // With an interstitial ready, the success message also announces the ad, and
                // confirming the message shows it.
                if (isInterstitialLoaded()) {
                    showError(message + "\n\n" + getString(R.string.full_screen_ad_nessage), DialogInterface.OnClickListener { _, _ ->
                        showInterstitialBase()
                    })
                } else {
                    showError(getString(R.string.pdf_save_done), null)
                }
            } else {
                showError(getString(R.string.problem_pdf), null)
            }

            super.onPostExecute(result)
        }
    }

    /**
     * Serves the two fixed pages: index 0 is mDocMakerView and every other index mHistoryView.
     * Both are long-lived views that are added to and removed from the pager, never recreated.
     */
    inner class MyPagerAdapter : PagerAdapter() {
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = if (position == 0) mDocMakerView else mHistoryView
            // Add the view to the ViewPager
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Return the View
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // Remove the View from our ViewPager
            container.removeView(obj as View)
        }

        override fun getCount(): Int = 2

        override fun getPageTitle(position: Int): CharSequence? { // Generate title based on item position
            return resources.getString(TAB_TITLES[position])
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean { // Return true if the value returned from instantiateItem(ViewGroup, int)
            // is the same object as the View added to the ViewPager
            return view == obj
        }
    }

    /**
     * Startup work off the UI thread: moves old files to external storage, loads pages passed in
     * the intent, saves them and prunes unused copies in "images".
     */
    inner class HistoryLoader : AsyncTask<Void, Void, Int>() {

        override fun doInBackground(vararg p0: Void?): Int {
            shiftInternalFileHistory()

            // Paths from the launching intent are added in their given order, and nothing else
            // fills the list at startup.
            intent?.getStringArrayListExtra("files")?.forEach {
                mImagesForDoc.add(it)
            }
            // The table holds the page list from the start, so later inserts shift only these rows.
            mDBManager.updateDocImages(mImagesForDoc)

            // Any file in "images" whose name matches no page's file name is deleted. Example:
            // with pages ".../images/a.jpg" and ".../x/b.jpg", the files a.jpg and b.jpg survive
            // and c.jpg is removed.
            val mFiles: Array<File>? = getExternalFilesDir("images")?.listFiles()
            if (mFiles != null) {
                Utils.log("Image count in image history dir : " + mFiles.size)
                for (mfile in mFiles) {
                    var available = false
                    for (s in mImagesForDoc) {

                        val fromDoclist = File(s).name
                        if (TextUtils.equals(fromDoclist, mfile.name)) {
                            Utils.log("file : " + mfile.absolutePath)
                            available = true
                            break
                        }
                    }
                    if (!available) {
                        mfile.delete()
                        Utils.log("deleted file : " + mfile.name)
                    }
                }
            }

            return 0
        }

        /**
         * Moves every file from the internal "share" directory into the external "docs" directory
         * by copying it and deleting the source.
         */
        fun shiftInternalFileHistory() {
            // checking if there are files in internal storage
            val internalDir = File(filesDir, "share")

            val newDir = getExternalFilesDir("docs")
            if (newDir != null && !newDir.exists()) {
                newDir.mkdir()
            }

            val files = internalDir.listFiles()

            if (files != null) {
                for (file in files) {
                    // With no external storage newDir is null, and File(null, name) then resolves
                    // name on its own.
                    Utils.copyFile(file.absolutePath, File(newDir, file.name).absolutePath)
                    file.delete()
                }
            }
        }

        override fun onPostExecute(result: Int?) {
            // The adapter is attached only now, after the worker has filled mImagesForDoc.
            mDocMakerView.findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter

            if (mImagesForDoc.size > 0) {
                // A launch with pages already present starts loading an interstitial at once.
                loadInterstitialBase()
                // show hide pick pane
                mDocMakerView.findViewById<RelativeLayout>(R.id.add_somthing).visibility = View.INVISIBLE
            } else {
                mDocMakerView.findViewById<RelativeLayout>(R.id.add_somthing).visibility = View.VISIBLE
            }

            super.onPostExecute(result)
        }
    }

    /**
     * Builds a one-page PDF from a single path and opens the share flow for it. The progress
     * dialog is recreated as non-cancelable first.
     */
    inner class SinglePdfMaker : AsyncTask<String, Void, String>() {
        override fun onPreExecute() {
            mProgressDialog = ProgressDialog(this@PDFMakerActivity)
            mProgressDialog.setMessage(getString(R.string.preparing_pdf))
            mProgressDialog.setCancelable(false)
            mProgressDialog.show()
            super.onPreExecute()
        }

        override fun doInBackground(vararg paths: String?): String? {
            val singlePdfDoc = ArrayList<String>()
            // Only the first argument is used, and shareAsPdf always passes one path.
            singlePdfDoc.add(paths[0]!!)
            return generatePDFinHaru(singlePdfDoc, mSP)
        }

        override fun onPostExecute(result: String?) {
            mProgressDialog.dismiss()

            // Sharing happens only when the builder returned a path whose file exists; otherwise
            // the dialog just closes.
            if (!TextUtils.isEmpty(result) && File(result).exists()) {
                shareFile(result, "application/pdf")
                firebaseAnalytics.logEvent(EVENT_PDF_SUCCESS, Bundle())
            }

            super.onPostExecute(result)
        }
    }

    /**
     * Builds the full document from mImagesForDoc in its current order and, on success, switches
     * the screen to the result layout.
     */
    inner class PDFMaker : AsyncTask<Void, Void, String>() {

        override fun onPreExecute() {
            // An empty list only shows a toast here; doInBackground still runs, and onPostExecute
            // acts only on a non-empty result.
            if (mImagesForDoc.size == 0) {
                Toast.makeText(this@PDFMakerActivity, R.string.no_files, Toast.LENGTH_SHORT).show()
            } else {

                mProgressDialog.setMessage(getString(R.string.preparing_pdf))
                mProgressDialog.setCancelable(false)
                mProgressDialog.show()
            }
            super.onPreExecute()
        }

        override fun doInBackground(vararg p0: Void?): String? {
            // Pages go in list order, so index 0 becomes the first PDF page.
            return generatePDFinHaru(mImagesForDoc, mSP)
        }

        override fun onPostExecute(result: String?) {

            if (!TextUtils.isEmpty(result)) {

                Utils.log("file : " + result)
                // Once set, back no longer triggers the interstitial, and onDestroy deletes this
                // file unless it was saved to the device.
                mCreatedFile = result

                mProgressDialog.dismiss()

                // The path alone is not trusted; the result screen opens only when the file really
                // exists.
                if (File(mCreatedFile).exists()) {
                    firebaseAnalytics.logEvent(EVENT_PDF_SUCCESS, Bundle())
                    initPdfResult()
                } else {
                    Toast.makeText(this@PDFMakerActivity, getString(R.string.problem_pdf), Toast.LENGTH_SHORT).show()
                }
            }
            super.onPostExecute(result)
        }
    }

    /**
     * Binds mImagesForDoc as page rows. Each button's tag holds the row's bound position, which
     * the click handlers pass to the activity's move, remove and option methods.
     */
    inner class ImageAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = layoutInflater.inflate(R.layout.image_item, null)
            val imageHolder = ImageHolder(view)
            // The position comes from the tag set at bind time, not from the holder, which is why
            // rows must be rebound after any change in order.
            imageHolder.mRemove.setOnClickListener { removeImageItem(it.tag as Int) }
            imageHolder.mOptions.setOnClickListener {
                mImageOptionPosition = it.tag as Int
                showImageOptions()
            }
            imageHolder.mMoveDown.setOnClickListener { moveImageDown(it.tag as Int) }
            imageHolder.mMoveUp.setOnClickListener { moveImageUp(it.tag as Int) }
            return imageHolder
        }

        override fun getItemViewType(position: Int): Int {
            return ITEM_TYPE_VIEW
        }

        override fun getItemCount(): Int {
            return mImagesForDoc.size
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            val holder = viewHolder as ImageHolder

            val path = mImagesForDoc.get(position)

            // The label gets the 1-based position and the total. Example: the third of five rows
            // receives 3 and 5.
            holder.mItemNumber.setText(String.format(getString(R.string.item_number), position + 1, mImagesForDoc.size))

            // The file's last-modified time is part of the cache key, so an image rewritten at the
            // same path is reloaded. The 0.1 thumbnail is shown first while the full image loads.
            Glide.with(this@PDFMakerActivity).load("file://$path").thumbnail(0.1f).signature(ObjectKey(File(path).lastModified())).into(holder.mImageView)
            holder.mRemove.setTag(position)
            holder.mOptions.setTag(position)
            holder.mMoveUp.setTag(position)
            holder.mMoveDown.setTag(position)

            // Arrows that would move past an end are hidden: the first row has no up, the last no
            // down, and a single row has neither.
            if (mImagesForDoc.size > 1) {
                if (position == 0) {
                    holder.mMoveUp.visibility = View.GONE
                    holder.mMoveDown.visibility = View.VISIBLE
                } else if (position == mImagesForDoc.size - 1) {
                    holder.mMoveDown.visibility = View.GONE
                    holder.mMoveUp.visibility = View.VISIBLE
                } else {
                    holder.mMoveDown.visibility = View.VISIBLE
                    holder.mMoveUp.visibility = View.VISIBLE
                }
            } else {
                holder.mMoveDown.visibility = View.GONE
                holder.mMoveUp.visibility = View.GONE
            }
        }

        /**
         * Example: moving from 0 to 2 in [a, b, c] removes a, giving [b, c], then inserts it at 2,
         * giving [b, c, a].
         */
        fun moveItem(from: Int, to: Int) {
            val fromStr = mImagesForDoc[from]
            mImagesForDoc.removeAt(from)
            mImagesForDoc.add(to, fromStr)
        }
    }

    class ImageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var mImageView: ImageView = itemView.findViewById(R.id.image)
        var mRemove: ImageView = itemView.findViewById(R.id.delete_button)
        var mItemNumber: TextView = itemView.findViewById(R.id.item_number)
        var mOptions: View = itemView.findViewById(R.id.options_button)
        var mMoveUp: View = itemView.findViewById(R.id.move_up)
        var mMoveDown: View = itemView.findViewById(R.id.move_down)
    }

    /**
     * Binds a native ad into a compact layout. loadNativeAd fills the views and sets which of them
     * the ad view tracks before registering the ad.
     */
    class UnifiedNativeAdViewHolderSmall(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val adView = itemView.findViewById(R.id.native_ad_view) as UnifiedNativeAdView
        private var primaryView: TextView
        private var secondaryView: TextView
        private var tertiaryView: TextView? = null
        private var ratingBar: RatingBar
        private var mediaView: MediaView? = null
        private var callToActionView: Button
        private var iconView: ImageView
        private var background: LinearLayout
        lateinit var nativeAd: UnifiedNativeAd

        init {
            primaryView = adView.findViewById(R.id.primary) as TextView
            secondaryView = adView.findViewById(R.id.secondary) as TextView
            ratingBar = adView.findViewById(R.id.rating_bar) as RatingBar
            // The rating bar is shown read-only.
            ratingBar.isEnabled = false
            callToActionView = adView.findViewById(R.id.cta) as Button
            iconView = adView.findViewById(R.id.icon) as ImageView
            background = adView.findViewById(R.id.background) as LinearLayout
        }

        fun loadNativeAd(unifiedNativeAd: UnifiedNativeAd) {
            nativeAd = unifiedNativeAd

            val store = unifiedNativeAd.store
            val advertiser = unifiedNativeAd.advertiser
            val headline = unifiedNativeAd.headline
            val body = unifiedNativeAd.body
            val cta = unifiedNativeAd.callToAction
            val starRating = unifiedNativeAd.starRating
            var secondaryText = ""

            val icon = unifiedNativeAd.icon

            adView.callToActionView = callToActionView
            adView.headlineView = primaryView
            adView.mediaView = mediaView
            secondaryView.visibility = View.VISIBLE

            // The secondary line shows the store only when there is a store and no advertiser;
            // otherwise it shows the advertiser if one is set. Example: store "S" with no
            // advertiser shows S, and both set shows the advertiser. With neither, the line is
            // hidden below.
            if (adHasOnlyStore(unifiedNativeAd)) {
                adView.storeView = secondaryView
                secondaryText = store
            } else if (!TextUtils.isEmpty(advertiser)) {
                adView.advertiserView = secondaryView
                secondaryText = advertiser
            }

            primaryView.text = headline
            callToActionView.text = cta

            // Ratings of zero or less are treated as absent and hide the bar.
            if (starRating != null && starRating > 0) {
                ratingBar.visibility = View.VISIBLE
                ratingBar.rating = starRating.toFloat()
                adView.starRatingView = ratingBar
            } else {
                ratingBar.visibility = View.GONE
            }

            if (TextUtils.isEmpty(secondaryText)) {
                secondaryView.visibility = View.GONE
            } else {
                secondaryView.text = secondaryText
                secondaryView.visibility = View.VISIBLE
            }

            if (icon != null) {
                iconView.visibility = View.VISIBLE
                iconView.setImageDrawable(icon.drawable)
            } else {
                iconView.visibility = View.GONE
            }

            if (tertiaryView != null) {
                tertiaryView!!.text = body
                adView.bodyView = tertiaryView
            }

            adView.setNativeAd(unifiedNativeAd)
        }

        private fun adHasOnlyStore(unifiedNativeAd: UnifiedNativeAd): Boolean {
            val store = unifiedNativeAd.store
            val advertiser = unifiedNativeAd.advertiser
            return !TextUtils.isEmpty(store) && TextUtils.isEmpty(advertiser)
        }
    }

    /**
     * Imports several gallery images: each is resized, falling back to the original when resizing
     * fails, and copied into "images". With more than one result, all are added without the crop
     * step.
     */
    inner class MultiResizer : AsyncTask<Void, Void, Int>() {
        var mSource: ArrayList<File> = arrayListOf()
        var mOutput: ArrayList<File> = arrayListOf()
        var mPDFDocs: ArrayList<File?> = arrayListOf()
        var mRequestCode = 0

        override fun onPreExecute() {
            mProgressDialog = ProgressDialog(this@PDFMakerActivity)
            mProgressDialog.setCancelable(false)
            mProgressDialog.setMessage(getString(R.string.importing_files_progress))
            mProgressDialog.show()
            super.onPreExecute()
        }

        override fun doInBackground(vararg p0: Void?): Int {

            // A source that neither resizes nor exists with content is skipped, so mOutput can be
            // shorter than mSource.
            for (f in mSource.indices) {
                val file = mSource[f]
                val finalFile = Utils.resizeImage(this@PDFMakerActivity, file)

                if (finalFile != null && finalFile.exists() && finalFile.length() > 0) {
                    mOutput.add(finalFile)
                } else if (file.exists() && file.length() > 0) {
                    mOutput.add(file)
                }
            }

            // The copies into "images" are made here on the worker thread, one for each surviving
            // image.
            for (f in mOutput) {
                if (f.exists()) {
                    mPDFDocs.add(addImageToDocList(f.absolutePath))
                }
            }

            return mOutput.size
        }

        override fun onPostExecute(result: Int?) {

            mProgressDialog.dismiss()

            // Each add inserts at index 0, so the picked order ends up reversed. Example: copies
            // [x, y, z] become pages [z, y, x, …].
            if (mOutput.size > 1) {
                for (f in mPDFDocs) {
                    if (f != null && f.exists()) {
                        addFileToPdfAdapter(f.absolutePath)
                    }
                }

                if (mImagesForDoc.size > 3 && isInterstitialLoaded()) {
                    mHandler.postDelayed({ informAboutAd() }, 1000)
                }
            } else if (mOutput.size == 1 && mOutput[0].length() > 0) {
                val scanIntent = Intent(this@PDFMakerActivity, ScanActivity::class.java)
                scanIntent.putExtra("file", mOutput[0].absolutePath)
                scanIntent.putExtra("continue_scan", ACTIVITY_SCAN_GALLERY_PICK)
                startActivityForResult(scanIntent, ACTIVITY_SCAN_CROP)
            }

            super.onPostExecute(result)
        }

    }

    /**
     * Resizes one image in the background, then acts by mRequestCode: camera-click and pick-image
     * codes add the page directly, while scan codes open ScanActivity for cropping. mRequestCode
     * must be set before execute.
     */
    inner class Resizer : AsyncTask<File, Void, Int>() {
        var mFinalFile: File? = null
        lateinit var mSrcFile: File
        var mRequestCode = 0

        override fun onPreExecute() {
            if (mProgressDialog == null) {
                mProgressDialog = ProgressDialog(this@PDFMakerActivity)
            }
            mProgressDialog.setMessage(getString(R.string.please_wait))
            mProgressDialog.show()
            super.onPreExecute()
        }

        override fun doInBackground(vararg files: File?): Int {
            // Only the first file is used, and a null one throws.
            mSrcFile = files[0]!!
            mFinalFile = Utils.resizeImage(this@PDFMakerActivity, mSrcFile)
            return 0
        }

        override fun onPostExecute(result: Int?) {

            var done = false

            // Each branch falls back to the source file when resizing gave no file or a missing
            // one.
            if (mRequestCode == ACTIVITY_CAMERA_CLICK) {
                var finalF = mFinalFile
                if (finalF == null || !finalF.exists()) {
                    finalF = mSrcFile
                }

                if (finalF != null && finalF.exists()) {
                    val finalFile = addImageToDocList(finalF.absolutePath)
                    if (finalFile != null && finalFile.exists()) {

                        addFileToPdfAdapter(finalFile.absolutePath)
                    }
                    done = true
                }
            } else if (mRequestCode == ACTIVITY_PICK_IMAGE) {
                var finalF = mFinalFile
                if (finalF == null || !finalF.exists()) {
                    finalF = mSrcFile
                }

                if (finalF != null && finalF.exists()) {
                    val finalFile = addImageToDocList(finalF.absolutePath)
                    if (finalFile != null && finalFile.exists()) {
                        addFileToPdfAdapter(finalFile.absolutePath)
                    }
                    done = true
                }
            } else if (mRequestCode == ACTIVITY_SCAN_CLICK) {
                var finalF = mFinalFile
                if (finalF == null || !finalF.exists()) {
                    finalF = mSrcFile
                }

                // The crop screen gets continue_scan so its result can reopen the same source for
                // the next page.
                if (finalF != null && finalF.exists() && finalF.length() > 0) {
                    val scanIntent = Intent(this@PDFMakerActivity, ScanActivity::class.java)
                    scanIntent.putExtra("file", finalF.absolutePath)
                    scanIntent.putExtra("continue_scan", ACTIVITY_SCAN_CLICK)
                    startActivityForResult(scanIntent, ACTIVITY_SCAN_CROP)
                    done = true
                }
            } else if (mRequestCode == ACTIVITY_SCAN_GALLERY_PICK) {
                var finalF: File? = mFinalFile
                if (finalF == null || !finalF.exists()) {
                    finalF = mSrcFile
                }

                if (finalF != null && finalF.exists() && finalF.length() > 0) {
                    val scanIntent = Intent(this@PDFMakerActivity, ScanActivity::class.java)
                    scanIntent.putExtra("file", finalF.absolutePath)
                    scanIntent.putExtra("continue_scan", ACTIVITY_SCAN_GALLERY_PICK)
                    startActivityForResult(scanIntent, ACTIVITY_SCAN_CROP)
                    done = true
                }
            } else {
                // An unknown request code counts as done, so no error toast is shown.
                done = true
            }

            // done stays false only when neither the resized file nor the source exists (or has
            // content, in the scan branches).
            if (!done) {
                Toast.makeText(this@PDFMakerActivity, getString(R.string.problem_image), Toast.LENGTH_SHORT).show()
            }

            mProgressDialog.dismiss()
            super.onPostExecute(result)
        }
    }

    /**
     * Event names passed to the analytics logEvent calls, and the preferences file that holds
     * generateName's counter.
     */
    companion object {
        const val PREFS_FILE = "pdf_prefs"
        const val EVENT_SCAN_CLICK = "SCAN_CLICK"
        const val EVENT_SCAN_GALLERY = "SCAN_GALLERY"
        const val EVENT_GALLERY = "GALLERY"
        const val EVENT_CLICK = "CLICK"
        const val EVENT_ROTATION = "ROTATE"
        const val EVENT_NEXT_SCAN = "NEXT_SCAN"
        const val EVENT_PDF_SUCCESS = "PDF_SUCCESS"
        const val EVENT_PDF_FAIL = "PDF_FAIL"
        const val EVENT_IMAGE_FAIL = "IMAGE_FAIL"
        const val EVENT_GALLERY_FAIL = "GALLERY_FAIL"
        const val EVENT_SELECT_FULL = "SELECT_FULL"
        const val EVENT_HELP = "HELP"
        const val EVENT_SETTINGS = "SETTINGS"
        const val EVENT_RATE = "RATE_US"
    }
}
