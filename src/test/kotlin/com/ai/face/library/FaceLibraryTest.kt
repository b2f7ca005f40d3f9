/*
 * Tests the face library: storing, querying and deleting features through FaceSearchFeatureManger,
 * the Room blob that holds each embedding, feature extraction by Image2FaceFeature, and image
 * deletion that also removes the matching rows. freshSingletons closes the database and drops the
 * manager, extractor and searcher singletons, so each test opens its own database on its own
 * Application. io runs test bodies on Dispatchers.IO. waitFor polls the stored ids where the tests
 * expect a write to land later, as after batch inserts, deletes and clears.
 */
package com.ai.face.library

import android.graphics.Bitmap
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import app.facedb.FaceDaoImpl
import app.facedb.FaceRecordLoader
import app.facedb.FeatureConverter
import com.ai.face.DrawnFaces
import com.ai.face.DrawnFaces.faceA
import com.ai.face.DrawnFaces.faceB
import com.ai.face.DrawnFaces.frame
import com.ai.face.core.db.DatabaseManger
import com.ai.face.core.engine.FaceAISDKEngine
import com.ai.face.faceSearch.search.FaceSearchEngine
import com.ai.face.faceSearch.search.FaceSearchFeature
import com.ai.face.faceSearch.search.FaceSearchFeatureManger
import com.ai.face.faceSearch.search.Image2FaceFeature
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class FaceLibraryTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * A getter, so after freshSingletons each access gets the manager for the current context.
     */
    private val lib get() = FaceSearchFeatureManger.getInstance(ctx)

    /** The singletons outlive a test's Application: drop them so each test opens a fresh database. */
    @Before
    fun freshSingletons() {
        FaceSearchFeatureManger.instance = null
        Image2FaceFeature.instance = null
        // The open Room database is closed before its reference is cleared, so the next
        // getInstance opens a new one.
        DatabaseManger::class.java.getDeclaredField("instance").run {
            isAccessible = true; (get(null) as RoomDatabase?)?.close(); set(null, null)
        }
        // searchInstance is an instance field, so it is cleared on the engine that
        // FaceSearchEngine.getInstance returns.
        FaceSearchEngine::class.java.getDeclaredField("searchInstance").run {
            isAccessible = true; set(FaceSearchEngine.getInstance(), null)
        }
    }

    /** Room refuses the main (test) thread. */
    private fun io(block: suspend CoroutineScope.() -> Unit) { runBlocking(Dispatchers.IO, block) }

    /**
     * Polls every 20 ms and fails with "timed out" if the condition is still false after 3
     * seconds.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 3000
        while (!done()) { assertTrue("timed out", System.currentTimeMillis() < end); Thread.sleep(20) }
    }

    /**
     * Rows with a null faceID are left out, and the ids are sorted so that insertion order does
     * not matter.
     */
    private fun ids() = lib.queryAllFaceFaceFeature().mapNotNull { it.faceID }.sorted()

    /**
     * The face's own rectangle is cut from its frame, matching the crop that extraction from a
     * full frame produces.
     */
    private fun featureOf(f: DrawnFaces.Face) = FaceAISDKEngine.getInstance(ctx)
        .croppedBitmap2Feature(Bitmap.createBitmap(frame(f), f.left, f.top, f.width, f.height))

    private fun FaceSearchFeature.row() = listOf(faceFeature, tag, group, updateTime)

    @Test
    fun libraryStoresQueriesAndDeletesFaces() = io {
        val fa = featureOf(faceA())
        val fb = featureOf(faceB())
        // The Int updateTime 5 comes back as the Long 5.
        lib.insertFaceFeature("a", fa, 5, "t", "g")
        assertEquals(listOf(fa, "t", "g", 5L), lib.queryFaceFeatureByID("a")!!.row())
        assertNull(lib.queryFaceFeatureByID("nobody"))
        val json = """[{"faceID":"b","faceFeature":"$fb","tag":"x","group":"y","updateTime":7},
            {"faceID":"c","faceFeature":"$fa","tag":"x","group":"y","updateTime":8}]"""
        // Both batch forms return the number of rows accepted; the rows themselves are awaited
        // afterwards with waitFor.
        assertEquals(2, lib.insertFeatures(json))
        val d = FaceSearchFeature().apply { faceID = "d"; faceFeature = fb; tag = "u"; group = "v"; updateTime = 9 }
        assertEquals(1, lib.insertFeatures(listOf(d)))
        waitFor { ids() == listOf("a", "b", "c", "d") }
        assertEquals(listOf(fb, "x", "y", 7L), lib.queryFaceFeatureByID("b")!!.row())
        assertEquals(listOf(fb, "u", "v", 9L), lib.queryAllFaceFaceFeature().single { it.faceID == "d" }.row())
        lib.deleteFaceFaceFeature("a")
        waitFor { ids() == listOf("b", "c", "d") }
        lib.clearAllFaceFaceFeature()
        waitFor { ids().isEmpty() }
    }

    @Test
    fun batchInsertSkipsEmptyEntriesAndFillsDefaults() = io {
        val f = featureOf(faceA())
        fun bean(id: String?, feature: String?) = FaceSearchFeature().apply { faceID = id; faceFeature = feature }
        val before = System.currentTimeMillis()
        // Of five entries, only bean("k", f) is accepted: the null entry, the empty feature, the
        // null feature and the null id are all skipped.
        assertEquals(1, lib.insertFeatures(listOf(null, bean("e", ""), bean("n", null), bean(null, f), bean("k", f))))
        // An updateTime of -1 is replaced by the current time, and a missing tag and group both
        // become "default".
        assertEquals(1, lib.insertFeatures("""[{"faceID":"j","faceFeature":"$f","updateTime":-1}]"""))
        waitFor { ids() == listOf("j", "k") }
        for (row in lib.queryAllFaceFaceFeature()) {
            assertEquals(listOf(f, "default", "default"), row.row().take(3))
            assertTrue(row.updateTime >= before)
        }
    }

    @Test
    fun embeddingBlobRoundTripsExactlyThroughEveryReader() = io {
        // The extreme values check that storage keeps exact float bits, which is why the later
        // comparisons use a delta of 0.
        val values = floatArrayOf(0.1f, -2.5f, Float.MAX_VALUE, Float.MIN_VALUE, 0f)
        val feature = FeatureConverter.formatFeature(values)
        lib.insertFaceFeature("r", feature, 3, null, null)
        val dao = DatabaseManger.getInstance(ctx).verifyLogDao as FaceDaoImpl
        dao.database.query("select embedding from match_many_log", null).use {
            it.moveToFirst() // four big-endian bytes per value
            // Five floats at four bytes each make the 20-byte blob; ByteBuffer's default order is
            // big-endian.
            assertArrayEquals(ByteBuffer.allocate(20).apply { asFloatBuffer().put(values) }.array(), it.getBlob(0))
        }
        // The generated loader, the DAO's getAll and the manager's string query all rebuild the
        // same values from the one blob.
        val query = RoomSQLiteQuery.acquire("select * from match_many_log", 0)
        assertArrayEquals(values, FaceRecordLoader(dao, query).call().single().embedding, 0f)
        assertArrayEquals(values, dao.getAll().single().embedding, 0f)
        assertEquals(feature, lib.queryFaceFeatureByID("r")!!.faceFeature)
    }

    @Test
    fun featureExtractionFromCropFrameOrNoFace() = io {
        val seen = ArrayList<String>()
        var crop: Bitmap? = null
        var feature = ""
        val cb = object : Image2FaceFeature.Callback {
            override fun onFailed(msg: String) { seen += "failed" }
            override fun onSuccess(bitmap: Bitmap, faceID: String, faceFeature: String) {
                seen += faceID; crop = bitmap; feature = faceFeature
            }
        }
        val extractor = Image2FaceFeature.getInstance(ctx)
        val a = faceA()
        // A 112 x 112 face crop is taken as given: the callback returns that same bitmap, and its
        // feature equals direct extraction from it.
        val face112 = Bitmap.createScaledBitmap(Bitmap.createBitmap(frame(a), a.left, a.top, a.width, a.height), 112, 112, true)
        extractor.getFaceFeatureByBitmap(face112, "s", cb)
        assertEquals(listOf("s"), seen)
        assertSame(face112, crop)
        assertEquals(FaceAISDKEngine.getInstance(ctx).croppedBitmap2Feature(face112), feature)

        // A full frame is cut down to the face's 360 x 440 rectangle, so its feature equals
        // featureOf(a).
        extractor.getFaceFeatureByBitmap(frame(a), "A", cb)
        assertEquals(listOf(360, 440), listOf(crop!!.width, crop!!.height))
        assertEquals(featureOf(a), feature)
        lib.insertFaceFeature("A", feature, 1, null, null)
        lib.insertFaceFeature("B", featureOf(faceB()), 1, null, null)
        assertEquals(feature, lib.queryFaceFeatureByID("A")!!.faceFeature)
        // Searching with A's own feature finds A with a similarity of 1 (within 1e-4), even with B
        // in the library.
        val found = FaceSearchEngine.getInstance().getFeatureSearcher(ctx).search(feature)
        assertEquals("A", found.faceID)
        assertEquals(1f, found.similarity, 1e-4f)

        // A frame with no face reaches onFailed, not onSuccess.
        extractor.getFaceFeatureByBitmap(frame(), "none", cb)
        assertEquals(listOf("s", "A", "failed"), seen)
    }

    @Test
    fun deletingFaceImagesRemovesTheirRows() = io {
        // Each image file is named by the faceID of a stored row, including u3 inside a
        // subdirectory.
        val dir = File(ctx.filesDir, "faces")
        File(dir, "sub").mkdirs()
        listOf("u1", "u2", "sub/u3").forEach { File(dir, it).writeText("jpg") }
        val f = featureOf(faceA())
        listOf("u1", "u2", "u3").forEach { lib.insertFaceFeature(it, f, 1, null, null) }
        val images = Image2FaceFeature.getInstance(ctx)
        // Deleting an image removes its file and the row named after it; a second delete of the
        // same path returns false.
        assertTrue(images.deleteFaceImage("$dir/u1"))
        assertFalse(File(dir, "u1").exists())
        waitFor { ids() == listOf("u2", "u3") }
        assertFalse(images.deleteFaceImage("$dir/u1"))
        // Clearing removes the whole directory, subdirectory included, and every row; it returns
        // false once the directory is gone.
        assertTrue(images.clearFaceImages(dir.path))
        assertFalse(dir.exists())
        waitFor { ids().isEmpty() }
        assertFalse(images.clearFaceImages(dir.path))
        Thread.sleep(200) // its library clear still runs on IO: let it end before the next test drops the database
    }
}
