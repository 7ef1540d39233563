/*
 * A bound property reference to mAdmobAdView on one BaseActivity. It reports the owner class, name
 * and getter signature for reflection, and get and set reach the field through the receiver.
 */
package scanner.camera.document

import com.google.android.gms.ads.AdView

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

internal class OnPauseAdmobAdViewRef(activity: BaseActivity) : MutablePropertyReference0(activity) {
    override fun getOwner(): KDeclarationContainer
        = kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(BaseActivity::class.java)

    override val name: String
        get() = "mAdmobAdView"

    override fun getSignature(): String
        = "getMAdmobAdView()Lcom/google/android/gms/ads/AdView;"

    override fun get(): Any? {
        return (this.receiver as BaseActivity).mAdmobAdView
    }

    /**
     * The non-null AdView cast throws on null or on any other type, so the field is unchanged.
     */
    override fun set(value: Any?) {
        (this.receiver as BaseActivity).mAdmobAdView = value as AdView
    }

}
