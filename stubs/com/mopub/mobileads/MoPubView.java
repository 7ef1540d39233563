// Stand-in for the MoPub SDK's banner MoPubView (not served here): every load reports "no fill".
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private BannerAdListener bannerAdListener;

    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.bannerAdListener = listener;
    }

    /**
     * Ignores the ad unit id and posts onBannerFailed with NO_FILL on the main thread; MoPub's
     * view would request a banner.
     */
    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (bannerAdListener != null) bannerAdListener.onBannerFailed(MoPubView.this, MoPubErrorCode.NO_FILL);
            }
        });
    }

    /** A destroyed view delivers no further callbacks. */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        bannerAdListener = null;
    }

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }
}
