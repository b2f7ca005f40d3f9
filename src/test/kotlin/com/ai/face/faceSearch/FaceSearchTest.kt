/*
 * Runs the face search engine end to end on drawn faces. Tests store features cropped from drawn
 * faces, start a search through SearchProcessBuilder with a resumed lifecycle owner, and feed
 * frames while the main looper idles. Rec collects tips, most-similar reports, match lists and
 * detected rectangles for assertions. Before each test, the library singletons are cleared by
 * reflection so no search state or database carries over. Tests cover 1:N and M:N search, camera
 * and IR frames, detector start and stop, and search by feature.
 */
package com.ai.face.faceSearch

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import app.facesearch.BaseFaceDetector
import app.facesearch.SearchConfig
import com.ai.face.CameraFrames
import com.ai.face.DrawnFaces
import com.ai.face.DrawnFaces.faceA
import com.ai.face.DrawnFaces.faceB
import com.ai.face.DrawnFaces.feed
import com.ai.face.DrawnFaces.frame
import com.ai.face.core.db.DatabaseManger
import com.ai.face.core.engine.FaceAISDKEngine
import com.ai.face.faceSearch.search.FaceSearchEngine
import com.ai.face.faceSearch.search.FaceSearchFeatureManger
import com.ai.face.faceSearch.search.SearchProcessBuilder
import com.ai.face.faceSearch.search.SearchProcessBuilder.SearchType
import com.ai.face.faceSearch.search.SearchProcessCallBack
import com.ai.face.faceSearch.utils.FaceSearchResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FaceSearchTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * The getter re-reads the singleton on each use because reset clears it before every test.
     */
    private val engine get() = FaceSearchEngine.getInstance()
    /** The app's screen, resumed. */
    private val owner: LifecycleOwner = object : LifecycleOwner {
        // createUnsafe skips the main-thread check on the registry; the state is set to RESUMED
        // right away.
        override val lifecycle = LifecycleRegistry.createUnsafe(this).apply { currentState = Lifecycle.State.RESUMED }
    }
    /** Close to A (taller eyes): about 0.93 against A. */
    private val nearA = DrawnFaces.Face(60, 100, eyeHeight = 60)
    /** Matches neither A nor B. */
    private fun faceC(left: Int = 60) =
        DrawnFaces.Face(left, 100, eyeY = 0.45f, eyeGap = 130, eyeHeight = 90, mouthWidth = 300, mouthHeight = 60)

    /**
     * Appends every callback to a list so tests can check both the order and the count of events.
     */
    class Rec : SearchProcessCallBack() {
        val tips = ArrayList<Int>()
        val similar = ArrayList<Pair<String, Float>>()
        val matched = ArrayList<List<Pair<String, Float>>>()
        val detected = ArrayList<List<Rect>>()
        override fun onProcessTips(i: Int) { tips += i }
        override fun onMostSimilar(faceID: String, score: Float, bitmap: Bitmap) { similar += faceID to score }
        override fun onFaceMatched(matchedResults: List<FaceSearchResult>, searchBitmap: Bitmap) {
            matched += matchedResults.map { it.faceName to it.faceScore }
        }
        // Each Rect is copied, so a later change to the reported object cannot alter what was
        // recorded.
        override fun onFaceDetected(result: List<FaceSearchResult>) { detected += result.map { Rect(it.rect) } }
    }

    /** The library's singletons outlive a test's Application: start each test on a fresh one. */
    @Before
    fun reset() {
        for (c in listOf(FaceSearchEngine::class.java, DatabaseManger::class.java,
                FaceSearchFeatureManger::class.java, SearchConfig::class.java))
            // For each listed class, the static field "instance" is nulled. The database manager
            // is closed first, and the safe cast skips the close for the other classes.
            c.getDeclaredField("instance").apply { isAccessible = true }.run { (get(null) as? DatabaseManger)?.close(); set(null, null) }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls every 10 ms for up to 5 s, idling the main looper each time so posted callbacks run.
     * The final assertion fails the test if the condition never holds.
     */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond() && System.currentTimeMillis() < end) { idle(); Thread.sleep(10) }
        assertTrue(cond())
    }

    /**
     * The feature comes from the face rectangle alone, cut out of a full drawn frame.
     */
    private fun feature(f: DrawnFaces.Face) = FaceAISDKEngine.getInstance(ctx)
        .croppedBitmap2Feature(Bitmap.createBitmap(frame(f), f.left, f.top, f.width, f.height))

    /** Room refuses the main thread, so the rows go in from IO. */
    private fun store(vararg faces: Pair<String, DrawnFaces.Face>) = runBlocking(Dispatchers.IO) {
        for ((id, f) in faces) FaceSearchFeatureManger.getInstance(ctx).insertFaceFeature(id, feature(f), 1L, null, null)
    }

    /**
     * Waits for tip 1 before returning, so frames sent afterwards reach a ready search. A started
     * search first tips 0 and then 1.
     */
    private fun start(type: SearchType = SearchType.N_SEARCH_1, b: SearchProcessBuilder.Builder.() -> Unit = {}): Rec {
        val rec = Rec()
        engine.initSearchParams(SearchProcessBuilder.Builder(ctx, owner, rec).setSearchType(type).apply(b).create())
        waitFor { 1 in rec.tips }
        return rec
    }

    private fun searchA() = engine.runSearchWithBitmap(frame(faceA()))

    @Test
    fun oneToNNamesTheBestStoredFaceAfterHalfASecondThenPauses() {
        // Three faces are stored, with A2 (nearA) ahead of A, so the best match has to win on
        // score and not on insertion order.
        store("A2" to nearA, "A" to faceA(), "B" to faceB())
        val rec = start { setCallBackAllMatch(true) }
        assertEquals(listOf(0, 1), rec.tips)
        // 350 ms of frames is too short for any most-similar report.
        feed(350) { searchA() }
        assertTrue(rec.similar.isEmpty())
        feed(2000) { searchA() }
        // One report (the 2000 ms interval outlasts a second window), the best of A2 and A,
        // and all matches by score.
        assertEquals("A", rec.similar.single().first)
        // A stored feature of the identical drawing scores 1.
        assertEquals(1f, rec.similar[0].second, 1e-4f)
        assertEquals(listOf("A", "A2"), rec.matched.single().map { it.first })
        // A2 scores between 0.88 and 0.99 and follows A in the match list.
        assertTrue(rec.matched[0][1].second in 0.88f..0.99f)
        // The rectangle is the drawn face: left 60, top 100, plus 360 wide and 440 high.
        assertTrue(rec.detected.size > 10 && rec.detected.all { it.single() == Rect(60, 100, 420, 540) })
        assertTrue(SearchConfig.instance.mmkv.getLong("00OOO0O0o", 0) > 0) // the usage gate ran
    }

    @Test
    fun oneToNTipsForEmptyLibraryUnknownAndSmallFacesAndThresholdBounds() {
        var rec = start()
        // With an empty library the third tip is -1. Frames sent afterwards add no tips and no
        // detections.
        assertEquals(listOf(0, 1, -1), rec.tips)
        feed(200) { searchA() }
        assertEquals(listOf(0, 1, -1), rec.tips)
        assertTrue(rec.detected.isEmpty())
        engine.stopSearchProcess()

        store("A" to faceA(), "B" to faceB())
        rec = start()
        // Face C, which resembles no stored face, gives tip -2 and no report.
        feed(300) { engine.runSearchWithBitmap(frame(faceC())) }
        assertTrue(-2 in rec.tips)
        assertTrue(rec.similar.isEmpty())
        engine.stopSearchProcess()

        rec = start()
        // A 120x150 face gives tip 6.
        engine.runSearchWithBitmap(frame(DrawnFaces.Face(60, 100, 120, 150, eyeHeight = 14, eyeGap = 30, mouthWidth = 40)))
        assertTrue(6 in rec.tips)
        engine.stopSearchProcess()

        // Thresholds of 0.85 and 0.95 are accepted, but 0.84 and 0.96 give tip 5, so both bounds
        // are inclusive.
        for (t in listOf(0.84f, 0.85f, 0.95f, 0.96f)) {
            rec = start { setThreshold(t) }
            searchA()
            assertEquals(t !in 0.85f..0.95f, 5 in rec.tips)
            engine.stopSearchProcess()
        }
    }

    @Test
    fun mToNNamesEveryFaceOfOneFrame() {
        store("A" to faceA(), "B" to faceB())
        val rec = start(SearchType.M_SEARCH_N)
        // An 840-wide frame holds A at x 20 and B at x 440, and both should come back in one
        // result.
        engine.runSearchWithBitmap(frame(faceA(20), faceB(440), width = 840))
        waitFor { rec.matched.size == 1 }
        assertEquals(listOf(Rect(20, 100, 380, 540), Rect(440, 100, 800, 540)), rec.detected.single())
        assertEquals(listOf("A", "B"), rec.matched[0].map { it.first })
        assertTrue(rec.matched[0].all { it.second > 0.99f })
        assertTrue(SearchConfig.instance.mmkv.getLong("00OOO0O0o", 0) > 0)

        engine.runSearchWithBitmap(frame(faceA(20), faceC(440), width = 840))
        waitFor { rec.matched.size == 2 }
        // The unmatched face C keeps its slot with an empty name, in the same left-to-right order
        // as the detected rectangles.
        assertEquals(listOf("A", ""), rec.matched[1].map { it.first })
    }

    /** Native graphics: the legacy bitmap cannot take the converted camera bytes. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    fun cameraFramesAreSearched() {
        store("A" to faceA())
        val rec = start()
        // One proxy serves every frame; its rotation and the passed rotation are both 0.
        val proxy = CameraFrames.imageProxy(frame(faceA()), 0)
        feed(300) { engine.runSearchWithImageProxy(proxy, 0) }
        assertEquals(Rect(60, 100, 420, 540), rec.detected.first().single())
    }

    @Test
    fun irFrameWithoutAFaceHoldsTheReport() {
        store("A" to faceA())
        val rec = start()
        // The first argument, the IR frame, is blank, so the search only tips 8 and sends no
        // report. Once both frames hold face A, one report follows.
        feed(900) { engine.runSearchWithIR(frame(), frame(faceA())) }
        assertTrue(8 in rec.tips)
        assertTrue(rec.similar.isEmpty())
        feed(900) { engine.runSearchWithIR(frame(faceA()), frame(faceA())) }
        assertEquals("A", rec.similar.single().first)
    }

    @Test
    fun framesWithoutADetectorAreDroppedWithTipZeroWhileABuilderIsSet() {
        store("A" to faceA())
        // Holds the detector's construction (on Dispatchers.Default) until the gate opens.
        fun slow(gate: CountDownLatch) = object : ContextWrapper(ctx) {
            override fun getApplicationContext(): Context {
                if (Looper.myLooper() != Looper.getMainLooper()) gate.await(5, TimeUnit.SECONDS)
                return ctx
            }
        }
        val gate = CountDownLatch(1)
        val rec = Rec()
        engine.initSearchParams(SearchProcessBuilder.Builder(slow(gate), owner, rec).create())
        // Sends one plain frame and one IR frame, then runs the main looper.
        val runAll = { searchA(); engine.runSearchWithIR(frame(faceA()), frame(faceA())); idle() }
        runAll()
        // While the detector is still being built, both frames are dropped with tip 0 each.
        assertEquals(listOf(0, 0), rec.tips)
        gate.countDown()
        waitFor { 1 in rec.tips }
        // The detector is read through the private faceSearchProcess field.
        val field = FaceSearchEngine::class.java.getDeclaredField("faceSearchProcess").apply { isAccessible = true }
        val detector = field.get(engine) as BaseFaceDetector

        engine.stopSearchProcess()
        assertTrue(detector.busy)
        runAll()
        // After the stop, neither frame yields a detection, and the tip list ends at 1.
        assertEquals(listOf(0, 0, 0, 1), rec.tips)
        assertTrue(rec.detected.isEmpty())

        // A stop before the detector is built keeps that detector out.
        val late = CountDownLatch(1)
        // Here the stop comes while construction is still blocked by the latch.
        engine.initSearchParams(SearchProcessBuilder.Builder(slow(late), owner, Rec()).create())
        engine.stopSearchProcess()
        late.countDown()
        // 500 ms gives the released construction time to finish before the field is read.
        Thread.sleep(500)
        assertEquals(null, field.get(engine))
    }

    @Test
    fun searchByFeatureGivesTheMostSimilarStoredFace() = runBlocking(Dispatchers.IO) {
        val searcher = engine.getFeatureSearcher(ctx)
        // An empty library gives no successful result.
        assertFalse(searcher.search(feature(faceA())).isSuccess)
        store("A2" to nearA, "A" to faceA(), "B" to faceB())
        val r = searcher.search(feature(faceA()))
        assertTrue(r.isSuccess)
        assertEquals("A", r.faceID)
        assertEquals(1f, r.similarity, 1e-4f)
        // A string that is not a feature gives a failed result rather than an exception.
        assertFalse(searcher.search("not a feature").isSuccess)
    }
}
