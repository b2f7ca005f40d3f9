package app.facedb;

/**
 * One row of match_many_log: a face's id, its embedding and its labels.
 */
public final class FaceLibEntry {
    public final String faceID;
    public final float[] embedding;
    public final long updateTime;
    public final String tag;
    public final String group;

    public FaceLibEntry(String faceID, float[] embedding, long updateTime, String tag, String group) {
        this.faceID = faceID;
        this.embedding = embedding;
        this.updateTime = updateTime;
        this.tag = tag;
        this.group = group;
    }
}
