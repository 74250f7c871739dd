/*
 * Loads one page of 30 items and merges it into the list state, clearing the loading flag whether
 * the load succeeds or fails.
 */
package unnamed

import kotlinx.coroutines.flow.update

private suspend fun loadPage(viewModel: ListViewModel, requestedPage: Int, deleteUser: String?) {
            val result = viewModel.repository.loadPage(viewModel.listId, requestedPage, 30, deleteUser)
            result.onSuccess { newItems ->
                viewModel.uiState.update {
                    // Page 1 replaces the list. A later page with 30 items appends them and keeps
                    // hasMore true. With 12 items it appends them and sets hasMore false. An empty
                    // later page keeps the current items.
                    val resolvedItems = when {
                        newItems.isEmpty() && requestedPage > 1 -> it.items
                        requestedPage == 1 -> newItems
                        else -> it.items + newItems
                    }
                    it.copy(items = resolvedItems, isLoading = false, hasMore = newItems.isNotEmpty() && newItems.size % 30 == 0)
                }
            }.onFailure {
                viewModel.uiState.update { it.copy(isLoading = false) }
            }
        }
