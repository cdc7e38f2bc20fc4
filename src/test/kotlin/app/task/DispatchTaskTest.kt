/*
 * Checks each numbered kind of DispatchTask; the first argument picks the action, and the meaning
 * of the other four changes with it. Each test builds real collaborators (an event store, a
 * channel result, a billing plug-in, Sentry objects, views) and asserts only the visible effect.
 * Native graphics mode makes bitmaps and canvas draws produce real pixels, which the screenshot
 * and draw tests need.
 */
package app.task

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.Window

import app.Reply
import app.util.buildBillingResult
import billing.BillingPlugin

import channel.ErrorLogHolder
import event.EventData
import event.EventTarget
import storage.EventStorage
import transport.BackendRegistry
import transport.TransportBackend

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsResult

import io.flutter.embedding.engine.dart.DartExecutor

import io.sentry.IScopes
import io.sentry.NoOpLogger
import io.sentry.SentryEnvelope
import io.sentry.SentryItemType
import io.sentry.SentryOptions
import io.sentry.Session
import io.sentry.android.core.BuildInfoProvider
import io.sentry.android.core.EnvelopeFileObserverIntegration
import io.sentry.android.core.ScreenshotEventProcessor

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import java.util.logging.Handler
import java.util.logging.LogRecord

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DispatchTaskTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun type0StoresTheDecoratedEventAndLogsAnUnknownBackend() {
        val store = EventStorage()
        val scheduler = EventScheduler(BackendRegistry(listOf(TransportBackend("cct"))), store)
        val warnings = mutableListOf<String>()
        // Captures the log messages instead of printing them, so the exact warning text can be
        // asserted.
        val handler = object : Handler() {
            override fun publish(record: LogRecord) {
                warnings.add(record.message)
            }

            override fun flush() {}

            override fun close() {}
        }
        // The logger is a static shared by everything in the process, so the handler is removed in
        // finally to keep it from leaking into other tests.
        EventScheduler.LOGGER.addHandler(handler)
        try {
            // 'cct' is registered, so this event is stored decorated with that backend's name.
            DispatchTask(0, scheduler, EventTarget("cct"), null, EventData("opened")).run()
            // 'missing' is not registered, so nothing is stored and a warning names it.
            DispatchTask(0, scheduler, EventTarget("missing"), null, EventData("lost")).run()
        } finally {
            EventScheduler.LOGGER.removeHandler(handler)
        }

        // Only one entry: the event for the unregistered target is dropped, not stored
        // undecorated.
        assertEquals(listOf(EventTarget("cct") to EventData("opened", "cct")), store.events)
        assertEquals(listOf("Transport backend 'missing' is not registered"), warnings)
    }

    @Test
    fun type1ReportsTheErrorThroughTheHoldersResult() {
        val reply = Reply()
        // Type 1 takes its code and message from the third and fourth arguments.
        DispatchTask(1, ErrorLogHolder(reply), "code", "message", null).run()
        assertEquals(listOf(Reply.Error("code", "message", null)), reply.answers)
    }

    @Test
    fun types6And7AnswerAFailedQueryWithItsCode() {
        // An activity lambda that returns null and a bare executor are enough for these types to
        // answer an error.
        val plugin = BillingPlugin({ null }, DartExecutor())
        val reply = Reply()

        // Response code 2 becomes the error code billing_2, and the result's debug message "down"
        // becomes the message.
        DispatchTask(6, buildBillingResult(2, "down"), reply, emptyList<Purchase>(), plugin).run()
        DispatchTask(7, buildBillingResult(6, "error"), reply, QueryProductDetailsResult(emptyList()), plugin).run()

        // Both errors go to one Reply, so the order shows type 6 was answered before type 7.
        assertEquals(listOf(Reply.Error("billing_2", "down", null), Reply.Error("billing_6", "error", null)), reply.answers)
    }

    @Test
    fun type2HandsAnEnvelopeWrittenIntoTheOutboxToTheScopes() {
        // Filled from the observer's thread while this thread polls, hence a thread-safe list.
        val received = CopyOnWriteArrayList<SentryEnvelope>()
        // The proxy returns null from every IScopes method and records only the envelopes passed
        // to captureEnvelope.
        val scopes = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IScopes::class.java)) { _, method, args ->
            if (method.name == "captureEnvelope") received.add(args[0] as SentryEnvelope)
            null
        } as IScopes
        val options = SentryOptions().apply { flushTimeoutMillis = 10 }
        val outbox = folder.newFolder("outbox")
        val integration = EnvelopeFileObserverIntegration()

        // Starts watching the outbox before any file exists, so the write below appears as a new
        // file.
        DispatchTask(2, integration, scopes, options, outbox.path).run()
        val envelope = SentryEnvelope.from(options.serializer, Session("user", null, "test", "1.0"), null)
        // Serialised with the options' own serializer so that the observer can parse it back.
        val bytes = ByteArrayOutputStream().also { options.serializer.serialize(envelope, it) }.toByteArray()
        outbox.resolve("one.envelope").writeBytes(bytes)

        // Delivery is asynchronous, so this polls in 20 ms steps for up to ten seconds; single()
        // below then fails if nothing, or more than one envelope, arrived.
        val deadline = System.currentTimeMillis() + 10_000
        while (received.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // Stops the observer so that its watching does not outlive the test.
        integration.observer!!.stopWatching()
        assertEquals(SentryItemType.Session, received.single().items.single().header.type)
    }

    @Test
    fun type3PutsAPngOfTheActivityIntoTheReference() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val ref = AtomicReference<ByteArray>()
        val latch = CountDownLatch(1)

        // Arguments for type 3: the processor, the reference that receives the bytes, the activity
        // to capture and a latch.
        DispatchTask(3, ScreenshotEventProcessor(), ref, activity, latch).run()

        // Only the first four bytes are compared, the opening of the PNG signature, so any valid
        // PNG passes.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), ref.get().copyOf(4))
        // The latch was released by the time run returned, so nothing waiting on it would block.
        assertEquals(0, latch.count)
    }

    @Test
    fun type4GivesTheCallbackBackAndRunsTheRunnableAfterTheNextDraw() {
        val window = Robolectric.buildActivity(Activity::class.java).setup().get().window
        // An Activity is itself a Window.Callback; this unstarted one serves only as a distinct
        // object to hand over.
        val callback = Robolectric.buildActivity(Activity::class.java).get() as Window.Callback
        var runs = 0

        DispatchTask(4, window, callback, Runnable { runs++ }, BuildInfoProvider()).run()
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(callback, window.callback)
        // Nothing has been drawn yet, so the runnable has not run.
        assertEquals(0, runs)

        // Two draws but only one run: the runnable fires once after the next draw, not on every
        // draw.
        window.decorView.viewTreeObserver.dispatchOnDraw()
        window.decorView.viewTreeObserver.dispatchOnDraw()
        // Idling lets any work that the draw posted run before the count is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, runs)
    }

    @Test
    fun type5DrawsTheViewOntoTheCanvas() {
        val view = View(Robolectric.buildActivity(Activity::class.java).get())
        view.setBackgroundColor(Color.RED)
        // Laying out at 4x4 gives the view a size; without it the view would be 0x0 and draw
        // nothing.
        view.layout(0, 0, 4, 4)
        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        val latch = CountDownLatch(1)

        DispatchTask(5, view, Canvas(bitmap), NoOpLogger.getInstance(), latch).run()

        // Pixel (2, 2) of the 4x4 bitmap is red only if the view's background was drawn onto the
        // canvas.
        assertEquals(Color.RED, bitmap.getPixel(2, 2))
        // A zero-second await returns true only if the latch was already at zero when run
        // returned.
        assertTrue(latch.await(0, TimeUnit.SECONDS))
    }
}
