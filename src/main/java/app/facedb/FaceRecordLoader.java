/*
 * Callable form of the face-record query. call runs the given RoomSQLiteQuery against the DAO's
 * database and maps each row to a FaceLibEntry, turning a non-null embedding blob into big-endian
 * floats and keeping null text columns as null. Only the cursor is closed after each call. The
 * query is released in finalize, so one loader can be called repeatedly while it is reachable, and
 * its query returns to the pool only when the loader is garbage-collected.
 */
package app.facedb;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class FaceRecordLoader implements Callable<ArrayList<FaceLibEntry>> {
  public final FaceDaoImpl faceDao;
  public final RoomSQLiteQuery query;

  public FaceRecordLoader(FaceDaoImpl faceDao, RoomSQLiteQuery roomSQLiteQuery) {
    this.faceDao = faceDao;
    this.query = roomSQLiteQuery;
  }

  @Override
  public final ArrayList<FaceLibEntry> call() {
    Cursor cursor = DBUtil.query(this.faceDao.database, this.query, false, null);
    try {
      int faceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "faceID");
      int tagIndex = CursorUtil.getColumnIndexOrThrow(cursor, "tag");
      int groupIndex = CursorUtil.getColumnIndexOrThrow(cursor, "group");
      int embeddingIndex = CursorUtil.getColumnIndexOrThrow(cursor, "embedding");
      int updateTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "updateTime");
      // Capacity is preset to the row count so the list does not grow while it fills.
      ArrayList<FaceLibEntry> entries = new ArrayList<>(cursor.getCount());
      while (cursor.moveToNext()) {
        String faceID = cursor.isNull(faceIdIndex) ? null : cursor.getString(faceIdIndex);
        String tag = cursor.isNull(tagIndex) ? null : cursor.getString(tagIndex);
        String group = cursor.isNull(groupIndex) ? null : cursor.getString(groupIndex);
        byte[] embedding = cursor.isNull(embeddingIndex) ? null : cursor.getBlob(embeddingIndex);
        float[] embeddingValues;
        if (embedding == null) {
          embeddingValues = null;
        } else {
          // Example: an 8-byte blob gives two floats.
          FloatBuffer buffer = ByteBuffer.wrap(embedding).asFloatBuffer();
          embeddingValues = new float[buffer.limit()];
          buffer.get(embeddingValues);
        }
        entries.add(new FaceLibEntry(faceID, embeddingValues, cursor.getLong(updateTimeIndex), tag, group));
      }
      return entries;
    } finally {
      cursor.close();
    }
  }

  @Override
  public final void finalize() {
    this.query.release();
  }
}
