/*
 * Coroutine plumbing for flows: ContinuationBase implements resumeWith by running invokeSuspend
 * and forwarding any outcome that did not suspend to its completion, and the sinks here form a
 * chain in which each emit passes downstream. A collect is ended early by throwing
 * AbortFlowException that carries the sink that threw, so the frame that started the collect can
 * tell its own abort from a real failure. Failures travel into invokeSuspend as ThrowableWrapper
 * values, which ObjectsUtil.throwOnFailure rethrows.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.jvm.internal.FunctionBase

// Function types of the flow roles.
typealias FlowTransform = Function2<Any?, Any?, Any?>
typealias CollectAction = (Any?) -> Boolean
typealias ValueRef = kotlin.jvm.internal.Ref.ObjectRef<Any?>

/**
 * A suspended step. Resuming runs invokeSuspend with the value, or a failure as ThrowableWrapper,
 * and hands its outcome to the completion unless it suspended again.
 */
abstract class ContinuationBase(@JvmField var completion: Continuation<Any?>?) : Continuation<Any?> {
    override val context: CoroutineContext
        get() = completion!!.context

    // A plain step passes the resumed value on.
    open fun invokeSuspend(input: Any?): Any? {
        ObjectsUtil.throwOnFailure(input)
        return input
    }

    // Drops the continuation this step would resume.
    fun releaseIntercepted() {
        completion = null
    }

    override fun resumeWith(result: Result<Any?>) {
        // A failure arrives as a ThrowableWrapper value, and runCatching turns anything
        // invokeSuspend throws into a failed Result for the completion.
        val outcome = runCatching { invokeSuspend(result.getOrElse { ThrowableWrapper(it) }) }
        // COROUTINE_SUSPENDED means this step will be resumed later, so the completion is not
        // called yet.
        if (outcome.getOrNull() !== COROUTINE_SUSPENDED) completion!!.resumeWith(outcome)
    }
}

/**
 * A suspend lambda: invoke(receiver, completion) starts a copy that create makes for them.
 */
abstract class SuspendBlock(override val arity: Int, completion: Continuation<Any?>?) : ContinuationBase(completion),
    FunctionBase<Any?>, Function2<Any?, Any?, Any?> {
    abstract fun create(completion: Continuation<Any?>, value: Any?): Continuation<Any?>
}

interface ValueFlow {
    fun collect(collector: FlowSink, continuation: ContinuationBase): Any?
}

interface FlowSink {
    fun emit(value: Any?, continuation: Continuation<Any?>): Any?
}

/**
 * Frame and sink of firstOrNull: keeps the first value and aborts the collect there.
 */
class Flows(completion: Continuation<Any?>?) : ContinuationBase(completion), FlowSink {
    @JvmField
    var value: Any? = null

    override fun emit(value: Any?, continuation: Continuation<Any?>): Any? {
        // The value is stored before throwing, so invokeSuspend can return it once the collect has
        // unwound.
        this.value = value
        throw AbortFlowException(this)
    }

    // The collect has ended: its own abort means a value came, any other failure passes on.
    override fun invokeSuspend(input: Any?): Any? {
        try {
            ObjectsUtil.throwOnFailure(input)
        } catch (e: AbortFlowException) {
            if (e.owner !== this) throw e
        }
        return value
    }

    companion object {
        // The first value of the flow, or null when it ends without one.
        @JvmStatic
        fun firstOrNull(flow: ValueFlow, continuation: Continuation<Any?>): Any? {
            val first = Flows(continuation)
            // A synchronous throw from collect becomes a ThrowableWrapper so it takes the same
            // path as a failure delivered later through resumeWith.
            val outcome = try {
                flow.collect(first, first)
            } catch (e: Throwable) {
                ThrowableWrapper(e)
            }
            return if (outcome === COROUTINE_SUSPENDED) outcome else first.invokeSuspend(outcome)
        }
    }
}

/**
 * Sink of an onStart block: each emit runs downstream with this scope as its continuation, which
 * resumes the emitter until the scope is released.
 */
class ScopedCollector(@JvmField val collector: FlowSink, override val context: CoroutineContext) : ContinuationBase(null),
    FlowSink {
    override fun emit(value: Any?, continuation: Continuation<Any?>): Any? {
        // Each emit points completion at the emitter's continuation, so when downstream suspends
        // and later resumes this scope, resumeWith forwards to that emitter.
        completion = continuation
        return collector.emit(value, this)
    }
}

/**
 * Sink of kind 10: each value goes through the transform with the previous result, and the new
 * result goes downstream.
 */
class TransformingCollector(@JvmField val ref: ValueRef, @JvmField val collector: FlowSink, @JvmField val transform: FlowTransform) :
    FlowSink {
    override fun emit(value: Any?, continuation: Continuation<Any?>): Any? {
        // ref keeps whatever start value the caller gave it; e.g. with 0 and an adding transform,
        // the values 1 and 2 emit 1 and then 3.
        ref.element = transform(ref.element, value)
        return collector.emit(ref.element, continuation)
    }
}

/**
 * Sink of an aborting collect: values the action accepts go downstream, the first one it refuses
 * ends the collect.
 */
class AbortingCollector(@JvmField val action: CollectAction, @JvmField val collector: FlowSink) : FlowSink {
    override fun emit(value: Any?, continuation: Continuation<Any?>): Any? {
        if (!action(value)) throw AbortFlowException(this)
        return collector.emit(value, continuation)
    }
}

// owner is the sink that stopped the collect.
class AbortFlowException(@JvmField val owner: Any) : CancellationException("Flow was aborted, no more elements needed")
