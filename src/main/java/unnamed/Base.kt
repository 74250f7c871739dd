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
import kotlinx.coroutines.ExperimentalForInheritanceCoroutinesApi
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow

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

object LifecycleScopes {
    @JvmStatic fun of(activity: BaseActivity) = activity.lifecycleScope
}

object ViewModelScopes {
    @JvmStatic fun of(viewModel: FaceAnyViewModel) = viewModel.scope
}

@OptIn(ExperimentalForInheritanceCoroutinesApi::class)
open class StateValue(initial: Any?) : MutableStateFlow<Any?> by MutableStateFlow(initial)

class IntStateValue(initial: Int) : StateValue(initial) {
    fun intValue() = value as Int
}

object StateFactory {
    @JvmStatic fun mutableState(initial: Any?) = StateValue(initial)
}

/** Hands a bitmap to DisplayBitmapActivity, which an Intent could not carry whole. */
object BitmapHolder {
    @JvmField var bitmap: Bitmap? = null
}
