/*
 * Holds a numeric branch code and up to four untyped arguments, and on `run` casts the arguments
 * to the types that branch expects and forwards them. Code 0 looks up a transport backend,
 * decorates an event and schedules it through the event store. Codes 1–5 pass their arguments, in
 * stored order, to a logger or to static helpers. Code 6 and every other code complete a Flutter
 * `MethodChannel.Result` with Play Billing data. The creator must pair each code with arguments in
 * the order its branch casts them, because a mismatch only surfaces as a `ClassCastException`
 * inside `run`.
 */
package app.task

import billing.BillingPlugin
import channel.ErrorLogHolder
import event.EventData
import event.EventTarget

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsResult

import io.flutter.plugin.common.MethodChannel
import io.sentry.ILogger
import io.sentry.IScopes
import io.sentry.SentryOptions
import io.sentry.android.core.BuildInfoProvider
import io.sentry.android.core.EnvelopeFileObserverIntegration
import io.sentry.android.core.ScreenshotEventProcessor
import io.sentry.android.core.internal.util.FirstDrawDoneListener
import io.sentry.android.core.internal.util.ScreenshotUtils

import android.app.Activity
import android.graphics.Canvas
import android.view.View
import android.view.Window

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

/**
 * Slots that a branch never reads may hold anything, for example `third` in branch 0.
 */
class DispatchTask(val type: Int, val first: Any?, val second: Any?, val third: Any?, val fourth: Any?) : Runnable {

    override fun run() {
        // Each cast statement smart-casts its variable for the rest of the branch, so a wrong
        // argument type throws before any work is done.
        when(type) {
            0 -> {
                // These casts sit outside the `try`, so a bad argument escapes `run` instead of
                // being logged as a warning.
                first as EventScheduler
                second as EventTarget
                fourth as EventData
                val logger = EventScheduler.LOGGER
                try {
                    val backend = first.backendRegistry.findBackend(second.backendName)
                    // With no backend registered under the target's name, the event is dropped
                    // after a warning and nothing is scheduled.
                    if (backend == null) {
                        val message = "Transport backend '" + second.backendName + "' is not registered"
                        logger.warning(message)
                    } else {
                        val decoratedEvent = backend.decorate(fourth)
                        val task = SchedulerTask(first, second, decoratedEvent, 0)
                        // Only the decorated event reaches the store; the undecorated `fourth` is
                        // not used after this point.
                        first.eventStore.runGuarded(task)
                    }
                } catch (e: Exception) {
                    // Any failure in lookup, decoration or scheduling is logged and swallowed; a
                    // null exception message prints as "null".
                    logger.warning("Error scheduling event " + e.message)
                }
            }

            1 -> {
                first as ErrorLogHolder
                second as String
                third as String
                // `fourth` is passed uncast, so it may be null or of any type.
                first.logger.error(second, third, fourth)
            }

            2 -> {
                first as EnvelopeFileObserverIntegration
                second as IScopes
                third as SentryOptions
                fourth as String
                EnvelopeFileObserverIntegration.a(first, second, third, fourth)
            }

            3 -> {
                first as ScreenshotEventProcessor
                second as AtomicReference<*>
                third as Activity
                fourth as CountDownLatch
                ScreenshotEventProcessor.b(first, second, third, fourth)
            }

            4 -> {
                first as Window
                second as Window.Callback
                third as Runnable
                fourth as BuildInfoProvider
                FirstDrawDoneListener.b(first, second, third, fourth)
            }

            5 -> {
                first as View
                second as Canvas
                third as ILogger
                fourth as CountDownLatch
                ScreenshotUtils.a(first, second, third, fourth)
            }

         6 -> {
             first as BillingResult
             second as MethodChannel.Result
             // Generic element types are erased at runtime, so only the `List` itself is checked
             // here; a wrong element type fails later, inside the `map` call.
             third as List<Purchase>
             fourth as BillingPlugin
                // A non-OK code is reported as an error named after the code, for example response
                // code 7 becomes "billing_7", with the debug message and no details.
                if (first.responseCode != BillingClient.BillingResponseCode.OK) {
                    second.error("billing_${first.responseCode}", first.debugMessage, null)
                } else {
                    // Purchases keep their order, and an empty list still completes with success.
                    val purchases = third.map { purchase ->
                        BillingPlugin.purchaseToMap(purchase)
                    }
                    second.success(purchases)
                }
            }

            else -> {
                // Any code other than 0–6, including negative ones, reaches this branch.
                first as BillingResult
                second as MethodChannel.Result
                third as QueryProductDetailsResult
                fourth as BillingPlugin

                if (first.responseCode != BillingClient.BillingResponseCode.OK) {
                    second.error("billing_${first.responseCode}", first.debugMessage, null)
                } else {
                    val productDetails = third.productDetailsList
                    val productList = productDetails.map { productDetail ->
                        fourth.productDetailsCache[productDetail.productId] = productDetail
                        // A null `subscriptionOfferDetails` maps "offers" to an empty list. Each
                        // pricing phase keeps `priceAmountMicros` as millionths of the currency
                        // unit, so 1990000 means 1.99.
                        mapOf(
                            "productId" to productDetail.productId,
                            "title" to productDetail.title,
                            "name" to productDetail.name,
                            "description" to productDetail.description,
                            "offers" to (productDetail.subscriptionOfferDetails?.map { offer ->
                                mapOf(
                                    "basePlanId" to offer.basePlanId,
                                    "offerId" to offer.offerId,
                                    "offerToken" to offer.offerToken,
                                    "tags" to offer.offerTags,
                                    "phases" to offer.pricingPhases.pricingPhaseList.map { phase ->
                                        mapOf(
                                            "formattedPrice" to phase.formattedPrice,
                                            "priceAmountMicros" to phase.priceAmountMicros,
                                            "currencyCode" to phase.priceCurrencyCode,
                                            "billingPeriod" to phase.billingPeriod,
                                            "billingCycleCount" to phase.billingCycleCount,
                                            "recurrenceMode" to phase.recurrenceMode,
                                        )
                                    }
                                )
                            } ?: emptyList())
                        )
                    }
                    // The result is completed exactly once on either path of this branch.
                    second.success(productList)
                }
            }
        }
    }
}
