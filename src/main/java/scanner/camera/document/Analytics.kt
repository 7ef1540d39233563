/*
 * getInstance hands every caller the same shared Analytics instance and ignores the context it is
 * passed.
 */
package scanner.camera.document

import android.content.Context
import android.os.Bundle

class Analytics {
    fun logEvent(event: String, bundle: Bundle) {

    }

    companion object {
        private var mFirebaseAnalytics = Analytics()

        fun getInstance(context: Context): Analytics {
            return mFirebaseAnalytics
        }
    }
}
