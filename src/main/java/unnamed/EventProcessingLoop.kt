/*
 * Waits for a start event, then forwards deltas until a stop or cancel arrives, and reports how it
 * ended. The ref shared with eventForwarder carries the last event read back to this loop.
 */
package unnamed

import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

private suspend fun CoroutineScope.eventProcessingLoop(viewModel: EventViewModel) {
    while (isActive) {
        val elementRef = Ref.ObjectRef<Any?>()
        elementRef.element = viewModel.channel?.receive()
        val firstElement = elementRef.element
        // Events are skipped until a start event arrives.
        if (firstElement !is StartEvent) {
            continue
        }
        viewModel.processStart(firstElement)
        try {
            viewModel.collectDeltas { processDelta -> eventForwarder(elementRef, viewModel, processDelta) }
            // The ref now holds the event that ended forwarding, so its type picks stop or cancel
            // handling.
            when (val element = elementRef.element) {
                is StopEvent -> {
                    viewModel.processStop(element)
                }

                is CancelEvent -> {
                    viewModel.processCancel()
                }
            }
        } catch (e: CancellationException) {
            // Cancellation while collecting deltas is reported as a cancel, then the loop rechecks
            // isActive.
            viewModel.processCancel()
        }
    }
}
