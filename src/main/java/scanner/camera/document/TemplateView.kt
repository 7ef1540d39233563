/*
 * Wraps one native ad for display. setNativeAd builds a fresh ad view holding only a headline
 * TextView, and registers that view as the headline before handing the ad over. It then replaces
 * whatever was shown. destroyNativeAd releases the held ad and empties the frame.
 */
package scanner.camera.document

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView

/**
 * Shows one native ad: its headline inside the ad network's own ad view.
 */
class TemplateView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private var mNativeAd: UnifiedNativeAd? = null

    fun setNativeAd(ad: UnifiedNativeAd) {
        mNativeAd = ad
        val adView = UnifiedNativeAdView(context)
        val headline = TextView(context)
        headline.text = ad.headline
        adView.addView(headline)
        adView.headlineView = headline
        adView.setNativeAd(ad)
        removeAllViews()
        addView(adView)
    }

    fun destroyNativeAd() {
        mNativeAd?.destroy()
        mNativeAd = null
        removeAllViews()
    }
}
