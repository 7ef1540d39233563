/*
 * Shared settings for ad units and the title-data service, kept in a companion object. Most of
 * them are var, so other code can reassign them at runtime.
 */
package scanner.camera.document

class Constants {
    companion object {
        var MOPUB_BANNER_ID = "YOUR_MOPUB_BANNER_ID"
        var FACEBOOK_BANNER_ID = ""
        var ADMOB_BANNER_ID = "YOUR_ADMOB_BANNER_ID"

        var ADMOB_BANNER_ID_PROMO = ""
        var ADMOB_INTERSTITIAL_ID = "YOUR_ADMOB_INTERSTITIAL_ID"
        /**
         * As a const val, this limit is copied into callers when they are compiled.
         */
        const val ADMOB_DAILY_LIMIT = 100

        val AD_UNIT_NATIVE = "YOUR_ADMOB_NATIVE_ID"
        val AD_UNIT_NATIVE_PROMO = "YOUR_ADMOB_NATIVE_ID"

        /**
         * The title-data service; the system property title.data.url points it elsewhere.
         */
        var TITLE_DATA_URL = System.getProperty("title.data.url", "https://PLAYFAB_TITLE_ID.playfabapi.com/Server/GetTitleData")!!

    }
}
