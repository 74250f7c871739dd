package com.telnovan.huangmei.wxapi

import android.content.Context
import android.graphics.Bitmap
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.SendMessageToWX
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.mm.opensdk.openapi.WXImageObject
import com.tencent.mm.opensdk.openapi.WXMediaMessage

/** Shares images to WeChat friends or moments. */
class WXShareCenter private constructor(context: Context) {
    private val api: IWXAPI = WXAPIFactory.createWXAPI(context.applicationContext, APP_ID)

    /** Sends [bitmap] to the moments when [timeline], else to a friend; without a bitmap nothing is sent. */
    fun shareImage(bitmap: Bitmap?, timeline: Boolean) {
        bitmap ?: return
        api.sendReq(SendMessageToWX.Req().apply {
            transaction = "img" + System.currentTimeMillis()
            message = WXMediaMessage(WXImageObject(bitmap))
            scene = if (timeline) SendMessageToWX.Req.WXSceneTimeline else SendMessageToWX.Req.WXSceneSession
        })
    }

    companion object {
        const val APP_ID = "YOUR_WECHAT_APP_ID"
        private var instance: WXShareCenter? = null

        fun getInstance(context: Context) = instance ?: WXShareCenter(context).also { instance = it }
    }
}
