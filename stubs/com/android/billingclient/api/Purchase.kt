// Stand-in for Play Billing's Purchase (the real library needs the Play Store service, which is
// not rebuilt here): plain values; only a test's own call puts one among the store's owned ones.
package com.android.billingclient.api

/**
 * isAcknowledged can be set here; in Play Billing it is read-only.
 */
class Purchase(
    val products: List<String>,
    val purchaseToken: String,
    val orderId: String?,
    val purchaseState: Int,
    val purchaseTime: Long,
    var isAcknowledged: Boolean,
    val isAutoRenewing: Boolean,
    val accountIdentifiers: AccountIdentifiers?,
)

class AccountIdentifiers(val obfuscatedAccountId: String?)
