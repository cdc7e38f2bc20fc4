/*
 * Bridges Google Play Billing to Dart, with one method channel for requests and one event channel
 * for purchase updates. onMethodCall hands each request to withClient as an action plus a failure
 * callback. withClient creates the BillingClient on first use and runs the action at once if the
 * client is ready. Otherwise it queues the pair and starts a single connection attempt, whose
 * outcome ConnectionListener later uses to flush or fail the queue. Purchase outcomes arrive
 * asynchronously in onPurchasesUpdated and are pushed to the current event sink.
 */
package billing

import android.app.Activity
import android.os.Handler
import android.os.Looper

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Google Play Billing client bridged with Flutter.
 *
 * Connects [BillingClient], queues method calls until the client reports
 * ready, and streams purchase updates from [onPurchasesUpdated] to Dart.
 */
class BillingPlugin(
    private val activityProvider: () -> Activity?,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler,
    EventChannel.StreamHandler,
    PurchasesUpdatedListener {
    /**
     * ConnectionListener, ResponseListener and onPurchasesUpdated post to this main-looper
     * handler, so queue state and channel replies are handled on the same thread as onMethodCall.
     */
    internal val handler = Handler(Looper.getMainLooper())
    private val methodChannel = MethodChannel(messenger, "daqiq/billing")
    private val eventChannel = EventChannel(messenger, "daqiq/billing/updates")

    private var eventSink: EventChannel.EventSink? = null
    private var billingClient: BillingClient? = null
    /**
     * This is true from startConnection until ConnectionListener reports that setup finished or
     * the service disconnected; while it is set, further withClient calls only queue.
     */
    internal var connecting = false
    /**
     * The cache is keyed by product id; purchase needs an entry for the requested id, otherwise it
     * answers invalid_state.
     */
    internal val productDetailsCache = HashMap<String, ProductDetails>()
    /**
     * When setup finishes, either every queued action runs or every failure callback runs.
     */
    private val pendingRequests = mutableListOf<Pair<(BillingClient) -> Unit, (BillingResult?) -> Unit>>()

    init {
        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(this)
    }

    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        when (call.method) {
            "isAvailable" ->
                withClient(
                    { result.success(true) },
                    { result.success(false) },
                )

            "queryProducts" -> {
                // A missing or empty id list gets an empty-list reply without touching the billing
                // client.
                val ids = call.argument<List<String>>("productIds") ?: emptyList()
                if (ids.isEmpty()) {
                    result.success(emptyList<Map<String, Any?>>())
                    return
                }
                withClient(
                    BillingAction(1, ids, this, result),
                    { billingResult ->
                        result.error(
                            "unavailable",
                            billingResult?.debugMessage ?: "billing unavailable",
                            billingResult?.responseCode,
                        )
                    },
                )
            }

            "queryActivePurchases" ->
                withClient(
                    { client ->
                        client.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build(),
                            ResponseListener(this, result),
                        )
                    },
                    { billingResult ->
                        result.error(
                            "unavailable",
                            billingResult?.debugMessage ?: "billing unavailable",
                            billingResult?.responseCode,
                        )
                    },
                )

            "purchase" -> {
                val productId = call.argument<String>("productId")
                val offerToken = call.argument<String>("offerToken")
                val obfuscatedAccountId = call.argument<String>("obfuscatedAccountId")
                val activity = activityProvider()
                // An id that is absent from the cache gives null details, so the request fails
                // with invalid_state just as a missing activity or offer token does.
                val details = productId?.let { productDetailsCache[it] }
                if (activity == null || details == null || offerToken == null) {
                    result.error("invalid_state", "Query products before purchasing.", null)
                    return
                }
                withClient(
                    LaunchFlow(details, offerToken, obfuscatedAccountId, activity, result),
                    { billingResult ->
                        result.error(
                            "unavailable",
                            billingResult?.debugMessage ?: "billing unavailable",
                            billingResult?.responseCode,
                        )
                    },
                )
            }

            "acknowledge" -> {
                val token = call.argument<String>("purchaseToken")
                if (token == null) {
                    result.error("invalid_args", "purchaseToken required", null)
                    return
                }
                // Kind 0 selects the acknowledge path; the reply is true only when the response
                // code is OK.
                withClient(
                    BillingAction(0, token, this, result),
                    { billingResult ->
                        result.error(
                            "unavailable",
                            billingResult?.debugMessage ?: "billing unavailable",
                            billingResult?.responseCode,
                        )
                    },
                )
            }

            else -> result.notImplemented()
        }
    }

    override fun onListen(
        arguments: Any?,
        events: EventChannel.EventSink?,
    ) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: List<Purchase>?,
    ) {
        val payload =
            mapOf(
                "responseCode" to billingResult.responseCode,
                "debugMessage" to billingResult.debugMessage,
                "purchases" to purchases.orEmpty().map(::purchaseToMap),
            )
        // The payload is handed to the sink on the main looper; when no Dart listener is attached,
        // the sink is null and the update is dropped.
        handler.post { eventSink?.success(payload) }
    }

    /**
     * onFailure gets null when there is no client and no activity, and it gets the setup
     * BillingResult when a connection attempt fails; isAvailable reports false in either case.
     */
    private fun withClient(
        action: (BillingClient) -> Unit,
        onFailure: (BillingResult?) -> Unit,
    ) {
        val activity = activityProvider()

        // The client is built once, from the application context rather than the activity, and is
        // stored in billingClient for reuse.
        val client =
            this.billingClient
                ?: activity?.applicationContext?.let {
                    BillingClient.newBuilder(it)
                        .setListener(this)
                        .enablePendingPurchases(
                            PendingPurchasesParams.newBuilder().enableOneTimeProducts().build(),
                        )
                        .enableAutoServiceReconnection()
                        .build()
                        .also { newClient -> billingClient = newClient }
                } ?: return onFailure(null)

        if (client.isReady) {
            action(client)
            return
        }

        // Requests wait here until the connection attempt finishes; only one attempt runs at a time.
        pendingRequests.add(action to onFailure)
        // For example, three calls made before setup finishes queue three entries but start only
        // one connection; onBillingSetupFinished then handles all three.
        if (connecting) return

        connecting = true
        client.startConnection(ConnectionListener(this, client))
    }

    /**
     * The list is copied and cleared before anything runs, so an action that queues new work does
     * not alter the list being iterated.
     */
    internal fun flushPendingRequests(client: BillingClient) {
        val requests = pendingRequests.toList()
        pendingRequests.clear()
        requests.forEach { (action, _) -> action(client) }
    }

    /**
     * Every queued failure callback receives the same setup result, so its code and message reach
     * Dart in the error.
     */
    internal fun failPendingRequests(billingResult: BillingResult) {
        val requests = pendingRequests.toList()
        pendingRequests.clear()
        requests.forEach { (_, onFailure) -> onFailure(billingResult) }
    }

    companion object {
        /**
         * This turns a Purchase into values the channel can carry; the account id entry is null
         * when the purchase has no account identifiers.
         */
        fun purchaseToMap(purchase: Purchase): Map<String, Any?> =
            mapOf(
                "products" to purchase.products,
                "purchaseToken" to purchase.purchaseToken,
                "orderId" to purchase.orderId,
                "purchaseState" to purchase.purchaseState,
                "purchaseTime" to purchase.purchaseTime,
                "isAcknowledged" to purchase.isAcknowledged,
                "isAutoRenewing" to purchase.isAutoRenewing,
                "obfuscatedAccountId" to purchase.accountIdentifiers?.obfuscatedAccountId,
            )
    }
}
