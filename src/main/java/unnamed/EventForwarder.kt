/*
 * Passes delta events to block and refills the shared ref from the channel, returning with a stop
 * or cancel event left in the ref.
 */
package unnamed

import kotlin.jvm.internal.Ref

tailrec suspend fun eventForwarder(
    event: Ref.ObjectRef<Any?>,
    viewModel: EventViewModel,
    block: (DeltaEvent) -> Unit
) {
    val element = event.element
    if (element is StopEvent || element is CancelEvent) return
    if (element is DeltaEvent) {
        block(element)
    }
    event.element = viewModel.channel?.receive()
    eventForwarder(event, viewModel, block)
}
