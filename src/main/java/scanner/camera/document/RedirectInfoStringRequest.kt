/*
 * A Volley StringRequest for the redirect-info call. Its getHeaders builds a new map on each call
 * holding a fixed secret-key header and a JSON content type, so it replaces any headers the parent
 * request would supply.
 */
package scanner.camera.document

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import java.util.HashMap

class RedirectInfoStringRequest(private val fetch: BaseActivity.RedirectInfoFetch, private val url: String, method: Int, requestUrl: String?, listener: Response.Listener<String>?, errorListener: Response.ErrorListener?) : StringRequest(method, requestUrl, listener, errorListener) {

    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()

        headers["X-SecretKey"] = "YOUR_SECRET_KEY"
        headers["Content-Type"] = "application/json"
        return headers
    }

}
