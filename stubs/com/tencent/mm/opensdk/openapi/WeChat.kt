// Stand-in for the WeChat open SDK as WXShareCenter calls it: requests are logged (no WeChat here).
package com.tencent.mm.opensdk.openapi

import android.content.Context
import android.graphics.Bitmap
import android.util.Log

class WXImageObject(@JvmField val bitmap: Bitmap)

class WXMediaMessage(@JvmField val mediaObject: WXImageObject)

class SendMessageToWX {
    class Req {
        @JvmField var transaction: String? = null
        @JvmField var message: WXMediaMessage? = null
        @JvmField var scene = WXSceneSession

        companion object {
            const val WXSceneSession = 0
            const val WXSceneTimeline = 1
        }
    }
}

class IWXAPI(private val appId: String) {
    /**
     * Unlike the WeChat SDK, which hands the request to the WeChat app, sendReq here only logs the
     * scene and image size and returns true.
     */
    fun sendReq(req: SendMessageToWX.Req): Boolean {
        val image = req.message!!.mediaObject.bitmap
        Log.i("WXAPI", "$appId scene=${req.scene} image=${image.width}x${image.height}")
        return true
    }
}

object WXAPIFactory {
    @JvmStatic fun createWXAPI(context: Context, appId: String) = IWXAPI(appId)
}
