package scanner.camera.document

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.Log
import java.io.File
import java.text.DecimalFormat

class Utils {
    companion object {
        var LOG_ENABLED = false
        const val PREFS_FILE_NAME = "scanner_prefs"
        const val PREFS_INSTALL = "install_time"
        const val PREFS_DROPBOX_REMINDER = "dropbox_reminder"
        const val PREFS_RATING_REMINDER = "rating_reminder"
        const val ATTACHMENT_WIFI_ONLY = "attachment_wifi_only"

        fun log(msg: String) {
            if (LOG_ENABLED) Log.d("Scanner", msg)
        }

        fun clog(msg: String) {
            Log.d("Scanner", msg)
        }

        /**
         * How many items of the given width fit across the screen, at least one.
         */
        fun calculateColumnCount(context: Context, itemWidthPx: Int): Int {
            val width = context.resources.displayMetrics.widthPixels
            return Math.max(1, width / Math.max(1, itemWidthPx))
        }

        /**
         * The active network, or null when offline.
         */
        fun getNetworkInfo(context: Context): NetworkInfo? {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val info = cm.activeNetworkInfo
            return if (info != null && info.isConnected) info else null
        }

        fun isConnectedWifi(context: Context): Boolean {
            return getNetworkInfo(context)?.type == ConnectivityManager.TYPE_WIFI
        }

        fun copyFile(srcPath: String, dstPath: String) {
            File(srcPath).copyTo(File(dstPath), true)
        }

        /**
         * A byte count as a readable size, for example "1.5 MB".
         */
        fun getFileSize(bytes: Long): String {
            if (bytes <= 0) return "0 B"
            val units = arrayOf("B", "KB", "MB", "GB")
            val group = Math.min(units.size - 1, (Math.log10(bytes.toDouble()) / Math.log10(1024.0)).toInt())
            return DecimalFormat("#,##0.#").format(bytes / Math.pow(1024.0, group.toDouble())) + " " + units[group]
        }

        /**
         * BaseActivity.Resizer's rule, off its task: the file, recompressed over its own path when
         * large. Null for a null file.
         */
        fun resizeImage(activity: BaseActivity, file: File?): File? = file?.let { activity.Resizer().resizeImage(it) }
    }
}
