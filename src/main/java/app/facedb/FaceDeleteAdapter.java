/*
 * Reusable DELETE statement that removes the one match_many_log row whose faceID is bound at
 * position 1.
 */
package app.facedb;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

public final class FaceDeleteAdapter extends SharedSQLiteStatement {

    public FaceDeleteAdapter(RoomDatabase database) {
        super(database);
    }

    @Override
    public String createQuery() {
        return "DELETE FROM match_many_log WHERE faceID = ?";
    }
}
