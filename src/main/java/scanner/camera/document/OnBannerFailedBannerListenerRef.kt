/*
 * A bound reference to mBannerListener on one BaseActivity. It exposes the owner class, the name
 * and the JVM getter signature for reflection, and it reads and writes the field through the
 * receiver.
 */
package scanner.camera.document

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

internal class OnBannerFailedBannerListenerRef(activity: BaseActivity) : MutablePropertyReference0(activity) {
    override fun getOwner(): KDeclarationContainer
        = kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(BaseActivity::class.java)

    override val name: String
        get() = "mBannerListener"

    override fun getSignature(): String
        = "getMBannerListener()Lscanner/camera/document/BaseActivity\$BannerFailListener;"

    override fun get(): Any? {
        return (this.receiver as BaseActivity).mBannerListener
    }

    /**
     * The value must be a non-null BannerFailListener, or the cast throws before the field is
     * assigned.
     */
    override fun set(value: Any?) {
        (this.receiver as BaseActivity).mBannerListener = value as BaseActivity.BannerFailListener
    }

}
