package unnamed

import com.telnovan.huangmei.ui.faceoff.FaceAnyActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext

/**
 * resultImage is the merged image in Base64; resultVersion and messageVersion count the results
 * and messages so that each is handled once.
 */
data class FaceAnyUiState(
    @JvmField val loading: Boolean = false,
    @JvmField val resultImage: String? = null,
    @JvmField val resultVersion: Int = 0,
    @JvmField val message: String? = null,
    @JvmField val messageVersion: Int = 0
) {
    companion object {
        /** Bit i of [mask] set keeps the state's own value i (in parameter order) instead of the given one. */
        @JvmStatic fun copy(
            state: FaceAnyUiState,
            loading: Boolean,
            resultImage: String?,
            resultVersion: Int,
            message: String?,
            messageVersion: Int,
            mask: Int
        ) = FaceAnyUiState(
            if (mask and 1 != 0) state.loading else loading,
            if (mask and 2 != 0) state.resultImage else resultImage,
            if (mask and 4 != 0) state.resultVersion else resultVersion,
            if (mask and 8 != 0) state.message else message,
            if (mask and 16 != 0) state.messageVersion else messageVersion
        )
    }
}

class FaceAnyViewModel {
    @JvmField val uiState = MutableStateFlow(FaceAnyUiState())
    @JvmField val scope = MainScope()
}

/** Makes the screen's view model, whose work ends with the screen. */
class FaceAnyViewModelFactory(private val activity: FaceAnyActivity) : () -> FaceAnyViewModel {
    override fun invoke() = FaceAnyViewModel().also { vm ->
        activity.lifecycleScope.coroutineContext.job.invokeOnCompletion { vm.scope.cancel() }
    }
}

/** Sends the merge request; the result or the error message goes into the UI state. */
class FaceMergeTask(
    private val viewModel: FaceAnyViewModel,
    private val fields: Map<String, String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = runCatching {
            withContext(Dispatchers.IO) { mergedImage(FaceApiHolder.instance.value.merge(fields).execute()) }
        }
        viewModel.uiState.update { state ->
            result.fold(
                { state.copy(loading = false, resultImage = it, resultVersion = state.resultVersion + 1) },
                { state.copy(loading = false, message = it.message, messageVersion = state.messageVersion + 1) }
            )
        }
    }
}

class FaceAnyStateObserver(private val activity: FaceAnyActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) =
        activity.viewModel.value.uiState.collect { activity.render(it) }
}
