/*
 * A bound reference to mAdHolder on one BaseActivity. It reports the owner class, name and getter
 * signature to reflection, and get and set read or write the field on the receiver.
 */
package scanner.camera.document

import android.view.ViewGroup

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

internal class RemoveAdsAdHolderRef(activity: BaseActivity) : MutablePropertyReference0(activity) {
    override fun getOwner(): KDeclarationContainer
        = kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(BaseActivity::class.java)

    override val name: String
        get() = "mAdHolder"

    override fun getSignature(): String
        = "getMAdHolder()Landroid/view/ViewGroup;"

    override fun get(): Any? {
        return (this.receiver as BaseActivity).mAdHolder
    }

    /**
     * A null value, or one that is not a ViewGroup, throws at the cast before the field is
     * assigned.
     */
    override fun set(value: Any?) {
        (this.receiver as BaseActivity).mAdHolder = value as ViewGroup
    }

}
