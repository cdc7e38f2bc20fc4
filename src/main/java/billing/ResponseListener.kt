package billing

import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.QueryProductDetailsResult

import io.flutter.plugin.common.MethodChannel

/**
 * Each instance answers exactly one MethodChannel.Result. Billing callbacks are not assumed to run
 * on the main thread, so every reply and every productDetailsCache write is posted to
 * plugin.handler. That keeps them on the thread that withClient runs on.
 */
internal class ResponseListener(
    private val plugin: BillingPlugin,
    private val result: MethodChannel.Result,
) : PurchasesResponseListener,
    AcknowledgePurchaseResponseListener,
    ProductDetailsResponseListener {
    override fun onProductDetailsResponse(
        billingResult: BillingResult,
        details: QueryProductDetailsResult,
    ) {
        plugin.handler.post {
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                result.error("billing_error", billingResult.debugMessage, billingResult.responseCode)
                return@post
            }
            val products = details.productDetailsList
            // Cached so that a later "purchase" call can find the details by product id.
            products.forEach { plugin.productDetailsCache[it.productId] = it }
            // A product with no subscription offers gets an empty offers list rather than null.
            result.success(
                products.map { product ->
                    mapOf(
                        "productId" to product.productId,
                        "title" to product.title,
                        "offers" to
                            product.subscriptionOfferDetails.orEmpty().map { offer ->
                                mapOf(
                                    "offerToken" to offer.offerToken,
                                    "basePlanId" to offer.basePlanId,
                                )
                            },
                    )
                },
            )
        }
    }

    override fun onQueryPurchasesResponse(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>,
    ) {
        plugin.handler.post {
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                result.error("billing_error", billingResult.debugMessage, billingResult.responseCode)
                return@post
            }
            // An empty purchase list is a success with an empty list, not an error.
            result.success(purchases.map { BillingPlugin.purchaseToMap(it) })
        }
    }

    /**
     * Unlike the other two callbacks, a failed acknowledge is reported as success(false) rather
     * than as an error.
     */
    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        plugin.handler.post {
            result.success(billingResult.responseCode == BillingClient.BillingResponseCode.OK)
        }
    }
}
