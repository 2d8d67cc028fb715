/*
 * Sets up the SQLite schema for the three entity tables and hands out DAO sessions over it.
 * OpenHelper creates the tables through createAllTables on a fresh database, and DevOpenHelper
 * passes schema upgrades to MigrationHelper. The DaoMaster constructor registers each DAO class,
 * which fills the config map that newSession reads to build a DaoSession.
 */
package ru.brarevel.library.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 40): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to SQLiteOpenHelper as the database version, so raising it makes Android call
     * onUpgrade on devices that hold an older stored version.
     */
    public static final int SCHEMA_VERSION = 40;
    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        LibraryDao.createTable(db, ifNotExists);
        PrayerDao.createTable(db, ifNotExists);
        SectionDao.createTable(db, ifNotExists);
    }
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        LibraryDao.dropTable(db, ifExists);
        PrayerDao.dropTable(db, ifExists);
        SectionDao.dropTable(db, ifExists);
    }
    /**
     * onUpgrade is left abstract, so each concrete helper decides how an older schema is brought
     * up to SCHEMA_VERSION.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // onCreate only runs when the database has just been created, so tables are created
            // without IF NOT EXISTS.
            createAllTables(db, false);
        }
    }

    /**
     * Each registered DAO class adds an entry to daoConfigMap, which newSession later passes on; a
     * DAO left out here is missing from every session and makes the DaoSession constructor fail.
     */
    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(LibraryDao.class);
        registerDaoClass(PrayerDao.class);
        registerDaoClass(SectionDao.class);
    }

    @Override
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");

            // The upgrade covers exactly these three DAO classes, so a new entity has to be added
            // here as well as in createAllTables, dropAllTables and the constructor.
            MigrationHelper.getInstance().migrate(
                    db,
                    LibraryDao.class,
                    PrayerDao.class,
                    SectionDao.class
            );
        }
    }
}
