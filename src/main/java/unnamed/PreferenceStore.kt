/*
 * Keeps preferences as one Java-serialized map in a file and serves them as a flow. DataStores
 * shares one PreferenceStore per canonical path, so every read-change-write of that file goes
 * through the store's single AsyncLock. save writes the map and publishes it to DataFlow, whose
 * collect calls refreshIfActive and then emits the last published map. FlowReader narrows each
 * such map to one typed key.
 */
package unnamed

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume
import kotlin.coroutines.startCoroutine
import kotlin.coroutines.Continuation

// Names the files use for the preference store's types.
typealias RefreshResult = Map<KeyType, Any?>

/**
 * Equality by name lets a newly built KeyType find its value in a deserialized map; Serializable
 * because keys are written to the file with the map.
 */
data class KeyType(@JvmField val name: String) : Serializable

data class CanonicalPath(@JvmField val path: String)

/**
 * Indexed by FlowReader.variant; Class.cast passes null through but throws ClassCastException on
 * any other type.
 */
private val TYPES = arrayOf(Boolean::class.javaObjectType, Long::class.javaObjectType, String::class.java)

/**
 * What preference reads need from the plugin: the app context, and doubles that are stored as
 * strings behind DOUBLE_PREFIX.
 */
class PreferencesPlugin {
	@JvmField
	var appContext: Context? = null

	/**
	 * E.g. the prefix followed by 2.5 gives 2.5; a rest that is not a number throws
	 * NumberFormatException, and every other value passes unchanged.
	 */
	fun transform(value: Any?): Any? =
		if (value is String && value.startsWith(DOUBLE_PREFIX)) value.substring(DOUBLE_PREFIX.length).toDouble() else value

	companion object {
		const val DOUBLE_PREFIX = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu"
	}
}

/**
 * One preference store per canonical file path under the app's files dir.
 */
class DataStores(@JvmField val store: PreferenceStore) {
	companion object {
		private val stores = HashMap<CanonicalPath, DataStores>()

		@JvmStatic
		@Synchronized
		fun of(context: Context): DataStores {
			val path = ConverterFunction.CANONICAL_PATH.apply(File(context.filesDir, "datastore/preferences")) as CanonicalPath
			return stores.getOrPut(path) {
				// The lambda runs only for a path not seen before, so NOOP's tasks are taken once
				// per path and later contexts add none.
				DataStores(PreferenceStore(File(path.path), ConverterFunction.NOOP.apply(context) as List<*>))
			}
		}
	}
}

/**
 * Preferences kept as one serialized map in a file. The first collect of the data reads the file
 * (the SoundHandler refresh role runs the init tasks then); edits write through.
 */
class PreferenceStore(@JvmField val file: File, initTasks: List<*>?) {
	// Held across a read, or a read-change-write, of the file.
	@JvmField
	val lock = AsyncLock()

	/**
	 * lock is declared above so it already exists when this half-built store is handed out as
	 * player; audioFocus carries the init tasks that RefreshBlock applies.
	 */
	@JvmField
	val state = DataFlow(SoundHandler().also {
		it.pendingResult = PendingTask()
		it.activity = AsyncLock()
		it.player = this
		it.audioFocus = initTasks
	})

	fun getData(): DataFlow = state

	fun transactionRunner(): AsyncLock = lock

	// Changes the stored map and saves it, at once or as soon as the file lock is free.
	fun edit(change: (MutableMap<KeyType, Any?>) -> Unit) = suspend {
		// load gets locked true because this coroutine already holds the lock, and the lock is not
		// reentrant. The HashMap copy leaves the published map unchanged. When the lock is free,
		// the whole edit, write included, ends before edit returns. Otherwise it runs on the
		// thread whose unlock hands the lock over, and any failure is rethrown on that thread.
		lock.runInTransaction { save(HashMap(load(this, true)).also(change)) }
	}.startCoroutine(kotlin.coroutines.Continuation(EmptyCoroutineContext) { it.getOrThrow() })

	fun save(prefs: RefreshResult): RefreshResult {
		file.parentFile?.mkdirs()
		ObjectOutputStream(FileOutputStream(file)).use { it.writeObject(prefs) }
		// Publishing only after the write means a failed write leaves current as it was.
		state.publish(prefs)
		return prefs
	}

	companion object {
		// The stored map, empty before the first save; read under the file lock unless the caller holds it.
		@JvmStatic
		suspend fun load(store: PreferenceStore, locked: Boolean): RefreshResult = if (!locked) {
			store.lock.runInTransaction { load(store, true) } as RefreshResult
		} else if (!store.file.exists()) {
			// With nothing saved yet, readers get an empty map instead of an error.
			emptyMap()
		} else {
			ObjectInputStream(FileInputStream(store.file)).use { it.readObject() as RefreshResult }
		}
	}
}

/**
 * The store's data: a collect first has the init refresh run if it is still pending, then yields
 * the preferences last read or written.
 */
class DataFlow(@JvmField val init: SoundHandler) : ValueFlow {
	/**
	 * Only publish sets it, so a file left by an earlier run shows here only after a save in this
	 * process. It is volatile so that collects on other threads see the latest map.
	 */
	@Volatile
	@JvmField
	var current: RefreshResult = emptyMap()

	fun publish(result: RefreshResult) {
		current = result
	}

	override fun collect(collector: FlowSink, continuation: ContinuationBase): Any? = suspend {
		init.refreshIfActive()
		// One value per collect: a later publish reaches only new collects.
		suspendCoroutineUninterceptedOrReturn<Any?> { collector.emit(current, it) }
	}.startCoroutineUninterceptedOrReturn(continuation)
}

/**
 * Runs under the file lock: applies the init tasks to the stored map, saves it and drops the tasks.
 */
class RefreshBlock(@JvmField val repository: PreferenceStore, @JvmField val task: SoundHandler) : suspend () -> Any? {
	override suspend fun invoke(): Any? {
		// The copy is needed because load returns a read-only emptyMap when there is no file.
		val prefs = HashMap(PreferenceStore.load(repository, true))
		// Tasks run in list order on one map, so a later task sees an earlier one's change; the
		// list is nulled below, so they are applied at most once.
		for (init in task.audioFocus as List<*>) (init as (MutableMap<KeyType, Any?>) -> Unit)(prefs)
		task.audioFocus = null
		return repository.save(prefs)
	}
}

/**
 * The named key of each preferences snapshot: variant 0 as Boolean, 1 as Long, 2 as String. With a
 * plugin (ChannelLoadFunction mode 1) the value goes through its transform instead.
 */
class FlowReader(
	@JvmField val data: ValueFlow,
	@JvmField val key: KeyType,
	@JvmField val plugin: PreferencesPlugin?,
	@JvmField val variant: Int,
) : ValueFlow, FlowTransform {
	constructor(data: ValueFlow, key: KeyType, variant: Int) : this(data, key, null, variant)

	override fun collect(collector: FlowSink, continuation: ContinuationBase): Any? =
		data.collect(TransformingCollector(ValueRef(), collector, this), continuation)

	override fun invoke(previous: Any?, prefs: Any?): Any? {
		val value = (prefs as Map<*, *>)[key]
		// A missing key gives null. With variant 1, a stored 42L comes back as 42L, while a stored
		// String throws ClassCastException.
		return if (plugin != null) plugin.transform(value) else TYPES[variant].cast(value)
	}
}

/**
 * A lock whose waiters suspend instead of blocking; unlock hands it to the longest waiting one.
 */
class AsyncLock {
	private var locked = false
	private val waiters = ArrayDeque<kotlin.coroutines.Continuation<Unit>>()

	suspend fun lock() = suspendCoroutineUninterceptedOrReturn<Unit> {
		synchronized(this) {
			if (locked) {
				waiters.add(it)
				COROUTINE_SUSPENDED
			} else {
				locked = true
				Unit
			}
		}
	}

	// The lock keeps no owner, so owner is not checked.
	fun unlock(owner: Any?) {
		// With a waiter queued, locked stays true and the lock passes straight to it. E.g. A holds
		// while B then C wait: A's unlock resumes B, and C stays queued.
		synchronized(this) { waiters.removeFirstOrNull() ?: run { locked = false; null } }?.resume(Unit)
	}

	suspend fun runInTransaction(block: suspend () -> Any?): Any? {
		lock()
		try {
			return block()
		} finally {
			// Runs even when block throws, so a failed transaction still frees the lock.
			unlock(null)
		}
	}
}

/**
 * A task done once: state is Incomplete until resume stores its result.
 */
class PendingTask {
	@Volatile
	@JvmField
	var state: Any? = Incomplete

	fun resume(value: Any?) {
		// Only the first resume takes effect.
		STATE.compareAndSet(this, Incomplete, value)
	}

	companion object {
		@JvmField
		val STATE = AtomicReferenceFieldUpdater.newUpdater(PendingTask::class.java, Any::class.java, "state")
	}
}

/**
 * Distinct from every result, null included, so a null result still counts as done.
 */
object Incomplete
