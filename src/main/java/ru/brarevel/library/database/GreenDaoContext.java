/*
 * Keeps one process-wide helper, writable database and DaoSession in static fields. init must run
 * before getDaoSession returns anything but null, and release closes the database and then the
 * helper.
 */
package ru.brarevel.library.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class GreenDaoContext {
    private static DaoSession mDaoSession;
    private static DaoMaster.DevOpenHelper mHelper;
    private static SQLiteDatabase mDatabase;

    public static DaoSession getDaoSession() {
        return mDaoSession;
    }

    public static void init(Context context) {
        // The app's package name is used as the database name, with no cursor factory.
        mHelper = new DaoMaster.DevOpenHelper(context, context.getPackageName(), null);
        mDatabase = mHelper.getWritableDatabase();
        DaoMaster mDaoMaster = new DaoMaster(mDatabase);
        mDaoSession = mDaoMaster.newSession();
    }

    public static void release() {
        mDatabase.close();
        mDatabase = null;
        mHelper.close();
        mHelper = null;
    }
}
