/*
 * Process-wide holder of the face library database file face_ai_lib.db, exposing the FaceDao for
 * match_many_log.
 */
package com.ai.face.core.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.facedb.FaceDao;

/**
 * The face library database. Room finds its implementation, DatabaseManger_Impl, by name.
 */
public abstract class DatabaseManger extends RoomDatabase {
    private static volatile DatabaseManger instance;

    public abstract FaceDao getVerifyLogDao();

    public static DatabaseManger getInstance(Context context) {
        // Double-checked locking: the volatile field makes the built instance visible to other
        // threads, and the second check stops racing callers from building two.
        if (instance == null) {
            synchronized (DatabaseManger.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), DatabaseManger.class, "face_ai_lib.db").build();
                }
            }
        }
        return instance;
    }
}
