/*
 * A bound reference to mFBAdView on a single BaseActivity. It gives reflection the owner, the name
 * and the getter signature, and it gets or sets the field through the receiver.
 */
package scanner.camera.document

import com.facebook.ads.AdView

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

internal class OnDestroyFbAdViewRef(activity: BaseActivity) : MutablePropertyReference0(activity) {
    override fun getOwner(): KDeclarationContainer
        = kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(BaseActivity::class.java)

    override val name: String
        get() = "mFBAdView"

    override fun getSignature(): String
        = "getMFBAdView()Lcom/facebook/ads/AdView;"

    override fun get(): Any? {
        return (this.receiver as BaseActivity).mFBAdView
    }

    /**
     * Only a non-null AdView gets past the cast; anything else throws.
     */
    override fun set(value: Any?) {
        (this.receiver as BaseActivity).mFBAdView = value as AdView
    }

}
