package unnamed

import kotlin.jvm.internal.Ref

private suspend fun toolbarVisibilityObserver(
    listState: ListState,
    onToolbarHiddenChanged: (Boolean) -> Unit
) {
    val lastIndex = Ref.LongRef()
    // -1 marks that no offset has been recorded yet.
    lastIndex.element = -1L
    observeAsFlow(scrollOffsetProvider(listState, 13)).collect(visibilityCollector(lastIndex, onToolbarHiddenChanged, 9))
}
