package com.dorlero.android.lib.template.utils;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Lets the Glide annotation processor generate GlideApp in this package.
 */
@GlideModule
public final class DorleroAppGlideModule extends AppGlideModule {
}
