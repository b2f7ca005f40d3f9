/*
 * Deletes the match_many_log row of a FaceLibEntry, matched on faceID, the table's primary key.
 */
package app.facedb;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class FaceEntityDeletionAdapter extends EntityDeletionOrUpdateAdapter<FaceLibEntry> {

    public FaceEntityDeletionAdapter(RoomDatabase database) {
        super(database);
    }

    @Override
    public String createQuery() {
        return "DELETE FROM `match_many_log` WHERE `faceID` = ?";
    }

    @Override
    public void bind(SupportSQLiteStatement statement, FaceLibEntry entity) {
        // Only faceID is bound, so the entry's other fields never affect which row is deleted.
        FaceInsertAdapter.bindText(statement, 1, entity.faceID);
    }
}
