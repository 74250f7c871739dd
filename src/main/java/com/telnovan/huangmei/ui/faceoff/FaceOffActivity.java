/*
 * A face-swap screen: templates loaded by FaceOffViewModel are shown under category tags, the user
 * picks and compresses a photo, and mergeFace sends it with the current template to a FaceApi
 * merge whose response goes to MergeResponseCallback. The result lives in the static
 * FaceOffViewModel.resultBitmap, which the share methods, previewResult and showMergedImage all
 * read and onDestroy recycles and clears. showMergedImage either loads the model's joinImage
 * through Glide into MergedImageTarget or watermarks resultBitmap and shows it. Several paths fall
 * back to pickImage when there is no result or no usable image. onCreate must assign viewModel
 * before any getViewModel call, then loads the first page of models and the category list from
 * preferences or a built-in JSON default.
 */
package com.telnovan.huangmei.ui.faceoff;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.couplower.guang.R;
import com.umeng.analytics.MobclickAgent;
import com.telnovan.huangmei.ui.image.DisplayBitmapActivity;
import com.telnovan.huangmei.wxapi.WXShareCenter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import unnamed.BaseActivity;
import unnamed.BitmapHolder;
import unnamed.CategoryListToken;
import unnamed.CloudStore;
import unnamed.ColorPalette;
import unnamed.CommonUtils;
import unnamed.ComposableContent;
import unnamed.ComposeHost;
import unnamed.CompressCallback;
import unnamed.CompressFilter;
import unnamed.CompressRequest;
import unnamed.FaceApi;
import unnamed.FaceApiHolder;
import unnamed.FaceImageClickListener;
import unnamed.FaceOffContent;
import unnamed.FaceOffPaletteCallback;
import unnamed.FaceOffStateObserver;
import unnamed.FaceOffTagObserver;
import unnamed.FaceOffViewModel;
import unnamed.GsonHolder;
import unnamed.ImageCompressor;
import unnamed.ImagePickCallback;
import unnamed.ImagePicker;
import unnamed.ImageRequest;
import unnamed.ImageUtils;
import unnamed.IntStateValue;
import unnamed.LifecycleScopes;
import unnamed.MergeResponseCallback;
import unnamed.MergedImageTarget;
import unnamed.PaletteListener;
import unnamed.PaletteTargets;
import unnamed.PrefKeys;
import unnamed.Prefs;
import unnamed.StateFactory;
import unnamed.StateValue;
import unnamed.StatusBars;
import unnamed.ThemedActivity;
import unnamed.ToastConfig;
import unnamed.Toasts;

public final class FaceOffActivity extends ThemedActivity implements ImagePickCallback {
    public static final int STABILITY = 0;
    public final ImagePicker imagePicker = new ImagePicker(this, this);
    public ImageView bigImageView;
    public Uri imageUri;
    /**
     * Assigned in onCreate. getViewModel throws if it is read earlier.
     */
    public FaceOffViewModel viewModel;
    public final StateValue textColor = StateFactory.mutableState(0);
    public final StateValue primaryColor = StateFactory.mutableState(0);
    public final StateValue backgroundColor = StateFactory.mutableState(0);
    public final StateValue loading = StateFactory.mutableState(false);
    public final StateValue uploading = StateFactory.mutableState(false);
    /**
     * Set in onCreate to the same list object the view model holds.
     */
    public final StateValue categories = StateFactory.mutableState(CollectionsKt.emptyList());
    public final StateValue selectedTags = StateFactory.mutableState(CollectionsKt.emptyList());
    public final IntStateValue templateSlots = new IntStateValue(0);
    public final IntStateValue resultSlots = new IntStateValue(0);

    public static final BaseActivity contextOf(FaceOffActivity faceOffActivity) {
        return faceOffActivity.mContext;
    }

    /**
     * With no result yet, shows a toast and opens the picker instead of sharing. Otherwise it
     * shares with the flag false and logs the event with a fixed label.
     */
    public static final void shareToFriends(FaceOffActivity faceOffActivity) {
        Bitmap bitmap = FaceOffViewModel.resultBitmap;
        BaseActivity context = faceOffActivity.mContext;
        if (bitmap == null) {
            if (context != null) {
                Toasts.show(context, "请先选择图片变脸", ToastConfig.defaultFlags(context));
            }
            faceOffActivity.pickImage();
            return;
        }
        WXShareCenter.Companion.getInstance(context).shareImage(bitmap, false);
        BaseActivity eventContext = faceOffActivity.mContext;
        if (eventContext != null) {
            MobclickAgent.onEvent(eventContext, "enter_face_merge_share", "微信好友");
        }
    }

    /**
     * Same as shareToFriends, but it uses resource strings, passes true and logs only when the
     * label is non-null.
     */
    public static final void shareToMoments(FaceOffActivity faceOffActivity) {
        Bitmap bitmap = FaceOffViewModel.resultBitmap;
        BaseActivity context = faceOffActivity.mContext;
        if (bitmap == null) {
            String string = faceOffActivity.getString(R.string.please_select_image);
            if (context != null) {
                Toasts.show(context, string, ToastConfig.defaultFlags(context));
            }
            faceOffActivity.pickImage();
            return;
        }
        WXShareCenter.Companion.getInstance(context).shareImage(bitmap, true);
        BaseActivity eventContext = faceOffActivity.mContext;
        String string2 = faceOffActivity.getString(R.string.wechat_moment);
        if (eventContext != null && string2 != null) {
            MobclickAgent.onEvent(eventContext, "enter_face_merge_share", string2);
        }
    }

    /**
     * Both lookups fall back to the huangmei_accent colour. The text swatch sets textColor, and
     * the background swatch sets both backgroundColor and primaryColor.
     */
    public static final void applyPalette(FaceOffActivity faceOffActivity, ColorPalette palette) {
        int color = faceOffActivity.mContext.getColor(R.color.huangmei_accent);
        int textValue = palette.getColor(PaletteTargets.TEXT, color);
        faceOffActivity.textColor.setValue(Integer.valueOf(textValue));
        int backgroundValue = palette.getColor(PaletteTargets.BACKGROUND, color);
        faceOffActivity.backgroundColor.setValue(Integer.valueOf(backgroundValue));
        faceOffActivity.primaryColor.setValue(Integer.valueOf(backgroundValue));
    }

    @Override
    public final void onPickError() {
        // Only shows a toast and does not reopen the picker.
        BaseActivity context = this.mContext;
        if (context != null) {
            Toasts.show(context, "请选择其他的图片:", ToastConfig.defaultFlags(context));
        }
    }

    /**
     * Compresses only when imageUri is non-null with a non-empty path. Any other case shows a
     * toast and reopens the picker. uploading is set before the destroyed check, so that early
     * return leaves it true.
     */
    public final void compressImage() {
        Uri uri = this.imageUri;
        if (uri != null) {
            String path = uri.getPath();
            if (path != null && path.length() != 0) {
                this.uploading.setValue(Boolean.TRUE);
                if (this.mContext.isDestroyed()) {
                    return;
                }
                CompressRequest request = ImageCompressor.with(this.mContext);
                request.load(this.imageUri);
                request.ignoreSize = 1000;
                request.filter = new CompressFilter();
                request.listener = new CompressCallback(this);
                request.launch();
                return;
            }
        }
        BaseActivity context = this.mContext;
        if (context != null) {
            Toasts.show(context, "请选择图片!", ToastConfig.defaultFlags(context));
        }
        pickImage();
    }

    /**
     * Unwraps the lateinit-style field. It throws UninitializedPropertyAccessException until
     * onCreate has run.
     */
    public final FaceOffViewModel getViewModel() {
        FaceOffViewModel vm = this.viewModel;
        if (vm == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            throw null;
        }
        return vm;
    }

    /**
     * An empty base64 string shows a toast and clears uploading. Otherwise the string is stored on
     * the view model. The merge request is sent only when the model has a modelUrl, but the
     * analytics event fires in every case past the base64 check.
     */
    public final void mergeFace() {
        Uri uri = this.imageUri;
        String base64 = ImageUtils.toBase64(this.mContext, uri);
        if (base64.equals("")) {
            BaseActivity context = this.mContext;
            if (context != null) {
                Toasts.show(context, "解析图片出错，请更换其他的图片", ToastConfig.defaultFlags(context));
            }
            this.uploading.setValue(Boolean.FALSE);
            return;
        }
        getViewModel().mergeBase64 = base64;
        FaceOffViewModel vm = getViewModel();
        if (vm.model.modelUrl != null) {
            vm.loading.setValue(Boolean.TRUE);
            // The model's readCount is incremented and the model is saved in the background before
            // the merge request is queued.
            vm.model.increment("readCount");
            CloudStore.saveInBackground(vm.model, null, 3);
            HashMap hashMap = new HashMap();
            hashMap.put("api_key", "YOUR_API_KEY");
            hashMap.put("api_secret", "YOUR_API_SECRET");
            hashMap.put("template_url", vm.model.modelUrl);
            hashMap.put("template_rectangle", vm.model.faceZone);
            hashMap.put("merge_base64", vm.mergeBase64);
            hashMap.put("merge_rate", String.valueOf(50));
            // The API client is fetched from FaceApiHolder on first use and cached on the view
            // model for later merges.
            FaceApi backendClient = vm.faceApi;
            if (backendClient == null) {
                backendClient = FaceApiHolder.instance.getValue();
                vm.faceApi = backendClient;
            }
            backendClient.merge(hashMap).enqueue(new MergeResponseCallback(vm));
        }
        BaseActivity mCtx = this.mContext;
        // Key is modelId followed by modelUrl with no separator. For example, id "7" with a null
        // url gives "7null".
        String modelKey = getViewModel().model.modelId + getViewModel().model.modelUrl;
        if (mCtx != null) {
            MobclickAgent.onEvent(mCtx, "enter_face_merge_model", modelKey);
        }
    }

    @Override
    public final void onImagePicked(Uri uri) {
        // Storing the uri before compressImage matters because compressImage reads the field, not
        // the argument.
        this.imageUri = uri;
        compressImage();
    }

    /**
     * With no result, shows a toast and then either opens the picker (no image chosen yet) or
     * compresses the existing image again. With a result, the bitmap is placed in BitmapHolder
     * before DisplayBitmapActivity starts, because the intent carries nothing.
     */
    public final void previewResult() {
        Bitmap bitmap = FaceOffViewModel.resultBitmap;
        if (bitmap == null) {
            BaseActivity context = this.mContext;
            String string = getString(R.string.please_select_image);
            if (context != null) {
                Toasts.show(context, string, ToastConfig.defaultFlags(context));
            }
            if (this.imageUri == null) {
                pickImage();
                return;
            }
            compressImage();
            return;
        }
        Activity activity = this.ctx;
        BitmapHolder.bitmap = bitmap;
        activity.startActivity(new Intent(activity, DisplayBitmapActivity.class));
    }

    public final void pickImage() {
        this.imagePicker.pick();
    }

    /**
     * Does nothing once the activity is destroyed. Otherwise it loads the template into
     * bigImageView, and the palette listener's callback leads to applyPalette.
     */
    public final void loadModelImage(String modelImageUrl) {
        if (isDestroyed()) {
            return;
        }
        ImageRequest request = Glide.with(this).load(modelImageUrl)
                .listener(new PaletteListener(modelImageUrl, new FaceOffPaletteCallback(this)));
        ImageView imageView = this.bigImageView;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("bigImageView");
            throw null;
        }
        request.into(imageView);
    }

    /**
     * With no result, opens the picker. Otherwise it dismisses the loading UI and shows either the
     * model's joinImage or the watermarked resultBitmap.
     */
    public final void showMergedImage() {
        if (FaceOffViewModel.resultBitmap == null) {
            pickImage();
            return;
        }
        dismissLoading();
        String joinImage = getViewModel().model.joinImage;
        if (joinImage != null && joinImage.length() != 0) {
            String joinImage2 = getViewModel().model.joinImage;
            // A value not starting with "http" has its first two characters removed before
            // loading; for example "ab123" becomes "123".
            if (!joinImage2.startsWith("http")) {
                joinImage2 = joinImage2.substring(2);
                try {
                    Integer.parseInt(joinImage2.substring(0, 1));
                } catch (Exception e) {
                }
            }
            if (this.mContext.isDestroyed()) {
                return;
            }
            ImageView imageView = this.bigImageView;
            if (imageView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("bigImageView");
                throw null;
            }
            // Loads as a Bitmap into MergedImageTarget, bound to this activity, rather than
            // straight into the view.
            Glide.with(imageView).asBitmap().load(joinImage2).into(new MergedImageTarget(this));
            return;
        }
        Bitmap bitmap = FaceOffViewModel.resultBitmap;
        Bitmap watermark = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.ic_face_watermark);
        // Replaces the static result with the watermarked copy, so later shares and previews use
        // the watermarked image.
        Bitmap merged = FaceOffViewModel.resultBitmap = ImageUtils.addWatermark(bitmap, watermark,
                this.mContext.getResources().getDisplayMetrics().widthPixels);
        ImageView imageView = this.bigImageView;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("bigImageView");
            throw null;
        }
        imageView.setImageBitmap(merged);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        prepareTheme();
        StatusBars.applyColor(this, 16777215);
        super.onCreate(bundle);
        this.viewModel = new FaceOffViewModel(this);
        int color = this.mContext.getColor(R.color.black);
        this.textColor.setValue(Integer.valueOf(color));
        int color2 = this.mContext.getColor(R.color.colorPrimary);
        this.primaryColor.setValue(Integer.valueOf(color2));
        int color3 = this.mContext.getColor(R.color.background_gray);
        this.backgroundColor.setValue(Integer.valueOf(color3));
        (this.bigImageView = new ImageView(this.mContext)).setScaleType(ImageView.ScaleType.FIT_CENTER);
        ImageView imageView2 = this.bigImageView;
        if (imageView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("bigImageView");
            throw null;
        }
        imageView2.setImageResource(R.drawable.face_off);
        ImageView imageView3 = this.bigImageView;
        if (imageView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("bigImageView");
            throw null;
        }
        imageView3.setOnClickListener(new FaceImageClickListener(this));
        FaceOffContent composable = new FaceOffContent(this);
        ComposeHost.setContent(this, new ComposableContent(composable, 1148955142, true));
        BuildersKt.launch(LifecycleScopes.of(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new FaceOffStateObserver(this));
        FaceOffViewModel vm = getViewModel();
        // Resets paging to the first page before the initial loadModels call.
        vm.page = 1;
        vm.loadModels();
        // Categories come from preferences. An empty stored value is replaced by the built-in JSON
        // list.
        String str = (String) Prefs.get(PrefKeys.FACE_CATEGORIES, "");
        if (str.length() == 0) {
            str = "[\n  {\"field\": \"\", \"isChecked\": true, \"order\": 0, \"text\": \"全部\"},\n  {\"field\": \"popular\", \"isChecked\": false, \"order\": 1, \"text\": \"最热门\"},\n  {\"field\": \"type\", \"isChecked\": false, \"order\": 2, \"text\": \"双人模式\"},\n  {\"field\": \"genre\", \"isChecked\": false, \"order\": 3, \"text\": \"黄梅戏\"},\n  {\"field\": \"genre\", \"isChecked\": false, \"order\": 4, \"text\": \"越剧\"},\n  {\"field\": \"genre\", \"isChecked\": false, \"order\": 5, \"text\": \"京剧\"},\n  {\"field\": \"tag1\", \"isChecked\": false, \"order\": 6, \"text\": \"五朵金花\"},\n  {\"field\": \"tag1\", \"isChecked\": false, \"order\": 7, \"text\": \"再芬黄梅\"},\n  {\"field\": \"tag\", \"isChecked\": false, \"order\": 8, \"text\": \"龙女\"},\n  {\"field\": \"tag\", \"isChecked\": false, \"order\": 9, \"text\": \"女驸马\"},\n  {\"field\": \"artist\", \"isChecked\": false, \"order\": 10, \"text\": \"王君安\"},\n  {\"field\": \"genre\", \"isChecked\": false, \"order\": 11, \"text\": \"影视明星\"},\n  {\"field\": \"genre\", \"isChecked\": false, \"order\": 12, \"text\": \"其他剧种\"},\n  {\"field\": \"genre\", \"isChecked\": false, \"order\": 13, \"text\": \"古装人物\"},\n  {\"field\": \"genre\", \"isChecked\": false, \"order\": 14, \"text\": \"军装\"}\n]";
        }
        if (str.length() > 0) {
            FaceOffViewModel vm2 = getViewModel();
            Type type = new CategoryListToken().getType();
            // Gson parses with the CategoryListToken type, and a null parse result becomes an
            // empty list.
            ArrayList arrayList = (ArrayList) GsonHolder.get().fromJson(str, type);
            vm2.categories = arrayList == null ? new ArrayList() : arrayList;
        } else {
            FaceOffViewModel vm2 = getViewModel();
            vm2.categories = CommonUtils.createCategoryList();
        }
        ArrayList categoryList = getViewModel().categories;
        this.categories.setValue(categoryList);
        // The tag observer starts only after the category list has been published to the Compose
        // state.
        BuildersKt.launch(LifecycleScopes.of(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new FaceOffTagObserver(this));
    }

    @Override
    public final void onDestroy() {
        // The static result is recycled and cleared here, so a new instance starts with no result
        // and the share and preview paths fall back to the picker.
        super.onDestroy();
        Bitmap bitmap = FaceOffViewModel.resultBitmap;
        if (bitmap != null) {
            bitmap.recycle();
        }
        FaceOffViewModel.resultBitmap = null;
    }
}
