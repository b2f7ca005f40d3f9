/*
 * Writes a FaceLibEntry into match_many_log, replacing any row with the same faceID, and holds the
 * column binding that the update and delete adapters reuse. Strings go in as text or NULL and the
 * embedding as a byte blob.
 */
package app.facedb;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.nio.ByteBuffer;

public final class FaceInsertAdapter extends EntityInsertionAdapter<FaceLibEntry> {

    public FaceInsertAdapter(RoomDatabase database) {
        super(database);
    }

    @Override
    public String createQuery() {
        return "INSERT OR REPLACE INTO `match_many_log` (`faceID`,`tag`,`group`,`embedding`,`updateTime`) VALUES (?,?,?,?,?)";
    }

    @Override
    public void bind(SupportSQLiteStatement statement, FaceLibEntry entity) {
        bindEntry(statement, entity);
    }

    /** Binds the five columns in table order; the embedding is stored as big-endian floats. */
    static void bindEntry(SupportSQLiteStatement statement, FaceLibEntry entity) {
        bindText(statement, 1, entity.faceID);
        bindText(statement, 2, entity.tag);
        bindText(statement, 3, entity.group);
        if (entity.embedding == null) {
            statement.bindNull(4);
        } else {
            // Four bytes per float, so a 3-float embedding gives a 12-byte blob; an empty array
            // binds an empty blob, not NULL.
            ByteBuffer buffer = ByteBuffer.allocate(entity.embedding.length * 4);
            buffer.asFloatBuffer().put(entity.embedding);
            statement.bindBlob(4, buffer.array());
        }
        statement.bindLong(5, entity.updateTime);
    }

    static void bindText(SupportSQLiteStatement statement, int index, String value) {
        // Null strings become SQL NULL; the tag and group columns accept that, while faceID's
        // column is NOT NULL.
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value);
        }
    }
}
