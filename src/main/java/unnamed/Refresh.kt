/*
 * Suspends until the owner's refresh call returns.
 */
package unnamed

private suspend fun refresh(owner: RefreshOwner) {
    owner.refresh()
}
