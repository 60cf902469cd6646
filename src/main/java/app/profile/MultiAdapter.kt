/*
 * Adapts one stored object to many callback, factory, flow, codec and DataStore interfaces,
 * picking behaviour from an integer kind fixed at construction. Each method casts the stored
 * instance to the type it needs and delegates to it: install result codes are logged and written
 * to a ProfileInstallReceiver, and DataStore states are merged into a MutableStateFlow by version.
 * Flow collection either maps another flow or runs a stored block. Codec input calls are forwarded
 * to a MediaCodec, session sections are merged into one file set, and errors are posted to two
 * listeners on the main thread.
 */
package app.profile

import android.content.Context
import android.media.MediaCodec
import android.os.Bundle
import android.util.Log
import android.util.SparseArray
import androidx.datastore.core.DataStore
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.profileinstaller.ProfileInstaller
import atomics.StateRef
import binding.ContextBinding
import codec.Sink
import common.MediaUuids
import common.ProfileFile
import decoder.BufferCryptoInfo
import factory.InstanceFactory
import flowsupport.CheckedCollector
import handles.SessionDefaults
import handles.SessionHandle
import installer.InstallCallback
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import mapping.Mapper
import media.EventSource
import media.FileSet
import media.StateHolder
import media.StateSink
import owner.DataStoreOwner
import owner.OwnerProvider
import params.ParamBundle
import process.InstallStateHolder
import process.ProcessState
import profiles.ProfileEntry
import profiles.ProfileResult
import profiles.ProfileSettings
import reporting.ErrorHub
import repo.Repository
import sessions.ProfileSession
import sessions.SectionSettings
import settings.AppSettings
import sources.EntrySource
import store.DataStoreState
import store.DataValue
import store.EmptyValue
import store.FinalValue
import store.RetainedValue
import store.StaleValue
import tasks.ListenerTask
import threading.MainThread
import tracking.UpdateSource
import updates.UpdateListener
import wiring.EntryParts
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext

class MultiAdapter : StateSink, InstanceFactory, OwnerProvider, Flow<Any?>, Sink, UpdateListener, InstallCallback,
    DataStore<Any?> {
    /**
     * The kind fixes what instance holds, and each method casts it to the type its kind
     * expects, so calling a method that belongs to another kind throws ClassCastException.
     */
    constructor(kind: Int) { this.kind = kind; instance = when (kind) {
      // Kind 6 starts with an empty SparseArray, and kind 10 starts with a counter at zero.
      6 -> SparseArray<Any?>()
      10 -> AtomicInteger(0)
      // Starting at EmptyValue lets the first state passed to onDataStoreState replace it
      // unconditionally.
      12 -> MutableStateFlow<DataStoreState>(EmptyValue)
      else -> SectionSettings(5, 1.0F, false) } }


    /**
     * Kind 9 is the value getStore expects, since it casts the instance back to DataStoreOwner.
     */
    constructor(owner: DataStoreOwner) { this.kind = 9; instance= owner }

    val kind: Int
    val instance: Any?

    constructor(implementationType: Int, instance: Any?) { this.kind = implementationType; this.instance = instance }


    /**
     * Kind 15 stores the block that collect runs for every kind except 11.
     */
    constructor(block: suspend (CheckedCollector) -> Unit) { this.kind = 15; this.instance= block }

    constructor(context: Context) {
      this.kind = 29;
      this.instance = ContextBinding(context, 9, false);
    }

    /**
     * The argument is not kept; the stored flow always starts at PENDING.
     */
    constructor(initial: InstallStateHolder) { this.kind = 22; this.instance= MutableStateFlow(ProcessState.PENDING)
    }
    constructor(enabled: Boolean) { this.kind = 27; this.instance= AtomicBoolean(enabled)
    }


    /**
     * Kind 18 builds a ProfileEntry from EntryParts; every other kind treats the instance as a
     * ParamBundle and passes its four repositories, two profile settings and app settings in that
     * fixed order.
     */
    override fun create(): Any {
      when (kind) {
        18 -> {
          val parts = instance as EntryParts
          return ProfileEntry(parts.source as EntrySource, parts.settings as AppSettings)
        }
        else -> {
          val bundle = instance as ParamBundle
          return ProfileResult(
            bundle.firstRepository as Repository,
            bundle.secondRepository as Repository,
            bundle.thirdRepository as Repository,
            bundle.fourthRepository as Repository,
            bundle.firstSettings as ProfileSettings,
            bundle.secondSettings as ProfileSettings,
            bundle.appSettings as AppSettings
          )
        }
      }
    }

    /**
     * Only the event name is meaningful here; the other arguments are null or zero.
     */
    override fun requestUpdate() { (instance as UpdateSource).events.send(null, "update", null, null, 0) }

    override fun onItems(items: List<*>) { }

    override fun logDiagnostic() {
      Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    override fun checkLists(profiles: List<*>, wasCompressed: List<*>, errors: List<*>){
    }

    /**
     * An unknown code gets an empty message but is still logged and stored.
     */
    override fun onResultCode(code: Int, data: Any?) {
      val message = when(code){
        ProfileInstaller.RESULT_INSTALL_SUCCESS -> "RESULT_INSTALL_SUCCESS"
        ProfileInstaller.RESULT_ALREADY_INSTALLED -> "RESULT_ALREADY_INSTALLED"
        ProfileInstaller.RESULT_UNSUPPORTED_ART_VERSION -> "RESULT_UNSUPPORTED_ART_VERSION"
        ProfileInstaller.RESULT_NOT_WRITABLE -> "RESULT_NOT_WRITABLE"
        ProfileInstaller.RESULT_DESIRED_FORMAT_UNSUPPORTED -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
        ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
        ProfileInstaller.RESULT_IO_EXCEPTION -> "RESULT_IO_EXCEPTION"
        ProfileInstaller.RESULT_PARSE_EXCEPTION -> "RESULT_PARSE_EXCEPTION"
        ProfileInstaller.RESULT_INSTALL_SKIP_FILE_SUCCESS -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
        ProfileInstaller.RESULT_DELETE_SKIP_FILE_SUCCESS -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
        else -> ""
      }
      // Failure codes carry the throwable that caused them
      if (code == ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND || code == ProfileInstaller.RESULT_IO_EXCEPTION ||
        code == ProfileInstaller.RESULT_PARSE_EXCEPTION) {
        // A null data logs without a stack trace; data that is not a Throwable throws
        // ClassCastException before the code is stored. For example, RESULT_IO_EXCEPTION with an
        // IOException logs at error level with its trace.
        Log.e("ProfileInstaller", message,data as Throwable?)
      }
      else {
        Log.d("ProfileInstaller", message)
      }
      (instance as ProfileInstallReceiver).resultCode = code
    }


    /**
     * Each value the wrapped store passes in goes through the caller's transform, and the wrapped
     * store's result is returned unchanged.
     */
    override suspend fun updateData(transform: suspend (t: Any?) -> Any?): Any? {
      return (instance as DataStore<Any?>).updateData { transform(it) }
    }

    suspend fun awaitState() {
      throw NullPointerException()
    }



    /**
     * Kind 11 maps another flow's values through Mapper; other kinds run the stored block with a
     * CheckedCollector bound to the current coroutine context.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) { when(kind){
      11->{
        (instance as Flow<Any?>).collect(Mapper(collector, 2))
      }
      else-> { val checked = CheckedCollector(collector, coroutineContext); try {
        val block = instance as suspend (CheckedCollector) -> Unit
          // The finally block releases the checked collector even when the block throws or is
          // cancelled.
          block(checked) } finally { checked.release() } } } }

    fun onEvent(source: EventSource?) { }

    fun onDone(source: EventSource?) { }

    override fun onStopped() { }

    override fun getStore(): DataStoreOwner { return instance as DataStoreOwner }

    override val data: Flow<Any?>
      get() = (instance as DataStore<Any?>).data

    /**
     * Reads the current state without suspending or waiting for a change.
     */
    fun getCurrentData(): DataStoreState { return (instance as MutableStateFlow<DataStoreState>).value }

    /**
     * The update lambda may run more than once if another thread changes the flow first. For
     * example, a DataValue at version 3 ignores an incoming version 2 and takes version 4. A
     * RetainedValue is never replaced, and a FinalValue makes any further state an error.
     */
    fun onDataStoreState(state: DataStoreState) {
      (instance as MutableStateFlow<DataStoreState>).update { current ->
        when (current) {
          is StaleValue, EmptyValue -> state
          // Existing data is only replaced by a newer version
          is DataValue -> if (state.version > current.version) state else current
          is RetainedValue -> current
          is FinalValue -> error("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
          else -> throw NoWhenBranchMatchedException()
        }
      }
    }

    val defaults: SessionDefaults? get() = null

    val sessionId: UUID get() = MediaUuids.DEFAULT

    val version: Int get() = 1

    fun getHandle(): SessionHandle { return instance as SessionHandle }

    /**
     * The interface passes timeUs before size, but MediaCodec takes offset, size, then time, so
     * the order is swapped here and the offset is always 0.
     */
    override fun queueInputBuffer(i: Int, timeUs: Long, size: Int, flags: Int) { (instance as MediaCodec).queueInputBuffer(i,0, size,timeUs,flags)
    }



    override fun setParameters(params: Bundle?) { (instance as MediaCodec).setParameters(params)
    }

    /**
     * Encryption details come from the framework CryptoInfo wrapped by info, with the offset again
     * fixed at 0.
     */
    override fun queueSecureInput(i: Int, info: BufferCryptoInfo, timeUs: Long, flags: Int) {
      (instance as MediaCodec).queueSecureInputBuffer(i,0,info.frameworkCryptoInfo,timeUs,flags)
    }

    override fun start() {
    }

    override fun shutdown() {
    }

    override fun flush() {

    }

    /**
     * The holder is ignored; the callback is told about the stored session.
     */
    override fun onClosed(holder: StateHolder?) { val session = instance as ProfileSession; session.callback.onClosed(session) }


    /**
     * Each call lowers pendingCount, and only a call that brings it to zero or below builds the
     * snapshot. With pendingCount 3, the first two calls return early and the third merges the
     * sections.
     */
    fun buildSnapshot() {
      val session = instance as ProfileSession
      if (--session.pendingCount > 0) return
      var total = 0
      // The first pass only sums the counts so the array can be sized exactly.
      for (section in session.sections) {
        section.checkPrepared()
        total += section.fileSet.count
      }
      val files = arrayOfNulls<ProfileFile>(total)
      var index = 0
      // The second pass copies files in section order, then by index within each section, so index
      // reaches total when counts match the first pass.
      for (section in session.sections) {
        section.checkPrepared()
        val count = section.fileSet.count
        for (i in 0 until count) {
          section.checkPrepared()
          files[index++] = section.fileSet.get(i)
        }
      }
      // The new file set is stored before onReady so the callback sees it.
      session.fileSet = FileSet(*files)
      session.callback.onReady(session)
    }

    fun markCreated()  {
      val ref = instance as StateRef
      // The state becomes CREATED even when the check fails; the exception only reports that the
      // previous state was not CREATING.
      if (StateRef.VALUE_UPDATER.getAndSet(ref, ProcessState.CREATED) != ProcessState.CREATING) {
        throw NullPointerException()
      }
    }

    fun reportError(e: Throwable) {
      val hub = instance as ErrorHub
      val message = e.message
      // Falls back to toString when the throwable has no message, so the log line is never null.
      Log.e("g", message ?: e.toString(), e)
      // Non-Exception throwables such as Errors are wrapped so both listeners receive an
      // Exception.
      val exception = (e as? Exception) ?: Exception(e)
      val primary = hub.primaryListener
      // Both listeners get the same exception object, and the primary task is posted first.
      MainThread.post(ListenerTask(5, primary, exception))
      val secondary = hub.secondaryListener
      MainThread.post(ListenerTask(3, secondary, exception))
    }

}
