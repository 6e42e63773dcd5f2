package org.zallerex.port;

import android.content.Context;
import android.util.Log;

import java.io.File;

/** The Java side of the engine's texture decoder. */
final class ZallerexTextureBackend {
    static {
        System.loadLibrary("zallerex");
    }

    private ZallerexTextureBackend() {}

    /** Hands the engine its folder for decoded textures in the app's cache. */
    static void initialize(Context context) {
        File folder = new File(context.getCacheDir(), "textures");
        if (!folder.isDirectory() && !folder.mkdirs()) Log.w("Zallerex", "Cannot create " + folder);
        nativeInitialize(folder.getAbsolutePath());
    }

    private static native void nativeInitialize(String folder);
}
