/*
 * Checks the verification gate (FaceLicenseGate) and the search gate (SearchConfig) by writing
 * their stored counters and timestamps directly and then calling their enforcement entry points.
 * Every test starts from freshGates, which drops both singletons and resets their static policy
 * fields, so no test depends on another's store. A test pushes a count past the limit, moves the
 * first-use time back by days, or flags the device. It then reads the gate's decision from the
 * counter, the toast, the logs, the changed static fields and LicenseBase.isInValidPeriod. limit
 * is the per-window count that the tests expect to pass without a toast.
 */
package com.ai.face.gate

import android.content.pm.ApplicationInfo
import android.content.pm.Signature
import android.graphics.Bitmap
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import app.face.gate.FaceLicenseGate
import app.facesearch.SearchConfig
import com.ai.face.DrawnFaces
import com.ai.face.core.engine.FaceAISDKEngine
import com.ai.face.faceSearch.search.SearchProcessBuilder
import com.ai.face.faceSearch.search.SearchProcessCallBack
import com.ai.face.faceVerify.verify.FaceProcessBuilder
import com.ai.face.faceVerify.verify.FaceVerifyUtils
import com.ai.face.faceVerify.verify.ProcessCallBack
import com.ndk.face.FaceAIModelInterface
import deviceinfo.LicenseBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** The store keys are the gates' own, used as given. */
@RunWith(RobolectricTestRunner::class)
class LicenceGateTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Seconds, to match the timestamps the tests write into the store with day offsets of 24 *
     * 3600.
     */
    private val now get() = System.currentTimeMillis() / 1000
    /**
     * A debuggable build gives 200 and any other gives 10, so each limit-based assertion holds
     * under either build type.
     */
    private val limit get() = if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) 200 else 10

    @Before
    fun freshGates() {
        // The gates are process singletons; each test starts them anew on its own application.
        FaceLicenseGate.instance = null
        // These are the starting values that the tests later see changed, for example
        // windowMinutes going from 200 to 1 and riskLevel going from -7 to 1.
        FaceLicenseGate.storeSeed = "YOUR_STORE_SEED"
        FaceLicenseGate.windowMinutes = 200
        FaceLicenseGate.riskLevel = -7
        FaceLicenseGate.allowedSigns.clear()
        // SearchConfig's singleton field is cleared through reflection so that the next
        // getInstance builds a fresh store on this test's application.
        SearchConfig::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        SearchConfig.modelId = "I1O0i1I20260127"
        SearchConfig.intervalMinutes = 100
        SearchConfig.restrictionLevel = -7
    }

    /**
     * Builds verification parameters bound to the given feature and callback.
     */
    private fun builder(feature: String, callBack: ProcessCallBack) =
        FaceProcessBuilder.Builder(context).setFaceFeature(feature).setProcessCallBack(callBack).create()

    @Test
    fun verificationGateCountsWindowsThenEndsTheLicence() {
        // The feature comes from the face's own 360 x 440 rectangle at (60, 100), so later frames
        // of faceA would match it if verification were still allowed.
        val faceA = DrawnFaces.frame(DrawnFaces.faceA())
        val feature = FaceAISDKEngine.getInstance(context).croppedBitmap2Feature(Bitmap.createBitmap(faceA, 60, 100, 360, 440))
        val utils = FaceVerifyUtils()
        utils.setDetectorParams(builder(feature, object : ProcessCallBack() {}))
        utils.retryVerify()
        // The first retryVerify opens one usage window and counts it once, with no toast.
        val store = FaceLicenseGate.instance!!.mmkv
        assertEquals("once per window", 1, store.getInt("0OO0oOOo", 0))
        assertNull(ShadowToast.getLatestToast())
        // Zeroing the window start makes the next call open a new window, which raises the count
        // to 2.
        store.putLong("0OO0oOoO", 0)
        utils.retryVerify()
        assertEquals(2, store.getInt("0OO0oOOo", 0))

        // A count of limit + 4 in a freshly opened window is enough to end the licence.
        store.putInt("0OO0oOOo", limit + 4)
        store.putLong("0OO0oOoO", 0)
        utils.retryVerify()
        assertFalse(LicenseBase.isInValidPeriod(context))

        // Once the licence has ended, 1300 ms of faceA frames produce no match callback at all,
        // only an init error in the FaceAI log.
        val matches = ArrayList<Boolean>()
        utils.setDetectorParams(builder(feature, object : ProcessCallBack() {
            override fun onVerifyMatched(isMatched: Boolean, similarity: Float, score: Float, bitmap: Bitmap?) { matches.add(isMatched) }
        }))
        DrawnFaces.feed(1300) { utils.goVerifyWithBitmap(faceA) }
        assertEquals(emptyList<Boolean>(), matches)
        assertTrue(ShadowLog.getLogsForTag("FaceAI").any { it.msg.contains("VerifyProcess init error") })
    }

    @Test
    fun verificationGateTiersAndCounterBounds() {
        FaceLicenseGate.getInstance(context, false)
        val store = FaceLicenseGate.instance!!.mmkv
        // Zeroes the window start so that enforcePolicy opens a new window, then sets the window
        // count and puts the first-use time firstDaysAgo days back.
        fun window(count: Int, firstDaysAgo: Long) {
            store.putLong("0OO0oOoO", 0); store.putInt("0OO0oOOo", count)
            store.putLong("0OO0oOo0", now - firstDaysAgo * 24 * 3600)
            FaceLicenseGate.enforcePolicy(context, null)
        }
        // Exactly limit stays silent; limit + 3 shows the update toast but keeps the licence
        // valid.
        window(limit, 1)
        assertNull(ShadowToast.getLatestToast())
        window(limit + 3, 1)
        assertTrue(ShadowToast.showedToast(context.getString(com.ai.face.lib.R.string.update_sdk_toast_tips)))
        assertTrue(LicenseBase.isInValidPeriod(context))
        // At 121 days since first use, riskLevel rises to 1 and the licence stays valid. At 241
        // days, windowMinutes drops to 1 and the licence ends.
        window(0, 121)
        assertEquals(1, FaceLicenseGate.riskLevel)
        assertTrue(LicenseBase.isInValidPeriod(context))
        window(0, 241)
        assertEquals(1, FaceLicenseGate.windowMinutes)
        assertFalse(LicenseBase.isInValidPeriod(context))
    }

    private fun searchBuilder(): SearchProcessBuilder {
        val owner = object : LifecycleOwner {
            // createUnsafe skips the main-thread checks of LifecycleRegistry, and the state is set
            // to RESUMED before the search builder sees the owner.
            override val lifecycle = LifecycleRegistry.createUnsafe(this).apply { currentState = Lifecycle.State.RESUMED }
        }
        return SearchProcessBuilder.Builder(context, owner, object : SearchProcessCallBack() {}).create()
    }

    @Test
    fun searchGateCountsWindowsAndEndsTheLicencePastTheAllowance() {
        val builder = searchBuilder()
        SearchConfig.getInstance(context)
        // Two calls in the same window add only one to the count.
        SearchConfig.enforceUsageLimit(context, builder)
        SearchConfig.enforceUsageLimit(context, builder)
        val store = SearchConfig.instance.mmkv
        assertEquals(1, store.getInt("00OOO00oo", 0))
        // The allowance is 2000 on a debuggable build and 300 otherwise. Twice the allowance is
        // still tolerated, and twice the allowance plus 25 ends the licence.
        val allowance = if (limit == 200) 2000 else 300
        store.putInt("00OOO00oo", allowance * 2)
        store.putLong("00OOO0O0o", 0)
        SearchConfig.enforceUsageLimit(context, builder)
        assertTrue("within the randomised bound", LicenseBase.isInValidPeriod(context))
        store.putInt("00OOO00oo", allowance * 2 + 25)
        store.putLong("00OOO0O0o", 0)
        SearchConfig.enforceUsageLimit(context, builder)
        assertFalse(LicenseBase.isInValidPeriod(context))

        // The licence is made valid again until 100 seconds from now, so only the 264-day-old
        // first-use time can end it; that case also sets restrictionLevel to 2.
        LicenseBase.setValidPeriod(context, 0, now + 100)
        store.putInt("00OOO00oo", 0); store.putLong("00OOO0O0o", 0)
        store.putLong("00OOO0O0O", now - 264 * 24 * 3600)
        SearchConfig.enforceUsageLimit(context, builder)
        assertEquals(2, SearchConfig.restrictionLevel)
        assertFalse(LicenseBase.isInValidPeriod(context))
    }

    @Test
    fun modelCheckAndSdkInfoRunWithoutALicence() {
        // The model licence check rejects an arbitrary string, yet checkModelLoad still counts one
        // window and widens windowMinutes to 400.
        assertFalse(FaceAIModelInterface.checkLicense("any licence"))
        FaceVerifyUtils().checkModelLoad(context)
        assertEquals(1, FaceLicenseGate.instance!!.mmkv.getInt("0OO0oOOo", 0))
        assertEquals(400, FaceLicenseGate.windowMinutes)

        // The package signature is replaced with the two bytes 01 02, so the digest that printInfo
        // logs is known in advance.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signatures =
            arrayOf(Signature(byteArrayOf(1, 2)))
        FaceVerifyUtils().printInfo(context)
        val logs = ShadowLog.getLogsForTag("FaceAISDK").joinToString("\n") { it.msg }
        assertTrue(logs.contains(context.packageName))
        // SHA-1 of the bytes 01 02
        assertTrue(logs.contains("0ca623e2855f2c75c842ad302fe820e41b4d197d"))
        assertTrue(logs.contains(deviceinfo.DeviceUtils.getDeviceHash()))
    }

    @Test
    fun flaggedDeviceWidensTheWindows() {
        // An emulator fingerprint flags the device: both gates double their windows (600 and 200
        // minutes) and log a warning.
        ShadowBuild.setFingerprint("generic/sdk_phone/emulator:15")
        FaceLicenseGate.getInstance(context, false)
        SearchConfig.getInstance(context)
        assertEquals(600, FaceLicenseGate.windowMinutes)
        assertEquals(200, SearchConfig.intervalMinutes)
        assertTrue(ShadowLog.getLogsForTag("FaceAI").any { it.type == Log.WARN })
        val store = FaceLicenseGate.instance!!.mmkv
        // A window opened 300 minutes ago is still inside the 600 minute window, so enforcePolicy
        // leaves the count at 0.
        store.putLong("0OO0oOoO", now - 300 * 60)
        FaceLicenseGate.enforcePolicy(context, null)
        assertEquals("a 300 minute old window is still open", 0, store.getInt("0OO0oOOo", 0))
    }
}
