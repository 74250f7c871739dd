/*
 * Declares the small interfaces and state types that the standalone suspend helpers are written
 * against: animateToTarget, loadPage, loginWithQq, resetPowerStatus, and the scroll and refresh
 * helpers. It also holds a polling flow for a list's scroll offset. observeAsFlow samples a
 * provider such as scrollOffsetProvider, and visibilityCollector turns that stream of offsets into
 * hidden or shown changes.
 */
package unnamed

import cn.bmob.v3.BmobUser
import com.telnovan.huangmei.data.model.User
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow

/**
 * Compared by value, so animateToTarget's equality checks against the delegate's values match
 * equal numbers rather than the same object.
 */
data class DpValue(val value: Float)

interface ValueAnimatable {
    val value: DpValue
    suspend fun snapTo(target: DpValue)
}

sealed interface UserInteraction
class PressedInteraction(val position: Long) : UserInteraction
class HoveredInteraction : UserInteraction
class FocusedInteraction : UserInteraction
class DraggedInteraction : UserInteraction

interface TouchDragDelegate {
    val pressedValue: DpValue
    val focusedValue: DpValue
    val hoveredValue: DpValue
    val draggedValue: DpValue
}

/** Snaps to target; the interactions are not used. */
suspend fun animateWithInteraction(
    animatable: ValueAnimatable, target: DpValue, from: UserInteraction?, to: UserInteraction?
) = animatable.snapTo(target)

interface GridState { suspend fun scrollToItem(index: Int) }

interface ScrollPosition { val currentPage: IntStateValue }

interface PagerController {
    val scrollPosition: ScrollPosition
    suspend fun scrollToPage(page: Int)
}

interface RefreshOwner { suspend fun refresh() }

data class ListUiState(val items: List<Any>, val isLoading: Boolean, val hasMore: Boolean)

interface PageRepository { suspend fun loadPage(listId: String, page: Int, size: Int, deleteUser: String?): Result<List<Any>> }

interface ListViewModel {
    val repository: PageRepository
    val listId: String
    val uiState: MutableStateFlow<ListUiState>
}

/**
 * version rises only after a successful QQ login, while messageId changes on every result.
 */
data class LoginUiState(val message: String?, val messageId: Int, val version: Int)

interface LoginViewModel {
    val uiState: MutableStateFlow<LoginUiState>
    suspend fun authenticate(auth: BmobUser.BmobThirdUserAuth): Result<Unit>
    suspend fun awaitUserUpdate(user: User)
}

interface PowerStatus
/**
 * A single object, so resetPowerStatus puts the same instance into both the state and the
 * repository.
 */
data object EmptyPowerStatus : PowerStatus

data class PowerUiState(val powerStatus: PowerStatus)

interface PowerRepository { suspend fun save(status: PowerStatus) }

interface StateViewModel {
    val uiState: MutableStateFlow<PowerUiState>
    val repository: PowerRepository
}

interface ListState { val scrollOffset: Long }

/** Polls provider; emits changes. */
fun <T> observeAsFlow(provider: () -> T): Flow<T> =
    flow { while (true) { emit(provider()); delay(16) } }.distinctUntilChanged()

/**
 * Reads scrollOffset anew on each call, so every poll sees the current offset.
 */
fun scrollOffsetProvider(listState: ListState): () -> Long = { listState.scrollOffset }

/** Hidden (true) when the offset grows, shown when it shrinks; last -1: none yet. */
fun visibilityCollector(last: Ref.LongRef, onHiddenChanged: (Boolean) -> Unit) =
    FlowCollector<Long> { offset ->
        if (last.element != -1L && offset != last.element) onHiddenChanged(offset > last.element)
        // Stored even for the first value. For offsets 0, 40, 20, the first gives no call, 40
        // reports hidden true and 20 reports false.
        last.element = offset
    }
