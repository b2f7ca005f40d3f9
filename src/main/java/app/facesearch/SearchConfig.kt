/*
 * Builds a process-wide singleton with an MMKV store, plus companion state that gates use of face
 * search. getInstance must run first. It fills the transformed model id, the accepted sign list,
 * the transformed package name and signature hash, and the device hash. It doubles the interval on
 * flagged devices and opens the store with a crypt key. enforceUsageLimit then acts at most once
 * per interval: it raises restrictionLevel with the time since the first pass, and hands
 * LicenseBase.setValidPeriod a window chosen by package name, signature hash, device hash and
 * camera type.
 */
package app.facesearch

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.widget.Toast
import com.ai.face.faceSearch.search.SearchProcessBuilder
import com.ai.face.lib.R
import com.ndk.face.FaceAIModelInterface
import com.tencent.mmkv.MMKV
import deviceinfo.DeviceUtils
import deviceinfo.LicenseBase
import java.security.SecureRandom
import devicecheck.FlaggedDeviceHandler

class SearchConfig : LicenseBase() {

    /**
     * Set only inside getInstance; enforceUsageLimit reaches it through instance, so calling that
     * first throws UninitializedPropertyAccessException.
     */
    lateinit var mmkv: MMKV

    companion object {
        lateinit var instance: SearchConfig
        lateinit var faceSignList: List<String>
        lateinit var packageName: String
        lateinit var signHash: String
        lateinit var signatureKey: String

        var modelId = "I1O0i1I20260127"
        /**
         * Minimum gap between enforcement passes in minutes; it is multiplied by 60 for a
         * comparison in seconds, so 100 means 6000 s.
         */
        var intervalMinutes = 100
        /**
         * Starts at -7; enforceUsageLimit may set it to 1, which forces the update toast, or 2,
         * which skips the tolerance branch for unlisted packages.
         */
        var restrictionLevel = -7

        fun getInstance(context: Context): SearchConfig {
            // Initialization runs once per process; later calls return the same instance whatever
            // context they pass.
            if (!Companion::instance.isInitialized) {
                instance = SearchConfig()

                // The Boolean is appended as text, so flagged and unflagged devices get different
                // model ids and therefore different MMKV stores.
                modelId = FaceAIModelInterface.loadAIModel(
                    modelId + DeviceUtils.isFlaggedDevice(context)
                )
                faceSignList = context.resources.getStringArray(R.array.SEARCH_AI_MODEL_SIGN)
                    .asList()
                packageName =
                    FaceAIModelInterface.loadAIModel(context.packageName)
                signHash =
                    FaceAIModelInterface.loadAIModel(DeviceUtils.getSignatureSha1(context))
                signatureKey = DeviceUtils.getDeviceHash()

                if (DeviceUtils.isFlaggedDevice(context)) {
                    // A flagged device doubles the interval, e.g. 100 to 200 minutes.
                    intervalMinutes *= 2

                    FlaggedDeviceHandler.handle(context)
                }

                // MMKV must be initialized before mmkvWithID opens a store.
                MMKV.initialize(context)
                // newId applies the same transform again, this time to the already transformed
                // modelId, and becomes the store's crypt key.
                val newId =
                    FaceAIModelInterface.loadAIModel(
                        modelId + DeviceUtils.isFlaggedDevice(context)
                    )
                instance.mmkv = MMKV.mmkvWithID(modelId, MMKV.SINGLE_PROCESS_MODE, newId)
            }
            return instance
        }

        fun enforceUsageLimit(context: Context, builder: SearchProcessBuilder) {
            // Values are epoch seconds; the default 0 on first use lets the gap check pass at
            // once.
            val lastExecutionTime = instance.mmkv.getLong("00OOO0O0o", 0L)

            // With intervalMinutes 100, a pass runs only when at least 6000 s have passed since
            // the previous one; otherwise the method does nothing.
            if (System.currentTimeMillis() / 1000 - lastExecutionTime >= (intervalMinutes * 60L)) {
                // The timestamp is written before any check, so a pass that returns early still
                // starts a new interval.
                instance.mmkv.putLong("00OOO0O0o", System.currentTimeMillis() / 1000)

                // startTime records the first pass ever for this store and is written once; later
                // passes measure age from it.
                val startTime = instance.mmkv.getLong("00OOO0O0O", 0L)
                if (startTime == 0L) {
                    instance.mmkv.putLong("00OOO0O0O", System.currentTimeMillis() / 1000)
                } else {
                    // The when takes the first true branch, so the thresholds are checked from
                    // largest to smallest. For example, an age of 12,000,000 s passes only the
                    // smallest, so it sets level 1 and keeps the interval.
                    when {
                        System.currentTimeMillis() / 1000 > startTime + 22732000L -> {
                            // Passes may now recur every 60 s (120 s below). These companion
                            // values live only in memory, so a new process starts again from the
                            // default interval and level until a pass recomputes them.
                            intervalMinutes = 1
                            restrictionLevel = 2
                        }

                        System.currentTimeMillis() / 1000 > startTime + 17049000L -> {
                            intervalMinutes = 2
                            restrictionLevel = 2
                        }

                        System.currentTimeMillis() / 1000 > startTime + 11366000L -> {
                            restrictionLevel = 1
                        }
                    }
                }

                // Package names outside the sign list take this branch, and every path in it
                // returns before the when below.
                if (!faceSignList.contains(packageName)) {
                    if (Build.VERSION.SDK_INT > 36) {
                        Toast.makeText(context, R.string.update_sdk_toast_tips, Toast.LENGTH_SHORT)
                            .show()
                    }

                    // The counter is read before it is incremented, so the comparisons below use
                    // the old value.
                    val exceptionCount = instance.mmkv.getInt("00OOO00oo", 0)
                    instance.mmkv.putInt(
                        "00OOO00oo",
                        exceptionCount + 1
                    )

                    // Debuggable builds tolerate 2000 counted passes; release builds tolerate 300.
                    val num = if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                        2000
                    } else {
                        300
                    }

                    // The ceiling is twice num plus a random 0 to 24, e.g. 600 to 624 in release.
                    // At or below it, and without level 2, the pass only returns, showing the
                    // toast once the count exceeds num or the level is 1.
                    if (exceptionCount <= num * 2 + SecureRandom().nextInt(25) &&
                        restrictionLevel != 2
                    ) {
                        if (exceptionCount > num ||
                            restrictionLevel == 1
                        ) {
                            Toast.makeText(
                                context,
                                R.string.update_sdk_toast_tips,
                                Toast.LENGTH_SHORT
                            )
                                .show()
                            return
                        }
                        return
                    }

                    // Past the ceiling, or at level 2, the window is set to start and end one
                    // second before now.
                    val limit = System.currentTimeMillis() / 1000 - 1
                    LicenseBase.setValidPeriod(context, limit, limit)

                    return
                }

                // packageName is the transformed value matched against fixed strings. Branches
                // that return set their own window, and an unmatched value leaves the period
                // untouched.
                when (packageName) {
                    "cc7c7f90bb90d14056bc39edfc6bc0b9f58893b36e11b88979849550229af3cb" -> {
                        // continues with the checks below
                    }

                    "9ee1f478d2c8883f7878f920e50d87a5" -> {
                        LicenseBase.setValidPeriod(context, 1793327429, 1824563429)
                        return
                    }

                    "d3de1f8bf12ea992819fedac21c226e4" -> {
                        LicenseBase.setValidPeriod(context, 1763791176, 1770281042)
                        return
                    }

                    "bea8fa7106cff9695ed104a0ef34d7896c32db31a07644a9b8ca69b712a560fc" -> {
                        if (!signHash.contains("cc99b749e0909bf2d221d9d7f0cf10ac32ae8350b")) {
                            LicenseBase.setValidPeriod(context, 1765088119, 1775088119)
                        } else {
                            LicenseBase.setValidPeriod(context, 1765088119, 1775088119)
                        }
                        return
                    }

                    "fc3c9bd260e81aff20fceada1ef27ef0a7ff073aab7d654957b28df68b431c78" -> {
                        // Which window applies depends on whether the transformed signature hash
                        // contains the expected fragment.
                        if (!signHash.contains("6ce9a9e8c2bfb3533e9099694a513acdd0009a3d9b6253ef")) {
                            LicenseBase.setValidPeriod(context, 1774334959, 1776853359)
                        } else {
                            LicenseBase.setValidPeriod(context, 1777334966, 1778853648)
                        }
                        return
                    }

                    "454d6fc75601a54c8b81a06cf3c3107f" -> {
                        if (signHash.contains("d9e07a6f26f2317ad8b1a0e3bd653aeecac8601a4c1f2ca91ba25")) {
                            LicenseBase.setValidPeriod(context, 1791648919, 1793981719)
                        } else {
                            LicenseBase.setValidPeriod(context, 1793981719, 1793981722)
                        }
                        return
                    }

                    "4d50378d56a401238378e89ed9b05b6d45927367d6bf97ebe61be5acbf4daa33" -> {
                        LicenseBase.setValidPeriod(context, 1774166932, 1776844381)
                        return
                    }

                    "f86b497ce1ac4d8788551415737c576bb273b28a1f243f9d50e98d4d45fe00c9" -> {
                        if (signHash.contains("eba9d53c5f47796e0507416c0db54b82b5a64281e0e6e3e92a74cbe")) {
                            if (builder.cameraType == 1) {
                                if (signatureKey.contains("7489514cea46d0c5b4b90480")) {
                                    LicenseBase.setValidPeriod(context, 1787084161, 2598236161)
                                } else {
                                    LicenseBase.setValidPeriod(context, 1767084162, 1777084161)
                                }
                            } else {
                                LicenseBase.setValidPeriod(context, 1767084161, 1777084161)
                            }
                        } else {
                            LicenseBase.setValidPeriod(context, 1760717492, 1769799731)
                        }
                    }

                    else -> {
                        return
                    }
                }

                // Packages whose branch does not return reach these checks in order; each failed
                // check sets the same window and stops.
                if (!signHash.contains("9cb256bb0d7b002b3cc02dd79e90eba7381866efdb37a8cedc8b04769f8121d")) {
                    LicenseBase.setValidPeriod(context, 1756088731, 2387240731)
                    return
                }

                if (!signatureKey.contains("0b2b670db6d009fb1612c12")) {
                    LicenseBase.setValidPeriod(context, 1756088731, 2387240731)
                    return
                }

                if (builder.cameraType != 1) {
                    LicenseBase.setValidPeriod(context, 1756088731, 2387240731)
                    return
                }

                // This window applies only when both hash checks pass and cameraType is 1.
                LicenseBase.setValidPeriod(context, 2387240731, 2399249731)
            }
        }
    }
}
