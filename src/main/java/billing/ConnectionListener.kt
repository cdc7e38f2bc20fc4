/*
 * Hands the outcome of withClient's connection attempt back to BillingPlugin on its main-looper
 * handler, which clears connecting and then runs or fails every queued request.
 */
package billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult

internal class ConnectionListener(
    private val plugin: BillingPlugin,
    private val billingClient: BillingClient,
) : BillingClientStateListener {
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        plugin.handler.post {
            plugin.connecting = false
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                plugin.flushPendingRequests(billingClient)
            } else {
                plugin.failPendingRequests(billingResult)
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        // A disconnect only clears connecting; queued requests stay in the list until a later
        // withClient call starts a new attempt.
        plugin.handler.post { plugin.connecting = false }
    }
}
