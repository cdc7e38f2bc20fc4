// Stand-in for a type that no served build holds, with the one member that sumSizes3/4 call.
package com.google.android.gms.internal.play_billing

object T0_2 {
    /** Size in bytes of value written as an unsigned 32-bit varint: 7 bits a byte, 1 to 5 bytes. */
    fun b3(value: Int): Int = maxOf(1, (38 - Integer.numberOfLeadingZeros(value)) / 7)
}
