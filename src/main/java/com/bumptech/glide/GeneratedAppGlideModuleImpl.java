package com.bumptech.glide;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.Collections;
import java.util.Set;

import cn.pelnevo.MyAppGlideModule;

/**
 * Registers the app's Glide module (cn.pelnevo.MyAppGlideModule) with Glide, which looks this
 * class up by name, as Glide's annotation processor would generate it; its request manager factory
 * makes Glide.with(..) hand out cn.pelnevo.GlideRequests.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
  private final MyAppGlideModule appGlideModule;

  /**
   * Glide finds this class by name and calls this no-argument constructor, so it must stay.
   */
  GeneratedAppGlideModuleImpl() {
    appGlideModule = new MyAppGlideModule();
  }

  @Override
  public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    appGlideModule.applyOptions(context, builder);
  }

  @Override
  public void registerComponents(@NonNull Context context, @NonNull Glide glide,
      @NonNull Registry registry) {
    appGlideModule.registerComponents(context, glide, registry);
  }

  @Override
  public boolean isManifestParsingEnabled() {
    return appGlideModule.isManifestParsingEnabled();
  }

  /**
   * An empty set: no module found by manifest parsing is skipped.
   */
  @NonNull
  @Override
  Set<Class<?>> getExcludedModuleClasses() {
    return Collections.emptySet();
  }

  /**
   * Without this factory Glide.with(..) hands out plain RequestManagers and the GlideRequests cast
   * in ImageLoaderUtil fails.
   */
  @NonNull
  @Override
  GeneratedRequestManagerFactory getRequestManagerFactory() {
    return new GeneratedRequestManagerFactory();
  }
}
