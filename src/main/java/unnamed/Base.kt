package unnamed

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.widget.Toast
import cn.bmob.v3.Bmob
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.ExperimentalForInheritanceCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** Sets up the preferences and the Bmob cloud for the screens. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        Bmob.initialize(this, "YOUR_BMOB_APP_ID")
    }
}

open class BaseActivity : Activity() {
    @JvmField val mContext: BaseActivity = this
    @JvmField val ctx: BaseActivity = this
    /** Cancelled in onDestroy, so work bound to the screen stops with it. */
    @JvmField val lifecycleScope = MainScope()
    /** Set by the ImagePicker made for this activity; it gets the picker's result. */
    @JvmField var imagePickerHandler: ImagePicker? = null

    /** These screens show their own progress views, so there is no dialog to dismiss. */
    fun dismissLoading() {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        imagePickerHandler?.onResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycleScope.cancel()
    }
}

open class ThemedActivity : BaseActivity() {
    fun prepareTheme() = setTheme(android.R.style.Theme_Material_Light_NoActionBar)
}

object StatusBars {
    @JvmStatic fun applyColor(activity: Activity, color: Int) {
        activity.window.statusBarColor = color
    }

    @JvmStatic fun applyDefault(activity: Activity) = applyColor(activity, Color.BLACK)
}

object Toasts {
    @JvmStatic fun show(context: Context, text: CharSequence, duration: Int) = Toast.makeText(context, text, duration).show()
}

object ToastConfig {
    @JvmStatic fun defaultFlags(context: Context) = Toast.LENGTH_SHORT
}

object LateinitChecks {
    @JvmStatic fun throwUninitialized(name: String): Nothing =
        throw UninitializedPropertyAccessException("lateinit property $name has not been initialized")
}

object StringUtils {
    @JvmStatic fun startsWith(text: String, prefix: String, ignoreCase: Boolean) = text.startsWith(prefix, ignoreCase)
}

object Texts {
    @JvmStatic fun join(first: Any?, second: Any?) = "$first$second"
}

object GsonHolder {
    private val gson = Gson()
    @JvmStatic fun get() = gson
}

object PrefKeys {
    const val FACE_CATEGORIES = "face_categories"
}

object Prefs {
    private lateinit var prefs: SharedPreferences

    @JvmStatic fun init(context: Context) {
        prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
    }

    @JvmStatic fun get(key: String, default: Any): Any = prefs.all[key] ?: default
}

object Coroutines {
    @JvmStatic fun launch(
        scope: CoroutineScope,
        context: CoroutineContext?,
        start: CoroutineStart?,
        block: suspend CoroutineScope.() -> Unit,
        flags: Int
    ): Job = scope.launch(context ?: EmptyCoroutineContext, start ?: CoroutineStart.DEFAULT, block)
}

object LifecycleScopes {
    @JvmStatic fun of(activity: BaseActivity) = activity.lifecycleScope
}

object ViewModelScopes {
    @JvmStatic fun of(viewModel: FaceAnyViewModel) = viewModel.scope
}

class LazyValue(initializer: () -> Any?, lock: Any?, flags: Int, marker: Any?) : Lazy<Any?> by lazy(initializer)

@OptIn(ExperimentalForInheritanceCoroutinesApi::class)
class UiStateFlow<T>(initial: T) : MutableStateFlow<T> by MutableStateFlow(initial) {
    /** With no expected value it sets the new one; otherwise it sets it only over the expected one. */
    fun updateState(expected: T?, value: T) = if (expected == null) {
        this.value = value
        true
    } else compareAndSet(expected, value)
}

@OptIn(ExperimentalForInheritanceCoroutinesApi::class)
open class StateValue(initial: Any?) : MutableStateFlow<Any?> by MutableStateFlow(initial)

class IntStateValue(initial: Int) : StateValue(initial) {
    fun intValue() = value as Int
}

object StateFactory {
    @JvmStatic fun mutableState(initial: Any?) = StateValue(initial)
}

object EmptyItemList : AbstractList<Any?>() {
    override val size get() = 0
    override fun get(index: Int): Any? = throw IndexOutOfBoundsException("$index")
}

/** Hands a bitmap to DisplayBitmapActivity, which an Intent could not carry whole. */
object BitmapHolder {
    @JvmField var bitmap: Bitmap? = null
}
