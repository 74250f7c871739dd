// Stand-in for the Umeng analytics SDK: events are only logged (no analytics service here).
package com.umeng.analytics

import android.content.Context
import android.util.Log

object MobclickAgent {
    @JvmStatic fun onEvent(context: Context, eventId: String, label: String) {
        Log.i("MobclickAgent", "$eventId: $label")
    }
}
