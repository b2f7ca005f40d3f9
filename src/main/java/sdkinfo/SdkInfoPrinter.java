package sdkinfo;

import android.content.Context;
import android.util.Log;

import com.ndk.face.FaceAIModelInterface;

import deviceinfo.DeviceUtils;

/**
 * Logs what a licence request needs: the package, its signing SHA-1, the device hash and the ids
 * the licence check computes from them.
 */
public final class SdkInfoPrinter {

    private SdkInfoPrinter() {
    }

    public static void print(Context context) {
        String packageName = context.getPackageName();
        String signature = DeviceUtils.getSignatureSha1(context);
        String deviceHash = DeviceUtils.getDeviceHash();
        Log.i("FaceAISDK", "package: " + packageName + " id: " + FaceAIModelInterface.loadAIModel(packageName));
        Log.i("FaceAISDK", "signature SHA-1: " + signature + " id: " + FaceAIModelInterface.loadAIModel(signature));
        Log.i("FaceAISDK", "device hash: " + deviceHash);
    }
}
