/*
 * Wires a database of three tables (verify_once_log, match_many_log and analysis_android) to one
 * FaceDao implementation. Room calls createOpenHelper and createInvalidationTracker while it
 * builds the database. getVerifyLogDao hands every caller the same lazily built FaceDaoImpl. The
 * static helpers let code outside the class reach the inherited callback list and database field,
 * and run the inherited invalidation-tracker setup. clearAllTables must run off the main thread.
 */
package com.ai.face.core.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.facedb.FaceDao;
import app.facedb.FaceDaoImpl;

public final class DatabaseManger_Impl extends DatabaseManger {
  /**
   * Written once under the lock in getVerifyLogDao; volatile so the unlocked read there sees a
   * fully built instance.
   */
  public volatile FaceDaoImpl _verifyLogDao;

  // Static accessors that let code outside this class reach protected RoomDatabase members
  public static List getCallbacks(DatabaseManger_Impl impl) {
    return impl.mCallbacks;
  }

  /**
   * Each of these accessors returns the same live list held by the instance, not a copy, so a
   * change made through one is seen through all.
   */
  public static List callbacksOf(DatabaseManger_Impl impl) {
    return impl.mCallbacks;
  }

  public static List readCallbacks(DatabaseManger_Impl impl) {
    return impl.mCallbacks;
  }

  public static List fetchCallbacks(DatabaseManger_Impl impl) {
    return impl.mCallbacks;
  }

  public static List callbackList(DatabaseManger_Impl impl) {
    return impl.mCallbacks;
  }

  public static List callbacksFor(DatabaseManger_Impl impl) {
    return impl.mCallbacks;
  }

  public static List loadCallbacks(DatabaseManger_Impl impl) {
    return impl.mCallbacks;
  }

  public static List obtainCallbacks(DatabaseManger_Impl impl) {
    return impl.mCallbacks;
  }

  public static List currentCallbacks(DatabaseManger_Impl impl) {
    return impl.mCallbacks;
  }

  /**
   * Replaces the inherited database field directly; nothing is opened or closed here.
   */
  public static void setDatabase(DatabaseManger_Impl impl, SupportSQLiteDatabase db) {
    impl.mDatabase = db;
  }

  public static void initInvalidationTracker(DatabaseManger_Impl impl, SupportSQLiteDatabase db) {
    impl.internalInitInvalidationTracker(db);
  }

  @Override
  @NonNull
  public SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // RoomOpenHelper checks the opened database against the two identity strings and calls the
    // delegate for the create, open and migration steps.
    final RoomOpenHelper _openHelper = new RoomOpenHelper(config, new DatabaseOpenDelegate(this), "a16a4cf21e6f09942bc29127a474ac10", "e2cd51821cae475604226e4a25b02d9b");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openHelper).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  public InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // With no shadow tables and no views, only these three table names are tracked for change
    // notifications.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "verify_once_log","match_many_log","analysis_android");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because the deletes, checkpoint and VACUUM below
    // block.
    assertNotMainThread();
    final SupportSQLiteDatabase _db = getOpenHelper().getWritableDatabase();
    try {
      beginTransaction();
      _db.execSQL("DELETE FROM `verify_once_log`");
      _db.execSQL("DELETE FROM `match_many_log`");
      _db.execSQL("DELETE FROM `analysis_android`");
      setTransactionSuccessful();
    } finally {
      endTransaction();
      // Once the transaction ends, a full WAL checkpoint writes the logged pages back to the main
      // file. VACUUM runs only when no outer transaction is still open, because SQLite refuses
      // VACUUM inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // FaceDao is registered with an empty list, so it needs no type converters.
    _typeConvertersMap.put(FaceDao.class, Collections.emptyList());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // There are no auto-migrations, matching the empty spec set returned above.
    final List<Migration> _autoMigrations = Arrays.asList(new Migration[0]);
    return _autoMigrations;
  }

  @Override
  public FaceDao getVerifyLogDao() {
    // Double-checked locking: the unlocked read returns the cached DAO, and the second check
    // inside the lock stops two threads from each building one.
    if (_verifyLogDao != null) {
      return _verifyLogDao;
    } else {
      synchronized(this) {
        if(_verifyLogDao == null) {
          _verifyLogDao = new FaceDaoImpl(this);
        }
        return _verifyLogDao;
      }
    }
  }
}
