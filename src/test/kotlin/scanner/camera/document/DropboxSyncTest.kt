/*
 * Exercises Dropbox backup end to end under Robolectric: the backup screen, the document list's
 * sync action and SyncService. The "dropbox.folder" system property points at a temporary
 * directory, and its "files" subfolder holds what the tests treat as the online copy. Each test
 * seeds rows through NewDBManager and page files under the app's "docs" directory, then drives
 * screens or the service. It then checks the local database, local pages, online files, broadcasts
 * and shown dialogs. Sign-in state lives in the "ACCESS_TOKEN" preference, set either through the
 * screen or directly by signedIn.
 */
package scanner.camera.document

import android.app.Activity
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.dropbox.core.android.Auth
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import scanner.camera.document.activities.AllDocumentActivity
import scanner.camera.document.activities.DropboxBackupActivity
import scanner.camera.document.model.DocItem
import scanner.camera.document.sync.SyncService
import java.io.File
import java.nio.file.Files

/** The backup screen, the two-way merge and SyncService, on the Dropbox stand-in (a temp folder). */
@RunWith(RobolectricTestRunner::class)
class DropboxSyncTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A new temporary directory for each test, created in setUp and deleted recursively in
     * tearDown; it is lateinit, so reading online before setUp throws.
     */
    private lateinit var box: File
    /**
     * A getter rather than a stored value, so it follows box after setUp replaces it. The
     * directory only exists once something is copied or written there, which
     * syncRunsOnlyWithATokenAndOnWifiWhenAsked relies on to show that no sync ran.
     */
    private val online get() = File(box, "files")
    /**
     * Where local page files live; the "!!" makes a missing external directory fail the test at
     * once.
     */
    private val docs get() = app.getExternalFilesDir("docs")!!
    /**
     * Read through a getter each time; tests write, commit and clear this same preferences file.
     */
    private val prefs get() = app.getSharedPreferences(Utils.PREFS_FILE_NAME, Context.MODE_PRIVATE)

    /**
     * Starts each test with a new temp directory and an account file holding the name and email
     * the backup screen shows. It also clears the Dropbox token and leftover receivers, and sets
     * the active network to Wi-Fi.
     */
    @Before
    fun setUp() {
        box = Files.createTempDirectory("dropbox").toFile()
        System.setProperty("dropbox.folder", box.path)
        File(box, "account.properties").writeText("name=Ann Example\nemail=ann@example.com\n")
        // Nulling the static token in Auth keeps a sign-in from an earlier test out of this one,
        // so signIn must go through the authorize button again.
        clearStatic(Auth::class.java, "token")
        // A process-wide singleton: drop receivers left by earlier tests.
        clearStatic(LocalBroadcastManager::class.java, "mInstance")
        network(ConnectivityManager.TYPE_WIFI)
    }

    @After
    fun tearDown() {
        System.clearProperty("dropbox.folder")
        box.deleteRecursively()
    }

    private fun str(id: Int) = app.getString(id)
    private fun Activity.v(id: Int) = findViewById<View>(id)
    private fun Activity.account() = findViewById<TextView>(R.id.username).text.toString()
    private fun Activity.restore() = clickForDialog(v(R.id.restore))

    /**
     * Uses reflection to make a private static field accessible and set it to null. Passing null
     * as the target works only for static fields; an instance field would throw
     * NullPointerException.
     */
    private fun clearStatic(c: Class<*>, field: String) = c.getDeclaredField(field).apply { isAccessible = true }.set(null, null)

    /**
     * A null type clears the active network, which the last test uses for the offline case.
     * Otherwise it installs a connected network of the given type, for example TYPE_MOBILE for the
     * Wi-Fi-only checks.
     */
    private fun network(type: Int?) = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
        type?.let { ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED) })

    /**
     * mFiles is the document's page list joined by "|", for example "p1.jpg|p2.jpg|" for two
     * pages. The merge test compares mLastModified values such as 100, 200 and 300 to decide which
     * side is newer.
     */
    private fun item(id: String, name: String, modified: Long, files: String? = null, parent: String = "") =
        DocItem().apply { mId = id; this.name = name; mLastModified = modified; mFiles = files; mParentId = parent }

    /**
     * Runs block against the app's local database and closes it afterwards. Later code that
     * copies, deletes or reopens the "folders" database file therefore starts from a closed
     * handle.
     */
    private fun local(block: NewDBManager.() -> Unit) = NewDBManager(app).run { block(); close() }

    /** The online backup: another device's database with these rows, and page files. */
    private fun onlineBackup(vararg pages: String, block: NewDBManager.() -> Unit) {
        // The rows are first written to the local "folders" database. Its file is copied into the
        // online folder (copyTo creates missing parent directories and throws if the target
        // exists), then deleted locally, so the device starts empty. Each page file gets the text
        // "online <name>", which later checks read back to tell a downloaded page from a local
        // one.
        local(block)
        app.getDatabasePath("folders").copyTo(File(online, "folders"))
        app.deleteDatabase("folders")
        for (p in pages) File(online, p).writeText("online $p")
    }

    private fun jpeg(file: File) = file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }

    /**
     * Null when no dialog has been shown yet or when the latest one has no message view.
     */
    private fun latestMessage() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** Clicks; the message of the next dialog that is not a progress dialog. */
    private fun clickForDialog(view: View): String? {
        // Counting the dialogs first lets the wait ignore any shown before the click. Progress
        // dialogs are skipped because the result message (success or a problem) follows them.
        val before = ShadowDialog.getShownDialogs().size
        view.performClick()
        waitFor { ShadowDialog.getShownDialogs().drop(before).any { it !is ProgressDialog } }
        return latestMessage()
    }

    /**
     * The receiver adds each SYNC_FINISHED intent to the returned list as it arrives, so the list
     * must be created before the service runs. In these tests the "dropbox" extra is 1 after a
     * sync, 0 without a token and -1 when the account can't be reached.
     */
    private fun finishedBroadcasts() = ArrayList<Intent>().also { got ->
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { got.add(i) }
        }, IntentFilter(SyncService.SYNC_FINISHED))
    }

    /** Runs the service as the system would for the app's intent, until it stops itself. */
    private fun runService(intent: Intent) {
        // Checks that the manifest declares the dataSync foreground type, starts the service with
        // startId 1 and checks its foreground notification uses the "files_sync" channel. The wait
        // on isStoppedBySelf marks the end of the work, and destroy then runs the service's
        // teardown.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, app.packageManager.getServiceInfo(intent.component!!, 0).foregroundServiceType)
        val service = Robolectric.buildService(SyncService::class.java, intent).create().startCommand(0, 1)
        assertEquals("files_sync", shadowOf(service.get()).lastForegroundNotification.channelId)
        waitFor { shadowOf(service.get()).isStoppedBySelf }
        service.destroy()
    }

    /**
     * restore stays disabled until there is a token. The pause/resume pair is what lets the screen
     * pick up the result of authorize. The account label gains "Last backup" only after the
     * account and backup time have been read.
     */
    private fun signIn() = Robolectric.buildActivity(DropboxBackupActivity::class.java).setup().also {
        assertFalse(it.get().v(R.id.restore).isEnabled)
        it.get().v(R.id.authorize).performClick()
        it.pause().resume() // back from the sign-in page
        waitFor { it.get().account().contains("Last backup") }
    }

    /**
     * Calls the menu handler directly with the toolbar's item instead of opening the overflow
     * menu.
     */
    private fun AllDocumentActivity.syncNow() =
        onOptionsItemSelected(findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_sync_now))

    private fun AllDocumentActivity.shownNames() =
        (findViewById<RecyclerView>(R.id.items_recycler).adapter as AllDocumentActivity.DocAdapter).mFilesArray.map { it.name }

    /**
     * commit() writes synchronously, so the token is visible to the service and screens started
     * right after.
     */
    private fun signedIn() = prefs.edit().putString("ACCESS_TOKEN", "token").commit()

    /**
     * Takes the next entry from the shadow's queue of started services, so two calls can return
     * different results; null means nothing else was started.
     */
    private fun startedService() = shadowOf(app).nextStartedService?.component?.className

    /**
     * Backs up from one install, then restores into an emptied one through the backup screen. It
     * also covers the Wi-Fi-only "Data only" path, deleting the online copy, and logging out and
     * back in.
     */
    @Test
    fun backupFromOneAppIsRestoredIntoAFreshOneThroughTheScreen() {
        local { addFolder(item("f1", "Bills", 100)); addDocument(item("d1", "Receipt", 100, "p1.jpg|p2.jpg|")) }
        File(docs, "p1.jpg").writeText("page one"); File(docs, "p2.jpg").writeText("page two")

        val first = signIn()
        var screen = first.get()
        // The label ends in "NA" while nothing has been uploaded; after a backup, the later
        // sign-in shows a time instead.
        assertEquals("Ann Example\nann@example.com\nLast backup: NA", screen.account())
        assertNotNull(prefs.getString("ACCESS_TOKEN", null))
        assertEquals(str(R.string.dropbox_sync_success), screen.restore())
        // One sync uploads the database file, each page, and a time.json whose presence later
        // changes the "Last backup" label.
        assertEquals(setOf("folders", "p1.jpg", "p2.jpg", "time.json"), online.list()!!.toSet())
        // The second restore must push this parent change so that the fresh install below finds
        // the document inside f1.
        NewDBManager(app).updateParent("d1", "f1") // moved into the folder (as the list's Move does), then synced
        assertEquals(str(R.string.dropbox_sync_success), screen.restore())

        // A fresh install: no database, no pages, no preferences, no token.
        first.pause().stop().destroy()
        app.deleteDatabase("folders")
        docs.deleteRecursively()
        prefs.edit().clear().commit()
        val again = signIn()
        screen = again.get()
        // The time.json uploaded earlier is read at sign-in, so the label now shows a backup time.
        assertFalse(screen.account().endsWith("NA"))
        // Wi-Fi only, on a mobile network: "Data only" restores the rows without the page files.
        screen.v(R.id.wifi_sync_attachments).performClick()
        assertTrue(prefs.getBoolean(Utils.ATTACHMENT_WIFI_ONLY, false))
        network(ConnectivityManager.TYPE_MOBILE)
        // With ATTACHMENT_WIFI_ONLY set on a mobile network, the restore stops at a warning dialog
        // instead of syncing.
        assertEquals(str(R.string.wifi_warning), screen.restore())
        clickForDialog((ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))
        assertEquals(listOf("Receipt"), NewDBManager(app).loadDocuments().map { it.name })
        assertFalse(File(docs, "p2.jpg").exists())
        network(ConnectivityManager.TYPE_WIFI)
        assertEquals(str(R.string.dropbox_sync_success), screen.restore())
        // After a restore, the screen puts isRestore on its result intent.
        assertTrue(shadowOf(screen).resultIntent.getBooleanExtra("isRestore", false))
        assertEquals(listOf("Bills"), NewDBManager(app).loadFolders().map { it.name })
        assertEquals("f1", NewDBManager(app).loadDocuments().single().mParentId)
        assertEquals("page two", File(docs, "p2.jpg").readText())

        screen.v(R.id.delete_online).performClick()
        // Deleting online finishes asynchronously, so the check waits for the folder to be
        // emptied.
        waitFor { online.list()!!.isEmpty() }
        // authorize toggles: while signed in, it logs out and removes ACCESS_TOKEN.
        screen.v(R.id.authorize).performClick()
        assertFalse(prefs.contains("ACCESS_TOKEN"))
        again.pause().resume() // log out sticks past a resume; signing in again works
        assertEquals(str(R.string.login) to false, (screen.v(R.id.authorize) as TextView).text.toString() to screen.v(R.id.restore).isEnabled)
        screen.v(R.id.authorize).performClick()
        again.pause().resume()
        assertTrue(screen.v(R.id.restore).isEnabled)
    }

    /**
     * Delete fails with a problem dialog before any sign-in. A second sign-in reads time.json
     * again rather than keeping the "NA" from the first.
     */
    @Test
    fun deleteBeforeSignInFailsAndASecondSignInReadsTheBackupTimeAfresh() {
        val controller = Robolectric.buildActivity(DropboxBackupActivity::class.java).setup()
        val screen = controller.get()
        assertEquals(str(R.string.problem_delete_online), clickForDialog(screen.v(R.id.delete_online)))
        screen.v(R.id.authorize).performClick()
        controller.pause().resume()
        waitFor { screen.account().endsWith("Last backup: NA") }
        screen.v(R.id.authorize).performClick() // log out; then another device backs up
        // A nonzero time written while logged out; the next sign-in must show it instead of the
        // earlier "NA".
        File(online, "time.json").writeText("{\"time\":1700000000000}")
        screen.v(R.id.authorize).performClick()
        controller.pause().resume()
        waitFor { screen.account().run { startsWith("Ann Example") && contains("Last backup") } }
        assertFalse(screen.account().endsWith("NA"))
    }

    /**
     * One service run downloads a folder of 100 page files plus the database and time.json in
     * full, and deleting online then removes every entry.
     */
    @Test
    fun everyPageOfABigOnlineFolderIsRead() {
        // %03d pads the names to "1_000.jpg" through "1_099.jpg", so with a leading digit all 100
        // sort before "folders" and "time.json"; online holds 102 entries in all.
        val pages = (0 until 100).map { "1_%03d.jpg".format(it) } // one listing page, before "folders" and "time.json"
        // Here the page list is joined without a trailing "|".
        onlineBackup(*pages.toTypedArray()) { addDocument(item("d1", "Book", 100, pages.joinToString("|"))) }
        signedIn()
        runService(Intent(app, SyncService::class.java))
        assertEquals(listOf("Book"), NewDBManager(app).loadDocuments().map { it.name })
        assertEquals(pages.toSet(), docs.list()!!.toSet())
        val screen = Robolectric.buildActivity(DropboxBackupActivity::class.java).setup().get()
        waitFor { screen.account().contains("Last backup") }
        assertFalse(screen.account().endsWith("NA"))
        screen.v(R.id.delete_online).performClick()
        waitFor { online.list()!!.isEmpty() }
    }

    /**
     * Uses real JPEG pages on both sides. syncNow starts the service; the backup screen opened
     * meanwhile shows the success dialog without closing, and the list reloads with the downloaded
     * document. A changed document plus leaving the list then starts the service again.
     */
    @Test
    fun syncNowOnTheListRunsTheServiceAndTheListReloads() {
        // Real JPEG pages, as the list shows them: Glide decoding other bytes aborted the JVM here.
        onlineBackup { addDocument(item("d9", "From tablet", 100, "p9.jpg|")) }
        local { addDocument(item("d1", "Receipt", 100, "p1.jpg|")) }
        jpeg(File(online, "p9.jpg")); jpeg(File(docs, "p1.jpg"))
        signedIn()
        val finished = finishedBroadcasts()
        val controller = Robolectric.buildActivity(AllDocumentActivity::class.java).setup()
        val list = controller.get()
        // Before the sync, only the local document is shown.
        waitFor { list.shownNames() == listOf("Receipt") }

        list.syncNow()
        val screen = Robolectric.buildActivity(DropboxBackupActivity::class.java).setup().get() // opened while it runs
        // nextStartedService takes the intent that syncNow queued, so runService runs exactly what
        // the list asked for.
        runService(shadowOf(app).nextStartedService)
        assertEquals(1, finished.single().getIntExtra("dropbox", 0))
        waitFor { latestMessage() == str(R.string.dropbox_sync_success) }
        assertFalse(screen.isFinishing)
        assertEquals(setOf("folders", "p1.jpg", "p9.jpg", "time.json"), online.list()!!.toSet())
        // The downloaded page must match the online bytes, not merely exist.
        assertArrayEquals(File(online, "p9.jpg").readBytes(), File(docs, "p9.jpg").readBytes())
        // After the reload both documents are listed, the downloaded one first.
        waitFor { list.shownNames() == listOf("From tablet", "Receipt") }

        // A document screen returns with a change; leaving the root list starts the service.
        (list.v(R.id.items_recycler) as RecyclerView).getChildAt(0).findViewById<View>(R.id.attachment_item).performClick()
        // Hands the list RESULT_OK from the document screen it just started, as a change there
        // would.
        shadowOf(list).receiveResult(shadowOf(list).nextStartedActivity, Activity.RESULT_OK, null)
        controller.pause().stop().destroy()
        assertEquals(SyncService::class.java.name, startedService())
    }

    /**
     * Merge rules traced per row: f1 and d1 are newer online (200 over 100) and take the online
     * name, and d1 also takes its p1.jpg content. d2 is newer locally (300 over 200) and keeps
     * "new here". d3's online deletion at 200 beats its local change at 100, so it goes; d4's
     * local change at 300 beats the deletion at 200, so it stays. d5's local deletion at 200 beats
     * its online row at 100. Page files no remaining row refers to end up removed.
     */
    @Test
    fun mergeNewerSideWinsAndDeletionsBeatOlderChanges() {
        onlineBackup("p1.jpg", "p5.jpg", "old.jpg") {
            addFolder(item("f1", "renamed", 200))
            addDocument(item("d1", "new online", 200, "p1.jpg|"))
            addDocument(item("d2", "old online", 200, "p2.jpg|"))
            addDeleted("d3", 2, 200) // deleted online after the local change at 100
            addDeleted("d4", 2, 200) // deleted online before the local change at 300
            addDocument(item("d5", "gone", 100, "p5.jpg|"))
        }
        local {
            addFolder(item("f1", "Folder", 100))
            addDocument(item("d1", "old here", 100, "p1.jpg|"))
            addDocument(item("d2", "new here", 300, "p2.jpg|"))
            addDocument(item("d3", "x", 100, "p3.jpg|"))
            addDocument(item("d4", "kept", 300, "p4.jpg|"))
            addDeleted("d5", 2, 200)
        }
        for (p in listOf("p2.jpg", "p3.jpg", "p4.jpg", "stray.jpg")) File(docs, p).writeText("local $p")
        signedIn()
        runService(Intent(app, SyncService::class.java))

        val names = NewDBManager(app).loadDocuments().associate { it.mId to it.name }
        assertEquals(mapOf("d1" to "new online", "d2" to "new here", "d4" to "kept"), names)
        assertEquals(listOf("renamed"), NewDBManager(app).loadFolders().map { it.name })
        // The uploaded database must hold the same documents as the merged local one, read with
        // the same cursor loader.
        val db = SQLiteDatabase.openDatabase(File(online, "folders").path, null, SQLiteDatabase.OPEN_READONLY)
        assertEquals(names, NewDBManager(app).loadDocumentsFromCursor(db).associate { it.mId to it.name })
        assertEquals("online p1.jpg", File(docs, "p1.jpg").readText())
        // p2 and p4 keep their local copies, p3 and stray.jpg are gone, and p5 was never
        // downloaded.
        assertEquals(setOf("p1.jpg", "p2.jpg", "p4.jpg"), docs.list()!!.toSet())
        // The online side ends with the same pages as local; old.jpg and p5.jpg are removed there.
        assertEquals(setOf("folders", "p1.jpg", "p2.jpg", "p4.jpg", "time.json"), online.list()!!.toSet())
    }

    /**
     * Without a token, syncNow starts nothing and shows the setup dialog, and a service started
     * anyway reports 0 and stops. With Wi-Fi-only set, a mobile network blocks the start and Wi-Fi
     * allows it.
     */
    @Test
    fun syncRunsOnlyWithATokenAndOnWifiWhenAsked() {
        val list = Robolectric.buildActivity(AllDocumentActivity::class.java).setup().get()
        val finished = finishedBroadcasts()
        list.syncNow()
        assertEquals(null, startedService())
        waitFor { latestMessage() == str(R.string.setup_cloud_sync) }
        runService(Intent(app, SyncService::class.java)) // no token: reports at once and stops
        assertEquals(0, finished.single().getIntExtra("dropbox", -9))
        // The service stopped without creating the online folder.
        assertFalse(online.exists())

        signedIn()
        prefs.edit().putBoolean(Utils.ATTACHMENT_WIFI_ONLY, true).commit()
        network(ConnectivityManager.TYPE_MOBILE)
        list.syncNow()
        assertEquals(null, startedService())
        network(ConnectivityManager.TYPE_WIFI)
        list.syncNow()
        assertEquals(SyncService::class.java.name, startedService())
    }

    /**
     * With the dropbox.folder property cleared, the service reports -1, records db_sync_failed and
     * the list shows problem_download. The backup screen then shows "NA", and its restore fails
     * the same way, or with the offline message when there is no network.
     */
    @Test
    fun unreachableAccountEndsInTheProblemDialog() {
        System.clearProperty("dropbox.folder")
        signedIn()
        val list = Robolectric.buildActivity(AllDocumentActivity::class.java).setup().get()
        val finished = finishedBroadcasts()
        list.syncNow()
        runService(shadowOf(app).nextStartedService)
        assertEquals(-1, finished.single().getIntExtra("dropbox", 0))
        assertTrue(prefs.getBoolean("db_sync_failed", false))
        waitFor { latestMessage() == str(R.string.problem_download) }

        val screen = Robolectric.buildActivity(DropboxBackupActivity::class.java).setup().get()
        waitFor { screen.account().endsWith("NA") }
        assertEquals(str(R.string.problem_download), screen.restore())
        // With no active network, the same restore gives the offline message instead.
        network(null)
        assertEquals(str(R.string.offline_message), screen.restore())
    }
}
