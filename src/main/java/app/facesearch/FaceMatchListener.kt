/*
 * Handles the detection pipeline's callbacks for one frame, reading and writing the search state
 * held on FaceSearchDetector. onFaceDetected publishes the face box and size tips. onFaceFrame
 * checks brightness and NIR liveness, validates the threshold, embeds the face and scans every
 * library entry for the best score. A match is reported only after matching frames span more than
 * 500 ms, and later frames are then skipped until searchIntervalTime has passed. Each return path
 * of onFaceFrame clears busy so the next frame is accepted.
 */
package app.facesearch

import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Log
import app.face.convert.BitmapConverter
import app.face.detect.FaceDetectorListener
import com.ai.face.faceSearch.utils.FaceSearchResult
import com.google.mlkit.vision.face.Face

class FaceMatchListener(
    private val detector: FaceSearchDetector,
    private val minFaceSize: Int,
    private val nirFrame: Bitmap?,
    private val rgbBitmap: Bitmap
) : FaceDetectorListener {
    override fun onFaceFrame(face: Face?, faceBitmap: Bitmap?) {
        if (face == null || faceBitmap == null) {
            detector.busy = false
            return
        }

        // Cool-down after a report: nextSearchTime is set below once a match has been delivered.
        if (System.currentTimeMillis() < detector.nextSearchTime) {
            detector.busy = false
            return
        }

        // Tip 10 is sent at most once every 500 ms.
        if (System.currentTimeMillis() - detector.lastTipTime > 500L) {
            detector.searchBuilder.callBack.onProcessTips(10)
            detector.lastTipTime = System.currentTimeMillis()
        }

        // brightnessPending stays true until NIR is not needed or NirLivenessListener finds a
        // face, and it is set true again whenever no face is seen; matching below goes on in this
        // call either way.
        if (detector.brightnessPending) {
            val brightness = BitmapConverter.getBrightness(
                faceBitmap,
                faceBitmap.width,
                faceBitmap.height
            )
            detector.searchBuilder.callBack.onFaceBrightness(brightness)
            // NIR liveness runs when configured or whenever a NIR frame was supplied; it looks for
            // the face in the NIR frame when there is one.
            val needNir: Boolean = detector.searchBuilder.needNirLiveness || nirFrame != null
            if (needNir) {
                detector.detectorPipeline.detect(false, nirFrame ?: rgbBitmap, NirLivenessListener(detector))
            } else {
                detector.brightnessPending = false
            }
        }

        val threshold = detector.searchBuilder.threshold
        // Only thresholds from 0.85 to 0.95 inclusive are searched; 0.8 yields tip 5 and no
        // search.
        if (!(0.85 <= threshold && threshold <= 0.95)) {
            detector.searchBuilder.callBack.onProcessTips(5)
            detector.busy = false
            return
        }
        detector.searchBuilder.callBack.onProcessTips(2)

        detector.currentEmbedding = detector.faceEngine.croppedBitmap2Embedding(faceBitmap)
        var bestFaceId = ""
        var bestMatchScore = 0f
        // Linear scan where a score must strictly exceed the threshold; with threshold 0.88,
        // entries scoring 0.90 and 0.93 leave the 0.93 entry as best, and on equal scores the
        // earlier entry is kept.
        for (entry in detector.faceLibrary) {
            val score: Float = detector.faceEngine.evaluateSimilarityByEmbedding(
                detector.currentEmbedding,
                entry.embedding
            )
            if (score > detector.searchBuilder.threshold) {
                if (score > bestMatchScore) {
                    bestFaceId = entry.faceID
                    bestMatchScore = score
                }
                if (detector.searchBuilder.isCallBackAllMatch) {
                    var found = false
                    // allMatches keeps one result per face ID; a higher score replaces the stored
                    // one and moves that result to the end of the list.
                    for (existing in detector.allMatches) {
                        if (existing.faceName == entry.faceID) {
                            if (score > existing.faceScore) {
                                detector.allMatches.remove(existing)
                                existing.faceScore = score
                                detector.allMatches.add(existing)
                            }
                            found = true
                            break
                        }
                    }
                    if (!found) {
                        detector.allMatches.add(
                            FaceSearchResult(Rect(), entry.faceID, score)
                        )
                    }
                }
            }
        }
        if (bestMatchScore > detector.searchBuilder.threshold) {
            detector.lastMatchTime = System.currentTimeMillis()
            // bestScore and matchedFaceId carry the highest score across frames until a report
            // resets them.
            if (bestMatchScore > detector.bestScore) {
                detector.bestScore = bestMatchScore
                detector.matchedFaceId = bestFaceId
            }
            // Stability window: with a first match at t=1000, a matching frame at 1400 does
            // nothing and one at 1600 reports.
            if (detector.stableStartTime == 0L) {
                detector.stableStartTime = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - detector.stableStartTime > 500) {
                detector.stableStartTime = 0
                detector.searchBuilder.callBack.onMostSimilar(
                    detector.matchedFaceId,
                    detector.bestScore,
                    detector.bitmap
                )
                detector.bestScore = 0f
                detector.matchedFaceId = ""
                if (detector.searchBuilder.isCallBackAllMatch) {
                    if (detector.allMatches.size > 1) {
                        detector.allMatches.sortWith(ScoreComparator())
                    }
                    detector.searchBuilder.callBack.onFaceMatched(
                        detector.allMatches,
                        detector.bitmap
                    )
                    detector.allMatches.clear()
                }
                SearchConfig.getInstance(
                    detector.searchBuilder.context
                )
                SearchConfig.enforceUsageLimit(
                    detector.searchBuilder.context,
                    detector.searchBuilder
                )
                detector.nextSearchTime =
                    System.currentTimeMillis() + detector.searchBuilder.searchIntervalTime
            }
        } else {
            // Because the condition is an OR, the timer is reset only once a second has passed
            // since the last match or the last tip, so one miss shortly after a match keeps the
            // stability window open.
            if (System.currentTimeMillis() - detector.lastMatchTime > 1000 || System.currentTimeMillis() - detector.lastTipTime > 1000) {
                detector.searchBuilder.callBack.onProcessTips(-2)
                detector.lastMatchTime = System.currentTimeMillis()
                detector.stableStartTime = 0
            }
        }

        detector.busy = false
    }

    override fun onFaceDetected(face: Face?, frame: Bitmap?) {
        // With no face, the brightness check is re-armed, stability is reset and an empty face
        // list is published.
        if (face == null) {
            detector.brightnessPending = true
            detector.stableStartTime = 0
            detector.searchBuilder.callBack.onProcessTips(3)
            detector.detectedFaces.clear()
            detector.searchBuilder.callBack.onFaceDetected(detector.detectedFaces)
            detector.busy = false
            return
        }
        detector.detectedFaces.clear()
        detector.detectedFaces.add(FaceSearchResult(face.boundingBox, "", 0f))
        detector.searchBuilder.callBack.onFaceDetected(detector.detectedFaces)
        val faceWidth: Int = face.boundingBox.width()

        // Faces narrower than 155 px get tip 6, sent at most once a second, and nothing more is
        // done for them here.
        if (faceWidth < 155) {
            if (System.currentTimeMillis() - detector.lastTipTime > 1000L) {
                detector.searchBuilder.callBack.onProcessTips(6)
                detector.lastTipTime = System.currentTimeMillis()
                return
            }
            return
        }

        // minFaceSize is the frame's shorter side, so in a 480x640 frame tip 9 fires when the face
        // is wider than 487 px.
        if (faceWidth > (minFaceSize + 7)) {
            if (System.currentTimeMillis() - detector.lastTipTime > 1000L) {
                detector.searchBuilder.callBack.onProcessTips(9)
                detector.lastTipTime = System.currentTimeMillis()
            }
        }
    }

    /**
     * Clears busy so a failed detection does not block later frames.
     */
    override fun onError(errMsg: String) {
        detector.busy = false
        Log.e("FaceAIDetector", errMsg)
    }
}
