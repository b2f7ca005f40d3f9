/*
 * Passes the arguments to Kotlin's compareValues in reverse order, so a result with a larger face
 * score compares as smaller and lands earlier in a sort.
 */
package app.facesearch;

import com.ai.face.faceSearch.utils.FaceSearchResult;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * Sorts search results by face score, highest first.
 */
public final class ScoreComparator implements Comparator<FaceSearchResult> {
	@Override
	public final int compare(FaceSearchResult first, FaceSearchResult second) {
		return ComparisonsKt.compareValues(second.getFaceScore(), first.getFaceScore());
	}
}
