/*
 * Identifies the running device and the signing of the running app. isFlaggedDevice tests Build
 * fields against emulator markers. getSignatureSha1 hashes the signing certificate and
 * getDeviceHash hashes the device-naming Build fields, both through hex, which returns lowercase
 * hex digests. Every method is static and keeps no state.
 */
package deviceinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DeviceUtils {

    /**
     * The private constructor blocks instances; every member is static.
     */
    private DeviceUtils() {
    }

    /** True when the app runs on an emulator, judged from the Build fields. */
    public static boolean isFlaggedDevice(Context context) {
        // Any single hit flags the device; the checks are prefix, substring or exact matches, so a
        // fingerprint such as "generic/x86/..." flags on its start alone.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu")
                || Build.PRODUCT.contains("sdk");
    }

    /** SHA-1 hex of the app's signing certificate; empty when the package has none. */
    @SuppressWarnings("deprecation")
    public static String getSignatureSha1(Context context) {
        try {
            // GET_SIGNATURES is deprecated in the platform, which is what the suppression on this
            // method covers.
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) return "";
            // Only the first certificate is hashed; any further signers do not change the result.
            return hex("SHA-1", signatures[0].toByteArray());
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package gives the same empty string as a package without signatures.
            return "";
        }
    }

    /** SHA-256 hex of the Build fields that name the device. */
    public static String getDeviceHash() {
        // The "|" separators keep field boundaries in the hash: MODEL "ab" with DEVICE "c" hashes
        // differently from "a" with "bc".
        String device = Build.BRAND + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|"
                + Build.DEVICE + "|" + Build.PRODUCT + "|" + Build.HARDWARE + "|" + Build.FINGERPRINT;
        return hex("SHA-256", device.getBytes(StandardCharsets.UTF_8));
    }

    public static String hex(String algorithm, byte[] data) {
        try {
            StringBuilder out = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, a byte of -1 giving "ff", so
            // SHA-1 yields 40 characters and SHA-256 yields 64.
            for (byte b : MessageDigest.getInstance(algorithm).digest(data)) {
                out.append(String.format("%02x", b));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name surfaces as an unchecked exception, so callers need no
            // catch.
            throw new IllegalStateException(e);
        }
    }
}
