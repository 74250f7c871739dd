/*
 * Drives FaceAnyActivity under Robolectric with a template path in the "url" extra: opening asks
 * for a photo at once, the picked photo is merged through the server Screens starts, and the
 * result is shown and shared. The render tests hand FaceAnyUiState values straight to the screen
 * to show that a result or message is applied only when its version changes, and the last test
 * checks the state's masked copy.
 */
package unnamed

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.util.Base64
import com.couplower.guang.R
import com.telnovan.huangmei.ui.faceoff.FaceAnyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import unnamed.Screens.click
import unnamed.Screens.logged
import unnamed.Screens.photo
import unnamed.Screens.pick
import unnamed.Screens.settle

@RunWith(RobolectricTestRunner::class)
class FaceAnyActivityTest {
    /**
     * setup() runs the activity through create, start and resume before it is returned.
     */
    private fun open(url: String) = Robolectric.buildActivity(
        FaceAnyActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), FaceAnyActivity::class.java).putExtra("url", url)
    ).setup().get()

    private fun state(a: FaceAnyActivity) = a.viewModel.value.uiState.value

    @Test
    fun opensTemplateRecolouredAndAsksForPhoto() {
        val a = open("stubs/data/template1.png")
        // Opening the screen starts an ACTION_PICK for a result without any tap.
        assertEquals(Intent.ACTION_PICK, shadowOf(a).nextStartedActivityForResult.intent.action)
        // The background leaves black only once the template has loaded and recoloured the screen.
        assertTrue(settle { a.backgroundColor.value != a.getColor(R.color.black) })
        assertEquals(160, (a.bigImageView.drawable as BitmapDrawable).bitmap.height)
        assertEquals(a.backgroundColor.value, a.primaryColor.value)
    }

    @Test
    fun pickedPhotoIsMergedWatermarkedAndShared() {
        val a = open("stubs/data/template1.png")
        pick(a, photo(Color.RED))
        assertTrue(settle { a.mergedBitmap != null })
        assertSame(a.mergedBitmap, (a.bigImageView.drawable as BitmapDrawable).bitmap)
        // One merge raises the result version to 1.
        assertEquals(1, state(a).resultVersion)
        assertEquals(false, a.loading.value)
        click(a, a.getString(R.string.wechat))
        click(a, a.getString(R.string.wechat_moment))
        // Scene 0 goes to friends and 1 to moments; the text before the first space is dropped.
        assertEquals(listOf("scene=0 image=120x160", "scene=1 image=120x160"), logged("WXAPI").map { it.substringAfter(' ') })
        assertEquals(listOf("enter_face_merge_share: 微信好友", "enter_face_merge_share: 朋友圈"), logged("MobclickAgent"))
    }

    @Test
    fun mergeErrorIsToastedOnce() {
        // The missing template makes the merge fail with INVALID_IMAGE_URL for template_url.
        val a = open("stubs/data/missing.png")
        pick(a, photo(Color.RED))
        assertTrue(settle { state(a).messageVersion == 1 })
        assertTrue(ShadowToast.showedToast("INVALID_IMAGE_URL: template_url"))
        val toasts = ShadowToast.shownToastCount()
        // Rendering the same state again must not toast, as messageVersion is unchanged.
        a.render(state(a))
        assertEquals(toasts, ShadowToast.shownToastCount())
        assertEquals(false, a.loading.value)
        assertNull(a.mergedBitmap)
    }

    @Test
    fun renderShowsEachResultAndMessageOncePerVersion() {
        val a = open("stubs/data/template1.png")
        val image = photo(Color.BLUE).readBytes().let { Base64.encodeToString(it, Base64.NO_WRAP) }
        // By position the state holds the loading flag, a Base64 image with its version, then a
        // message with its version.
        a.render(FaceAnyUiState(false, image, 1, null, 0))
        val first = a.mergedBitmap
        // Result version still 1 and message version still 0, so neither the bitmap nor a toast is
        // produced.
        a.render(FaceAnyUiState(false, image, 1, "again", 0))
        assertSame(first, a.mergedBitmap)
        assertEquals(0, ShadowToast.shownToastCount())
        // Both versions rise, so a new bitmap is built and exactly one toast shows.
        a.render(FaceAnyUiState(false, image, 2, "again", 1))
        assertNotSame(first, a.mergedBitmap)
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun copyMaskKeepsTheStateValuesOfSetBits() {
        val state = FaceAnyUiState(false, "image", 3, "message", 4)
        // Mask 30 is binary 11110: bits 1 to 4 keep the state's last four values, while bit 0 is
        // clear, so the first value comes from the argument, true.
        assertEquals(FaceAnyUiState(true, "image", 3, "message", 4), FaceAnyUiState.copy(state, true, null, 0, null, 0, 30))
        assertEquals(FaceAnyUiState(true, null, 0, null, 0), FaceAnyUiState.copy(state, true, null, 0, null, 0, 0))
    }
}
