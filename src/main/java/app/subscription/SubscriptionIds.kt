package app.subscription

import android.telephony.SubscriptionInfo

object SubscriptionIds {
    /**
     * The mobile country code as the subscription gives it, leading zeros kept.
     */
    fun getMcc(subInfo: SubscriptionInfo): String? = subInfo.mccString
}
