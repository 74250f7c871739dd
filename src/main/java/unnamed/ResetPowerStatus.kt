/*
 * Clears the power status in the UI state first, then persists the empty value.
 */
package unnamed

import kotlinx.coroutines.flow.update

private suspend fun resetPowerStatus(viewModel: StateViewModel) {
    viewModel.uiState.update {
        it.copy(powerStatus = EmptyPowerStatus)
    }
    viewModel.repository.save(EmptyPowerStatus)
}
