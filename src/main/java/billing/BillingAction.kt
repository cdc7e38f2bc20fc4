/*
 * Runs one billing request once withClient has a ready client: kind 0 acknowledges the purchase
 * token held in payload, and any other kind queries subscription details for the product ids in
 * payload. Each reply goes back to Dart through a ResponseListener bound to the same result.
 */
package billing

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryProductDetailsParams

import io.flutter.plugin.common.MethodChannel

internal class BillingAction(
    private val kind: Int,
    private val payload: Any,
    private val plugin: BillingPlugin,
    private val result: MethodChannel.Result,
) : (BillingClient) -> Unit {
    override fun invoke(billingClient: BillingClient) {
        if (kind == 0) {
            val parameters =
                AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(payload as String)
                    .build()
            billingClient.acknowledgePurchase(
                parameters,
                ResponseListener(plugin, result),
            )
            return
        }
        @Suppress("UNCHECKED_CAST")
        val ids = payload as List<String>
        // Every id becomes its own SUBS product entry, so ids a and b give one query for two
        // products.
        val parameters =
            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    ids.map { id ->
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(id)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
                    },
                )
                .build()
        billingClient.queryProductDetailsAsync(
            parameters,
            ResponseListener(plugin, result),
        )
    }
}
