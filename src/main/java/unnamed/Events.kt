/*
 * Event types and a view model contract for a start, delta, stop and cancel sequence.
 * ChildJobCancelledException is a CancellationException, so coroutines treat it as cancellation,
 * not failure.
 */
package unnamed

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.channels.ReceiveChannel

class ChildJobCancelledException : CancellationException()

class StartEvent
class DeltaEvent(val value: Any?)
class StopEvent
class CancelEvent

interface EventViewModel {
    val channel: ReceiveChannel<Any?>?
    fun processStart(event: StartEvent)
    /** block gets the callback for each delta. */
    suspend fun collectDeltas(block: suspend (processDelta: (DeltaEvent) -> Unit) -> Unit)
    fun processStop(event: StopEvent)
    fun processCancel()
}
