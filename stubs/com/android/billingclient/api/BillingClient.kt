// Stand-in for Play Billing's BillingClient. The real library works only against the Play Store
// service on a device, a billing service that is not rebuilt here: this client answers from
// PlayStore's in-memory catalogue and owned purchases, and every purchase flow ends unpaid.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        // The setup result reaches the listener before startConnection returns, unlike Play
        // Billing, which binds to the Play Store service and calls the listener later.
        isReady = PlayStore.serviceAvailable
        listener.onBillingSetupFinished(
            result(if (isReady) BillingResponseCode.OK else BillingResponseCode.BILLING_UNAVAILABLE),
        )
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val found = params.productList.mapNotNull { asked ->
            PlayStore.catalogue.find { it.productId == asked.productId && it.productType == asked.productType }
        }
        listener.onProductDetailsResponse(result(BillingResponseCode.OK), QueryProductDetailsResult(found))
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        val owned = PlayStore.owned.filterValues { it == params.productType }.keys
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), owned.toMutableList())
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val purchase = PlayStore.owned.keys.find { it.purchaseToken == params.purchaseToken }
        purchase?.isAcknowledged = true
        listener.onAcknowledgePurchaseResponse(
            result(if (purchase != null) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED),
        )
    }

    /** Launches when the product and offer are in the catalogue; the user then leaves unpaid. */
    @Suppress("UNUSED_PARAMETER")
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val available = params.productDetailsParamsList.all { asked ->
            PlayStore.catalogue.any { product ->
                product.productId == asked.productDetails.productId &&
                    product.subscriptionOfferDetails.orEmpty().any { it.offerToken == asked.offerToken }
            }
        }
        if (!available) return result(BillingResponseCode.ITEM_UNAVAILABLE)
        // No purchase screen opens, unlike Play Billing: the listener hears USER_CANCELED with
        // null purchases before this returns OK.
        listener?.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
        return result(BillingResponseCode.OK)
    }

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).setDebugMessage("").build()

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        @Suppress("UNUSED_PARAMETER")
        fun enablePendingPurchases(params: PendingPurchasesParams) = this

        /**
         * Does nothing here; in Play Billing it makes the client reconnect to the service on its
         * own after a disconnect.
         */
        fun enableAutoServiceReconnection() = this

        fun build() = BillingClient(listener)
    }

    companion object {
        @Suppress("UNUSED_PARAMETER")
        fun newBuilder(context: Context) = Builder()
    }
}

/** The store behind the stand-in: both start empty; only a test's own call adds an owned purchase. */
object PlayStore {
    /** Whether the store's service lets a client connect. */
    var serviceAvailable = true

    val catalogue = mutableListOf<ProductDetails>()

    /** Each owned purchase with its product type. */
    val owned = LinkedHashMap<Purchase, String>()
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>)
}

interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, details: QueryProductDetailsResult)
}
