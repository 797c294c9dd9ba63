package cn.pelnevo;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * 本应用的 Glide 模块; Glide 由它(经 com.bumptech.glide.GeneratedAppGlideModuleImpl)
 * 发出 {@link GlideRequests}.
 */
@GlideModule
public final class MyAppGlideModule extends AppGlideModule {
}
