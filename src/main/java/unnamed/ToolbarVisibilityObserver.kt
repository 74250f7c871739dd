/*
 * Feeds the list's scroll offsets to a collector that reports toolbar hidden changes, starting
 * from a last offset of -1.
 */
package unnamed

import kotlin.jvm.internal.Ref

private suspend fun toolbarVisibilityObserver(
    listState: ListState,
    onToolbarHiddenChanged: (Boolean) -> Unit
) {
    val lastOffset = Ref.LongRef()
    lastOffset.element = -1L
    observeAsFlow(scrollOffsetProvider(listState)).collect(visibilityCollector(lastOffset, onToolbarHiddenChanged))
}
