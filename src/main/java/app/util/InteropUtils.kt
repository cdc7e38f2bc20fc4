/*
 * Independent top-level helpers: checks that throw `ClassCastException` for any non-null value,
 * FIPS checks backed by the shared `FipsState`, protobuf size sums, integer arithmetic, string
 * concatenation, map insertion and non-null parameter checks. The two FIPS checks are reached
 * through `isFipsCompliant`, which chooses between them by mode. Apart from `FipsState`, the
 * helpers share no state.
 */
package app.util

import androidx.fragment.app.K_2

import com.android.billingclient.api.BillingResult
import com.google.android.gms.internal.play_billing.g1_2
import com.google.protobuf.CodedOutputStream

import fips.FipsState
import holder.Holder
import named.NamedValue

import io.sentry.ILogger
import io.sentry.ObjectWriter

import java.io.IOException

import kotlin.jvm.internal.Intrinsics

// Accepts only null; any other value is rejected with a ClassCastException.
fun castNullableBillingTask(value: g1_2?) {
    if (value != null) throw ClassCastException()
}

fun castNullableComparable(value: Comparable<*>?) {
    if (value != null) throw ClassCastException()
}

fun castNullableObject(value: Any?) {
    if (value != null) throw ClassCastException()
}

/**
 * Writes the name before the value. A missing key and a key mapped to null both pass null to
 * `writer.value`. An `IOException` from the writer propagates.
 */
@Throws(IOException::class)
fun writeMapValue(
    map: Map<String, Any?>,
    key: String,
    writer: ObjectWriter,
    name: String,
    logger: ILogger,
) {
    val value = map[key]
    writer.name(name)
    writer.value(logger, value)
}

/**
 * Mode 1 goes to `isFipsDisabled` and every other mode goes to `isConscryptFips`; neither helper
 * reads the mode.
 */
fun isFipsCompliant(mode: Int): Boolean {
    if (mode != 1) {
        return isConscryptFips(mode)
    }
    return isFipsDisabled(mode)
}

fun isFipsDisabled(@Suppress("UNUSED_PARAMETER") mode: Int): Boolean {
    return !FipsState.enabled.get()
}

fun isConscryptFips(@Suppress("UNUSED_PARAMETER") mode: Int): Boolean {
    // While FIPS is not enabled this returns true without touching reflection.
    if (!FipsState.enabled.get()) {
        return true
    }
    // If the Conscrypt class or method is missing, or the call throws, the failure is logged at
    // info level and the check returns false.
    return try {
        val clazz = Class.forName("org.conscrypt.Conscrypt")
        val method = clazz.getMethod("isBoringSslFIPSBuild")
        method.invoke(null) as Boolean
    } catch (e: Exception) {
        FipsState.logger.info(
            "Conscrypt is not available or does not support checking for FIPS build."
        )
        false
    }
}

// Maps the codes 1..5 to 0..4; any other code throws.
fun mapToLongValue(code: Int): Long {
    return when (code) {
        1 -> 0L
        2 -> 1L
        3 -> 2L
        4 -> 3L
        5 -> 4L
        else -> throw NullPointerException()
    }
}

fun sumSizes3(value: Int, first: Int, second: Int): Int {
    // The varint size is 1 to 5 bytes: for example, 300 takes 2 bytes, and any negative value
    // takes 5.
    return CodedOutputStream.computeUInt32SizeNoTag(value) + first + second
}

fun sumSizes4(
    value: Int,
    first: Int,
    second: Int,
    third: Int,
): Int {
    return CodedOutputStream.computeUInt32SizeNoTag(value) + first + second + third
}

fun scaledMax(value: Int, scale: Int, divisor: Int, addend: Int, floor: Int): Int {
    // Integer division truncates before the addend. For example, value 10, scale 3, divisor 4,
    // addend 1 and floor 5 give 30/4 = 7, then 8, then max(8, 5) = 8. A divisor of 0 throws
    // `ArithmeticException`.
    return maxOf(value * scale / divisor + addend, floor)
}

fun addUInt(value: UInt, amount: Int): UInt {
    // The arithmetic wraps modulo 2^32, so 4294967295u plus 1 gives 0u.
    return (value.toInt() + amount).toUInt()
}

fun addRangeEnd(range: IntRange, amount: Int): Int {
    // For 0..9 and an amount of 1, the result is 10.
    return range.endInclusive + amount
}

fun createKeyedRecord(value: Any?, paramName: String, name: String): NamedValue {
    // Throws when the value is null, naming `paramName` in the message; the record is built from
    // `name` alone.
    Intrinsics.checkNotNullParameter(value, paramName)
    return NamedValue(name)
}

fun buildBillingResult(responseCode: Int, debugMessage: String): BillingResult {
    return BillingResult
        .newBuilder()
        .setResponseCode(responseCode)
        .setDebugMessage(debugMessage)
        .build()
}

fun <R> getUInt(array: UIntArray, index: Int, transform: (UInt) -> R): R = transform(array[index])

fun <R> getULong(array: ULongArray, index: Int, transform: (ULong) -> R): R = transform(array[index])

fun <R> getUShort(array: UShortArray, index: Int, transform: (UShort) -> R): R = transform(array[index])

fun appendIntToString(prefix: String, value: Int): String {
    // For example, "id=" and 42 give "id=42".
    return StringBuilder(prefix).append(value).toString()
}

fun appendIntAndStringToString(prefix: String, value: Int, suffix: String): String {
    return StringBuilder(prefix).append(value).append(suffix).toString()
}

fun appendIntPairToString(prefix: String, first: Int, separator: String, second: Int): String {
    return StringBuilder(prefix).append(first).append(separator).append(second).toString()
}

fun appendObjectToString(prefix: String, value: K_2?, suffix: String): String {
    // A null value is appended as "null".
    return StringBuilder(prefix).append(value).append(suffix).toString()
}

fun appendSuffixToString(prefix: String, suffix: String): String {
    return prefix + suffix
}

fun appendStringsToString(prefix: String, first: String, second: String): String {
    return StringBuilder(prefix).append(first).append(second).toString()
}

fun appendIntToBuilder(builder: StringBuilder, value: Int, suffix: String): String {
    // This mutates the caller's builder and returns its whole contents, not just the appended
    // part.
    builder.append(value)
    builder.append(suffix)
    return builder.toString()
}

fun appendStringsToBuilder(builder: StringBuilder, first: String, second: String): String {
    builder.append(first)
    builder.append(second)
    return builder.toString()
}

fun <K, V> putNewListInMap(map: MutableMap<K, in ArrayList<V>>, key: K): ArrayList<V> {
    // Any list already stored under the key is replaced, and the new empty list is returned.
    return ArrayList<V>().also { map[key] = it }
}

fun <K, V> putNewListInLinkedMap(map: LinkedHashMap<K, in ArrayList<V>>, key: K): ArrayList<V> {
    // A new key goes to the end of insertion order, while a replaced key keeps its position.
    return ArrayList<V>().also { map[key] = it }
}

fun <T> iteratorChecked(
    iterable: Iterable<T>?,
    iterableParamName: String,
    transform: Function1<*, *>?,
    transformParamName: String,
): Iterator<T> {
    // Both checks run before iteration, so the `!!` below cannot throw.
    Intrinsics.checkNotNullParameter(iterable, iterableParamName)
    Intrinsics.checkNotNullParameter(transform, transformParamName)
    return iterable!!.iterator()
}

fun castNullableHolder(value: Holder?) {
    // Same null-only rule as the other cast checks.
    if (value != null) throw ClassCastException()
}
