/*
 * Checks how AllDocumentActivity and PDFMakerActivity react to fetched title data, reminders, menu
 * links and ad choices, which all meet in the SharedPreferences file Utils.PREFS_FILE_NAME. Each
 * test instance starts a TitleDataServer that serves dataFile's content and writes its URL into
 * Constants.TITLE_DATA_URL before any launch, so the app's fetch reads whatever the test wrote
 * into dataFile. Tests seed or back-date preference keys (fetch time, install time, reminder time,
 * last ad click, daily counts), launch activities, and read the outcome from preference values,
 * the number of dialogs shown and the next started intent. Fetches and loads run off the main
 * thread, so waitFor and settle wait for them, and stop() closes the server after each test.
 */
package scanner.camera.document

import android.content.Intent
import android.graphics.Bitmap
import android.os.AsyncTask
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.scanlibrary.HelpActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import playfab.TitleDataServer
import scanner.camera.document.activities.AllDocumentActivity
import scanner.camera.document.activities.DropboxBackupActivity
import java.io.File
import java.util.Calendar
import java.util.concurrent.CountDownLatch

/** Title data from the stand-in PlayFab server, reminders and store links, ads on the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class TitleDataAdsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences(Utils.PREFS_FILE_NAME, 0)
    /**
     * Creating and then deleting the temp file gives a unique path with no file behind it, so a
     * fetch fails until a test writes the file.
     */
    private val dataFile = File.createTempFile("titledata", ".json").apply { delete() }
    /**
     * The URL goes into Constants while the test instance is built, before any activity reads it.
     */
    private val server = TitleDataServer(dataFile).also { Constants.TITLE_DATA_URL = it.url() }
    /**
     * Milliseconds in a day, for back-dating timestamps.
     */
    private val day = 86_400_000L
    /**
     * The promo value is a JSON string that holds escaped JSON, so the app parses it a second
     * time; it sets showad true and frequency 2.
     */
    private val promo = """"crosspromotiondata":"{\"showad\":true,\"frequency\":2,\"picurl\":\"\",\"title\":\"Other app\",\"package\":\"org.example.other\",\"androidappurl\":\"https://example.org/other\"}""""

    @After
    fun stop() {
        server.close()
        dataFile.delete()
    }

    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(AllDocumentActivity::class.java, intent).setup().get()

    /** Launches the list and waits for its load (the launch counter moves). */
    private fun launchLoaded(): AllDocumentActivity {
        val before = prefs.getInt("launch_number", -1)
        // The wait is for any change, not an increase, because showing the promo resets
        // launch_number to 0.
        return launch().also { waitFor { prefs.getInt("launch_number", -1) != before } }
    }


    /** Lets every AsyncTask started so far finish, and what they asked for arrive. */
    private fun settle() {
        // Waits on the test thread for a marker queued after every task so far, then sleeps 500 ms
        // for network replies and idles the looper so posted results run.
        val latch = CountDownLatch(1)
        AsyncTask.SERIAL_EXECUTOR.execute { latch.countDown() }
        latch.await()
        Thread.sleep(500)
        idle()
    }

    /**
     * Counts every dialog shown since the test started, so tests compare it with a baseline.
     */
    private fun dialogs() = ShadowDialog.getShownDialogs().size
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun latestTexts() = shownTexts(latestDialog().window!!.decorView)
    private fun clickPositive() {
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }
    /**
     * Takes the next started intent off the application's queue, or null when none was started.
     */
    private fun started() = shadowOf(context).nextStartedActivity

    @Test
    fun fetchedForceUpdateTurnsTheNextLaunchsMainActionsIntoTheRedirect() {
        dataFile.writeText("""{"gameredirectconfig":"{\"targetapp\":\"https://example.org/newapp\",\"suspended\":false,\"forceupdate\":true}",$promo}""")
        launch()
        waitFor { prefs.contains("forceupdate") && prefs.contains("frequency") }
        assertEquals("https://example.org/newapp", prefs.getString("targetApp", ""))
        // Each default is the opposite of the expected value, so a key that was never written
        // fails the check.
        assertEquals(listOf(true, false, true, 2), listOf(prefs.getBoolean("forceupdate", false), prefs.getBoolean("suspended", true), prefs.getBoolean("showad", false), prefs.getInt("frequency", 0)))
        assertEquals(listOf("Other app", "org.example.other", "https://example.org/other"), listOf("title", "promo_package", "androidappurl").map { prefs.getString(it, "") })

        // Lets the first launch finish its work before the baseline dialog count is taken.
        settle()
        val base = dialogs()
        val next = launch()
        // A new list launch shows the update dialog once it has started.
        waitFor { dialogs() == base + 1 }
        val doc = launch(Intent(context, AllDocumentActivity::class.java).putExtra("type", 2).putExtra("id", "d1"))
        // Opening a document shows the dialog again.
        waitFor { dialogs() == base + 2 }
        // Five main actions, each expected to bring up the update dialog instead of doing its own
        // work.
        val actions = listOf<() -> Unit>({ next.findViewById<FloatingActionButton>(R.id.fab).performClick() },
            { clickMenu(next, R.id.menu_gallery) }, { clickMenu(next, R.id.menu_pdf_maker) }, { clickMenu(next, R.id.menu_new_folder) }, { clickMenu(doc, R.id.menu_move) })
        for ((i, action) in actions.withIndex()) {
            action()
            idle()
            assertEquals(base + 3 + i, dialogs())
            assertEquals(listOf("Update required", "This version is no longer supported. Please download the new app.", "Cancel", "Download"), latestTexts())
        }
        // None of the actions started an activity.
        assertNull(started())
        clickPositive()
        val store = started()
        // Download opens the stored target app address with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://example.org/newapp", store.dataString)
    }

    @Test
    fun aFailedFetchIsRetriedAndAGoodOneWaitsTwelveHours() {
        launchLoaded()
        // The first fetch finds no file to serve and fails.
        waitFor { server.requestCount() == 1 }
        settle()
        // A failed fetch leaves no fetch time, so the next launch tries again.
        assertFalse(prefs.contains("lastfetch_info"))

        dataFile.writeText("{$promo}")
        launchLoaded()
        waitFor { prefs.contains("lastfetch_info") }
        assertEquals(2, server.requestCount())
        // Eleven hours ago is inside the twelve-hour window, so the next launch sends no request.
        prefs.edit().putLong("lastfetch_info", System.currentTimeMillis() - 11 * 3_600_000L).commit()
        launchLoaded()
        settle()
        assertEquals(2, server.requestCount())
        // Thirteen hours ago is outside the window, so the next launch fetches again.
        prefs.edit().putLong("lastfetch_info", System.currentTimeMillis() - 13 * 3_600_000L).commit()
        launchLoaded()
        waitFor { server.requestCount() == 3 }
    }

    @Test
    fun aReplyThatIsNotJsonCountsAsAFetchAndChangesNothing() {
        dataFile.writeText("<html>502 Bad Gateway</html>")
        launch()
        // A reply that is not JSON still records the fetch time.
        waitFor { prefs.contains("lastfetch_info") }
        settle()
        assertFalse(prefs.contains("forceupdate") || prefs.contains("frequency"))
    }

    @Test
    fun aBadRedirectConfigStillLetsThePromoIn() {
        dataFile.writeText("""{"gameredirectconfig":"{\"targetapp\":\"x\"}",$promo}""")
        launch()
        waitFor { prefs.contains("frequency") }
        // The broken redirect config stores no forceupdate, while frequency from the promo is
        // still stored.
        assertFalse(prefs.contains("forceupdate"))
    }

    @Test
    fun thePromoShowsEveryFrequencyListLoads() {
        dataFile.writeText("{$promo}")
        launchLoaded()
        waitFor { prefs.contains("frequency") }
        // The first loaded launch fetches the promo and shows no dialog.
        assertEquals(0, dialogs())
        launchLoaded()
        assertEquals(1, dialogs())
        // Showing the promo resets launch_number to 0; two more loaded launches bring the second
        // dialog.
        assertEquals(0, prefs.getInt("launch_number", -1))
        assertTrue(latestTexts().containsAll(listOf("Other app", "Visit app", "Close")))
        clickPositive()
        // Visit app opens the promo's androidappurl.
        assertEquals("https://example.org/other", started().dataString)
        launchLoaded()
        launchLoaded()
        assertEquals(2, dialogs())
    }

    @Test
    fun helpRateUsAndShareAppLinkOpenTheirScreensAndTheReviewRequestFailsQuietly() {
        val list = launchLoaded()
        settle()
        // The first load sets the rating reminder time and shows no dialog.
        assertTrue(prefs.contains(Utils.PREFS_RATING_REMINDER))
        assertEquals(0, dialogs())
        clickMenu(list, R.id.menu_help)
        // The help screen is built from the intent the Help item started.
        val help = Robolectric.buildActivity(HelpActivity::class.java, started()).setup().get()
        assertTrue(shownTexts(help.window.decorView).contains(help.getString(R.string.help_text)))
        clickMenu(list, R.id.menu_rateus)
        // Rate us marks the app as rated before it opens the store page.
        assertTrue(prefs.getBoolean("rated", false))
        assertEquals("market://details?id=document.pdf.maker", started().dataString)
        clickMenu(list, R.id.menu_share_app_link)
        val share = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // The share text ends with the app's store link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://play.google.com/store/apps/details?id=document.pdf.maker"))
    }

    @Test
    fun theBackupReminderComesTwoDaysAfterTheFirstLaunchThenWeeklyOnlyWithoutAToken() {
        launchLoaded()
        assertTrue(prefs.contains(Utils.PREFS_INSTALL))
        // Install time moved three days back, past the two days before the first backup reminder.
        prefs.edit().putLong(Utils.PREFS_INSTALL, System.currentTimeMillis() - 3 * day).commit()
        val later = launchLoaded()
        assertEquals(1, dialogs())
        assertTrue(latestTexts().contains(later.getString(R.string.setup_cloud_sync)))
        // Setting up cloud sync opens DropboxBackupActivity.
        clickPositive()
        assertEquals(DropboxBackupActivity::class.java.name, started().component!!.className)
        launchLoaded()
        // Right after a reminder, no new one is shown.
        assertEquals(1, dialogs())
        prefs.edit().putLong(Utils.PREFS_DROPBOX_REMINDER, System.currentTimeMillis() - 8 * day).commit()
        launchLoaded()
        // A reminder time eight days old brings the reminder again.
        assertEquals(2, dialogs())
        prefs.edit().putLong(Utils.PREFS_DROPBOX_REMINDER, System.currentTimeMillis() - 8 * day).putString("ACCESS_TOKEN", "token").commit()
        launchLoaded()
        // With ACCESS_TOKEN stored, an eight-day-old reminder time shows nothing.
        assertEquals(2, dialogs())
    }

    @Test
    fun aBannerThatAdMobCannotFillGoesToMoPubAndThenTheHolderIsCleared() {
        // The controller is driven step by step so a view can be put into ad_holder after create
        // and before start.
        val controller = Robolectric.buildActivity(AllDocumentActivity::class.java).create()
        val list = controller.get()
        val holder = list.findViewById<ViewGroup>(R.id.ad_holder)
        holder.addView(View(list)) // stands for what the holder showed before
        controller.start().postCreate(null).resume().visible()
        // Reading mMoPubView throws until it is set, so runCatching turns the read into a check;
        // the old view must be gone from the holder too.
        waitFor { runCatching { list.mMoPubView }.isSuccess && holder.childCount == 0 }
        assertEquals(Constants.ADMOB_BANNER_ID, list.mAdmobAdView.adUnitId)
    }

    @Test
    fun aRecentAdClickSkipsAdMobAndTheFailedNativeAdLeavesTheInHouseBanner() {
        // A click ten minutes ago keeps the AdMob banner from being made.
        prefs.edit().putLong("lastClick", System.currentTimeMillis() - 10 * 60_000L).commit()
        val page = File(context.cacheDir, "page.jpg")
        // One small JPEG page for the PDF maker to open.
        page.outputStream().use { Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val intent = Intent(context, PDFMakerActivity::class.java).putStringArrayListExtra("files", arrayListOf(page.path))
        val pdf = Robolectric.buildActivity(PDFMakerActivity::class.java, intent).setup().get()
        val holder = pdf.findViewById<ViewGroup>(R.id.ad_holder)
        waitFor { holder.childCount == 1 && runCatching { pdf.mAdmobInter }.isSuccess }
        settle()
        // Reading mAdmobAdView fails because the banner was never made.
        assertTrue(runCatching { pdf.mAdmobAdView }.isFailure)
        // The holder shows only the in-house banner text.
        assertEquals(listOf(pdf.getString(R.string.banner_ad)), shownTexts(holder))
        holder.getChildAt(0).performClick()
        assertTrue(started().dataString!!.startsWith("https://play.google.com/store/apps/details?id="))
        pdf.onBackPressed()
        // Going back shows no interstitial and writes no last_ad_shown.
        assertFalse(pdf.mAdShown || prefs.contains("last_ad_shown"))

        // A click 31 minutes ago no longer blocks the banner, so the cutoff lies between 10 and 31
        // minutes.
        prefs.edit().putLong("lastClick", System.currentTimeMillis() - 31 * 60_000L).commit()
        val list = launch()
        assertTrue(runCatching { list.mAdmobAdView }.isSuccess)
    }

    @Test
    fun theAdMobDailyCountRestartsOnANewDayApartFromFacebooks() {
        val today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        // Yesterday's AdMob day with 100 ads, and Facebook's own day and count.
        prefs.edit().putInt("day", today - 1).putInt("adcount", 100).putInt("fb_day", today - 1).putInt("fb_adcount", 5).commit()
        val list = launch()
        assertTrue(runCatching { list.mAdmobAdView }.isSuccess)
        // The AdMob day moves to today and its count resets to 0; Facebook's keys stay as they
        // were.
        assertEquals(listOf(today, 0, today - 1, 5), listOf("day", "adcount", "fb_day", "fb_adcount").map { prefs.getInt(it, -9) })
        prefs.edit().putInt("adcount", 100).commit()
        // 100 ads on today's count keep the banner from being made.
        assertTrue(runCatching { launch().mAdmobAdView }.isFailure)
    }
}
