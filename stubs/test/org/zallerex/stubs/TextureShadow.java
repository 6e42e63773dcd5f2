package org.zallerex.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native side of the engine's texture decoder (ZallerexTextureBackend), for
 * Robolectric: it keeps the folder it was handed and decodes nothing.
 */
@Implements(className = "org.zallerex.port.ZallerexTextureBackend")
public class TextureShadow {
    public static volatile String folder;

    @Implementation
    protected static void nativeInitialize(String textures) {
        folder = textures;
    }
}
