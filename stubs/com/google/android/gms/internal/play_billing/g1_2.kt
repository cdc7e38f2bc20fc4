// Stand-in for a type that no served build holds; castNullableBillingTask only null-checks it.
package com.google.android.gms.internal.play_billing

class g1_2
