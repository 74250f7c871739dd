/*
 * Lets the user pick a photo, compresses it, encodes it as base64 and sends it with a template
 * image URL to a face-merge task run by FaceAnyViewModel, then shows the watermarked result and
 * offers WeChat sharing. onCreate takes the template URL from the intent's "url" extra, loads it
 * into bigImageView through Glide with a palette listener that ends in applyPalette, installs the
 * Compose content, starts a state-observer coroutine and opens the picker. A chosen image goes to
 * onImagePicked, which starts compression with a callback bound to this activity. render applies a
 * FaceAnyUiState to the view, and the Compose state fields carry colours and the loading flag to
 * the content.
 */
package com.telnovan.huangmei.ui.faceoff;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.couplower.guang.R;
import com.umeng.analytics.MobclickAgent;
import com.telnovan.huangmei.wxapi.WXShareCenter;

import java.util.HashMap;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.flow.MutableStateFlow;

import unnamed.BaseActivity;
import unnamed.ColorPalette;
import unnamed.CommonUtils;
import unnamed.ComposableContent;
import unnamed.ComposeHost;
import unnamed.CompressCallback;
import unnamed.CompressFilter;
import unnamed.CompressRequest;
import unnamed.FaceAnyContent;
import unnamed.FaceAnyPaletteCallback;
import unnamed.FaceAnyStateObserver;
import unnamed.FaceAnyUiState;
import unnamed.FaceAnyViewModel;
import unnamed.FaceAnyViewModelFactory;
import unnamed.FaceImageClickListener;
import unnamed.FaceMergeTask;
import unnamed.ImageCompressor;
import unnamed.ImagePickCallback;
import unnamed.ImagePicker;
import unnamed.ImageRequest;
import unnamed.ImageUtils;
import unnamed.LifecycleScopes;
import unnamed.PaletteListener;
import unnamed.PaletteTargets;
import unnamed.StateFactory;
import unnamed.StateValue;
import unnamed.StatusBars;
import unnamed.ToastConfig;
import unnamed.Toasts;
import unnamed.ViewModelScopes;

public final class FaceAnyActivity extends BaseActivity implements ImagePickCallback {
    public static final int STABILITY = 0;
    /**
     * Merged, watermarked result. Only render sets it, and both share methods read it, so it stays
     * null until a first result has been shown.
     */
    public Bitmap mergedBitmap;
    public final int mergeRate = 50;
    /**
     * The activity is both the picker's host and its ImagePickCallback, so picks come back to
     * onImagePicked and failures to onPickError.
     */
    public final ImagePicker imagePicker = new ImagePicker(this, this);
    public ImageView bigImageView;
    public Uri imageUri;
    /**
     * The factory builds the view model lazily on the first getValue, which here happens in
     * mergeFace.
     */
    public final Lazy<FaceAnyViewModel> viewModel = LazyKt.lazy(new FaceAnyViewModelFactory(this));
    /**
     * onCreate overwrites this with String.valueOf of the intent extra, so a missing extra becomes
     * the text "null".
     */
    public String templateUrl = "";
    public final StateValue backgroundColor = StateFactory.mutableState(0);
    public final StateValue primaryColor = StateFactory.mutableState(0);
    public final StateValue loading = StateFactory.mutableState(false);
    public final StateValue pending = StateFactory.mutableState(false);
    /**
     * Versions already applied by render. Because they start at 0, a state whose counters are
     * still 0 counts as handled and shows nothing.
     */
    public int lastMessageVersion = 0;
    public int lastResultVersion = 0;

    public static final BaseActivity contextOf(FaceAnyActivity faceAnyActivity) {
        return faceAnyActivity.mContext;
    }

    /**
     * Shares mergedBitmap with the flag true, where shareToFriends passes false. The analytics
     * event is sent only when the context and the localized label are both non-null.
     */
    public static final void shareToMoments(FaceAnyActivity faceAnyActivity) {
        BaseActivity mContext = faceAnyActivity.mContext;
        Bitmap bitmap = faceAnyActivity.mergedBitmap;
        WXShareCenter.Companion.getInstance(mContext).shareImage(bitmap, true);
        BaseActivity eventContext = faceAnyActivity.mContext;
        String string = faceAnyActivity.getString(R.string.wechat_moment);
        if (eventContext != null && string != null) {
            MobclickAgent.onEvent(eventContext, "enter_face_merge_share", string);
        }
    }

    public static final void shareToFriends(FaceAnyActivity faceAnyActivity) {
        BaseActivity mContext = faceAnyActivity.mContext;
        Bitmap bitmap = faceAnyActivity.mergedBitmap;
        WXShareCenter.Companion.getInstance(mContext).shareImage(bitmap, false);
        BaseActivity eventContext = faceAnyActivity.mContext;
        String string = faceAnyActivity.getString(R.string.wechat);
        if (eventContext != null && string != null) {
            MobclickAgent.onEvent(eventContext, "enter_face_merge_share", string);
        }
    }

    /**
     * The background swatch, falling back to black, is written into both backgroundColor and
     * primaryColor, so both follow the template image.
     */
    public static final void applyPalette(FaceAnyActivity faceAnyActivity, ColorPalette palette) {
        int color = faceAnyActivity.mContext.getColor(R.color.black);
        int paletteColor = palette.getColor(PaletteTargets.BACKGROUND, color);
        faceAnyActivity.backgroundColor.setValue(Integer.valueOf(paletteColor));
        faceAnyActivity.primaryColor.setValue(Integer.valueOf(paletteColor));
    }

    /**
     * An empty base64 string means the image could not be read. In that case the user gets a
     * toast, loading is cleared and no request is made. Otherwise the request map is built, the
     * view-model state is switched to loading, and FaceMergeTask is launched in the view model's
     * scope.
     */
    public final void mergeFace() {
        Uri uri = this.imageUri;
        String base64 = ImageUtils.toBase64(this.mContext, uri);
        if (base64.equals("")) {
            BaseActivity context = this.mContext;
            if (context != null) {
                Toasts.show(context, "解析图片出错，请更换其他的图片", ToastConfig.defaultFlags(context));
            }
            this.loading.setValue(Boolean.FALSE);
            return;
        }
        FaceAnyViewModel vm = this.viewModel.getValue();
        String url = this.templateUrl;
        HashMap hashMap = new HashMap();
        hashMap.put("api_key", "YOUR_API_KEY");
        hashMap.put("api_secret", "YOUR_API_SECRET");
        hashMap.put("template_url", url);
        hashMap.put("template_rectangle", "");
        hashMap.put("merge_base64", base64);
        // The merge rate is sent as text, so 50 becomes "50".
        hashMap.put("merge_rate", String.valueOf(this.mergeRate));
        MutableStateFlow<FaceAnyUiState> stateFlow = vm.uiState;
        FaceAnyUiState current;
        // mark the state as loading, retrying until the atomic update succeeds
        do {
            current = stateFlow.getValue();
        } while (!stateFlow.compareAndSet(current, FaceAnyUiState.copy(current, true, null, 0, null, 0, 30)));
        // The task starts only after the compare-and-set succeeds, so observers see the loading
        // state before any result.
        BuildersKt.launch(ViewModelScopes.of(vm), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new FaceMergeTask(vm, hashMap));
    }

    public final void render(FaceAnyUiState state) {
        this.loading.setValue(state.loading);
        int resultVersion = state.resultVersion;
        // Example: lastResultVersion 2 and state.resultVersion 3 with an image means it is decoded
        // and 3 is recorded, and a later emission still at 3 is skipped. With a null resultImage
        // no version is recorded, so the same version carrying an image is applied later.
        if (resultVersion != this.lastResultVersion) {
            String mergeImage = state.resultImage;
            if (mergeImage != null) {
                this.lastResultVersion = resultVersion;
                // The version is already recorded, so a string that fails to decode leaves the old
                // image and is not retried.
                Bitmap bitmap = CommonUtils.base64ToBitmap(mergeImage);
                if (bitmap != null) {
                    Bitmap watermark = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.ic_face_watermark);
                    // Gets the watermark from addWatermark, which is given the screen width in
                    // pixels.
                    Bitmap merged = ImageUtils.addWatermark(bitmap, watermark,
                            this.mContext.getResources().getDisplayMetrics().widthPixels);
                    if (merged != null) {
                        this.mergedBitmap = merged;
                        ImageView imageView = this.bigImageView;
                        // bigImageView is assigned in onCreate, so render must not run before it.
                        // If it does, the Kotlin uninitialized-property exception is thrown.
                        if (imageView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("bigImageView");
                            throw null;
                        }
                        imageView.setImageBitmap(merged);
                    }
                }
            }
        }
        int messageVersion = state.messageVersion;
        // Messages follow the same version rule as results, so each message shows one toast even
        // if the state is emitted again.
        if (messageVersion != this.lastMessageVersion) {
            String msg = state.message;
            if (msg != null) {
                this.lastMessageVersion = messageVersion;
                BaseActivity context = this.ctx;
                if (context != null) {
                    Toasts.show(context, msg, ToastConfig.defaultFlags(context));
                }
            }
        }
    }

    @Override
    public final void onPickError() {
        BaseActivity context = this.ctx;
        if (context != null) {
            Toasts.show(context, "变装失败，请更换其他图片或稍后重试:", ToastConfig.defaultFlags(context));
        }
    }

    @Override
    public final void onImagePicked(Uri uri) {
        this.imageUri = uri;
        String path = uri.getPath();
        if (path == null || path.length() == 0) {
            BaseActivity context = this.mContext;
            if (context != null) {
                Toasts.show(context, "请选择图片!", ToastConfig.defaultFlags(context));
            }
            this.imagePicker.pick();
            return;
        }
        this.loading.setValue(Boolean.TRUE);
        if (this.mContext.isDestroyed()) {
            return;
        }
        CompressRequest request = ImageCompressor.with(this.mContext);
        request.load(this.imageUri);
        request.ignoreSize = 1000;
        request.filter = new CompressFilter();
        request.listener = new CompressCallback(this);
        request.launch();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        StatusBars.applyDefault(this);
        int color = this.mContext.getColor(R.color.black);
        this.backgroundColor.setValue(Integer.valueOf(color));
        int color2 = this.mContext.getColor(R.color.colorPrimary);
        this.primaryColor.setValue(Integer.valueOf(color2));
        ImageView imgView = new ImageView(this.mContext);
        imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imgView.setImageResource(R.drawable.face_off);
        imgView.setOnClickListener(new FaceImageClickListener(this));
        this.bigImageView = imgView;
        String stringExtra = getIntent().getStringExtra("url");
        this.templateUrl = String.valueOf(stringExtra);
        // The palette listener gets the same URL that is loaded, and its callback leads to
        // applyPalette once the image is available.
        ImageRequest request = Glide.with(this).load(this.templateUrl)
                .listener(new PaletteListener(this.templateUrl, new FaceAnyPaletteCallback(this)));
        ImageView imageView = this.bigImageView;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("bigImageView");
            throw null;
        }
        request.into(imageView);
        FaceAnyContent composable = new FaceAnyContent(this);
        ComposeHost.setContent(this, new ComposableContent(composable, -252160346, true));
        // Collects view-model state for the lifetime of this activity's lifecycle scope.
        BuildersKt.launch(LifecycleScopes.of(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new FaceAnyStateObserver(this));
        this.imagePicker.pick();
    }
}
