/*
 * Keeps folder and document lists that live for the whole process and can be reached from any
 * screen. It installs MultiDex in attachBaseContext so it is ready before onCreate.
 */
package scanner.camera.document

import android.app.Application
import android.content.Context

import androidx.multidex.MultiDex

import scanner.camera.document.model.Document
import scanner.camera.document.model.Folder

class IPApplication : Application() {

    var mFolders = ArrayList<Folder>()
    var mDocuments = ArrayList<Document>()

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
    }
}
