/*
 * Stand-in for the maker's native model library, which cannot be had here. loadAIModel is a
 * one-way hash (SHA-256 hex) of its argument; checkLicense refuses every licence.
 */
package com.ndk.face;

import android.util.Log;

import deviceinfo.DeviceUtils;

import java.nio.charset.StandardCharsets;

public final class FaceAIModelInterface {

    private FaceAIModelInterface() {
    }

    public static String loadAIModel(String value) {
        return DeviceUtils.hex("SHA-256", String.valueOf(value).getBytes(StandardCharsets.UTF_8));
    }

    public static boolean checkLicense(String license) {
        Log.e("FaceAISDK", "The licence is not valid");
        return false;
    }
}
