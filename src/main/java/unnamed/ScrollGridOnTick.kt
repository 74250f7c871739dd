/*
 * Jumps the grid to index 1 whenever the tick is positive.
 */
package unnamed

private suspend fun scrollGridOnTick(modelsScrollTick: Int, gridState: GridState) {
    if (modelsScrollTick > 0) {
        gridState.scrollToItem(1)
    }
}
