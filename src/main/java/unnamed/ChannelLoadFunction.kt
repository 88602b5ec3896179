/*
 * Reads one preference value by key as a suspendable two-argument lambda and stores it into a
 * shared ValueHolder. invoke builds a fresh copy through create and runs invokeSuspend on that
 * copy; create carries over the key, plugin, holder and mode. invokeSuspend is a resumable state
 * machine. On its first pass (label 0) it opens the plugin's preference store data, wraps it in a
 * FlowReader chosen by mode and awaits the first element. If that suspends, the same object is
 * resumed later with label 1 and finishes by writing the element into the holder.
 */
package unnamed

import android.content.Context
import kotlin.coroutines.Continuation

class ChannelLoadFunction : SuspendBlock,
	Function2<Any?, Any?, Any?> {

	/**
	 * Holder parked across the suspension point; the resumed pass reads it back from here.
	 */
	@JvmField
	var savedResult: ValueHolder? = null

	/**
	 * Resume state: 0 means not started, 1 means waiting on firstOrNull, and any other value is
	 * rejected by invokeSuspend.
	 */
	@JvmField
	var label: Int = 0

	/**
	 * Picks the FlowReader variant: mode 0 passes 0, mode 2 passes 1, other values pass 2, and
	 * mode 1 passes the plugin and 15.
	 */
	@JvmField
	val mode: Int

	@JvmField
	val keyName: String

	@JvmField
	val plugin: PreferencesPlugin

	@JvmField
	val result: ValueHolder

	constructor(
		keyName: String,
		plugin: PreferencesPlugin,
		result: ValueHolder,
		completion: Continuation<Any?>?,
		mode: Int,
	) : super(2, completion) {
		this.mode = mode
		this.keyName = keyName
		this.plugin = plugin
		this.result = result
	}

	/**
	 * scope reaches create as its value argument, which create ignores, and every mode takes the
	 * same path: run a fresh copy from label 0.
	 */
	override fun invoke(scope: Any?, completionArg: Any?): Any? {
		val completion = completionArg as Continuation<Any?>
		return when (mode) {
			0 -> (create(completion, scope) as ChannelLoadFunction).invokeSuspend(
				Unit,
			)

			1 -> (create(completion, scope) as ChannelLoadFunction).invokeSuspend(
				Unit,
			)

			2 -> (create(completion, scope) as ChannelLoadFunction).invokeSuspend(
				Unit,
			)

			else -> (create(
				completion,
				scope,
			) as ChannelLoadFunction).invokeSuspend(
				Unit,
			)
		}
	}

	/**
	 * Copies share the same holder object, so a value loaded by the copy is visible through
	 * result. Modes above 2 become 3, which still takes the else branch.
	 */
	override fun create(completion: Continuation<Any?>, value: Any?): Continuation<Any?> {
		return when (mode) {
			0 -> ChannelLoadFunction(this.keyName, plugin, this.result, completion, 0)
			1 -> ChannelLoadFunction(this.keyName, plugin, this.result, completion, 1)
			2 -> ChannelLoadFunction(this.keyName, plugin, this.result, completion, 2)
			else -> ChannelLoadFunction(this.keyName, plugin, this.result, completion, 3)
		}
	}

	/**
	 * Returns the suspension marker while waiting and Unit once the holder is written.
	 */
	override fun invokeSuspend(input: Any?): Any? {

		var obj: Any? = input
		var holder: ValueHolder? = this.result
		val plugin = this.plugin
		val name = this.keyName
		val suspended = kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

		when (this.mode) {
			0 -> {
				val label = this.label
				// A nonzero label means this is a resumption, so input carries the awaited element
				// or a failure, which throwOnFailure rethrows before the value is used.
				if (label != 0) {
					if (label != 1) {
						Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
						return null
					}
					holder = savedResult
					ObjectsUtil.throwOnFailure(obj)
				} else {
					ObjectsUtil.throwOnFailure(obj)
					val key = KeyType(name)
					// An unset context raises through throwUninitialized; the NullPointerException
					// only completes the elvis expression's type.
					val appContext: Context = plugin.appContext ?: run {
						ObjectsUtil.throwUninitialized("context")
						throw NullPointerException()
					}
					val data: DataFlow = (DataStores.of(appContext).store as PreferenceStore).getData()
					val reader = FlowReader(data, key, 0)
					// Both fields are set before the call because firstOrNull may resume this
					// object later, and that path reads both.
					savedResult = holder
					this.label = 1
					obj = Flows.firstOrNull(reader, this)
					// On suspension the caller gets the marker, and the value arrives through a
					// later invokeSuspend with label 1.
					if (obj === suspended) {
						return suspended
					}
				}
				// A null element is stored as is, so holder.value becomes null.
				holder!!.value = obj
				return Unit
			}

			1 -> {
				val label = this.label
				if (label != 0) {
					if (label != 1) {
						Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
						return null
					}
					holder = savedResult
					ObjectsUtil.throwOnFailure(obj)
				} else {
					ObjectsUtil.throwOnFailure(obj)
					val key = KeyType(
						name,
					)
					val appContext: Context = plugin.appContext ?: run {
						ObjectsUtil.throwUninitialized("context")
						throw NullPointerException()
					}
					val data: DataFlow = (DataStores.of(appContext).store as PreferenceStore).getData()
					// Only this mode hands the plugin to the reader.
					val mapped = FlowReader(data, key, plugin, 15)
					savedResult = holder
					this.label = 1
					obj = Flows.firstOrNull(mapped, this)
					if (obj === suspended) {
						return suspended
					}
				}
				holder!!.value = obj
				return Unit
			}

			2 -> {
				val label = this.label
				if (label != 0) {
					if (label != 1) {
						Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
						return null
					}
					holder = savedResult
					ObjectsUtil.throwOnFailure(obj)
				} else {
					ObjectsUtil.throwOnFailure(obj)
					val key = KeyType(
						name,
					)
					val appContext: Context = plugin.appContext ?: run {
						ObjectsUtil.throwUninitialized("context")
						throw NullPointerException()
					}
					val data: DataFlow = (DataStores.of(
						appContext,
					).store as PreferenceStore).getData()
					// Same steps as mode 0; only the FlowReader argument differs.
					val reader = FlowReader(data, key, 1)
					savedResult = holder
					this.label = 1
					obj = Flows.firstOrNull(reader, this)
					if (obj === suspended) {
						return suspended
					}
				}
				holder!!.value = obj
				return Unit
			}

			else -> {
				val label = this.label
				if (label != 0) {
					if (label != 1) {
						Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
						return null
					}
					holder = savedResult
					ObjectsUtil.throwOnFailure(obj)
				} else {
					ObjectsUtil.throwOnFailure(obj)
					val key = KeyType(name)
					val appContext: Context = plugin.appContext ?: run {
						ObjectsUtil.throwUninitialized("context")
						throw NullPointerException()
					}
					val data: DataFlow = (DataStores.of(appContext).store as PreferenceStore).getData()
					val reader = FlowReader(data, key, 2)
					savedResult = holder
					this.label = 1
					obj = Flows.firstOrNull(reader, this)
					if (obj === suspended) {
						return suspended
					}
				}
				holder!!.value = obj
				return Unit
			}
		}
	}
}
