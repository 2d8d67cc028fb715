/*
 * Maps Library entities to the LIBRARY SQLite table for greenDAO. createTable and dropTable manage
 * the schema, and bindValues writes an entity's seventeen fields into statement parameters 1 to
 * 17. The two readEntity methods read those fields back from cursor columns offset to offset+16 in
 * the same order. The Properties ordinals, the column list in createTable, the bind positions and
 * the cursor offsets must stay in step, so adding or moving a column means changing all four.
 * Booleans are stored as INTEGER 0 or 1, a null field becomes SQL NULL and reads back as null, and
 * the LIBRARY_ID key is filled from the row id after an insert.
 */
package ru.brarevel.library.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;

/** 
 * DAO for table "LIBRARY".
*/
public class LibraryDao extends AbstractDao<Library, Long> {

    /**
     * The same name is also written literally in the SQL of createTable and dropTable, so changing
     * this constant alone does not rename the table those methods use.
     */
    public static final String TABLENAME = "LIBRARY";

    /**
     * Properties of entity Library.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 and the true primary-key flag make LIBRARY_ID the entity key; each ordinal
         * equals the column's cursor offset, so Title (1) is read at offset+1.
         */
        public final static Property LibraryId = new Property(0, Long.class, "libraryId", true, "LIBRARY_ID");
        public final static Property Title = new Property(1, String.class, "title", false, "TITLE");
        public final static Property OrderNumber = new Property(2, Integer.class, "orderNumber", false, "ORDER_NUMBER");
        public final static Property ImageName = new Property(3, String.class, "imageName", false, "IMAGE_NAME");
        public final static Property Highlighted = new Property(4, Boolean.class, "highlighted", false, "HIGHLIGHTED");
        public final static Property PackageName = new Property(5, String.class, "packageName", false, "PACKAGE_NAME");
        public final static Property FreePackageName = new Property(6, String.class, "freePackageName", false, "FREE_PACKAGE_NAME");
        public final static Property PaidPackageName = new Property(7, String.class, "paidPackageName", false, "PAID_PACKAGE_NAME");
        public final static Property GroupsWhenPurchased = new Property(8, Boolean.class, "groupsWhenPurchased", false, "GROUPS_WHEN_PURCHASED");
        public final static Property IsHaveGroups = new Property(9, Boolean.class, "isHaveGroups", false, "IS_HAVE_GROUPS");
        public final static Property ProductId = new Property(10, String.class, "productId", false, "PRODUCT_ID");
        public final static Property IsFree = new Property(11, Boolean.class, "isFree", false, "IS_FREE");
        public final static Property Price = new Property(12, String.class, "price", false, "PRICE");
        public final static Property PriceCurrencyCode = new Property(13, String.class, "priceCurrencyCode", false, "PRICE_CURRENCY_CODE");
        public final static Property PriceAmountMicros = new Property(14, Integer.class, "priceAmountMicros", false, "PRICE_AMOUNT_MICROS");
        public final static Property IsOwner = new Property(15, Boolean.class, "isOwner", false, "IS_OWNER");
        /**
         * Holds a single Long: column 16, bound at parameter 17.
         */
        public final static Property PrayerIds = new Property(16, Long.class, "prayerIds", false, "PRAYER_IDS");
    }

    /**
     * Set only by the two-argument constructor and handed to each attached entity; it stays null
     * when the one-argument constructor is used.
     */
    private DaoSession daoSession;


    public LibraryDao(de.greenrobot.dao.internal.DaoConfig config) {
        super(config);
    }
    
    public LibraryDao(de.greenrobot.dao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS 'LIBRARY' (...), so
        // running it on an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // In SQLite, LIBRARY_ID INTEGER PRIMARY KEY aliases the rowid, so a row inserted with a
        // NULL id gets a new id from SQLite.
        db.execSQL("CREATE TABLE " + constraint + "'LIBRARY' (" + //
                "'LIBRARY_ID' INTEGER PRIMARY KEY ," + // 0: libraryId
                "'TITLE' TEXT," + // 1: title
                "'ORDER_NUMBER' INTEGER," + // 2: orderNumber
                "'IMAGE_NAME' TEXT," + // 3: imageName
                "'HIGHLIGHTED' INTEGER," + // 4: highlighted
                "'PACKAGE_NAME' TEXT," + // 5: packageName
                "'FREE_PACKAGE_NAME' TEXT," + // 6: freePackageName
                "'PAID_PACKAGE_NAME' TEXT," + // 7: paidPackageName
                "'GROUPS_WHEN_PURCHASED' INTEGER," + // 8: groupsWhenPurchased
                "'IS_HAVE_GROUPS' INTEGER," + // 9: isHaveGroups
                "'PRODUCT_ID' TEXT," + // 10: productId
                "'IS_FREE' INTEGER," + // 11: isFree
                "'PRICE' TEXT," + // 12: price
                "'PRICE_CURRENCY_CODE' TEXT," + // 13: priceCurrencyCode
                "'PRICE_AMOUNT_MICROS' INTEGER," + // 14: priceAmountMicros
                "'IS_OWNER' INTEGER," + // 15: isOwner
                "'PRAYER_IDS' INTEGER);"); // 16: prayerIds
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there makes execSQL throw an
        // SQLException.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'LIBRARY'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Library entity) {
        // The statement is reused across entities, so without clearing, a field that is null now
        // would keep the previous entity's value; cleared parameters are written as NULL.
        stmt.clearBindings();
 
        Long libraryId = entity.getLibraryId();
        if (libraryId != null) {
            // Parameter positions are the column ordinal plus one because SQLite numbers
            // parameters from 1.
            stmt.bindLong(1, libraryId);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }
 
        Integer orderNumber = entity.getOrderNumber();
        if (orderNumber != null) {
            stmt.bindLong(3, orderNumber);
        }
 
        String imageName = entity.getImageName();
        if (imageName != null) {
            stmt.bindString(4, imageName);
        }
 
        Boolean highlighted = entity.getHighlighted();
        if (highlighted != null) {
            // true is stored as 1 and false as 0; the read methods turn any non-zero value back
            // into true.
            stmt.bindLong(5, highlighted ? 1l: 0l);
        }
 
        String packageName = entity.getPackageName();
        if (packageName != null) {
            stmt.bindString(6, packageName);
        }
 
        String freePackageName = entity.getFreePackageName();
        if (freePackageName != null) {
            stmt.bindString(7, freePackageName);
        }
 
        String paidPackageName = entity.getPaidPackageName();
        if (paidPackageName != null) {
            stmt.bindString(8, paidPackageName);
        }
 
        Boolean groupsWhenPurchased = entity.getGroupsWhenPurchased();
        if (groupsWhenPurchased != null) {
            stmt.bindLong(9, groupsWhenPurchased ? 1l: 0l);
        }
 
        Boolean isHaveGroups = entity.getIsHaveGroups();
        if (isHaveGroups != null) {
            stmt.bindLong(10, isHaveGroups ? 1l: 0l);
        }
 
        String productId = entity.getProductId();
        if (productId != null) {
            stmt.bindString(11, productId);
        }
 
        Boolean isFree = entity.getIsFree();
        if (isFree != null) {
            stmt.bindLong(12, isFree ? 1l: 0l);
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
 
        Long prayerIds = entity.getPrayerIds();
        if (prayerIds != null) {
            // The last parameter, 17, corresponds to column ordinal 16.
            stmt.bindLong(17, prayerIds);
        }
    }

    @Override
    protected void attachEntity(Library entity) {
        super.attachEntity(entity);
        // After the base class registers the entity, this hands it the session this DAO was built
        // with.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key comes from the first column of the block that starts at offset, and is null when
        // that column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Library readEntity(Cursor cursor, int offset) {
        // The constructor arguments follow the column order. The offset lets a caller read a
        // Library whose columns start later in a wider row; with offset 5, the title comes from
        // column 6.
        Library entity = new Library( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // libraryId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // orderNumber
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // imageName
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // highlighted
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // packageName
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // freePackageName
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // paidPackageName
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0, // groupsWhenPurchased
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // isHaveGroups
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // productId
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // isFree
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // price
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // priceCurrencyCode
            cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14), // priceAmountMicros
            cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0, // isOwner
            cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16) // prayerIds
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Library entity, int offset) {
        // Refills an existing instance rather than creating a new one, and overwrites every field,
        // setting it to null where the column is NULL.
        entity.setLibraryId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setOrderNumber(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setImageName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setHighlighted(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setPackageName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setFreePackageName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setPaidPackageName(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setGroupsWhenPurchased(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        entity.setIsHaveGroups(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setProductId(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setIsFree(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setPrice(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setPriceCurrencyCode(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setPriceAmountMicros(cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14));
        entity.setIsOwner(cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0);
        entity.setPrayerIds(cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Library entity, long rowId) {
        // Writes back the row id SQLite assigned; inserting an entity with a null libraryId that
        // receives row id 42 leaves getLibraryId() returning 42.
        entity.setLibraryId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Library entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getLibraryId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true allows greenDAO to run update operations on this table.
        return true;
    }
    
}
