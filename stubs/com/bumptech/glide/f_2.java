package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/**
 * Stand-in for the obfuscated name the app's code uses for Glide's GlideBuilder: the options a
 * module sets (g: the decode format). com.bumptech.glide.d.a_2 hands them on to the real
 * GlideBuilder (Glide 3.7.0).
 */
public class f_2
{
	public DecodeFormat g;
}
