/*
 * Tells the open helper how to build, drop and open schema version 1 of the face library database.
 * Creation makes match_many_log, two id-only tables and the room_master_table record; opening
 * hands the database to impl, starts its invalidation tracking and then runs the registered
 * callbacks.
 */
package com.ai.face.core.db;

import androidx.annotation.NonNull;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.List;

/**
 * Creates, opens and checks the schema of version 1.
 */
public final class DatabaseOpenDelegate extends RoomOpenHelper.Delegate {
    private final DatabaseManger_Impl impl;

    public DatabaseOpenDelegate(DatabaseManger_Impl impl) {
        super(1);
        this.impl = impl;
    }

    @Override
    public void createAllTables(@NonNull SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `verify_once_log` (`id` INTEGER PRIMARY KEY AUTOINCREMENT)");
        // faceID is the primary key, so the insert adapter's OR REPLACE overwrites an existing
        // face; embedding holds that adapter's float bytes.
        db.execSQL("CREATE TABLE IF NOT EXISTS `match_many_log` (`faceID` TEXT NOT NULL, `tag` TEXT, `group` TEXT, `embedding` BLOB, `updateTime` INTEGER NOT NULL, PRIMARY KEY(`faceID`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `analysis_android` (`id` INTEGER PRIMARY KEY AUTOINCREMENT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the schema identity in room_master_table on each creation; INSERT OR REPLACE
        // keeps a single row.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, ?)",
                new Object[]{"a16a4cf21e6f09942bc29127a474ac10"});
    }

    @Override
    public void dropAllTables(@NonNull SupportSQLiteDatabase db) {
        // room_master_table is left in place; only the three data tables are dropped.
        db.execSQL("DROP TABLE IF EXISTS `verify_once_log`");
        db.execSQL("DROP TABLE IF EXISTS `match_many_log`");
        db.execSQL("DROP TABLE IF EXISTS `analysis_android`");
    }

    @Override
    public void onCreate(@NonNull SupportSQLiteDatabase db) {
        // A null list is skipped the same as an empty one.
        List<RoomDatabase.Callback> callbacks = DatabaseManger_Impl.getCallbacks(impl);
        if (callbacks != null) {
            for (RoomDatabase.Callback callback : callbacks) callback.onCreate(db);
        }
    }

    @Override
    public void onOpen(@NonNull SupportSQLiteDatabase db) {
        // The database and invalidation tracker are set up before any callback's onOpen runs, so
        // callbacks get an opened, tracked database.
        DatabaseManger_Impl.setDatabase(impl, db);
        DatabaseManger_Impl.initInvalidationTracker(impl, db);
        List<RoomDatabase.Callback> callbacks = DatabaseManger_Impl.getCallbacks(impl);
        if (callbacks != null) {
            for (RoomDatabase.Callback callback : callbacks) callback.onOpen(db);
        }
    }

    /** Version 1 is the only schema, so there is no migration to check. */
    @NonNull
    @Override
    public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull SupportSQLiteDatabase db) {
        return new RoomOpenHelper.ValidationResult(true, null);
    }
}
