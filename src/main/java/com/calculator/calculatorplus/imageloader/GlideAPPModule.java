/*
 * Configures Glide at startup with default request options. Those options are built by the public
 * defaultRequestOptions method, so other code can obtain the same set.
 */
package com.calculator.calculatorplus.imageloader;

import android.content.Context;
import android.os.Build;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

/**
 * @see GlideMemory
 */
public final class GlideAPPModule extends AppGlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // 控制默认request配置
        builder.setDefaultRequestOptions(defaultRequestOptions());
    }

    /**
     * 用来控制我们使用到的通用的 请求配置选项
     * see {@link GlideBuilder#setDefaultRequestOptions(RequestOptions)}
     * 针对不同的设备，应该用相应不同的图片请求配置
     */
    public static RequestOptions defaultRequestOptions() {
        // Each call builds a new chain: ARGB_8888 decoding, the gR disk cache strategy, Wy, and
        // neither transformation nor animation.
        RequestOptions options = new RequestOptions()
                .format(DecodeFormat.PREFER_ARGB_8888)
                .diskCacheStrategy(DiskCacheStrategy.gR)
                .Wy()
                .dontTransform()
                .dontAnimate();
        // disallowHardwareConfig is added only on API 26 and above. Older devices keep the options without it.
        if (Build.VERSION.SDK_INT >= 26) {
            // Keeps the returned object, as the chain above does, so the result is correct whether
            // the call changes this instance or returns another one.
            options = options.disallowHardwareConfig();
        }
        return options;
    }
}
