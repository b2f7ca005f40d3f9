package app.facedb;

import java.util.ArrayList;

/**
 * Access to the face library table match_many_log.
 */
public interface FaceDao {

    void deleteById(String faceID);

    ArrayList<FaceLibEntry> getAll();

    void deleteAll();
}
