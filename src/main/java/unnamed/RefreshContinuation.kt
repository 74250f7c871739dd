package unnamed

private suspend fun refreshContinuation(owner: RefreshOwner) {
    // Completes only when owner.refresh() returns; nothing else runs here.
    owner.refresh()
}
