package ru.brarevel.library.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the stored rows across a schema upgrade: every existing table is copied into a temporary
 * table, all tables are recreated from the current DAOs, and the columns that the old and the new
 * table have in common are copied back.
 */
public class MigrationHelper {

    private static MigrationHelper instance;

    public static MigrationHelper getInstance() {
        if (instance == null) {
            instance = new MigrationHelper();
        }
        return instance;
    }

    /**
     * Only the listed DAOs keep their rows. dropAllTables removes every table, so the tables of
     * DAOs left out come back empty.
     */
    public void migrate(SQLiteDatabase db, Class<? extends AbstractDao<?, ?>>... daoClasses) {
        // Only tables present in the old schema are copied; a table added by this version starts
        // empty.
        List<DaoConfig> copied = new ArrayList<>();
        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            DaoConfig daoConfig = new DaoConfig(db, daoClass);
            if (tableExists(db, daoConfig.tablename)) {
                // A TEMP table belongs to this connection only and disappears if the connection
                // closes before it is dropped.
                db.execSQL("CREATE TEMP TABLE " + daoConfig.tablename + "_TEMP AS SELECT * FROM " + daoConfig.tablename);
                copied.add(daoConfig);
            }
        }

        // ifExists is true so that tables missing from the old schema do not fail the drop. No
        // table remains, so the creation needs no IF NOT EXISTS.
        DaoMaster.dropAllTables(db, true);
        DaoMaster.createAllTables(db, false);

        for (DaoConfig daoConfig : copied) {
            String tempTableName = daoConfig.tablename + "_TEMP";
            // Columns dropped from the schema are left behind; new columns stay NULL.
            List<String> columns = new ArrayList<>(Arrays.asList(daoConfig.allColumns));
            // Names are matched exactly, so a column renamed in the schema counts as new and its
            // values are lost.
            columns.retainAll(getColumns(db, tempTableName));
            // With no column in common, no rows are copied back.
            if (!columns.isEmpty()) {
                String columnList = TextUtils.join(",", columns);
                db.execSQL("INSERT INTO " + daoConfig.tablename + " (" + columnList + ") SELECT " + columnList + " FROM " + tempTableName);
            }
            db.execSQL("DROP TABLE " + tempTableName);
        }
    }

    private static boolean tableExists(SQLiteDatabase db, String tableName) {
        return DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] { tableName }) > 0;
    }

    private static List<String> getColumns(SQLiteDatabase db, String tableName) {
        // Limit "0" returns only the column names, not the rows.
        Cursor cursor = db.query(tableName, null, null, null, null, null, null, "0");
        try {
            return Arrays.asList(cursor.getColumnNames());
        } finally {
            cursor.close();
        }
    }
}
