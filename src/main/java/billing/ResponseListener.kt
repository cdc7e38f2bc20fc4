package billing

import app.task.DispatchTask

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
 * plugin.handler. That keeps them on the thread that withClient runs on. The two query replies are
 * built there by DispatchTask: type 6 for purchases, 7 for product details.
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
        plugin.handler.post(DispatchTask(7, billingResult, result, details, plugin))
    }

    override fun onQueryPurchasesResponse(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>,
    ) {
        plugin.handler.post(DispatchTask(6, billingResult, result, purchases, plugin))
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
