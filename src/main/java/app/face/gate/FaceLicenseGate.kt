/*
 * Decides, on a timed schedule, what validity period to hand to LicenseBase for the running app.
 * getInstance must run first. It builds the single instance, transforms the package name, signing
 * SHA-1 and seed through FaceAIModelInterface.loadAIModel, fills allowedSigns from resource
 * arrays, widens the check window for search use or flagged devices, and opens an encrypted MMKV
 * store. enforcePolicy then reads timestamps and a counter from that store, shortens the window
 * and raises riskLevel as days pass since the first check. It then either expires the period,
 * shows a warning, or picks a period by matching packageId and further signature, camera or OS
 * conditions.
 */
package app.face.gate

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.util.Log
import android.widget.Toast
import com.ai.face.faceVerify.verify.FaceProcessBuilder
import com.ai.face.lib.R
import com.ndk.face.FaceAIModelInterface
import com.tencent.mmkv.MMKV
import devicecheck.FlaggedDeviceHandler
import deviceinfo.DeviceUtils
import deviceinfo.LicenseBase

public class FaceLicenseGate : LicenseBase() {

    /**
     * Set only inside getInstance, and enforcePolicy reads it through instance, so calling
     * enforcePolicy before getInstance throws on the null instance.
     */
    lateinit var mmkv: MMKV

    companion object {
        /**
         * Created once, and later getInstance calls return it unchanged and ignore their isSearch
         * argument, so the first caller decides whether search signs are loaded and the window
         * doubled.
         */
        var instance: FaceLicenseGate? = null

        /**
         * Replaced in getInstance by the loadAIModel result, which then serves as the MMKV store
         * ID.
         */
        var storeSeed: String = "YOUR_STORE_SEED"
        var signature: String = ""
        var packageId: String = ""
        var packageSignature: String = ""
        /**
         * Starts below both raised values; enforcePolicy only ever sets it to 1 or 2, in memory,
         * so it returns to -7 when the process restarts and is recomputed on the next due check.
         */
        var riskLevel: Int = -7
        /**
         * Minutes between checks, multiplied by 60 in enforcePolicy. Example: 200 gives 12000
         * seconds, 400 after a search init and 1200 if the device is also flagged; once the age
         * tiers apply it becomes 1 or 2.
         */
        var windowMinutes: Int = 200

        @JvmStatic
        public fun getInstance(context: Context, isSearch: Boolean): FaceLicenseGate {
            if (instance == null) {
                instance = FaceLicenseGate()

                // The flag result is appended as text to the seed before it is transformed, so the
                // store name differs between flagged and unflagged devices.
                storeSeed = FaceAIModelInterface.loadAIModel(storeSeed + DeviceUtils.isFlaggedDevice(context))

                if (isSearch) {//有搜索操作的就需要人脸搜索模型参数
                    // Runs before the flagged-device tripling, so the two compose: 200 × 2 × 3 =
                    // 1200.
                    windowMinutes = windowMinutes * 2
                    allowedSigns.addAll(listOf(*context.resources.getStringArray(R.array.base_model_md5_key)))
                    allowedSigns.addAll(listOf(*context.resources.getStringArray(R.array.SEARCH_AI_MODEL_SIGN)))
                }
                // Verify signs are added on every first init, while search and base model signs
                // are added only when isSearch is set. Duplicate entries do no harm because
                // allowedSigns is only read through contains.
                allowedSigns.addAll(listOf(*context.resources.getStringArray(R.array.VERIFY_AI_MODEL_SIGN)))
                // enforcePolicy checks packageId against allowedSigns and then switches on it.
                packageId = FaceAIModelInterface.loadAIModel(context.packageName)
                // signature gets substring tests in several packageId branches, and
                // packageSignature gets them in two.
                signature = FaceAIModelInterface.loadAIModel(DeviceUtils.getSignatureSha1(context))
                packageSignature = DeviceUtils.getDeviceHash()

                //被标记的设备校验间隔放大3倍
                if (DeviceUtils.isFlaggedDevice(context)) {
                    windowMinutes = windowMinutes * 3
                    FlaggedDeviceHandler.handle(context)
                }

                // MMKV has to be initialized before mmkvWithID, so this call comes just ahead of
                // opening the store.
                MMKV.initialize(context)
                // Applies loadAIModel again to the already transformed storeSeed plus the flag,
                // and uses the result as the store's encryption key while storeSeed itself is the
                // ID.
                val cacheStoreKey = FaceAIModelInterface.loadAIModel(storeSeed + DeviceUtils.isFlaggedDevice(context))
                instance!!.mmkv = MMKV.mmkvWithID(
                    storeSeed,
                    MMKV.SINGLE_PROCESS_MODE,
                    cacheStoreKey
                )
            }
            return instance!!
        }

        /**
         * Filled only by getInstance; entries accumulate and are never removed.
         */
        public val allowedSigns: ArrayList<String> = ArrayList()

        /**
         * Does nothing unless the window has elapsed since the last stored check. When it has, it
         * records the new check time before any decision, so an early return still starts a fresh
         * window.
         */
        @JvmStatic
        public fun enforcePolicy(context: Context, builder: FaceProcessBuilder?) {
            instance!!.mmkv.let { mmkv ->
                //每隔一段时间就校验一次
                val lastTs = mmkv.getLong("0OO0oOoO", 0)
                // Times are in seconds. Example: with lastTs stored at 1,000,000 and windowMinutes
                // 200, the check runs once now reaches 1,012,000. A missing key reads as 0, so the
                // first call always runs the check.
                if (System.currentTimeMillis() / 1000 - lastTs >= windowMinutes * 60L) {
                    mmkv.putLong("0OO0oOoO", System.currentTimeMillis() / 1000)

                    //按首次校验以来的天数缩短校验间隔、提高风险等级
                    val firstTs = mmkv.getLong("0OO0oOo0", 0)
                    // The first due check only stores firstTs, so the tiers apply from the second
                    // check onward.
                    if (firstTs == 0L) {
                        mmkv.putLong("0OO0oOo0", System.currentTimeMillis() / 1000)
                    } else {
                        // Tiers are tested from the oldest down, and the first match wins. Past
                        // 240 days the window is 1 minute and riskLevel 2; past 180 days it is 2
                        // minutes and level 2; past 120 days riskLevel becomes 1 and the window is
                        // unchanged. 120 days equals 10,368,000 seconds.
                        if (System.currentTimeMillis() / 1000 > firstTs + 240 * 24 * 3600L) {
                            windowMinutes = 1
                            riskLevel = 2
                        } else if (System.currentTimeMillis() / 1000 > firstTs + 180 * 24 * 3600L) {
                            windowMinutes = 2
                            riskLevel = 2
                        } else if (System.currentTimeMillis() / 1000 > firstTs + 120 * 24 * 3600L) {
                            riskLevel = 1
                        }
                    }

                    // A packageId not among the loaded signs takes the counted path below and
                    // never reaches the package switch.
                    if (!allowedSigns.contains(packageId)) {
                        if (Build.VERSION.SDK_INT > 36) {
                            Log.e("FaceAI", context.resources.getString(R.string.update_sdk_toast_tips))
                            Toast.makeText(context, R.string.update_sdk_toast_tips, Toast.LENGTH_SHORT).show()
                        }

                        // cnt is the value read before this increment, so the first unlisted check
                        // sees 0.
                        val cnt = mmkv.getInt("0OO0oOOo", 0)
                        mmkv.putInt("0OO0oOOo", cnt + 1)
                        var limit = 10
                        // Debuggable builds raise the silent limit from 10 to 200.
                        if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                            limit = 200
                        }
                        // With limit 10 and riskLevel below 1: cnt 0–10 returns silently, 11–13
                        // shows a toast, and 14 onward expires. riskLevel 1 toasts up to cnt 13,
                        // and riskLevel 2 expires at once.
                        if (cnt <= limit + 3) {
                            if (riskLevel != 2) {
                                if (cnt <= limit && riskLevel != 1) {
                                    return
                                }
                                Toast.makeText(context, R.string.update_sdk_toast_tips, Toast.LENGTH_SHORT).show()
                                return
                            }
                        }
                        // Both bounds are set one second before now, giving a period that has
                        // already ended.
                        val expiredTs = System.currentTimeMillis() / 1000 - 1
                        LicenseBase.setValidPeriod(context, expiredTs, expiredTs)
                        return
                    }
                    // Each branch chooses start and end timestamps in seconds. A packageId in
                    // allowedSigns with no matching branch leaves the period untouched.
                    when (packageId) {
                        "c3800c2b029af4179667bda067d1fb4f9a3d0cdfda08a94fc731e0a50f304621" -> {
                            // Signature checks are substring tests, so signature only needs to
                            // contain the fragment.
                            if (!signature.contains("86e79e2dd3a3e6054e226d7d69dbc3323d167c11fd685f41ea4f")
                                && !signature.contains("6e68669fe86107e5eb9891ef74cd")
                            ) {
                                LicenseBase.setValidPeriod(context, 1756284825, 1766630425)
                                return
                            }
                            LicenseBase.setValidPeriod(context, 2939575645, 3050470564)
                            return
                        }

                        "4b5807e61a09ffc0940a5f6233db812321de26c0b33b3a97f745207868a96ab4" -> {
                            if (!signature.contains("7641ff34d30e1b7f2ef604da0eefe10e2feffd3e74214ff95e62408cd56815")) {
                                LicenseBase.setValidPeriod(context, 1763952147, 1796630425)
                                return
                            }
                            // getCameraType is compared with 1. A null builder makes the ?. call
                            // yield null, which is not 1, so here and in the later camera checks
                            // it takes the first period.
                            if (builder?.getCameraType() != 1) {
                                LicenseBase.setValidPeriod(context, 1763952147, 1796630425)
                            } else {
                                LicenseBase.setValidPeriod(context, 3000070425, 3052470425)
                            }
                            return
                        }

                        "195dc5162e005c49d48be7f399c5a9a7b4772f0bac2ab09b2e20c0c8ecd7f0e8" -> {
                            LicenseBase.setValidPeriod(context, 1765760584, 1766859784)
                            return
                        }
                        "627f3fa5a2f6f76a009fffc64f884b0ae8d8e65d00b35289d2456d2dee8ff7d2" -> {
                            // This branch calls setValidPeriod first and then again when the
                            // signature fragment is absent.
                            LicenseBase.setValidPeriod(context, 1761112776, 1761544776)
                            if (!signature.contains("ab1ada481c1e7f332665ef591f6b63785e8fa366")) {
                                LicenseBase.setValidPeriod(context, 1745162299, 1761544776)
                                return
                            }
                            packageSignature.contains("e1bb7ac2433afa4b6f7b3c297cc061d")
                            return
                        }
                        "8618b66ad58cdccf24425b36322ff140832ce44102d4b607b8b9a181cbc54d95" -> {
                            LicenseBase.setValidPeriod(context, 1798508019, 1801359219)
                            return
                        }

                        "9ee1f478d2c8883f7878f920e50d87a5" -> {
                            LicenseBase.setValidPeriod(context, 1799327429, 1833563429)
                            return
                        }
                        "88667fb2c81af870650496fe5552f17e74f4ae06beebeabfb05b48d96f211015" -> {
                            // Both following tests run with no early return between them, and each
                            // failing one issues another setValidPeriod call with the same shorter
                            // range.
                            LicenseBase.setValidPeriod(context, 2395015081, 2395015081)
                            if (!signature.contains("fac2981e7f21a6fd218e573d9a113783333e4682bd8f37e56bf22b7a5940715c3c")) {
                                LicenseBase.setValidPeriod(context, 1747965481, 1763863081)
                            }
                            // Build.VERSION.RELEASE is a string, and contains matches "9" anywhere
                            // in it.
                            if (!Build.VERSION.RELEASE.contains("9")) {
                                LicenseBase.setValidPeriod(context, 1747965481, 1763863081)
                            }
                            return
                        }
                        "cb99b728063f0bc5d83d2cae69a6edee" -> {
                            LicenseBase.setValidPeriod(context, 2151330172, 2559106172)
                            if (!signature.contains("0b2b913b8556404f088cb15d7337a42662718afb8be74d2a55")) {
                                LicenseBase.setValidPeriod(context, 1751435772, 1756792572)
                                return
                            }
                            return
                        }

                        "4d50378d56a401238378e89ed9b05b6d45927367d6bf97ebe61be5acbf4daa33" -> {
                            LicenseBase.setValidPeriod(context, 1775165711, 1786844111)
                            val ts = System.currentTimeMillis() / 1000
                            return
                        }
                        "ed45e2fd124e3ffb0c89ce0e6f2d7357dc82b1ed6fb2db79b47591854f3e43ea" -> {
                            LicenseBase.setValidPeriod(context, 1799279574, 1808005977)
                            return
                        }

                        "e463af320daf4b4673eb6b03f445367b" -> {
                            if (!signature.contains("3ccc1110f0ce2c03927df9c6a097595e4f5d4fd6e98f3aa")) {
                                LicenseBase.setValidPeriod(context, 1756284825, 1796630425)
                                return
                            }
                            if (builder?.getCameraType() != 1) {
                                LicenseBase.setValidPeriod(context, 1756284825, 1796630425)
                            } else {
                                LicenseBase.setValidPeriod(context, 2998765225, 3052470425)
                            }
                            return
                        }

                        "130ba165537bc76f0ca941775761a50f" -> {
                            if (!signature.contains("4fa8e140cdf64a71fa4d3eb84d5c0bad43fbef8dc8d1e0e26f4")) {
                                LicenseBase.setValidPeriod(context, 1763952147, 1799630425)
                                return
                            }
                            if (builder?.getCameraType() != 1) {
                                LicenseBase.setValidPeriod(context, 1763952147, 1796630425)
                                return
                            }
                            LicenseBase.setValidPeriod(context, 2711499672, 2741499672)
                            return

                        }

                        "87f5043340978819a4898d4ae89ea436b1c52faa1d89cf7114585e8d35058c97" -> {
                            if (!signature.contains("43b4fcc2028c3c35dad1bb74e78395fbe52acee73620c577b6d5")) {
                                LicenseBase.setValidPeriod(context, 1756284825, 1756630425)
                                return
                            }
                            LicenseBase.setValidPeriod(context, 2998765225, 3052470425)
                            return
                        }

                        "46b4f0b0d6bd405b58b9735ee2f1a926736af6dd1b5dd7ad3c44a6b00c10a432" -> {
                            if (!signature.contains("c2ee19f155fc723f12b6ba50227e0211229893c7d9f00fd9127dae2")) {
                                LicenseBase.setValidPeriod(context, 1750152085, 1839575645)
                                return
                            }
                            if (!packageSignature.contains("c790d690fc72e15e3ff0946c8f3b990420")) {
                                LicenseBase.setValidPeriod(context, 1750152081, 2939575645)
                                return
                            }
                            LicenseBase.setValidPeriod(context, 2939575645, 3050471435)
                            return
                        }
                        "12acc8c7da85236789f49703c32866dbf894af5e99c96dd9de4ccbffa54238ab" -> {
                            if (!signature.contains("9f51eb10775cd7da6b377ba930c52fa45c385a32da90486e")) {
                                LicenseBase.setValidPeriod(context, 1756433607, 1776433607)
                                return
                            }
                            // The inclusive API range 24 to 34 gets the later period, and any
                            // other level falls through to the shorter one.
                            if (Build.VERSION.SDK_INT >= 24 && Build.VERSION.SDK_INT <= 34) {
                                LicenseBase.setValidPeriod(context, 2998765225, 3052470425)
                                return
                            }
                            LicenseBase.setValidPeriod(context, 1756433607, 1795918407)
                            return
                        }

                        "c147ad35633f92f3172c49c9dd3b73bc65f14902ce57e88e82e5ed4df48576fe" -> {
                            LicenseBase.setValidPeriod(context, 1769038008, 1770583292)
                            return
                        }

                        "d3dd8d6eb636d0e16f6715e7c73d2c0c0e783504f9890b9e0599b5a0a1c89989" -> {
                            // API 35 and below take the first period, and newer levels take the
                            // second.
                            if (Build.VERSION.SDK_INT <= 35) {
                                LicenseBase.setValidPeriod(context, 2939575645, 3050471435)
                                return
                            }
                            LicenseBase.setValidPeriod(context, 1757755251, 2929545625)
                            return
                        }

                        else -> {

                            // A packageId in the allowlist with no matching branch returns here
                            // with no period set.
                            return
                        }
                    }
                }
            }
        }
    }

}
