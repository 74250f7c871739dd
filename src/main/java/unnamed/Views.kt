/*
 * Builds the views of the two face screens in code and ties each view to the screen's flows.
 * ComposeHost.setContent calls the content lambda with the activity and sets the view it returns.
 * FaceOffContent and FaceAnyContent each stack a big image, a progress bar and a row of buttons in
 * a vertical column, and FaceOffContent adds a category row and a paged template strip. Every
 * bound view gets its own collector through bind, so colours, lists and loading state redraw
 * whenever their flow emits. Clicks write back into that same state (categories, selectedTags, the
 * view model's model and page) or call the activity's pick, preview and share methods.
 */
package unnamed

import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.couplower.guang.R
import com.telnovan.huangmei.ui.faceoff.FaceAnyActivity
import com.telnovan.huangmei.ui.faceoff.FaceOffActivity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/** A screen's view tree, built when the screen sets its content. */
class ComposableContent(@JvmField val content: (BaseActivity) -> View, key: Int, tracked: Boolean)

object ComposeHost {
    /**
     * The view tree is built anew on each call, so calling this twice makes fresh views and never
     * reuses the first tree.
     */
    @JvmStatic fun setContent(activity: BaseActivity, content: ComposableContent) = activity.setContentView(content.content(activity))
}

class FaceImageClickListener(private val activity: BaseActivity) : View.OnClickListener {
    /**
     * A FaceOffActivity takes the tap in pickImage; any other activity is cast to FaceAnyActivity,
     * so this listener must only be attached on one of those two screens or the click throws
     * ClassCastException.
     */
    override fun onClick(view: View) = when (val screen = activity) {
        is FaceOffActivity -> screen.pickImage()
        else -> (screen as FaceAnyActivity).imagePicker.pick()
    }
}

/** Runs [block] on the main thread with each value of the flow while the screen lives. */
@Suppress("UNCHECKED_CAST")
private fun <T> BaseActivity.bind(flow: Flow<*>, block: (T) -> Unit) {
    // T is erased, so this cast checks nothing; a value of the wrong type fails only where block
    // uses it. Each call launches one more collector, so binding inside a loop adds one per view.
    lifecycleScope.launch { flow.collect { block(it as T) } }
}

private fun BaseActivity.column(vararg views: View) = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    // -1 is MATCH_PARENT and -2 WRAP_CONTENT; an ImageView gets height 0 with weight 1, so it
    // takes all the height the wrapped children leave, and every other view keeps its natural
    // height.
    for (view in views) addView(view, LinearLayout.LayoutParams(-1, if (view is ImageView) 0 else -2, if (view is ImageView) 1f else 0f))
}

/** Buttons of one row, in the primary colour. */
private fun BaseActivity.buttons(textColor: Flow<*>?, primaryColor: Flow<*>, vararg buttons: Pair<Int, () -> Unit>) = LinearLayout(this).apply {
    // Each pair is a string resource id and the action its button runs.
    for ((text, onClick) in buttons) {
        val button = Button(context).apply {
            setText(text)
            // White is the text colour until textColor emits; with a null textColor it stays
            // white.
            setTextColor(Color.WHITE)
            setOnClickListener { onClick() }
        }
        // Every button collects primaryColor on its own, so a colour change reaches each of them.
        bind<Int>(primaryColor) { button.setBackgroundColor(it) }
        if (textColor != null) bind<Int>(textColor) { button.setTextColor(it) }
        // Width 0 with weight 1 splits the row evenly: four buttons get a quarter each, three a
        // third.
        addView(button, LinearLayout.LayoutParams(0, -2, 1f))
    }
}

private fun BaseActivity.progress(loading: Flow<Boolean>) = ProgressBar(this).apply {
    // GONE rather than INVISIBLE, so the bar takes no height when idle; before the first value it
    // shows, as a new ProgressBar is visible.
    bind<Boolean>(loading) { visibility = if (it) View.VISIBLE else View.GONE }
}

/** Big image, progress, category row, template strip and the action buttons. */
class FaceOffContent(private val activity: FaceOffActivity) : (BaseActivity) -> View {
    /**
     * Builds the tag row and template strip empty and fills them from the category and model
     * flows, so both are redrawn in full on every emission.
     */
    override fun invoke(context: BaseActivity): View {
        val a = activity
        val vm = a.viewModel
        val tags = LinearLayout(a)
        val templates = LinearLayout(a)
        val strip = HorizontalScrollView(a).apply {
            addView(templates)
            // Reaching the strip's end loads the next page, if the last one came full.
            setOnScrollChangeListener { view, _, _, _, _ ->
                if (!view.canScrollHorizontally(1) && vm.hasNextPage()) {
                    vm.page++
                    vm.loadModels()
                }
            }
        }
        // Every emission removes all tag views and adds one TextView per category in list order.
        a.bind<List<FaceCategory>>(a.categories) { categories ->
            tags.removeAllViews()
            for (category in categories) tags.addView(TextView(a).apply {
                text = category.text
                // The colour is read once when the tag is made; later changes come through the
                // textColor binding below. The value must already be an Int here.
                setTextColor(a.textColor.value as Int)
                setPadding(24, 16, 24, 16)
                setTypeface(null, if (category.isChecked) Typeface.BOLD else Typeface.NORMAL)
                // The checked category is drawn bold on the accent colour, the others plain on
                // transparent.
                setBackgroundColor(if (category.isChecked) a.getColor(R.color.huangmei_accent) else Color.TRANSPARENT)
                setOnClickListener {
                    // Identity, not equality, picks the checked one, so of five categories tapping
                    // the third marks only that instance, even if another equals it.
                    val checked = categories.map { it.copy(isChecked = it === category) }
                    // Writing categories makes the binding above rebuild the whole row with the
                    // new check marks.
                    a.categories.value = ArrayList(checked)
                    // Exactly one entry was marked just above, so first always finds the tapped
                    // category.
                    a.selectedTags.value = listOf(checked.first { it.isChecked })
                }
            })
        }
        // Every child of tags was added as a TextView above, so the cast holds.
        a.bind<Int>(a.textColor) { for (i in 0 until tags.childCount) (tags.getChildAt(i) as TextView).setTextColor(it) }
        a.bind<List<FaceTemplate>>(vm.models) { models ->
            templates.removeAllViews()
            // Each template becomes a 200 by 200 pixel ImageView whose picture Glide loads later,
            // off this call.
            for (model in models) templates.addView(ImageView(a).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                Glide.with(a).load(model.modelUrl).into(this)
                setOnClickListener {
                    // The tapped template becomes the view model's current one, then its image is
                    // loaded onto the screen.
                    vm.model = model
                    a.loadModelImage(model.modelUrl)
                }
            }, LinearLayout.LayoutParams(200, 200))
        }
        // Child order is big image, progress, tag row, template strip, buttons; the tests find the
        // strip as the second HorizontalScrollView and the templates after the first ImageView
        // because of it.
        return a.column(
            a.bigImageView,
            a.progress(a.loading.combine(a.uploading) { loading, uploading -> loading == true || uploading == true }),
            HorizontalScrollView(a).apply { addView(tags) },
            strip,
            a.buttons(
                a.textColor, a.primaryColor,
                R.string.pick_image to a::pickImage,
                R.string.preview to a::previewResult,
                R.string.wechat to { FaceOffActivity.shareToFriends(a) },
                R.string.wechat_moment to { FaceOffActivity.shareToMoments(a) }
            )
        ).also { root -> a.bind<Int>(a.backgroundColor) { root.setBackgroundColor(it) } }
    }
}

/** Big image, progress and the pick and share buttons. */
class FaceAnyContent(private val activity: FaceAnyActivity) : (BaseActivity) -> View {
    /**
     * Same column as the face-off screen but with no tags or strip, and a null text colour, so its
     * buttons keep white text.
     */
    override fun invoke(context: BaseActivity): View {
        val a = activity
        @Suppress("UNCHECKED_CAST")
        return a.column(
            a.bigImageView,
            a.progress(a.loading as Flow<Boolean>),
            a.buttons(
                null, a.primaryColor,
                R.string.pick_image to a.imagePicker::pick,
                R.string.wechat to { FaceAnyActivity.shareToFriends(a) },
                R.string.wechat_moment to { FaceAnyActivity.shareToMoments(a) }
            )
        ).also { root -> a.bind<Int>(a.backgroundColor) { root.setBackgroundColor(it) } }
    }
}
