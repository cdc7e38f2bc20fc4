/*
 * Pins each app.util helper to small worked inputs and to the exception it throws otherwise. The
 * file-level opt-in permits the unsigned array types that the getter test builds. FipsState is a
 * shared singleton, so the FIPS test puts it back in finally.
 */
@file:OptIn(ExperimentalUnsignedTypes::class)

package app.util

import com.google.android.gms.internal.play_billing.g1_2
import fips.FipsState
import holder.Holder
import named.NamedValue

import io.sentry.JsonObjectWriter
import io.sentry.NoOpLogger

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

import java.io.StringWriter

class InteropUtilsTest {
    @Test
    fun nullOnlyCastsAcceptNullAndRejectAValue() {
        // Each of these casts accepts null; the lines below show that each one throws
        // ClassCastException on a non-null instance.
        castNullableBillingTask(null)
        castNullableComparable(null)
        castNullableObject(null)
        castNullableHolder(null)
        assertThrows(ClassCastException::class.java) { castNullableBillingTask(g1_2()) }
        assertThrows(ClassCastException::class.java) { castNullableComparable("a") }
        assertThrows(ClassCastException::class.java) { castNullableObject(Any()) }
        assertThrows(ClassCastException::class.java) { castNullableHolder(Holder()) }
    }

    @Test
    fun writeMapValueWritesAPresentKeyAndNullForAnAbsentOne() {
        val out = StringWriter()
        // The 10 is the writer's maximum nesting depth, far more than this flat object needs.
        val writer = JsonObjectWriter(out, 10)
        writer.beginObject()
        // Key 'a' is present, so its value 1 is written under the name x.
        writeMapValue(mapOf("a" to 1), "a", writer, "x", NoOpLogger.getInstance())
        // Key 'b' is absent, yet the name y is still written, with a JSON null.
        writeMapValue(mapOf("a" to 1), "b", writer, "y", NoOpLogger.getInstance())
        writer.endObject()
        assertEquals("""{"x":1,"y":null}""", out.toString())
    }

    @Test
    fun fipsComplianceFollowsTheModeAndTheFipsState() {
        // With FIPS mode off, both modes count as compliant.
        assertTrue(isFipsCompliant(1))
        assertTrue(isFipsCompliant(2))
        FipsState.enabled.set(true)
        try {
            // With FIPS mode on, mode 1 is not compliant.
            assertFalse(isFipsCompliant(1))
            // Conscrypt on the test class path is no BoringSSL FIPS build.
            assertFalse(isFipsCompliant(2))
        } finally {
            // Reset in finally because the flag is process-wide; leaving it on would change the
            // results of other tests.
            FipsState.enabled.set(false)
        }
    }

    @Test
    fun mapToLongValueMapsOneToFiveAndThrowsOtherwise() {
        // Inputs 1 to 5 map to 0L to 4L, one less than the input.
        assertEquals(listOf(0L, 1L, 2L, 3L, 4L), (1..5).map(::mapToLongValue))
        // Any other input, 6 here, throws NullPointerException instead of returning a default.
        assertThrows(NullPointerException::class.java) { mapToLongValue(6) }
    }

    @Test
    fun sumSizesAddTheVarintSizeOfTheValue() {
        // The expected sums equal the first argument's varint size plus the other arguments: 128
        // needs two 7-bit bytes, plus 1 + 2.
        assertEquals(2 + 3, sumSizes3(128, 1, 2))
        // Here -1 is counted as five varint bytes, the size of the largest 32-bit unsigned value,
        // plus 1 + 2 + 3.
        assertEquals(5 + 6, sumSizes4(-1, 1, 2, 3))
    }

    @Test
    fun arithmeticHelpersGiveTheDocumentedExamples() {
        assertEquals(11, scaledMax(7, 3, 2, 1, 10))
        assertEquals(10, scaledMax(1, 1, 1, 1, 10))
        // Adding -1 to 0u wraps round to UInt.MAX_VALUE, 4294967295, instead of failing.
        assertEquals(4294967295u, addUInt(0u, -1))
        // 6 equals the range's last value, 4, plus 2.
        assertEquals(6, addRangeEnd(0..4, 2))
    }

    @Test
    fun createKeyedRecordNamesTheRecordAndRejectsANullValue() {
        // The value is only checked for null; the record takes the third argument as its name.
        assertEquals(NamedValue("key"), createKeyedRecord("value", "value", "key"))
        val error = assertThrows(NullPointerException::class.java) { createKeyedRecord(null, "theValue", "key") }
        // The message carries the second argument, so a failure says which value was null.
        assertTrue(error.message!!.contains("theValue"))
    }

    @Test
    fun buildBillingResultCarriesCodeAndMessage() {
        val result = buildBillingResult(3, "unavailable")
        assertEquals(3 to "unavailable", result.responseCode to result.debugMessage)
    }

    @Test
    fun unsignedGettersTransformTheElementAtTheIndex() {
        // Index 1 picks 2u, and the transform then adds one, giving 3u.
        assertEquals(3u, getUInt(uintArrayOf(1u, 2u), 1) { it + 1u })
        // ULong.MAX_VALUE comes back unchanged through the identity transform, so no bits are
        // lost.
        assertEquals(ULong.MAX_VALUE, getULong(ulongArrayOf(0u, ULong.MAX_VALUE), 1) { it })
        // 65535u is the largest UShort; toInt gives 65535, not -1, so the element is read as
        // unsigned.
        assertEquals(65535, getUShort(ushortArrayOf(65535u), 0) { it.toInt() })
    }

    @Test
    fun appendBuildersJoinTheirParts() {
        assertEquals("a1", appendIntToString("a", 1))
        assertEquals("a1b", appendIntAndStringToString("a", 1, "b"))
        assertEquals("a1-2", appendIntPairToString("a", 1, "-", 2))
        // A null object is written as the text null, as in a string template.
        assertEquals("anullb", appendObjectToString("a", null, "b"))
        assertEquals("ab", appendSuffixToString("a", "b"))
        assertEquals("abc", appendStringsToString("a", "b", "c"))
        // The builder versions append after the builder's existing content, 'x' here.
        assertEquals("x1b", appendIntToBuilder(StringBuilder("x"), 1, "b"))
        assertEquals("xbc", appendStringsToBuilder(StringBuilder("x"), "b", "c"))
    }

    @Test
    fun putNewListReplacesTheEntryAndReturnsTheStoredList() {
        val map = HashMap<String, ArrayList<Int>>(mapOf("k" to arrayListOf(1)))
        // The old list [1] is replaced, not reused: adding 2 to the returned list makes the entry
        // [2], so the return value is the stored list.
        putNewListInMap<String, Int>(map, "k").add(2)
        assertEquals(listOf(2), map["k"])
        val linked = LinkedHashMap<String, ArrayList<Int>>()
        // Also works for a key not yet in the map, returning the very instance it stored.
        assertSame(putNewListInLinkedMap<String, Int>(linked, "k"), linked["k"])
    }

    @Test
    fun iteratorCheckedIteratesAndRejectsANullTransform() {
        assertEquals(listOf(1, 2), iteratorChecked(listOf(1, 2), "items", { x: Int -> x }, "f").asSequence().toList())
        // A null transform throws NullPointerException whose message names the parameter,
        // transform here.
        val error = assertThrows(NullPointerException::class.java) { iteratorChecked(listOf(1), "items", null, "transform") }
        assertTrue(error.message!!.contains("transform"))
    }
}
