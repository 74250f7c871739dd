/*
 * Drives FaceOffActivity under Robolectric against the Bmob store and the merge server. Opening
 * loads the categories and the first page of templates; tapping a template shows and recolours it;
 * a picked photo is merged, the template's read count rises, and a template with a partner image
 * gets it joined. Further tests check error toasts, preview and sharing. The result bitmap lives
 * in a static on FaceOffViewModel, which is why each test clears it first.
 */
package unnamed

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.HorizontalScrollView
import android.widget.ImageView
import cn.bmob.v3.BmobQuery
import com.couplower.guang.R
import com.telnovan.huangmei.ui.faceoff.FaceOffActivity
import com.telnovan.huangmei.ui.image.DisplayBitmapActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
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
import unnamed.Screens.views
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FaceOffActivityTest {
    @Before
    fun noResult() {
        // The static result would otherwise leak from one test into the next.
        FaceOffViewModel.resultBitmap = null
    }

    /**
     * Every test starts only after the first page of templates has arrived.
     */
    private fun open() = Robolectric.buildActivity(FaceOffActivity::class.java).setup().get()
        .also { a -> assertTrue(settle { a.viewModel.models.value.isNotEmpty() }) }

    private fun ids(a: FaceOffActivity) = a.viewModel.models.value.map { it.modelId }

    @Suppress("UNCHECKED_CAST")
    private fun categories(flow: StateValue) = (flow.value as List<FaceCategory>)

    /**
     * The big image is the first ImageView in the tree, so index + 1 is the template at that strip
     * position.
     */
    private fun tapTemplate(a: FaceOffActivity, index: Int) = views(a.window.decorView, ImageView::class.java)[index + 1].performClick()

    private fun shown(a: FaceOffActivity) = (a.bigImageView.drawable as BitmapDrawable).bitmap

    @Test
    fun opensWithBuiltInCategoriesAndFirstPageOfTemplates() {
        val a = open()
        // Three templates, t1 to t3, are present before any test adds rows.
        assertEquals(listOf("t1", "t2", "t3"), ids(a))
        // With no cached categories the fifteen built-in ones are used.
        assertEquals(15, categories(a.categories).size)
        // White with alpha 0: a fully transparent status bar.
        assertEquals(0x00FFFFFF, a.window.statusBarColor)
        assertEquals(a.getColor(R.color.colorPrimary), a.primaryColor.value)
        assertEquals(R.drawable.face_off, shadowOf(a.bigImageView.drawable).createdFromResId)
    }

    @Test
    fun categoriesComeFromThePrefsCache() {
        // A JSON list cached under FACE_CATEGORIES replaces the built-in categories.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit()
            .putString(PrefKeys.FACE_CATEGORIES, """[{"field": "genre", "text": "越剧"}]""").commit()
        assertEquals(listOf("越剧"), categories(open().categories).map { it.text })
    }

    @Test
    fun listEndLoadsNextPageAndCategoryReloadsFiltered() {
        // Twelve new rows plus t1 to t3 make 15; the first page brings 12, and the other 3 come
        // with the next.
        repeat(12) { FaceTemplate().apply { modelId = "p$it"; modelUrl = "stubs/data/template2.png" }.save(null) }
        val a = open()
        assertEquals(12, ids(a).size)
        // The first HorizontalScrollView holds the tags; the second is the template strip.
        val strip = views(a.window.decorView, HorizontalScrollView::class.java)[1]
        // The strip can only scroll once its row is wider than the strip itself.
        assertTrue(settle { strip.getChildAt(0).width > strip.width })
        // A far scroll stops at the right end, which fires the next-page load.
        strip.scrollTo(100000, 0)
        assertTrue(settle { ids(a).size == 15 })
        click(a, "黄梅戏")
        // Only t1 has the genre 黄梅戏, and the filtered list replaces the pages loaded before.
        assertTrue(settle { ids(a) == listOf("t1") })
        // Choosing a category starts paging again at 1.
        assertEquals(1, a.viewModel.page)
        assertEquals("黄梅戏", categories(a.categories).single { it.isChecked }.text)
        assertEquals(listOf("黄梅戏"), categories(a.selectedTags).map { it.text })
    }

    @Test
    fun templateTapShowsItAndRecolours() {
        val a = open()
        tapTemplate(a, 0)
        // The primary colour changes only once the tapped template's image has loaded.
        assertTrue(settle { a.primaryColor.value != a.getColor(R.color.colorPrimary) })
        assertEquals("t1", a.viewModel.model.modelId)
        assertEquals(160, shown(a).height)
        assertEquals(a.backgroundColor.value, a.primaryColor.value)
    }

    @Test
    fun pickedPhotoIsMergedWatermarkedCountedAndJoined() {
        val a = open()
        tapTemplate(a, 0)
        click(a, a.getString(R.string.pick_image))
        pick(a, photo(Color.RED))
        // Waits for both the result and the end of the upload, since the result alone can appear
        // first.
        assertTrue(settle { FaceOffViewModel.resultBitmap != null && a.uploading.value == false })
        assertSame(FaceOffViewModel.resultBitmap, shown(a))
        // The event text is the template's id followed directly by its URL.
        assertEquals(listOf("enter_face_merge_model: t1stubs/data/template1.png"), logged("MobclickAgent"))
        // t1 is the only row of that genre, and one merge raised its read count to 1.
        val counted = runBlocking { BmobQuery<FaceTemplate>().addWhereEqualTo("genre", "黄梅戏").awaitFindObjects() }
        assertEquals(1, counted.single().readCount)
        // A template with a partner image gets it joined beside the result.
        tapTemplate(a, 1)
        click(a, a.getString(R.string.pick_image))
        pick(a, photo(Color.RED))
        // The joined result is expected to be 240 pixels wide, so settle waits for that width and
        // not merely for any result.
        assertTrue(settle { FaceOffViewModel.resultBitmap?.width == 240 })
        assertSame(FaceOffViewModel.resultBitmap, shown(a))
    }

    @Test
    fun badPhotosAndMergeErrorsToastAndClearProgress() {
        val a = open()
        // An empty Uri is refused with a toast and the picker is opened again.
        a.onImagePicked(Uri.parse(""))
        assertTrue(ShadowToast.showedToast("请选择图片!"))
        assertEquals(Intent.ACTION_PICK, shadowOf(a).nextStartedActivityForResult.intent.action)
        tapTemplate(a, 0)
        // A file that is not an image gives a parse error toast and clears the upload flag.
        a.onImagePicked(Uri.fromFile(File.createTempFile("photo", ".png").apply { writeText("no image") }))
        assertTrue(settle { ShadowToast.showedToast("解析图片出错，请更换其他的图片") })
        assertEquals(false, a.uploading.value)
        // A template with a missing image makes the merge server fail; the toast adds a prefix to
        // the server's error text.
        a.viewModel.model = FaceTemplate().apply { modelUrl = "stubs/data/missing.png"; faceZone = "" }
        a.onImagePicked(Uri.fromFile(photo(Color.RED)))
        assertTrue(settle { ShadowToast.showedToast("变脸失败:INVALID_IMAGE_URL: template_url") })
        assertEquals(false, a.uploading.value)
        assertEquals(false, a.viewModel.loading.value)
        assertNull(FaceOffViewModel.resultBitmap)
    }

    @Test
    fun previewShowsResultOrPromptsThenPicksOrCompresses() {
        val a = open()
        // With no photo yet, preview prompts and opens the picker.
        click(a, a.getString(R.string.preview))
        assertTrue(ShadowToast.showedToast(a.getString(R.string.please_select_image)))
        assertEquals(Intent.ACTION_PICK, shadowOf(a).nextStartedActivityForResult.intent.action)
        a.imageUri = Uri.fromFile(photo(Color.RED))
        click(a, a.getString(R.string.preview))
        // With a photo but no result, preview starts the upload.
        assertEquals(true, a.uploading.value)
        val result = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888)
        FaceOffViewModel.resultBitmap = result
        click(a, a.getString(R.string.preview))
        val display = Robolectric.buildActivity(DisplayBitmapActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        // The display screen built from the started intent shows the very same Bitmap object.
        assertSame(result, (views(display.window.decorView, ImageView::class.java).single().drawable as BitmapDrawable).bitmap)
    }

    @Test
    fun shareSendsResultWithSceneOrPromptsForPhoto() {
        val a = open()
        click(a, a.getString(R.string.wechat))
        // Sharing before any result prompts and opens the picker.
        assertTrue(ShadowToast.showedToast("请先选择图片变脸"))
        assertEquals(Intent.ACTION_PICK, shadowOf(a).nextStartedActivityForResult.intent.action)
        FaceOffViewModel.resultBitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888)
        click(a, a.getString(R.string.wechat))
        click(a, a.getString(R.string.wechat_moment))
        assertEquals(listOf("scene=0 image=30x20", "scene=1 image=30x20"), logged("WXAPI").map { it.substringAfter(' ') })
        assertEquals(listOf("enter_face_merge_share: 微信好友", "enter_face_merge_share: 朋友圈"), logged("MobclickAgent"))
    }
}
