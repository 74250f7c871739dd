/*
 * Holds the helpers the screen tests and StartScreen share. First use of Screens starts the local
 * merge server and puts its address in the faceapi.url property, where the screens read the face
 * API address.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import facepp.MergeServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** What the screen tests and the start share: running the main looper, finding views, picking a photo. */
object Screens {
    init {
        System.setProperty("faceapi.url", MergeServer.start())
    }

    /** Runs the main looper until [done] holds, for at most ten seconds, printing each new toast. */
    @JvmStatic fun settle(done: () -> Boolean): Boolean {
        var toasts = ShadowToast.shownToastCount()
        // Each round advances the paused main looper by 50 ms of looper time and then sleeps 20 ms
        // of real time, so 200 rounds give ten seconds of looper time in about four real seconds.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (ShadowToast.shownToastCount() > toasts) println("toast: " + ShadowToast.getTextOfLatestToast()).also { toasts++ }
            if (done()) return true
            // idleFor only moves the looper clock; the real sleep lets work on other threads move
            // forward.
            Thread.sleep(20)
        }
        return false
    }

    /**
     * Depth-first, parent before children, in child order, so list indexes follow the layout order
     * built in Views.kt.
     */
    @JvmStatic fun <T : View> views(root: View, type: Class<T>): List<T> =
        (if (type.isInstance(root)) listOf(type.cast(root)) else emptyList()) +
            (0 until ((root as? ViewGroup)?.childCount ?: 0)).flatMap { views((root as ViewGroup).getChildAt(it), type) }

    @JvmStatic fun click(activity: Activity, text: String) =
        views(activity.window.decorView, TextView::class.java).first { it.text == text }.performClick()

    /** Answers the picker the screen opened with [photo]. */
    @JvmStatic fun pick(activity: Activity, photo: File) {
        val request = shadowOf(activity).nextStartedActivityForResult
        // Answers with RESULT_OK and the photo's file Uri as the data, as a gallery pick would.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
    }

    @JvmStatic fun photo(color: Int): File = File.createTempFile("photo", ".png").apply {
        // An 80 by 80 PNG filled with one colour.
        outputStream().use { Bitmap.createBitmap(IntArray(80 * 80) { color }, 80, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @JvmStatic fun logged(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }
}
