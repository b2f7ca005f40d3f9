package app.facesearch;

import com.ai.face.faceSearch.utils.FaceSearchResult;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * Sorts search results by face score, highest first.
 */
public final class ScoreComparator implements Comparator {
	@Override
	public final int compare(Object o1, Object o2) {
		FaceSearchResult first = (FaceSearchResult) o1;
		// Arguments are swapped so higher scores come first; compareValues ranks null lowest, so
		// null scores sort last.
		return ComparisonsKt.compareValues(((FaceSearchResult) o2).getFaceScore(), first.getFaceScore());
	}
}
