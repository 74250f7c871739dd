package unnamed

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector

/**
 * Holds at most one running job, started per emitted value and tracked in elementRef.
 */
class ElementEmitter(
    @JvmField val elementRef: Ref.ObjectRef<Job?>,
    @JvmField val scope: CoroutineScope,
    @JvmField val block: CoroutineScope.(Any?) -> Unit
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // The job started for the previous value is cancelled and awaited before the new one starts.
        val currentElement = elementRef.element
        if (currentElement != null) {
            currentElement.cancel(ChildJobCancelledException())
            currentElement.join()
        }
        // UNDISPATCHED runs block at once, up to its first suspension, before emit returns.
        elementRef.element = scope.launch(start = CoroutineStart.UNDISPATCHED) { block(value) }
    }
}
