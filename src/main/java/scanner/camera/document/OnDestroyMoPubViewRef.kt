/*
 * A bound reference to the mMoPubView property of one BaseActivity. Owner, name and JVM getter
 * signature serve reflection, while get and set read and write the field on the receiver.
 */
package scanner.camera.document

import com.mopub.mobileads.MoPubView

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

internal class OnDestroyMoPubViewRef(activity: BaseActivity) : MutablePropertyReference0(activity) {
    override fun getOwner(): KDeclarationContainer
        = kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(BaseActivity::class.java)

    override val name: String
        get() = "mMoPubView"

    override fun getSignature(): String
        = "getMMoPubView()Lcom/mopub/mobileads/MoPubView;"

    override fun get(): Any? {
        return (this.receiver as BaseActivity).mMoPubView
    }

    /**
     * A null value, or one that is not a MoPubView, makes the cast throw before assignment.
     */
    override fun set(value: Any?) {
        (this.receiver as BaseActivity).mMoPubView = value as MoPubView
    }

}
