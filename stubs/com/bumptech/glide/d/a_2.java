package com.bumptech.glide.d;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.f_2;
import com.bumptech.glide.module.GlideModule;

/**
 * Stand-in for the obfuscated name the app's code uses for Glide's GlideModule: a(f_2) sets the
 * options, which applyOptions hands on to the real GlideBuilder (Glide 3.7.0, which finds the
 * module through the manifest's meta-data).
 */
public interface a_2 extends GlideModule
{
	void a(f_2 builder);

	@Override
	default void applyOptions(Context context, GlideBuilder builder)
	{
		f_2 options = new f_2();
		a(options);
		if (options.g != null) {
			builder.setDecodeFormat(options.g);
		}
	}

	@Override
	default void registerComponents(Context context, Glide glide)
	{
	}
}
