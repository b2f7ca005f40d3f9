/*
 * Reusable DELETE with no arguments; running it empties match_many_log of every enrolled face.
 */
package app.facedb;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

public final class FaceDeleteAllAdapter extends SharedSQLiteStatement {

    public FaceDeleteAllAdapter(RoomDatabase database) {
        super(database);
    }

    @Override
    public String createQuery() {
        return "DELETE FROM match_many_log";
    }
}
