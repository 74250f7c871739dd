/*
 * Checks that eventForwarder, starting from a StartEvent in the Ref, passes each DeltaEvent's
 * value to its block in order, skips other items, and stops at a StopEvent or CancelEvent, leaving
 * that event in the Ref.
 */
package unnamed

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class EventForwarderTest {
    private class Vm(override val channel: Channel<Any?>) : EventViewModel {
        override fun processStart(event: StartEvent) {}
        override suspend fun collectDeltas(block: suspend ((DeltaEvent) -> Unit) -> Unit) {}
        override fun processStop(event: StopEvent) {}
        override fun processCancel() {}
    }

    @Test
    fun forwardsDeltasInOrderUntilStopOrCancel() = runBlocking {
        for (end in listOf(StopEvent(), CancelEvent())) {
            // Unlimited capacity lets every send finish before the forwarder reads.
            val channel = Channel<Any?>(Channel.UNLIMITED)
            // "skip" must be passed over, and DeltaEvent(3) after the end must never be read.
            listOf(DeltaEvent(1), "skip", DeltaEvent(2), end, DeltaEvent(3)).forEach { channel.send(it) }
            val ref = Ref.ObjectRef<Any?>().apply { element = StartEvent() }
            val got = mutableListOf<Any?>()
            eventForwarder(ref, Vm(channel)) { got += it.value }
            assertEquals(listOf(1, 2), got)
            assertSame(end, ref.element)
        }
    }
}
