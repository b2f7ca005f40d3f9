/*
 * Rewrites all five columns of the match_many_log row that shares the entry's faceID.
 */
package app.facedb;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class FaceEntityUpdateAdapter extends EntityDeletionOrUpdateAdapter<FaceLibEntry> {

    public FaceEntityUpdateAdapter(RoomDatabase database) {
        super(database);
    }

    @Override
    public String createQuery() {
        return "UPDATE OR ABORT `match_many_log` SET `faceID` = ?,`tag` = ?,`group` = ?,`embedding` = ?,`updateTime` = ? WHERE `faceID` = ?";
    }

    @Override
    public void bind(SupportSQLiteStatement statement, FaceLibEntry entity) {
        // Positions 1 to 5 follow the SET column order, and the WHERE clause takes faceID again at
        // position 6, so the key itself stays unchanged.
        FaceInsertAdapter.bindEntry(statement, entity);
        FaceInsertAdapter.bindText(statement, 6, entity.faceID);
    }
}
