/*
 * Maps Prayer entities to and from rows of the PRAYER SQLite table for the greenDAO framework,
 * which calls the overridden hooks. Writes go through bindValues and reads through readKey and
 * readEntity, all keyed on one column order. The "deep" methods build one SELECT that LEFT JOINs
 * the LIBRARY and SECTION tables and split each joined row into a Prayer plus its Library and
 * Section, using the DaoSession to reach the other DAOs. The session-backed constructor must be
 * used for the deep queries and for attachEntity.
 */
package ru.brarevel.library.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class PrayerDao extends AbstractDao<Prayer, Long> {

    public static final String TABLENAME = "PRAYER";

    /**
     * Stays null when the one-argument constructor is used, and getSelectDeep, loadCurrentDeep and
     * attachEntity read it without checking.
     */
    private DaoSession daoSession;

    public PrayerDao(de.greenrobot.dao.internal.DaoConfig config) {
        super(config);
    }
    
    public PrayerDao(de.greenrobot.dao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes "CREATE TABLE IF NOT EXISTS 'PRAYER' (...)",
        // so a second call leaves an existing table as it is.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ELEMENT_ID is declared INTEGER PRIMARY KEY, so in SQLite it aliases the rowid, and an
        // insert with no id gets a new one from SQLite.
        db.execSQL("CREATE TABLE " + constraint + "'PRAYER' (" + //
                "'ELEMENT_ID' INTEGER PRIMARY KEY ," + // 0: elementId
                "'TITLE' TEXT," + // 1: title
                "'PRODUCT_ID' TEXT," + // 2: productId
                "'AUDIO_SIZE' REAL," + // 3: audioSize
                "'ORDER_NUMBER' INTEGER," + // 4: orderNumber
                "'LATEST_AUDIO_VERSION' INTEGER," + // 5: latestAudioVersion
                "'LATEST_TEXT_VERSION' INTEGER," + // 6: latestTextVersion
                "'LOCAL_AUDIO_VERSION' INTEGER," + // 7: localAudioVersion
                "'LOCAL_TEXT_VERSION' INTEGER," + // 8: localTextVersion
                "'HIGHLIGHTED' INTEGER," + // 9: highlighted
                "'IS_FREE' INTEGER," + // 10: isFree
                "'IS_ADDED' INTEGER," + // 11: isAdded
                "'PRICE' TEXT," + // 12: price
                "'PRICE_CURRENCY_CODE' TEXT," + // 13: priceCurrencyCode
                "'PRICE_AMOUNT_MICROS' INTEGER," + // 14: priceAmountMicros
                "'IS_OWNER' INTEGER," + // 15: isOwner
                "'AUDIO_DURATION' REAL," + // 16: audioDuration
                "'IS_DOWNLOADED' INTEGER," + // 17: isDownloaded
                "'DOWNLOAD_TYPE' INTEGER," + // 18: downloadType
                "'LIBRARY_ID' INTEGER," + // 19: libraryId
                "'GROUP_ID' INTEGER," + // 20: groupId
                "'PRAYER_IDS' INTEGER);"); // 21: prayerIds
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PRAYER'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Prayer entity) {
        // Values from an earlier entity stay bound until cleared, and SQLite treats parameters
        // left unbound as NULL, so each null field below is skipped and stored as NULL.
        stmt.clearBindings();

        // Statement parameters are 1-based, one position ahead of the 0-based cursor index used in
        // readEntity, so elementId binds at 1 and is read at offset + 0.
        Long elementId = entity.getElementId();
        if (elementId != null) {
            stmt.bindLong(1, elementId);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }

        String productId = entity.getProductId();
        if (productId != null) {
            stmt.bindString(3, productId);
        }

        Double audioSize = entity.getAudioSize();
        if (audioSize != null) {
            stmt.bindDouble(4, audioSize);
        }

        Integer orderNumber = entity.getOrderNumber();
        if (orderNumber != null) {
            stmt.bindLong(5, orderNumber);
        }

        Integer latestAudioVersion = entity.getLatestAudioVersion();
        if (latestAudioVersion != null) {
            stmt.bindLong(6, latestAudioVersion);
        }

        Integer latestTextVersion = entity.getLatestTextVersion();
        if (latestTextVersion != null) {
            stmt.bindLong(7, latestTextVersion);
        }
 
        Integer localAudioVersion = entity.getLocalAudioVersion();
        if (localAudioVersion != null) {
            stmt.bindLong(8, localAudioVersion);
        }
 
        Integer localTextVersion = entity.getLocalTextVersion();
        if (localTextVersion != null) {
            stmt.bindLong(9, localTextVersion);
        }

        // Booleans are stored as 1 or 0, and readEntity turns any non-zero value back into true.
        Boolean highlighted = entity.getHighlighted();
        if (highlighted != null) {
            stmt.bindLong(10, highlighted ? 1L: 0L);
        }
 
        Boolean isFree = entity.getIsFree();
        if (isFree != null) {
            stmt.bindLong(11, isFree ? 1L: 0L);
        }
 
        Boolean isAdded = entity.getIsAdded();
        if (isAdded != null) {
            stmt.bindLong(12, isAdded ? 1L: 0L);
        }
 
        String price = entity.getPrice();
        if (price != null) {
            stmt.bindString(13, price);
        }
 
        String priceCurrencyCode = entity.getPriceCurrencyCode();
        if (priceCurrencyCode != null) {
            stmt.bindString(14, priceCurrencyCode);
        }
 
        Integer priceAmountMicros = entity.getPriceAmountMicros();
        if (priceAmountMicros != null) {
            stmt.bindLong(15, priceAmountMicros);
        }
 
        Boolean isOwner = entity.getIsOwner();
        if (isOwner != null) {
            stmt.bindLong(16, isOwner ? 1L: 0L);
        }
 
        Double audioDuration = entity.getAudioDuration();
        if (audioDuration != null) {
            stmt.bindDouble(17, audioDuration);
        }
 
        Boolean isDownloaded = entity.getIsDownloaded();
        if (isDownloaded != null) {
            stmt.bindLong(18, isDownloaded ? 1L: 0L);
        }
 
        Integer downloadType = entity.getDownloadType();
        if (downloadType != null) {
            stmt.bindLong(19, downloadType);
        }

        Long libraryId = entity.getLibraryId();
        if (libraryId != null) {
            stmt.bindLong(20, libraryId);
        }
 
        Long groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindLong(21, groupId);
        }
    }

    @Override
    protected void attachEntity(Prayer entity) {
        // The base class registers the entity first, and then the entity is given this DAO's
        // session.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits in the row's first column, so a NULL ELEMENT_ID yields a null key, not 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Prayer readEntity(Cursor cursor, int offset) {
        // Each argument reads column offset + i, with i following the CREATE TABLE order. The
        // offset lets the same code read a Prayer from a joined row whose Prayer columns do not
        // start at 0.
        Prayer entity = new Prayer( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // elementId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // productId
            cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3), // audioSize
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // orderNumber
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // latestAudioVersion
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // latestTextVersion
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // localAudioVersion
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // localTextVersion
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // highlighted
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // isFree
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // isAdded
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // price
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // priceCurrencyCode
            cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14), // priceAmountMicros
            cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0, // isOwner
            cursor.isNull(offset + 16) ? null : cursor.getDouble(offset + 16), // audioDuration
            cursor.isNull(offset + 17) ? null : cursor.getShort(offset + 17) != 0, // isDownloaded
            cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18), // downloadType
            cursor.isNull(offset + 19) ? null : cursor.getLong(offset + 19), // libraryId
            cursor.isNull(offset + 20) ? null : cursor.getLong(offset + 20) // groupId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Prayer entity, int offset) {
        // Fills an existing instance with the same column-to-field mapping as the constructor
        // above, so NULL columns reset the fields to null.
        entity.setElementId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setProductId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAudioSize(cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3));
        entity.setOrderNumber(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setLatestAudioVersion(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setLatestTextVersion(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setLocalAudioVersion(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setLocalTextVersion(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setHighlighted(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setIsFree(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setIsAdded(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setPrice(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setPriceCurrencyCode(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setPriceAmountMicros(cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14));
        entity.setIsOwner(cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0);
        entity.setAudioDuration(cursor.isNull(offset + 16) ? null : cursor.getDouble(offset + 16));
        entity.setIsDownloaded(cursor.isNull(offset + 17) ? null : cursor.getShort(offset + 17) != 0);
        entity.setDownloadType(cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18));
        entity.setLibraryId(cursor.isNull(offset + 19) ? null : cursor.getLong(offset + 19));
        entity.setGroupId(cursor.isNull(offset + 20) ? null : cursor.getLong(offset + 20));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Prayer entity, long rowId) {
        // Since ELEMENT_ID aliases the rowid, the rowid SQLite returns is the new primary key, and
        // it is stored back into the entity.
        entity.setElementId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Prayer entity) {
        // A null entity gives a null key, not an exception.
        if(entity != null) {
            return entity.getElementId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /**
     * Built once on first use and then reused by loadDeep and queryDeep.
     */
    private String selectDeep;
    
    protected String getSelectDeep() {
        // The check and assignment are not synchronized, so two threads may both build the string,
        // but they build the same text.
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // Columns are prefixed with the aliases T, T0 and T1, and their order here fixes the
            // offsets that loadCurrentDeep counts through.
            de.greenrobot.dao.internal.SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            de.greenrobot.dao.internal.SqlUtils.appendColumns(builder, "T0", daoSession.getLibraryDao().getAllColumns());
            builder.append(',');
            de.greenrobot.dao.internal.SqlUtils.appendColumns(builder, "T1", daoSession.getSectionDao().getAllColumns());
            // LEFT JOIN keeps a prayer whose LIBRARY_ID or GROUP_ID has no match, and the joined
            // columns of that row are then all NULL.
            builder.append(" FROM PRAYER T");
            builder.append(" LEFT JOIN LIBRARY T0 ON T.'LIBRARY_ID'=T0.'LIBRARY_ID'");
            builder.append(" LEFT JOIN SECTION T1 ON T.'GROUP_ID'=T1.'GROUP_ID'");
            // The trailing space lets callers append "WHERE ..." directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected Prayer loadCurrentDeep(Cursor cursor, boolean lock) {
        // Prayer columns come first, so the entity is read from offset 0.
        Prayer entity = loadCurrent(cursor, 0, lock);
        // The library columns start right after the Prayer columns. For example, with P Prayer
        // columns and L Library columns, Library reads from P and Section from P + L.
        int offset = getAllColumns().length;

        Library library = loadCurrentOther(daoSession.getLibraryDao(), cursor, offset);
        entity.setLibrary(library);
        // The offset must move past the library columns before the section is read, or the section
        // would be read from library data.
        offset += daoSession.getLibraryDao().getAllColumns().length;

        Section section = loadCurrentOther(daoSession.getSectionDao(), cursor, offset);
        entity.setSection(section);

        return entity;    
    }

    public Prayer loadDeep(Long key) {
        // The WHERE clause below binds a single key value, so a table with more than one
        // primary-key column is rejected here.
        assertSinglePk();
        // A null key returns null without querying.
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends the primary-key columns with alias T, each compared to a "?" parameter that the
        // key string fills.
        de.greenrobot.dao.internal.SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No matching row gives null, and a cursor not on its last row after moveToFirst means
            // more than one row matched, which throws.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // Passes lock = true, because here one entity is read with no outer lock on the
            // identity scope.
            return loadCurrentDeep(cursor, true);
        } finally {
            // The cursor is closed on every path, including the early null return and the
            // exception.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new Prayer objects. */
    public List<Prayer> loadAllDeepFromCursor(Cursor cursor) {
        // The list is sized to the row count, and an empty cursor returns an empty list without
        // taking the identity-scope lock.
        int count = cursor.getCount();
        List<Prayer> list = new ArrayList<Prayer>(count);
        
        if (cursor.moveToFirst()) {
            // The identity scope is locked once for the whole loop and made room for count
            // entries, so each row is then loaded with lock = false.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                // Unlocking in finally releases the scope even if reading a row throws.
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    protected List<Prayer> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            // Wraps loadAllDeepFromCursor so the caller's cursor is always closed, even if loading
            // fails.
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<Prayer> queryDeep(String where, String... selectionArg) {
        // The where text is appended right after the joined SELECT's trailing space, so it must
        // start with its own keyword, such as "WHERE T.'GROUP_ID'=?", and refer to columns by the
        // aliases T, T0 or T1.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }

    private Query<Prayer> library_PrayerListQuery;
    public List<Prayer> _queryLibrary_PrayerList(Long libraryId) {
        // Builds the shared query only once under the DAO's monitor. Each call then binds its own
        // value on a per-thread copy.
        synchronized (this) {
            if (library_PrayerListQuery == null) {
                QueryBuilder<Prayer> queryBuilder = queryBuilder();
                // The condition is on LIBRARY_ID, and libraryId is bound to its only parameter at
                // index 0.
                queryBuilder.where(Properties.LibraryId.eq(null));
                library_PrayerListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own query instance, so setParameter here does not
        // change the parameter another thread has bound.
        Query<Prayer> query = library_PrayerListQuery.forCurrentThread();
        // A null libraryId binds NULL, and in SQL "LIBRARY_ID = NULL" matches no row, so the
        // result is empty.
        query.setParameter(0, libraryId);
        return query.list();
    }

    /**
     * Each Property holds its ordinal, Java type, field name, primary-key flag and column name.
     * ElementId is the only one marked as primary key, and these constants are also what query
     * conditions and ordering are built from.
     */
    public static class Properties {
        public final static Property ElementId = new Property(0, Long.class, "elementId", true, "ELEMENT_ID");
        public final static Property Title = new Property(1, String.class, "title", false, "TITLE");
        public final static Property ProductId = new Property(2, String.class, "productId", false, "PRODUCT_ID");
        public final static Property AudioSize = new Property(3, Double.class, "audioSize", false, "AUDIO_SIZE");
        public final static Property OrderNumber = new Property(4, Integer.class, "orderNumber", false, "ORDER_NUMBER");
        public final static Property LatestAudioVersion = new Property(5, Integer.class, "latestAudioVersion", false, "LATEST_AUDIO_VERSION");
        public final static Property LatestTextVersion = new Property(6, Integer.class, "latestTextVersion", false, "LATEST_TEXT_VERSION");
        public final static Property LocalAudioVersion = new Property(7, Integer.class, "localAudioVersion", false, "LOCAL_AUDIO_VERSION");
        public final static Property LocalTextVersion = new Property(8, Integer.class, "localTextVersion", false, "LOCAL_TEXT_VERSION");
        public final static Property Highlighted = new Property(9, Boolean.class, "highlighted", false, "HIGHLIGHTED");
        public final static Property IsFree = new Property(10, Boolean.class, "isFree", false, "IS_FREE");
        public final static Property IsAdded = new Property(11, Boolean.class, "isAdded", false, "IS_ADDED");
        public final static Property Price = new Property(12, String.class, "price", false, "PRICE");
        public final static Property PriceCurrencyCode = new Property(13, String.class, "priceCurrencyCode", false, "PRICE_CURRENCY_CODE");
        public final static Property PriceAmountMicros = new Property(14, Integer.class, "priceAmountMicros", false, "PRICE_AMOUNT_MICROS");
        public final static Property IsOwner = new Property(15, Boolean.class, "isOwner", false, "IS_OWNER");
        public final static Property AudioDuration = new Property(16, Double.class, "audioDuration", false, "AUDIO_DURATION");
        public final static Property IsDownloaded = new Property(17, Boolean.class, "isDownloaded", false, "IS_DOWNLOADED");
        public final static Property DownloadType = new Property(18, Integer.class, "downloadType", false, "DOWNLOAD_TYPE");
        public final static Property LibraryId = new Property(19, Long.class, "libraryId", false, "LIBRARY_ID");
        public final static Property GroupId = new Property(20, Long.class, "groupId", false, "GROUP_ID");
        public final static Property PrayerIds = new Property(21, Long.class, "prayerIds", false, "PRAYER_IDS");
}

}
