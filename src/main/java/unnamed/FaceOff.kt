package unnamed

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import cn.bmob.v3.BmobObject
import cn.bmob.v3.BmobQuery
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.telnovan.huangmei.ui.faceoff.FaceOffActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import java.io.IOException

/** A face template row of the cloud table. */
class FaceTemplate : BmobObject() {
    @JvmField var modelId: String? = null
    @JvmField var modelUrl: String? = null
    @JvmField var faceZone: String? = null
    @JvmField var joinImage: String? = null
    @JvmField var readCount: Int? = null
}

/** A template category: [field] is the template column that must equal [text]; empty matches all. */
data class FaceCategory(val field: String = "", val isChecked: Boolean = false, val order: Int = 0, val text: String = "")

class CategoryListToken : TypeToken<ArrayList<FaceCategory>>()

class FaceOffViewModel(@JvmField val activity: FaceOffActivity) {
    @JvmField var page = 1
    @JvmField var categories = ArrayList<FaceCategory>()
    @JvmField var model = FaceTemplate()
    @JvmField var mergeBase64: String? = null
    @JvmField val loading = MutableStateFlow(false)
    @JvmField var faceApi: FaceApi? = null
    /** The templates of pages 1 to [page]. */
    @JvmField val models = MutableStateFlow<List<FaceTemplate>>(emptyList())

    /** Loads [page] of the templates in the selected category; page 1 replaces the list. */
    fun loadModels() {
        val page = page
        val category = (activity.selectedTags.value as List<*>).firstOrNull() as FaceCategory?
        val query = BmobQuery<FaceTemplate>()
        if (!category?.field.isNullOrEmpty()) query.addWhereEqualTo(category!!.field, category.text)
        LifecycleScopes.of(activity).launch {
            val rows = runCatching {
                query.order("-order").setLimit(PAGE_SIZE).setSkip((page - 1) * PAGE_SIZE).awaitFindObjects()
            }.getOrDefault(emptyList())
            models.value = if (page == 1) rows else models.value + rows
        }
    }

    /** True when the last page came full, so another may follow. */
    fun hasNextPage() = models.value.size >= page * PAGE_SIZE

    companion object {
        const val PAGE_SIZE = 12
        @JvmField var resultBitmap: Bitmap? = null
    }
}

/** Mirrors the view model's loading and shows each new merge result. */
class FaceOffStateObserver(private val activity: FaceOffActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        scope.launch { activity.viewModel.loading.collect { activity.loading.value = it } }
        activity.resultSlots.drop(1).collect {
            activity.uploading.value = false
            activity.showMergedImage()
        }
    }
}

/** Reloads the templates from page 1 whenever another category is selected. */
class FaceOffTagObserver(private val activity: FaceOffActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = activity.selectedTags.drop(1).collect {
        activity.viewModel.page = 1
        activity.viewModel.loadModels()
    }
}

object CloudStore {
    /** Saves a new row, or updates the row the object came from. */
    @JvmStatic fun saveInBackground(row: BmobObject, listener: Any?, flags: Int) {
        if (row.objectId == null) row.save(null) else row.update(null)
    }
}

interface FaceApi {
    @FormUrlEncoded
    @POST("imagepp/v1/mergeface")
    fun merge(@FieldMap fields: Map<String, String>): Call<JsonObject>
}

object FaceApiHolder {
    /** The merge service is at the `faceapi.url` setting, Face++'s own by default. */
    @JvmField val instance: Lazy<FaceApi> = lazy {
        val main = Handler(Looper.getMainLooper())
        Retrofit.Builder()
            .baseUrl(System.getProperty("faceapi.url", "https://api-cn.faceplusplus.com/"))
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor { main.post(it) }
            .build()
            .create(FaceApi::class.java)
    }
}

/** The merged image in Base64, or an IOException with the service's error message. */
fun mergedImage(response: Response<JsonObject>): String {
    val body = response.body() ?: response.errorBody()?.string()?.let { JsonParser.parseString(it).asJsonObject }
    return body?.get("result")?.asString
        ?: throw IOException(body?.get("error_message")?.asString ?: "HTTP ${response.code()}")
}

class MergeResponseCallback(private val viewModel: FaceOffViewModel) : Callback<JsonObject> {
    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
        val bitmap = runCatching { CommonUtils.base64ToBitmap(mergedImage(response)) ?: throw IOException("unreadable result") }
        bitmap.fold({
            FaceOffViewModel.resultBitmap = it
            viewModel.loading.value = false
            viewModel.activity.resultSlots.value = viewModel.activity.resultSlots.intValue() + 1
        }, ::fail)
    }

    override fun onFailure(call: Call<JsonObject>, error: Throwable) = fail(error)

    private fun fail(error: Throwable) {
        val activity = viewModel.activity
        Toasts.show(activity, "变脸失败:" + error.message, ToastConfig.defaultFlags(activity))
        activity.uploading.value = false
        viewModel.loading.value = false
    }
}
