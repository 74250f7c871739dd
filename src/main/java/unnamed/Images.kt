package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.widget.ImageView
import com.telnovan.huangmei.ui.faceoff.FaceAnyActivity
import com.telnovan.huangmei.ui.faceoff.FaceOffActivity
import java.io.File
import java.io.InputStream
import java.net.URL
import kotlin.concurrent.thread

interface ImagePickCallback {
    fun onImagePicked(uri: Uri)
    fun onPickError()
}

/** Opens the system image picker; the activity hands the result back through [onResult]. */
class ImagePicker(@JvmField val activity: BaseActivity, @JvmField val callback: ImagePickCallback) {
    init {
        activity.imagePickerHandler = this
    }

    fun pick() = activity.startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_CODE)

    fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK) return
        val uri = data?.data
        if (uri == null) callback.onPickError() else callback.onImagePicked(uri)
    }

    companion object {
        const val REQUEST_CODE = 1001
    }
}

object ImageCompressor {
    @JvmStatic fun with(context: Context) = CompressRequest(context)
}

/** Compresses a photo file to a JPEG in the cache dir, off the main thread. */
class CompressRequest(private val context: Context) {
    private var source: File? = null
    /** Files up to this many KB are passed on as they are. */
    @JvmField var ignoreSize = 100
    @JvmField var filter: CompressFilter? = null
    @JvmField var listener: CompressCallback? = null

    fun load(uri: Uri) {
        source = File(uri.path.orEmpty())
    }

    fun launch() {
        val file = source ?: return
        val main = Handler(Looper.getMainLooper())
        thread {
            val result = runCatching {
                if (file.length() <= ignoreSize * 1024L || filter?.apply(file.path) == false) return@runCatching file
                val bitmap = BitmapFactory.decodeFile(file.path) ?: error("unreadable image: $file")
                File(context.cacheDir, "compressed_${System.nanoTime()}.jpg").also { out ->
                    out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
                }
            }
            main.post { result.fold({ listener?.onSuccess(it) }, { listener?.onError(it) }) }
        }
    }
}

/** Compresses all but GIFs and empty paths. */
class CompressFilter {
    fun apply(path: String) = path.isNotEmpty() && !path.lowercase().endsWith(".gif")
}

/** Hands the compressed photo to the screen that asked for it, which merges it. */
class CompressCallback(@JvmField val activity: BaseActivity) {
    fun onSuccess(file: File) {
        val uri = Uri.fromFile(file)
        when (val screen = activity) {
            is FaceOffActivity -> {
                screen.imageUri = uri
                screen.mergeFace()
            }
            is FaceAnyActivity -> {
                screen.imageUri = uri
                screen.mergeFace()
            }
        }
    }

    fun onError(error: Throwable) {
        Log.w("CompressCallback", error)
        (activity as ImagePickCallback).onPickError()
        when (val screen = activity) {
            is FaceOffActivity -> screen.uploading.value = false
            is FaceAnyActivity -> screen.loading.value = false
        }
    }
}

object ImageUtils {
    /** The photo's bytes in Base64, or "" when they are no readable image. */
    @JvmStatic fun toBase64(context: Context, uri: Uri?): String = runCatching {
        val bytes = context.contentResolver.openInputStream(uri!!)!!.use { it.readBytes() }
        if (BitmapFactory.decodeByteArray(bytes, 0, bytes.size) == null) "" else Base64.encodeToString(bytes, Base64.NO_WRAP)
    }.getOrDefault("")

    /** A copy with the watermark at the bottom right, sized as it would show on a screen this wide. */
    @JvmStatic fun addWatermark(source: Bitmap, watermark: Bitmap, screenWidth: Int): Bitmap {
        val result = source.copy(Bitmap.Config.ARGB_8888, true)
        val scale = source.width.toFloat() / screenWidth
        val mark = Bitmap.createScaledBitmap(watermark, maxOf(1, (watermark.width * scale).toInt()), maxOf(1, (watermark.height * scale).toInt()), true)
        val margin = 8 * scale
        Canvas(result).drawBitmap(mark, result.width - mark.width - margin, result.height - mark.height - margin, null)
        return result
    }
}

object CommonUtils {
    @JvmStatic fun base64ToBitmap(base64: String): Bitmap? = runCatching {
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }.getOrNull()

    @JvmStatic fun createCategoryList() = arrayListOf(FaceCategory("", true, 0, "全部"))
}

object PaletteTargets {
    const val TEXT = 0
    const val BACKGROUND = 1
}

/** Swatches from an image: its mean colour as background and black or white text that reads on it. */
class ColorPalette(bitmap: Bitmap) {
    private val swatches: IntArray?

    init {
        val pixels = IntArray(256)
        Bitmap.createScaledBitmap(bitmap, 16, 16, true).getPixels(pixels, 0, 16, 0, 0, 16, 16)
        val opaque = pixels.filter { Color.alpha(it) > 127 }
        swatches = if (opaque.isEmpty()) null else {
            val background = Color.rgb(opaque.sumOf(Color::red) / opaque.size, opaque.sumOf(Color::green) / opaque.size, opaque.sumOf(Color::blue) / opaque.size)
            intArrayOf(if (Color.luminance(background) > 0.5f) Color.BLACK else Color.WHITE, background)
        }
    }

    fun getColor(target: Int, default: Int) = swatches?.get(target) ?: default
}

/** Builds a palette from each loaded image for the screen's callback. */
class PaletteListener(private val url: String?, private val callback: (ColorPalette) -> Unit) {
    fun onResourceReady(bitmap: Bitmap) = callback(ColorPalette(bitmap))
    fun onLoadFailed(error: Throwable) = Log.w("PaletteListener", "no image at $url", error)
}

class FaceOffPaletteCallback(private val activity: FaceOffActivity) : (ColorPalette) -> Unit {
    override fun invoke(palette: ColorPalette) = FaceOffActivity.applyPalette(activity, palette)
}

class FaceAnyPaletteCallback(private val activity: FaceAnyActivity) : (ColorPalette) -> Unit {
    override fun invoke(palette: ColorPalette) = FaceAnyActivity.applyPalette(activity, palette)
}

/** An http(s) URL, or else a file path. */
fun openUrl(url: String): InputStream = if (url.startsWith("http")) URL(url).openStream() else File(url.removePrefix("file://")).inputStream()

/** Loads an image off the main thread, then on it tells the listener and fills the view or target. */
class ImageRequest(private var url: String?) {
    private var listener: PaletteListener? = null

    fun listener(listener: PaletteListener) = apply { this.listener = listener }

    fun load(url: String?) = apply { this.url = url }

    fun into(view: ImageView) = fetch { view.setImageBitmap(it) }

    fun into(target: MergedImageTarget) = fetch { target.onResourceReady(it) }

    private fun fetch(deliver: (Bitmap) -> Unit) {
        val source = url
        val main = Handler(Looper.getMainLooper())
        thread {
            val bitmap = runCatching { openUrl(source!!).use { BitmapFactory.decodeStream(it) ?: error("not an image: $source") } }
            main.post { bitmap.fold({ listener?.onResourceReady(it); deliver(it) }, { listener?.onLoadFailed(it) }) }
        }
    }
}

/** Joins the merge result with the template's partner image, side by side at the result's height. */
class MergedImageTarget(private val activity: FaceOffActivity) {
    fun onResourceReady(partner: Bitmap) {
        val result = FaceOffViewModel.resultBitmap ?: return
        val scaled = Bitmap.createScaledBitmap(partner, maxOf(1, partner.width * result.height / partner.height), result.height, true)
        val joined = Bitmap.createBitmap(result.width + scaled.width, result.height, Bitmap.Config.ARGB_8888)
        Canvas(joined).apply {
            drawBitmap(result, 0f, 0f, null)
            drawBitmap(scaled, result.width.toFloat(), 0f, null)
        }
        FaceOffViewModel.resultBitmap = joined
        activity.bigImageView.setImageBitmap(joined)
    }
}
