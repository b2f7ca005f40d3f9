/*
 * Converts face features between three forms: the comma-separated string, float arrays for
 * storage, and JSON lists of FaceSearchFeature. parseFeature and formatFeature mirror each other,
 * so a formatted array parses back to the same float values.
 */
package app.facedb;

import com.ai.face.faceSearch.search.FaceSearchFeature;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The feature string is the embedding's floats separated by commas.
 */
public final class FeatureConverter {

    private FeatureConverter() {
    }

    /**
     * Null for a null string, an empty array for a blank one; a malformed value throws
     * NumberFormatException.
     */
    public static float[] parseFeature(String feature) {
        if (feature == null) return null;
        if (feature.trim().isEmpty()) return new float[0];
        // split drops trailing empty pieces, so "1,2," gives two values, while ",1" keeps an empty
        // first piece and throws when parsed.
        String[] parts = feature.split(",");
        float[] values = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Trimming each piece lets "0.5, 1" parse as 0.5 and 1.0.
            values[i] = Float.parseFloat(parts[i].trim());
        }
        return values;
    }

    public static String formatFeature(float[] embedding) {
        if (embedding == null) return null;
        StringBuilder out = new StringBuilder();
        // An empty array yields an empty string, which parseFeature turns back into an empty
        // array.
        for (int i = 0; i < embedding.length; i++) {
            if (i > 0) out.append(',');
            out.append(embedding[i]);
        }
        return out.toString();
    }

    /**
     * Reads a JSON array of objects with faceID, faceFeature, tag, group and updateTime.
     */
    public static List<FaceSearchFeature> parseSearchEmbeddings(String json) {
        List<FaceSearchFeature> features = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                FaceSearchFeature feature = new FaceSearchFeature();
                // Missing keys leave the string fields null and updateTime 0; every element is
                // still added.
                feature.setFaceID(item.optString("faceID", null));
                feature.setFaceFeature(item.optString("faceFeature", null));
                feature.setTag(item.optString("tag", null));
                feature.setGroup(item.optString("group", null));
                feature.setUpdateTime(item.optLong("updateTime", 0));
                features.add(feature);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Not a JSON array of face features", e);
        }
        return features;
    }
}
