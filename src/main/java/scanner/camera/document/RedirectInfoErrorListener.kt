/*
 * Logs the HTTP status of a failed Volley request; when there is no network response it logs null.
 */
package scanner.camera.document

import com.android.volley.Response
import com.android.volley.VolleyError

internal object RedirectInfoErrorListener : Response.ErrorListener {
    override fun onErrorResponse(volleyError: VolleyError) {
        Utils.log("playfab error response : " + volleyError.networkResponse?.statusCode)
    }
}
