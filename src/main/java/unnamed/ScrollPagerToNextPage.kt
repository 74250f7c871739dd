/*
 * Scrolls the pager to the page right after its current one.
 */
package unnamed

private suspend fun scrollPagerToNextPage(pagerState: PagerController) {
    val nextIndex = pagerState.scrollPosition.currentPage.intValue() + 1
    pagerState.scrollToPage(nextIndex)
}
