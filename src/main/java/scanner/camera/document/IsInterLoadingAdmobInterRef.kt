/*
 * A bound property reference to mAdmobInter on one BaseActivity. It reports the owner class, the
 * property name and the JVM getter signature to reflection, while get and set reach the field
 * through the receiver.
 */
package scanner.camera.document

import com.google.android.gms.ads.InterstitialAd

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

internal class IsInterLoadingAdmobInterRef(activity: BaseActivity) : MutablePropertyReference0(activity) {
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
     * The cast to the non-null InterstitialAd type throws on null or on any other type before the
     * field changes.
     */
    override fun set(value: Any?) {
        (this.receiver as BaseActivity).mAdmobInter = value as InterstitialAd
    }

}
