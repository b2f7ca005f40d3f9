/*
 * Provides Room-style data access for stored face records. Deletes run a pooled prepared statement
 * inside a transaction. getAll reads every row of match_many_log into FaceLibEntry objects and
 * unpacks each embedding blob into floats. Every method first asserts it is not inside a
 * suspending transaction, and releases its statement or query in a finally block, so pooled
 * objects go back even when the SQL fails.
 */
package app.facedb;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ai.face.core.db.DatabaseManger;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * 人脸数据访问实现类
 */
public final class FaceDaoImpl implements FaceDao {
	public final RoomDatabase database;
	public final FaceInsertAdapter insertAdapter;
	public final FaceDeleteAdapter deleteAdapter;
	public final FaceDeleteAllAdapter deleteAllAdapter;

	public FaceDaoImpl(DatabaseManger __db) {
		this.database = __db;
		this.insertAdapter = new FaceInsertAdapter(__db);
		new FaceEntityDeletionAdapter(__db);
		new FaceEntityUpdateAdapter(__db);
		this.deleteAdapter = new FaceDeleteAdapter(__db);
		this.deleteAllAdapter = new FaceDeleteAllAdapter(__db);
	}

	public final void deleteById(String faceID) {

		this.database.assertNotSuspendingTransaction();
		SupportSQLiteStatement statement = this.deleteAdapter.acquire();
		// A null id is bound as SQL NULL rather than rejected.
		if (faceID == null) {
			statement.bindNull(1);
		} else {
			statement.bindString(1, faceID);
		}

		// setTransactionSuccessful runs only after the delete returns, so a throwing update leaves
		// endTransaction to roll the work back.
		this.database.beginTransaction();
		try {
			statement.executeUpdateDelete();
			this.database.setTransactionSuccessful();
		} finally {
			this.database.endTransaction();
			// Returning the statement to its adapter after the transaction ends lets the next call
			// reuse it.
			this.deleteAdapter.release(statement);
		}

	}

	public final ArrayList<FaceLibEntry> getAll() {
		// The query has zero bound arguments, and the query object comes from a shared pool, so it
		// must be released.
		RoomSQLiteQuery query = RoomSQLiteQuery.acquire("select * from match_many_log", 0);
		this.database.assertNotSuspendingTransaction();
		Cursor cursor = DBUtil.query(this.database, query, false, null);

		ArrayList<FaceLibEntry> result;
		try {
			int faceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "faceID");
			int tagIndex = CursorUtil.getColumnIndexOrThrow(cursor, "tag");
			// A missing column throws here, before any row is read.
			int groupIndex = CursorUtil.getColumnIndexOrThrow(cursor, "group");
			int embeddingIndex = CursorUtil.getColumnIndexOrThrow(cursor, "embedding");
			int updateTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "updateTime");
			result = new ArrayList<>(cursor.getCount());

			while (cursor.moveToNext()) {
				String faceID;
				if (cursor.isNull(faceIdIndex)) {
					faceID = null;
				} else {
					faceID = cursor.getString(faceIdIndex);
				}

				String tag;
				if (cursor.isNull(tagIndex)) {
					tag = null;
				} else {
					tag = cursor.getString(tagIndex);
				}

				String group;
				if (cursor.isNull(groupIndex)) {
					group = null;
				} else {
					group = cursor.getString(groupIndex);
				}

				byte[] embedding;
				if (cursor.isNull(embeddingIndex)) {
					embedding = null;
				} else {
					embedding = cursor.getBlob(embeddingIndex);
				}

				float[] embeddingValues;
				if (embedding == null) {
					embeddingValues = null;
				} else {
					// ByteBuffer is big-endian by default, so a 512-byte blob becomes 128 floats,
					// and trailing bytes too few to fill a float are ignored.
					FloatBuffer buffer = ByteBuffer.wrap(embedding).asFloatBuffer();
					embeddingValues = new float[buffer.limit()];
					buffer.get(embeddingValues);
				}

				long updateTime = cursor.getLong(updateTimeIndex);
				result.add(new FaceLibEntry(faceID, embeddingValues, updateTime, tag, group));
			}
		} finally {
			// Closing the cursor and then releasing the query frees both even when a column lookup
			// throws.
			cursor.close();
			query.release();
		}

		return result;
	}

	public final void deleteAll() {
		this.database.assertNotSuspendingTransaction();
		// Follows the same transactional pattern as deleteById, with no argument to bind.
		SupportSQLiteStatement statement = this.deleteAllAdapter.acquire();
		this.database.beginTransaction();
		try {
			statement.executeUpdateDelete();
			this.database.setTransactionSuccessful();
		} finally {
			this.database.endTransaction();
			this.deleteAllAdapter.release(statement);
		}

	}
}
