package com.ketian.android.silkv3.jni;

/**
 * Stand-in for the native SILK v3 voice decoder (a native library that can't be had here).
 * It converts nothing: convert always reports failure, so callers take their failure path.
 */
public class JNI {

    /**
     * Converts a SILK v3 voice file to MP3.
     *
     * @return 1 when converted; this stand-in always returns 0
     */
    public static int convert(String src, String dest, String tmp) {
        return 0;
    }
}
