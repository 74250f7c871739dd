/*
 * Opens one screen for inspection by hand rather than to assert anything: it sets the screen up,
 * lets the looper run, can answer the picker with a given photo, then draws the window into a
 * bitmap and writes it as a PNG.
 */
package unnamed

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.ImageView
import com.couplower.guang.R
import com.telnovan.huangmei.ui.faceoff.FaceAnyActivity
import com.telnovan.huangmei.ui.faceoff.FaceOffActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * Starts a screen under Robolectric: -Dscreen=faceoff|faceany, -Durl=template (FaceAny) and
 * -Dphoto=path (handed to the picker). Prints the toasts and saves target/<screen>.png.
 */
@RunWith(RobolectricTestRunner::class)
class StartScreen {
    @Test
    fun start() {
        val screen = System.getProperty("screen", "faceoff")
        // Any value but "faceany" opens the face-off screen.
        val faceAny = screen == "faceany"
        val intent = Intent(RuntimeEnvironment.getApplication(), if (faceAny) FaceAnyActivity::class.java else FaceOffActivity::class.java)
            .putExtra("url", System.getProperty("url", "stubs/data/template1.png"))
        val activity: BaseActivity = (if (faceAny) Robolectric.buildActivity(FaceAnyActivity::class.java, intent)
            else Robolectric.buildActivity(FaceOffActivity::class.java, intent)).setup().get()
        // A condition that never holds runs the full ten seconds, letting loads finish and
        // printing every toast.
        Screens.settle { false }
        // An empty photo property counts as no photo.
        System.getProperty("photo")?.takeIf { it.isNotEmpty() }?.let {
            if (activity is FaceOffActivity) {
                // As a person would: tap the first template, then the pick button.
                Screens.views(activity.window.decorView, ImageView::class.java)[1].performClick()
                Screens.click(activity, activity.getString(R.string.pick_image))
            }
            // Answers the newest picker request: the one opened at start on FaceAny, or by the
            // pick button on FaceOff.
            Screens.pick(activity, File(it))
            Screens.settle { false }
        }
        val root = activity.window.decorView
        // The decor view must have a size by now; createBitmap throws for a width or height of 0.
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        // The target directory must already exist, or opening the file fails.
        File("target/$screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved target/$screen.png")
    }
}
