// Stand-in for Glide's entry points; unnamed.ImageRequest does the loading.
package com.bumptech.glide

import android.app.Activity
import android.view.View
import unnamed.ImageRequest

/** The request manager of an activity or a view. */
class Glide private constructor() {
    /** A request that loads [url]. */
    fun load(url: String?) = ImageRequest(url)

    /** A request for a bitmap; its URL comes with load. */
    fun asBitmap() = ImageRequest(null)

    companion object {
        @JvmStatic fun with(activity: Activity) = Glide()

        @JvmStatic fun with(view: View) = Glide()
    }
}
