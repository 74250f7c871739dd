// Stand-in for Glide's entry points under the names the screens call; unnamed.ImageRequest does the loading.
package com.bumptech.glide

import android.app.Activity
import android.content.Context
import android.view.View
import unnamed.ImageRequest

class Glide private constructor() {
    /** The request manager of an activity. */
    fun c(activity: Activity) = this

    /** A request that loads [url]. */
    fun l(url: String?) = ImageRequest(url)

    /** A request for a bitmap; its URL comes with F. */
    fun g() = ImageRequest(null)

    companion object {
        @JvmStatic fun b(context: Context) = Glide()

        @JvmStatic fun e(view: View) = Glide()
    }
}
