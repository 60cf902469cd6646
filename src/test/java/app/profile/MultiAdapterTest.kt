/*
 * Exercises MultiAdapter under Robolectric, with one test for each role the adapter takes on
 * depending on its constructor arguments: instance factory, update source, install callback, data
 * store, flow wrapper, state cache, codec sink, session snapshot, process-state flag and error
 * reporter. Each test builds collaborators from the other files, drives the adapter's methods and
 * checks the effects it can observe, so the assertions pin down the contract the adapter must
 * keep. Tests that depend on posted work call idle() before asserting.
 */
package app.profile

import android.content.*
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Bundle
import android.os.Looper
import android.util.Log
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.core.Serializer
import androidx.profileinstaller.ProfileInstallReceiver
import atomics.StateRef
import common.ProfileFile
import decoder.BufferCryptoInfo
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import media.EventSource
import media.FileSet
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodec
import params.ParamBundle
import process.ProcessState
import profiles.ProfileEntry
import profiles.ProfileResult
import profiles.ProfileSettings
import reporting.ErrorHub
import repo.Repository
import sessions.ProfileSection
import sessions.ProfileSession
import settings.AppSettings
import sources.EntrySource
import store.*
import tracking.UpdateSource
import wiring.EntryParts
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class MultiAdapterTest {
    /**
     * Runs every task queued on the main looper; any check on posted callbacks must come after
     * this call.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun factoryBuildsEntriesAndResults() {
      val source = EntrySource(); val settings = AppSettings()
      // Kind 18 with EntryParts must produce a ProfileEntry that holds the same source and
      // settings objects, which the next line checks by identity.
      val entry = MultiAdapter(18, EntryParts(source, settings)).create() as ProfileEntry
      assertSame(source, entry.source); assertSame(settings, entry.settings)
      val r = List(4) { Repository() }; val s = List(2) { ProfileSettings() }
      val bundle = ParamBundle(r[0], r[1], r[2], r[3], s[0], s[1], settings)
      // Kind 0 with a ParamBundle must produce a ProfileResult whose fields keep the bundle's
      // order: four repositories, then two settings objects, then app settings.
      val result = MultiAdapter(0, bundle).create() as ProfileResult
      assertEquals(r + s + settings, listOf(result.firstRepository, result.secondRepository, result.thirdRepository,
        result.fourthRepository, result.firstSettings, result.secondSettings, result.appSettings))
      // A kind that does not match the argument's type must fail with ClassCastException.
      assertThrows(ClassCastException::class.java) { MultiAdapter(18, bundle).create() }
    }

    @Test
    fun updateRequestSendsUpdate() {
      val names = mutableListOf<String>()
      // EventSource passes only the event name to the lambda, so names records exactly one entry
      // per send.
      val adapter = MultiAdapter(0, UpdateSource(EventSource { names += it }))
      adapter.requestUpdate(); adapter.requestUpdate()
      // Each requestUpdate must send exactly one event named "update", with no merging of repeated
      // calls.
      assertEquals(listOf("update", "update"), names)
    }

    @Test
    fun installResultReachesTheBroadcastAndTheLog() {
      val app = RuntimeEnvironment.getApplication()
      val error = IOException("disk full")
      val receiver = object : ProfileInstallReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
          // The adapter is built inside onReceive so that it wraps a receiver in the middle of an
          // ordered broadcast, where setting a result code takes effect.
          val adapter = MultiAdapter(0, this)
          // These four calls must leave exactly four ProfileInstaller log entries, in order, and
          // the last code set, 99, becomes the broadcast result.
          adapter.onResultCode(6, null); adapter.onResultCode(7, error); adapter.onResultCode(99, null); adapter.logDiagnostic()
        }
      }
      app.registerReceiver(receiver, IntentFilter("app.profile.INSTALL"), Context.RECEIVER_NOT_EXPORTED)
      var code = 0
      val last = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) { code = resultCode }
      }
      // last runs after every other receiver, and the initial code is 0, so reading 99 there
      // proves the adapter set the result.
      app.sendOrderedBroadcast(Intent("app.profile.INSTALL").setPackage(app.packageName), null, last, null, 0, null, null)
      // Broadcast delivery is queued on the main looper, so nothing has run until it idles.
      idle()
      assertEquals(99, code)
      // Log entries are compared as (priority, message, throwable) triples, so both the order and
      // the attached exception matter.
      assertEquals(listOf(Triple(Log.ERROR, "RESULT_BASELINE_PROFILE_NOT_FOUND", null), Triple(Log.ERROR, "RESULT_IO_EXCEPTION", error),
        Triple(Log.DEBUG, "", null), Triple(Log.DEBUG, "DIAGNOSTIC_PROFILE_IS_COMPRESSED", null)),
        ShadowLog.getLogsForTag("ProfileInstaller").map { Triple(it.type, it.msg, it.throwable) })
    }

    @Test
    fun dataStoreUpdatesReachTheStore() = runBlocking {
      // A minimal text serializer that writes the value's toString() as bytes and reads the whole
      // file back as a string.
      val text = object : Serializer<Any?> {
        override val defaultValue: Any? = ""
        override suspend fun readFrom(input: InputStream): Any? = input.readBytes().decodeToString()
        override suspend fun writeTo(t: Any?, output: OutputStream) = output.write(t.toString().toByteArray())
      }
      // A fresh temporary directory makes each run start from the serializer default rather than a
      // leftover file.
      val dir = Files.createTempDirectory("store").toFile()
      val adapter = MultiAdapter(0, DataStoreFactory.create(text) { dir.resolve("text") })
      // Each transform must see the result of the previous one, so the appended letters stay in
      // call order.
      adapter.updateData { "${it}a" }; adapter.updateData { "${it}b" }
      assertEquals("ab", adapter.data.first())
    }

    @Test
    fun flowsEmitThroughCheckedCollectorsAndMapStates() = runBlocking {
      // The block receives a collector, and the values it emits must reach toList unchanged and in
      // order.
      assertEquals(listOf(1, 2), MultiAdapter { it.emit(1); it.emit(2) }.toList())
      var kept: flowsupport.CheckedCollector? = null
      // Keeps the collector after collection has finished so it can be misused below.
      MultiAdapter { kept = it }.collect { }
      // Emitting after collect has returned must throw IllegalStateException, the same failure
      // CheckedCollector.emit raises once released.
      assertTrue(runCatching { kept!!.emit(1) }.exceptionOrNull() is IllegalStateException)
      assertThrows(IllegalStateException::class.java) {
        // launch gives the child coroutine its own Job, which differs from the collector's Job, so
        // the emit check throws and the exception propagates through coroutineScope and
        // runBlocking.
        runBlocking { MultiAdapter { c -> coroutineScope { launch { c.emit(1) } } }.collect { } }
      }
      val states = flowOf(DataValue("a", 1), StaleValue(2), EmptyValue, DataValue("b", 3))
      // Kind 11 must keep only DataValue payloads in order and drop StaleValue and EmptyValue.
      assertEquals(listOf("a", "b"), MultiAdapter(11, states).toList())
    }

    @Test
    fun stateCacheKeepsNewerAndRetainedData() {
      // The single-argument kind 12 constructor acts as a state cache that starts at EmptyValue.
      val cache = MultiAdapter(12)
      assertSame(EmptyValue, cache.getCurrentData())
      // Any state replaces EmptyValue, even a stale one.
      val stale = StaleValue(5); cache.onDataStoreState(stale); assertSame(stale, cache.getCurrentData())
      // DataValue version 2 replaces StaleValue version 5, so a stale state is replaced whatever
      // its version.
      val two = DataValue("b", 2); cache.onDataStoreState(two); assertSame(two, cache.getCurrentData())
      // Version 1 is older and version 2 only matches the cached version, so both are ignored;
      // only a strictly newer version replaces cached data.
      cache.onDataStoreState(DataValue("a", 1)); cache.onDataStoreState(DataValue("c", 2)); assertSame(two, cache.getCurrentData())
      // RetainedValue version 3 replaces data version 2, but the later DataValue version 9 must
      // not displace the retained state.
      val retained = RetainedValue(3); cache.onDataStoreState(retained); cache.onDataStoreState(DataValue("d", 9))
      assertSame(retained, cache.getCurrentData())
      val final = MultiAdapter(12); final.onDataStoreState(FinalValue(1))
      // After a FinalValue, any further state must throw IllegalStateException.
      assertThrows(IllegalStateException::class.java) { final.onDataStoreState(DataValue("e", 2)) }
    }

    @Test
    fun codecSinkQueuesTimeAndSizeInOrder() {
      // The shadow decoder copies each input buffer to the output unchanged, so the output size
      // equals the queued size.
      ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(64, 64) { input, output -> output.put(input) })
      val codec = MediaCodec.createDecoderByType("audio/raw")
      // The codec must be configured and started before any buffer can be dequeued.
      codec.configure(MediaFormat.createAudioFormat("audio/raw", 8000, 1), null, null, 0); codec.start()
      val sink = MultiAdapter(0, codec); val info = MediaCodec.BufferInfo()
      codec.dequeueOutputBuffer(info, 0) // the format change comes first
      // Buffers go one at a time, so each output is matched with its own time and size.
      for ((time, size) in listOf(100L to 3, 200L to 5)) {
        val i = codec.dequeueInputBuffer(0); codec.getInputBuffer(i)!!.put(ByteArray(size))
        // The sink must pass the buffer index, presentation time and size through to the codec
        // unchanged.
        sink.queueInputBuffer(i, time, size, 0)
        // Releasing the output returns it to the codec before the next round.
        codec.releaseOutputBuffer(codec.dequeueOutputBuffer(info, 0), false)
        assertEquals(time to size, info.presentationTimeUs to info.size)
      }
      // These last two calls are only checked to finish without throwing.
      sink.setParameters(Bundle())
      sink.queueSecureInput(codec.dequeueInputBuffer(0), BufferCryptoInfo(MediaCodec.CryptoInfo()), 300L, 0)
    }

    @Test
    fun snapshotJoinsSectionsOnTheLastCall() {
      val files = List(5) { ProfileFile() }
      val sections = listOf(ProfileSection(), ProfileSection())
      // Five files are split between two sections, two in the first and three in the second.
      sections[0].fileSet = FileSet(*files.take(2).toTypedArray()); sections[1].fileSet = FileSet(*files.drop(2).toTypedArray())
      val events = mutableListOf<String>()
      val session = ProfileSession(sections, object : ProfileSession.Callback {
        // The joined FileSet must list all five files in section order.
        override fun onReady(session: ProfileSession) { events += "ready"; assertEquals(files, List(5) { session.fileSet.get(it) }) }
        override fun onClosed(session: ProfileSession) { events += "closed" }
      })
      val adapter = MultiAdapter(0, session)
      // There are two sections and pendingCount starts at 2, so the first call must not fire
      // onReady and the second fires it once.
      adapter.buildSnapshot(); assertEquals(listOf<String>(), events)
      adapter.buildSnapshot(); assertEquals(listOf("ready"), events)
      // Closing a section must report onClosed on the session exactly once.
      adapter.onClosed(sections[0]); assertEquals(listOf("ready", "closed"), events)
      val unprepared = ProfileSession(listOf(ProfileSection()), session.callback)
      // A section with no FileSet assigned must fail with IllegalStateException, which is what
      // checkPrepared raises.
      assertThrows(IllegalStateException::class.java) { MultiAdapter(0, unprepared).buildSnapshot() }
    }

    @Test
    fun markCreatedOnlyFollowsCreating() {
      val ref = StateRef(ProcessState.CREATING)
      // Starting from CREATING, markCreated must move the state to CREATED.
      MultiAdapter(0, ref).markCreated()
      assertEquals(ProcessState.CREATED, ref.value)
      // Starting from PENDING, the test expects NullPointerException instead of a state change.
      assertThrows(NullPointerException::class.java) { MultiAdapter(0, StateRef(ProcessState.PENDING)).markCreated() }
    }

    @Test
    fun errorsReachBothListenersOnTheMainThread() {
      val got = mutableListOf<Any>()
      // The primary listener records the exception, and the secondary one records a marker string.
      val adapter = MultiAdapter(0, ErrorHub({ got += it }, { got += "secondary" }))
      val error = Error("fatal"); val plain = IOException()
      // reportError posts its work, so nothing is delivered until the main looper runs.
      adapter.reportError(error); adapter.reportError(plain)
      assertEquals(listOf<Any>(), got)
      idle()
      // Error is not an Exception, so the primary listener gets an Exception that wraps it as the
      // cause, while the IOException arrives as it is; the secondary listener runs after the
      // primary one for each report.
      assertSame(error, (got[0] as Exception).cause); assertEquals(listOf("secondary", plain, "secondary"), got.drop(1))
      // The "g" tag must hold the Error's message and the IOException's toString(), in report
      // order.
      assertEquals(listOf("fatal", plain.toString()), ShadowLog.getLogsForTag("g").map { it.msg })
    }
}
