/*
 * A bound reference to the mAdmobInter property of a single BaseActivity. The owner, name and
 * getter signature describe the property for reflection, and get and set read or write it on the
 * receiver.
 */
package scanner.camera.document

import com.google.android.gms.ads.InterstitialAd

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

internal class IsInterstitialLoadedAdmobInterRef(activity: BaseActivity) : MutablePropertyReference0(activity) {
    override fun getOwner(): KDeclarationContainer
        = kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(BaseActivity::class.java)

    override val name: String
        get() = "mAdmobInter"

    override fun getSignature(): String
        = "getMAdmobInter()Lcom/google/android/gms/ads/InterstitialAd;"

    override fun get(): Any? {
        return (this.receiver as BaseActivity).mAdmobInter
    }

    /**
     * A null value, or one that is not an InterstitialAd, makes the cast throw, and nothing is
     * stored.
     */
    override fun set(value: Any?) {
        (this.receiver as BaseActivity).mAdmobInter = value as InterstitialAd
    }

}
