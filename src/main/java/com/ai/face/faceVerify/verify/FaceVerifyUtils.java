/*
 * Front end for face verification. setDetectorParams checks the license, corrects or flags
 * out-of-range builder settings with a toast, and creates the VerifyProcess that every later call
 * uses. Frames arrive as a CameraX ImageProxy, as NV21 bytes or as IR and RGB bitmaps; each entry
 * point turns them into a bitmap for processFrame and logs any exception instead of throwing it.
 * Frame calls made before setDetectorParams are logged and dropped. pauseProcess, retryVerify and
 * destroyProcess then pause, restart or tear down that same process.
 */
package com.ai.face.faceVerify.verify;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import androidx.camera.core.ImageProxy;

import app.face.gate.FaceLicenseGate;
import app.face.gate.FaceVerifyProcess;
import sdkinfo.SdkInfoPrinter;

import com.ai.face.base.utils.DataConvertUtils;
import com.ai.face.core.engine.FaceAISDKEngine;
import com.ai.face.lib.R;
import com.ndk.face.FaceAIModelInterface;

public class FaceVerifyUtils {

    public enum BitmapType {
        IR,
        RGB
    }

    /**
     * Null until setDetectorParams runs, and replaced by each later call to it.
     */
    private VerifyProcess verifyProcess;

    public FaceVerifyUtils() {
    }

    /**
     * 查看打印的log
     */
    public void printInfo(Context context) {
        SdkInfoPrinter.print(context);
    }

    /**
     * 配置检测信息参数
     *
     * @param faceProcessBuilder 请看 {@link Builder}
     */
    public void setDetectorParams(FaceProcessBuilder faceProcessBuilder) {
        // The license is checked before any setting is validated.
        FaceAIModelInterface.checkLicense(faceProcessBuilder.getLicense());

        // A context of the wrong type only logs and shows a toast; setup still goes on.
        if (!(faceProcessBuilder.getContext() instanceof Activity) && !(faceProcessBuilder.getContext() instanceof Application)) {
            Log.e("FaceAISDK", "Context Type should be Activity/Application Context");
            Toast.makeText(faceProcessBuilder.getContext(), R.string.context_type_error, Toast.LENGTH_SHORT).show();
        }


        // A threshold outside 0.75–0.95 only shows a tip and is kept as given, unlike step size,
        // compare time and motion types, which are reset below.
        if (faceProcessBuilder.getThreshold() > 0.95f || faceProcessBuilder.getThreshold() < 0.75f) {
            Toast.makeText(faceProcessBuilder.getContext(), R.string.threshold_scope_tips, Toast.LENGTH_SHORT).show();
        }

        if (faceProcessBuilder.getSilentLivenessThreshold() > 0.95f || faceProcessBuilder.getSilentLivenessThreshold() < 0.66f) {
            Toast.makeText(faceProcessBuilder.getContext(), R.string.silent_threshold_scope_tips, Toast.LENGTH_SHORT).show();
        }

        // A step size outside 0–2 becomes 1; for example, 3 is replaced by 1.
        if (faceProcessBuilder.getLivenessStepSize() > 2 || faceProcessBuilder.getLivenessStepSize() < 0) {
            faceProcessBuilder.setLivenessStepSize(1);
            Toast.makeText(faceProcessBuilder.getContext(), R.string.liveness_step_size, Toast.LENGTH_SHORT).show();
        }

        // A compare time outside 3000–6000 ms is reset to 5000; for example, 8000 becomes 5000.
        if (faceProcessBuilder.getCompareDurationTime() > 6000 || faceProcessBuilder.getCompareDurationTime() < 3000) {
            faceProcessBuilder.setCompareDurationTime(5000);
            Toast.makeText(faceProcessBuilder.getContext(), R.string.compare_time_scope_tips, Toast.LENGTH_SHORT).show();
        }

        // Timeouts are in seconds (reset() multiplies by 1000). A value above 22 or below 3 only
        // shows a tip and is kept.
        if (faceProcessBuilder.getMotionLivenessTimeOut() > 22) {
            Toast.makeText(faceProcessBuilder.getContext(), R.string.timeout_scope_tips, Toast.LENGTH_SHORT).show();
        }

        if (faceProcessBuilder.getMotionLivenessTimeOut() < 3) {
            Toast.makeText(faceProcessBuilder.getContext(), R.string.timeout_scope_tips, Toast.LENGTH_LONG).show();
        }

        // Fewer than three motion types are replaced by all five, 1 to 5, so pickMotionTypes
        // always has at least two distinct entries to draw.
        if (faceProcessBuilder.getMotionLivenessTypes().length < 3) {
            faceProcessBuilder.setMotionLivenessTypes(new int[]{1, 2, 3, 4, 5});
            Toast.makeText(faceProcessBuilder.getContext(), R.string.liveness_type_size_error, Toast.LENGTH_LONG).show();
        }

        // Built after the corrections above so the process reads the corrected builder values.
        verifyProcess = new FaceVerifyProcess(faceProcessBuilder);
    }

    /**
     * 预览帧数据喂给SDK
     *
     * @param imageProxy 相机预览帧
     */
    @Deprecated
    public void goVerify(ImageProxy imageProxy) {
        if (verifyProcess == null) {
            Log.e("AI", "没有初始化，init failed。please call faceDetectorUtils.setDetectorParams()");
            return;
        }

        // The frame bitmap is made once, from the first frame's size, and reused for every later
        // frame.
        VerifyProcess process = verifyProcess;
        if (process.frameBitmap == null) {
            int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();
            int width = imageProxy.getWidth();
            int height = imageProxy.getHeight();
            // 旋转90°或270°时宽高互换
            if (rotationDegrees == 90 || rotationDegrees == 270) {
                width = imageProxy.getHeight();
                height = imageProxy.getWidth();
            }
            // For example, a 640x480 frame rotated 90° gives a 480x640 bitmap.
            process.frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        DataConvertUtils.copyProxyToBitmap(imageProxy, process.frameBitmap);
        try {
            // A null IR frame means the frame is checked with RGB only.
            process.processFrame(null, process.frameBitmap);
        } catch (Exception e) {
            Log.e("process error", e.toString());
        }
    }

    /**
     * 预览帧数据喂给SDK
     *
     * @param imageProxy        相机预览帧
     */
    @Deprecated
    public void goVerifyWithImageProxy(ImageProxy imageProxy, int expectedFrameRate) {
        // The frame-rate argument is not used.
        goVerify(imageProxy);
    }

    /**
     * Param imageProxy from CameraX
     */
    public void goVerifyWithImageProxy(ImageProxy imageProxy) {
        goVerify(imageProxy);
    }

    /**
     * 预览帧数据喂给SDK，NV21字节数组
     *
     * @param nv21FrameData NV21字节数组
     * @param width         解析NV21的宽
     * @param height        解析NV21的高
     * @param rotationDegree        适配不同设备方向 0° 90° 180° 270°
     */
    public void goVerifyWithNV21Bytes(byte[] nv21FrameData, int width, int height, int rotationDegree) {
        if (verifyProcess == null) {
            Log.e("AI", "没有初始化，init failed。please call faceDetectorUtils.setDetectorParams()");
            return;
        }

        // A new bitmap is made for each frame and also stored as the process frame bitmap.
        Bitmap bitmap = DataConvertUtils.nv21BytesToBitmap(nv21FrameData, width, height, rotationDegree);
        verifyProcess.frameBitmap = bitmap;
        try {
            verifyProcess.processFrame(null, bitmap);
        } catch (Exception e) {
            Log.e("process error", e.toString());
        }
    }


    /**
     * 预览帧数据喂给SDK，红外图和RGB图
     *
     * @param bitmapIR  红外图
     * @param bitmapRGB RGB图
     */
    public void goVerifyWithIR(Bitmap bitmapIR, Bitmap bitmapRGB) {
        if (verifyProcess == null) {
            Log.e("AI", "没有初始化，init failed,please call faceDetectorUtils.setDetectorParams()");
            return;
        }

        if (bitmapIR.getHeight() <= 1280) {
            bitmapIR.getWidth();
        }

        if (bitmapRGB.getHeight() <= 1280) {
            bitmapRGB.getWidth();
        }

        if (bitmapRGB.getWidth() == bitmapIR.getWidth()) {
            bitmapRGB.getHeight();
            bitmapIR.getHeight();
        }

        try {
            verifyProcess.processFrame(bitmapIR, bitmapRGB);
        } catch (Exception e) {
            Log.e("process error", e.toString());
        }
    }

    /**
     * 预览帧数据喂给SDK，没有相应的红外图，直接RGB检测
     *
     * @param bitmapRGB 文件或相机数据Bitmap格式
     */
    public void goVerifyWithBitmap(Bitmap bitmapRGB) {
        if (verifyProcess == null) {
            Log.e("AI", "没有初始化，init failed。please call faceDetectorUtils.setDetectorParams()");
            return;
        }
        try {
            verifyProcess.processFrame(null, bitmapRGB);
        } catch (Exception e) {
            Log.e("process error", e.toString());
        }
    }

    public void checkModelLoad(Context context) {
        // Gets the license gate with its flag set to true, then enforces its policy with no
        // builder.
        FaceLicenseGate.getInstance(context, true);
        FaceLicenseGate.enforcePolicy(context, null);
    }

    public void retryVerify() {
        // reset() clears verification, pause and liveness state and picks new colours or motions
        // for a fresh attempt.
        verifyProcess.reset();
    }

    public void destroyProcess() {
        if (verifyProcess != null) {
            VerifyProcess process = verifyProcess;
            // Releases the engine if one was created, then the detection pipeline and any light
            // sensor; verifyProcess itself stays set.
            FaceAISDKEngine engine = process.engine;
            if (engine != null) {
                engine.release();
            }
            process.detectorPipeline.release();
            if (process.lightSensorListener != null) {
                process.lightSensorListener.stop();
            }
        }
    }

    public void pauseProcess() {
        if (verifyProcess != null) {
            // A run that is finished or already paused is left as it is, so tip -11 is sent at
            // most once per pause.
            if (!verifyProcess.isVerified && !verifyProcess.isPaused) {
                if (verifyProcess.callback != null) {
                    verifyProcess.callback.onProcessTips(-11);
                }
                verifyProcess.isPaused = true;
            }
        }
    }

    /**
     * 评估 s1 s2 两张图的人脸相似度
     */
    public float evaluateFaceSimiByBitmap(Context context, Bitmap s1, Bitmap s2) {
        // The engine is fetched before the null check, so it is created even when a bitmap is
        // missing; a missing bitmap returns 0.
        FaceAISDKEngine faceEngine = FaceAISDKEngine.getInstance(context);
        if (s1 == null || s2 == null) {
            Log.e("evaluateFaceSimi", "bitmap1==null||bitmap2==null");
            return 0f;
        }

        return faceEngine.evaluateFaceSimiByBitmap(s1, s2);
    }
}
