/*
 * Walks the plug-in's channel methods against a filled PlayStore, first as intended and then with
 * bad input, and prints what comes back. Its only check is single() on each call's answers, which
 * fails the run if a call is answered zero times or more than once.
 */
package app

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.ProductDetails

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The example: starts MainActivity and plays the Dart side of the channels, printing each reply and
 * each update. Run it with `mvn -B test -Dtest=BillingExample`; it sets nothing paid.
 */
@RunWith(RobolectricTestRunner::class)
class BillingExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartSide(activity.flutterEngine!!.dartExecutor)
        // Listening before the first call keeps the update that the purchase flow streams from
        // being missed.
        val updates = dart.listen()
        // What a store's console holds: two subscriptions, each with one offer.
        PlayStore.catalogue.add(subscription("pro_monthly", "Pro monthly", "P1M", "€4.99", 4_990_000))
        PlayStore.catalogue.add(subscription("pro_yearly", "Pro yearly", "P1Y", "€49.99", 49_990_000))

        fun call(method: String, arguments: Map<String, Any?>? = null) {
            println("$method $arguments -> ${dart.call(method, arguments).answers.single()}")
            updates.forEach { println("update: $it") }
            // Clearing keeps each printed batch to the updates caused by the call just made.
            updates.clear()
        }
        call("isAvailable")
        // 'gold' is not in the catalogue, so only the two subscriptions come back, and they fill
        // the plug-in's cache that the purchase below needs.
        call("queryProducts", mapOf("productIds" to listOf("pro_monthly", "pro_yearly", "gold")))
        // The offer token matches the one subscription builds for pro_monthly, so the flow
        // launches and a canceled outcome is streamed.
        call("purchase", mapOf("productId" to "pro_monthly", "offerToken" to "pro_monthly-offer", "obfuscatedAccountId" to "user-42"))
        call("queryActivePurchases")
        call("acknowledge", mapOf("purchaseToken" to "nobody-owns-this"))
        // A user's slips.
        call("queryProducts", mapOf("productIds" to emptyList<String>()))
        // 'gold' was never returned by queryProducts, so the plug-in holds no details to launch
        // with.
        call("purchase", mapOf("productId" to "gold", "offerToken" to "gold-offer"))
        call("acknowledge", emptyMap())
        call("refund")
    }

    private fun subscription(id: String, title: String, period: String, price: String, micros: Long): ProductDetails {
        val phase = ProductDetails.PricingPhase(price, micros, "EUR", period, 0, 1)
        // The offer token is built as "$id-offer", for example pro_monthly-offer, which a purchase
        // call must pass for the offer to be found.
        val offer = ProductDetails.SubscriptionOfferDetails(
            "base", null, "$id-offer", emptyList(), ProductDetails.PricingPhases(listOf(phase)),
        )
        return ProductDetails(id, BillingClient.ProductType.SUBS, title, title, "$title, every feature", listOf(offer))
    }
}
