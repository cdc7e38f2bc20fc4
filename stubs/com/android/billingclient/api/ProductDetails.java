// Stand-in for Play Billing's ProductDetails (the real library needs the Play Store service, which
// is not rebuilt here): plain values, made as a store's console would make them. It is Java, as the
// real one is, so that Kotlin callers see its values as platform types.
package com.android.billingclient.api;

import java.util.List;

/**
 * Play Billing's ProductDetails has no public constructor and gives these values through getters
 * such as getProductId(); this one takes them all in its constructor and holds them as public
 * fields.
 */
public final class ProductDetails {
    public final String productId, productType, title, name, description;
    public final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    public ProductDetails(String productId, String productType, String title, String name,
            String description, List<SubscriptionOfferDetails> subscriptionOfferDetails) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.name = name;
        this.description = description;
        this.subscriptionOfferDetails = subscriptionOfferDetails;
    }

    public static final class SubscriptionOfferDetails {
        public final String basePlanId, offerId, offerToken;
        public final List<String> offerTags;
        public final PricingPhases pricingPhases;

        public SubscriptionOfferDetails(String basePlanId, String offerId, String offerToken,
                List<String> offerTags, PricingPhases pricingPhases) {
            this.basePlanId = basePlanId;
            this.offerId = offerId;
            this.offerToken = offerToken;
            this.offerTags = offerTags;
            this.pricingPhases = pricingPhases;
        }
    }

    public static final class PricingPhases {
        public final List<PricingPhase> pricingPhaseList;

        public PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        public final String formattedPrice, priceCurrencyCode, billingPeriod;
        public final long priceAmountMicros;
        public final int billingCycleCount, recurrenceMode;

        public PricingPhase(String formattedPrice, long priceAmountMicros, String priceCurrencyCode,
                String billingPeriod, int billingCycleCount, int recurrenceMode) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
            this.billingPeriod = billingPeriod;
            this.billingCycleCount = billingCycleCount;
            this.recurrenceMode = recurrenceMode;
        }
    }
}
