/*
 * Holds the QQ token, expiry and openid that loginWithQq passes to Bmob.
 */
package com.telnovan.huangmei.data.model

data class QQLoginResponse(val access_token: String, val expires_in: Long, val openid: String)
