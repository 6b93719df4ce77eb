package com.google.android.gms.maps;

import android.content.Context;

/**
 * Stand-in for Google Maps' MapsInitializer: the stand-in map needs no initialisation.
 */
public final class MapsInitializer {

    public enum Renderer {
        LEGACY, LATEST
    }

    public interface OnMapsSdkInitializedCallback {
        void onMapsSdkInitialized(Renderer renderer);
    }

    public static synchronized int initialize(Context context, Renderer renderer, OnMapsSdkInitializedCallback callback) {
        if (callback != null) {
            // Runs synchronously with the requested renderer, whereas Google Maps reports the
            // renderer it actually chose.
            callback.onMapsSdkInitialized(renderer == null ? Renderer.LATEST : renderer);
        }
        return 0;
    }
}
