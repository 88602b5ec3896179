/*
 * Tests for preference reads, flow operators, a continuation, an entry formatter and a message
 * builder. Each test drives suspend code by hand with raw continuations instead of a coroutine
 * scope. completion appends each finished coroutine's result to done, so a test can see when a
 * suspended call finally ended and what it returned. read seeds the shared holder with "stale",
 * invokes a ChannelLoadFunction, and pairs the direct return (COROUTINE_SUSPENDED or Unit) with
 * whatever the holder then contains.
 */
package unnamed

import java.util.AbstractMap.SimpleEntry
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.startCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.coroutines.Continuation

@RunWith(RobolectricTestRunner::class)
class PreferenceFlowsTest {
    val done = ArrayList<Any?>()
    /**
     * getOrThrow rethrows a failed result, so a coroutine that ends in an exception fails the test
     * at the moment it resumes.
     */
    val completion = kotlin.coroutines.Continuation<Any?>(EmptyCoroutineContext) { done.add(it.getOrThrow()) }

    /**
     * One holder serves every read. Resetting it to "stale" each time means a read that never
     * writes still shows up.
     */
    val holder = ValueHolder(null, 0)

    fun read(plugin: PreferencesPlugin, key: String, mode: Int) =
        ChannelLoadFunction(key, plugin, holder.apply { value = "stale" }, null, mode).invoke(null, completion) to holder.value

    // A written preference comes back through each read mode (the first one after waiting for the file lock).
    @Test
    fun preferenceIsReadBackByEachMode() {
        val plugin = PreferencesPlugin().apply { appContext = RuntimeEnvironment.getApplication() }
        val store = DataStores.of(plugin.appContext!!).store
        // The double is stored as text behind DOUBLE_PREFIX, and mode 1 parses it back to 1.5.
        store.edit { it.putAll(mapOf(KeyType("b") to true, KeyType("d") to PreferencesPlugin.DOUBLE_PREFIX + "1.5",
            KeyType("l") to 5L, KeyType("s") to "text")) }
        // This coroutine takes the store's lock and finishes at once, adding Unit to done, so the
        // next read has to wait.
        suspend { store.lock.lock() }.startCoroutine(completion)
        assertEquals(COROUTINE_SUSPENDED to "stale", read(plugin, "b", 0))
        // Unlocking resumes the waiting read. It then finishes, so done holds Unit from the lock
        // and Unit from the read, and the holder holds true.
        store.lock.unlock(null)
        assertEquals(listOf(Unit, Unit, true), done + holder.value)
        assertEquals(Unit to 1.5, read(plugin, "d", 1))
        assertEquals(Unit to 5L, read(plugin, "l", 2))
        assertEquals(Unit to "text", read(plugin, "s", 3))
        // A missing key gives null in every mode, without suspending.
        for (mode in 0..3) assertEquals(Unit to null, read(plugin, "missing", mode))
    }

    // OnStart (kind 9) emits 0 and may suspend; kind 10 sums, the aborting kind stops at the first sum of 6 or more.
    @Test
    fun flowCollectDeliversValuesAndStopsOnAbort() {
        // The test runs twice: once with onStart returning at once, and once with it suspending
        // and being resumed by hand.
        for (suspends in listOf(false, true)) {
            val got = ArrayList<Any?>()
            var sent = 0
            var frame: Any? = null
            val source = object : ValueFlow {
                override fun collect(collector: FlowSink, continuation: ContinuationBase): Any? {
                    // sent counts only the values the source actually produced, so an early stop
                    // shows as fewer than 4.
                    for (v in 1..4) collector.emit(v.also { sent++ }, continuation)
                    return Unit
                }
            }
            // create returns this, so the same object is invoked. It emits 0 downstream first and
            // keeps f so the test can resume it.
            val onStart = object : SuspendBlock(2, null) {
                override fun create(completion: Continuation<Any?>, value: Any?) = this
                override fun invoke(scope: Any?, f: Any?): Any? {
                    (scope as FlowSink).emit(0, f as Continuation<Any?>)
                    frame = f
                    return if (suspends) COROUTINE_SUSPENDED else Unit
                }
            }
            // Trace of the running sum: 0 from onStart, then 0+1=1, 1+2=3, and 3+3=6 after the
            // source's third value.
            val sums = PluginHandler(10, PluginHandler(9, onStart, source), { a: Any?, v: Any? -> (a as Int? ?: 0) + v as Int })
            // 6 fails the test, so it is dropped and collection stops. The source never sends 4,
            // which leaves sent at 3.
            val flow = PluginHandler(11, sums, { v: Any? -> (v as Int) < 6 })
            val sink = object : FlowSink {
                override fun emit(value: Any?, continuation: Continuation<Any?>): Any? = got.add(value).let { Unit }
            }
            // When onStart suspends, collect returns COROUTINE_SUSPENDED, and the final Unit
            // reaches completion only after the resume.
            val outcome = flow.collect(sink, object : ContinuationBase(completion) {})
            if (suspends) {
                // While suspended, only onStart's 0 has arrived and the source has not started.
                assertEquals(listOf(COROUTINE_SUSPENDED, listOf(0), 0), listOf(outcome, got, sent))
                (frame as Continuation<Any?>).resumeWith(Result.success(Unit))
                assertEquals(listOf(Unit), done)
            } else {
                assertEquals(Unit, outcome)
            }
            // Both runs end the same, with values 0, 1 and 3 delivered and 3 sent.
            assertEquals(listOf(listOf(0, 1, 3), 3), listOf(got, sent))
        }
    }

    // A resumed continuation runs its body with the result at hand and passes the body's answer on.
    @Test
    fun suspendContinuationHandsResultToBody() {
        val body = SuspendContinuation({ _: Any?, c: Any? -> (c as SuspendContinuation).run { listOf(result, state < 0) } }, completion)
        body.resumeWith(Result.success(42))
        assertEquals(listOf(listOf(42, true)), done)
    }

    @Test
    fun entryFormatterListsByteArrays() {
        // Trace: the entry is indented by two spaces, shown as name = value, and the byte array is
        // printed element by element as [1, -2].
        assertEquals("  name = [1, -2]", ConverterFunction.ENTRY_FORMATTER.apply(SimpleEntry(KeyType("name"), byteArrayOf(1, -2))))
    }

    /**
     * dynamicMethod(0) reports the message as initialized only when name is set; any other method
     * number returns a fresh Msg.
     */
    class Msg : Message() {
        var name: String? = null
        var tags: MutableList<String> = ArrayList()
        override fun dynamicMethod(method: Int): Any = if (method == 0) name != null else Msg()
    }

    // Build freezes the message in place; a write after it goes to a copy, so the built message stays; missing fields throw.
    @Test
    fun builderCopiesOnWriteAfterBuild() {
        val builder = object : MessageBuilder(Msg().apply { markImmutable() }) {}
        (builder.instance as Msg).apply { name = "a"; tags.add("x") }
        val built = builder.build() as Msg
        assertSame(built, builder.instance)
        // build freezes the list in place, so adding to the built message's tags throws.
        assertTrue(!built.isMutable && runCatching { built.tags.add("y") }.isFailure)
        // The instance is the frozen built message here, so the writes after this call land on
        // another object while built keeps "a" and ["x"].
        builder.ensureMutable()
        (builder.instance as Msg).apply { name = "b"; tags.add("y") }
        assertNotSame(built, builder.instance)
        assertEquals(listOf("a", listOf("x"), "b", listOf("x", "y")), listOf(built.name, built.tags, (builder.instance as Msg).name, (builder.instance as Msg).tags))
        // name is never set, so dynamicMethod(0) gives false and build throws
        // UninitializedException.
        assertTrue(runCatching { object : MessageBuilder(Msg().apply { markImmutable() }) {}.build() }.exceptionOrNull() is UninitializedException)
    }
}
