/*
 * A bound reference to mAdmobAdView on one BaseActivity. The owner class, property name and JVM
 * getter signature serve reflection, and get and set access the field through the receiver.
 */
package scanner.camera.document

import com.google.android.gms.ads.AdView

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

internal class OnConfigurationChangedAdmobAdViewRef(activity: BaseActivity) : MutablePropertyReference0(activity) {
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
     * The cast to the non-null AdView type throws on null or a mismatched type before anything is
     * written.
     */
    override fun set(value: Any?) {
        (this.receiver as BaseActivity).mAdmobAdView = value as AdView
    }

}
