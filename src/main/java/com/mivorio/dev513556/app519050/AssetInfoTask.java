package com.mivorio.dev513556.app519050;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of an asset track, opened by the screen with AssetManager.openFd.
 */
final class AssetInfoTask extends TagReaderTask<AssetFileDescriptor> {
	AssetInfoTask(TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	InputStream open(AssetFileDescriptor file) throws IOException {
		return file.createInputStream();
	}
}
