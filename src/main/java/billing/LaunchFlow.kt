/*
 * Opens the Play purchase screen for one cached product and offer once withClient has a ready
 * client. Only the outcome of the launch is returned on result; the purchase itself is reported
 * later through onPurchasesUpdated on the event channel.
 */
package billing

import android.app.Activity

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails

import io.flutter.plugin.common.MethodChannel

internal class LaunchFlow(
    private val productDetails: ProductDetails,
    private val offerToken: String,
    private val obfuscatedAccountId: String?,
    private val activity: Activity,
    private val result: MethodChannel.Result,
) : (BillingClient) -> Unit {
    override fun invoke(billingClient: BillingClient) {
        val productParameters =
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .setOfferToken(offerToken)
                .build()
        val parameters =
            BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(listOf(productParameters))
        // A null or empty account id is left out of the flow parameters.
        if (!obfuscatedAccountId.isNullOrEmpty()) {
            parameters.setObfuscatedAccountId(obfuscatedAccountId)
        }
        val billingResult = billingClient.launchBillingFlow(activity, parameters.build())
        // The reply is a success whatever the response code, so Dart has to read responseCode to
        // learn the outcome.
        result.success(
            mapOf(
                "responseCode" to billingResult.responseCode,
                "debugMessage" to billingResult.debugMessage,
            ),
        )
    }
}
