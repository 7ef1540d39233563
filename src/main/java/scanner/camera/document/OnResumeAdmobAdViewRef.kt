/*
 * A bound reference to the mAdmobAdView field of a single BaseActivity. It exposes the owner, name
 * and JVM getter signature for reflection, and it reads and writes the field on the receiver.
 */
package scanner.camera.document

import com.google.android.gms.ads.AdView

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

internal class OnResumeAdmobAdViewRef(activity: BaseActivity) : MutablePropertyReference0(activity) {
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
     * Anything other than a non-null AdView throws at the cast instead of being stored.
     */
    override fun set(value: Any?) {
        (this.receiver as BaseActivity).mAdmobAdView = value as AdView
    }

}
