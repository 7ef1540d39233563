/*
 * Handles a successful title-data reply. It stores the fetch time, then, for a JSON body whose
 * code is 200, copies the redirect and cross-promotion settings from data.Data into the activity's
 * preferences. The two sections are parsed in separate try blocks, so a failure in one still lets
 * the other run.
 */
package scanner.camera.document

import com.android.volley.Response

import org.json.JSONException
import org.json.JSONObject

internal class RedirectInfoResponseListener<T>(private val fetch: BaseActivity.RedirectInfoFetch) : Response.Listener<String> {
    override fun onResponse(s: String) {
        Utils.log("playfab success response : $s")
        // The time is stamped before parsing, so a malformed or non-200 reply still counts as a
        // fetch.
        fetch.activity.mSP.edit().putLong("lastfetch_info", System.currentTimeMillis()).commit()
        // A body that is not JSON, such as a proxy's HTML error page, is left unread.
        val json = try { JSONObject(s) } catch (ex: JSONException) { ex.printStackTrace(); return }
        // If the code field is missing or holds any other value, both sections are skipped; for
        // example, code 400 stores only the time stamp.
        if (json.has("code") && json.getInt("code") == 200) {
            try {
                val dataObject = json.getJSONObject("data").getJSONObject("Data")
                if (dataObject.has("gameredirectconfig")) {
                    // The config is a JSON string inside Data and is parsed again here. Every
                    // field is read before edit(), so a missing key throws with no preferences
                    // written.
                    val dataObjectInner = JSONObject(dataObject.getString("gameredirectconfig"))
                    val target = dataObjectInner.getString("targetapp")
                    val suspended = dataObjectInner.getBoolean("suspended")
                    val forceupdate = dataObjectInner.getBoolean("forceupdate")
                    val editor = fetch.activity.mSP.edit()
                    editor.putBoolean("forceupdate", forceupdate)
                    editor.putBoolean("suspended", suspended)
                    editor.putString("targetApp", target)
                    editor.commit()
                    Utils.log("target : $target suspended : $suspended force : $forceupdate")
                    // The redirect is forced when either flag is true; for example, suspended
                    // false with forceupdate true gives true.
                    fetch.activity.mForceRedirect = suspended || forceupdate
                } else {
                    // If there is no redirect entry, the flag is cleared; if parsing throws above,
                    // the flag keeps its previous value.
                    fetch.activity.mForceRedirect = false
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            try {
                val dataObject = json.getJSONObject("data").getJSONObject("Data")
                if (dataObject.has("crosspromotiondata")) {
                    // As with the redirect block, all promo fields are read before any write, so
                    // one missing field leaves every stored promo value unchanged.
                    val dataObjectInner = JSONObject(dataObject.getString("crosspromotiondata"))
                    val showad = dataObjectInner.getBoolean("showad")
                    val frequency = dataObjectInner.getInt("frequency")
                    val picurl = dataObjectInner.getString("picurl")
                    val title = dataObjectInner.getString("title")
                    val pack = dataObjectInner.getString("package")
                    val androidappurl = dataObjectInner.getString("androidappurl")
                    val editor = fetch.activity.mSP.edit()
                    editor.putInt("frequency", frequency)
                    editor.putBoolean("showad", showad)
                    editor.putString("androidappurl", androidappurl)
                    editor.putString("picurl", picurl)
                    editor.putString("title", title)
                    editor.putString("promo_package", pack)
                    editor.commit()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

        }
    }
}
