/*
 * Checks that ElementEmitter, given a second value, cancels the job started for the first before
 * running the block again, and keeps the newest job in the Ref.
 */
package unnamed

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class ElementEmitterTest {
    @Test
    fun secondValueCancelsFirstJobBeforeSecondBlockStarts() = runBlocking {
        val log = mutableListOf<String>()
        val ref = Ref.ObjectRef<Job?>()
        val emitter = ElementEmitter(ref, this) { value ->
            log += "start $value"
            // UNDISPATCHED runs the child until it suspends, so it is already waiting when emit
            // returns.
            launch(start = CoroutineStart.UNDISPATCHED) {
                try { awaitCancellation() } catch (e: ChildJobCancelledException) { log += "cancel $value" }
            }
        }
        emitter.emit(1)
        val first = ref.element!!
        emitter.emit(2)
        assertEquals(listOf("start 1", "cancel 1", "start 2"), log)
        assertEquals(true, first.isCancelled)
        // runBlocking waits for its children, so the last job is cancelled to let the test end.
        ref.element!!.cancel()
    }
}
