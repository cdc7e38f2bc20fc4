/*
 * Tests the billing plug-in through a real MainActivity and the BillingClient that answers from
 * PlayStore's in-memory catalogue and owned purchases, driving it the way Dart would through
 * DartSide. Each test fills PlayStore, a process-wide object, and emptyStore resets it afterwards
 * so that no test sees another's products or a switched-off service. call idles the main looper so
 * answers arrive; send does not, which the queued-call tests use to see answers held back until
 * setup ends.
 */
package billing

import app.DartSide
import app.MainActivity
import app.Reply

import com.android.billingclient.api.AccountIdentifiers
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

import io.flutter.embedding.engine.dart.DartExecutor

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillingPluginTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh activity and plug-in.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = DartSide(activity.flutterEngine!!.dartExecutor)

    /**
     * The fixture is one subscription with a single offer, offer-1, whose fields come back in the
     * expected maps below.
     */
    private val phase = ProductDetails.PricingPhase("€4.99", 4_990_000, "EUR", "P1M", 0, 1)
    private val offer =
        ProductDetails.SubscriptionOfferDetails("monthly", null, "offer-1", listOf("base"), ProductDetails.PricingPhases(listOf(phase)))
    private val product = ProductDetails("pro", BillingClient.ProductType.SUBS, "Pro (App)", "Pro", "All features", listOf(offer))

    @After
    fun emptyStore() {
        PlayStore.catalogue.clear()
        PlayStore.owned.clear()
        // Restored because aFailedSetupAnswersEachQueuedCallUnavailable switches the service off.
        PlayStore.serviceAvailable = true
    }

    @Test
    fun queryProductsAnswersTheCatalogueAndFillsTheCache() {
        PlayStore.catalogue.add(product)

        // 'unknown' is not in the catalogue, so only 'pro' comes back.
        val reply = dart.call("queryProducts", mapOf("productIds" to listOf("pro", "unknown")))

        // Products come back as nested maps and lists of plain values; priceAmountMicros is a
        // Long, so it must be written 4_990_000L to match.
        val expectedPhase = mapOf(
            "formattedPrice" to "€4.99", "priceAmountMicros" to 4_990_000L, "currencyCode" to "EUR",
            "billingPeriod" to "P1M", "billingCycleCount" to 0, "recurrenceMode" to 1,
        )
        // offerId is null in the fixture and is kept as a null entry, not left out.
        val expectedOffer = mapOf(
            "basePlanId" to "monthly", "offerId" to null, "offerToken" to "offer-1", "tags" to listOf("base"),
            "phases" to listOf(expectedPhase),
        )
        // title and name are separate fields, 'Pro (App)' and 'Pro' in the fixture.
        val expected = mapOf(
            "productId" to "pro", "title" to "Pro (App)", "name" to "Pro", "description" to "All features",
            "offers" to listOf(expectedOffer),
        )
        assertEquals(listOf(listOf(expected)), reply.answers)
        // The cache maps each product id to its ProductDetails, which purchase needs later.
        assertEquals(mapOf("pro" to product), plugin().productDetailsCache)
        // Answered at once by send, with no idle: an empty id list gives an empty list.
        assertEquals(listOf(emptyList<Any>()), dart.send("queryProducts", mapOf("productIds" to emptyList<String>())).answers)
    }

    @Test
    fun queryActivePurchasesAnswersTheOwnedSubscriptions() {
        // The client returns only purchases stored under the queried product type, so this one is
        // stored as SUBS.
        PlayStore.owned[Purchase(listOf("pro"), "token-1", "GPA.1", 1, 1000L, false, true, AccountIdentifiers("acct"))] =
            BillingClient.ProductType.SUBS

        val expected = mapOf(
            "products" to listOf("pro"), "purchaseToken" to "token-1", "orderId" to "GPA.1", "purchaseState" to 1,
            "purchaseTime" to 1000L, "isAcknowledged" to false, "isAutoRenewing" to true, "obfuscatedAccountId" to "acct",
        )
        assertEquals(listOf(listOf(expected)), dart.call("queryActivePurchases").answers)
    }

    @Test
    fun purchaseLaunchesTheFlowAndStreamsTheUnpaidOutcome() {
        // Listen first so that the update streamed during the purchase is caught.
        val updates = dart.listen()
        val arguments = mapOf("productId" to "pro", "offerToken" to "offer-1", "obfuscatedAccountId" to "acct")
        // Before queryProducts the cache holds no details for 'pro', so the purchase is refused
        // with invalid_state.
        assertEquals(
            listOf(Reply.Error("invalid_state", "Query products before purchasing.", null)),
            dart.call("purchase", arguments).answers,
        )
        PlayStore.catalogue.add(product)
        dart.call("queryProducts", mapOf("productIds" to listOf("pro")))

        val reply = dart.call("purchase", arguments)

        // The answer reports only that the flow launched; its outcome arrives separately on the
        // updates stream.
        assertEquals(listOf(mapOf("responseCode" to BillingClient.BillingResponseCode.OK, "debugMessage" to "")), reply.answers)
        // The client ends every launched flow with USER_CANCELED and null purchases, which arrive
        // here as an empty list.
        val canceled = mapOf(
            "responseCode" to BillingClient.BillingResponseCode.USER_CANCELED, "debugMessage" to "", "purchases" to emptyList<Any>(),
        )
        assertEquals(listOf(canceled), updates)
    }

    @Test
    fun acknowledgeAnswersWhetherTheTokenIsOwned() {
        val purchase = Purchase(listOf("pro"), "token-1", null, 1, 0L, false, true, null)
        PlayStore.owned[purchase] = BillingClient.ProductType.SUBS

        // PlayStore holds this same Purchase object, so acknowledging it flips the flag that the
        // next line reads.
        assertEquals(listOf(true), dart.call("acknowledge", mapOf("purchaseToken" to "token-1")).answers)
        assertTrue(purchase.isAcknowledged)
        // An unknown token answers false, not an error.
        assertEquals(listOf(false), dart.call("acknowledge", mapOf("purchaseToken" to "nobody's")).answers)
        // A missing token is an argument error, answered as invalid_args.
        assertEquals(
            listOf(Reply.Error("invalid_args", "purchaseToken required", null)),
            dart.call("acknowledge", emptyMap<String, Any>()).answers,
        )
    }

    @Test
    fun anUnknownMethodIsNotImplemented() {
        assertEquals(listOf("notImplemented"), dart.call("refund").answers)
    }

    @Test
    fun callsMadeWhileConnectingAreEachAnsweredOnceSetupEnds() {
        // Sent without idling: both calls arrive while the client is still connecting, so neither
        // is answered yet.
        val first = dart.send("isAvailable")
        val second = dart.send("queryActivePurchases")
        assertEquals(emptyList<Any>(), first.answers + second.answers)

        // Idling finishes setup, after which each queued call gets exactly one answer.
        dart.idle()

        assertEquals(listOf(true), first.answers)
        assertEquals(listOf(emptyList<Any>()), second.answers)
    }

    @Test
    fun aFailedSetupAnswersEachQueuedCallUnavailable() {
        // startConnection now reports BILLING_UNAVAILABLE, and setup fails.
        PlayStore.serviceAvailable = false
        val first = dart.send("queryActivePurchases")
        val second = dart.send("acknowledge", mapOf("purchaseToken" to "token-1"))

        dart.idle()

        // Code unavailable, the client's empty debug message, and response code 3 as the details.
        val unavailable = Reply.Error("unavailable", "", BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
        assertEquals(listOf(unavailable), first.answers)
        assertEquals(listOf(unavailable), second.answers)
    }

    @Test
    fun withNoActivityIsAvailableIsFalse() {
        val messenger = DartExecutor()
        // With no activity, isAvailable answers false even though the service is up.
        BillingPlugin({ null }, messenger)

        assertEquals(listOf(false), DartSide(messenger).call("isAvailable").answers)
    }

    private fun plugin(): BillingPlugin {
        // The plug-in registered itself as the method handler, so this cast reaches its cache.
        val handlers = activity.flutterEngine!!.dartExecutor.handlers
        return handlers["daqiq/billing"] as BillingPlugin
    }
}
