/*
 * Authenticates with credentials built from the login response, then records the login source on
 * the current user and waits for that update. It then posts a success or failure message to the UI
 * state.
 */
package unnamed

import cn.bmob.v3.BmobUser
import com.telnovan.huangmei.data.model.QQLoginResponse
import com.telnovan.huangmei.data.model.User
import kotlinx.coroutines.flow.update

private suspend fun loginWithQq(viewModel: LoginViewModel, qInfo: QQLoginResponse) {
    val qUser = BmobUser.BmobThirdUserAuth(
        "qq",
        qInfo.access_token,
        qInfo.expires_in.toString(),
        qInfo.openid
    )
    val authResult = viewModel.authenticate(qUser)
    // If no current user exists after success, nothing is posted.
    authResult.fold(
        onSuccess = {
            val user = User.getCurrentUser(User::class.java) ?: return@fold
            user.loginBy = "qq"
            viewModel.awaitUserUpdate(user)
            viewModel.uiState.update {
                // messageId grows with every message, and version grows only on success.
                it.copy(
                    message = "授权成功",
                    messageId = it.messageId + 1,
                    version = it.version + 1
                )
            }
        },
        onFailure = {
            viewModel.uiState.update { it.copy(message = "授权失败", messageId = it.messageId + 1) }
        }
    )
}
