/*
 * Maps Section entities to rows of the SECTION table for greenDAO. createTable and dropTable
 * manage the schema, and bindValues writes an entity into a prepared insert or update statement.
 * readKey and the two readEntity methods build or refill an entity from cursor columns that start
 * at a given offset. Entities handled by the DAO are attached to the session, which makes their
 * getLibrary and update work. The key is the group id, which an insert fills in from SQLite's row
 * id.
 */
package ru.brarevel.library.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;

/** 
 * DAO for table "SECTION".
*/
public class SectionDao extends AbstractDao<Section, Long> {

    /**
     * greenDAO's DaoConfig reads this static field by reflection to learn the table name, so its
     * name must stay TABLENAME.
     */
    public static final String TABLENAME = "SECTION";

    /**
     * Properties of entity Section.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each property's first argument is its column position, which must match the column order
         * in createTable, the bind indices in bindValues (position plus one) and the cursor
         * offsets in readEntity; PrayerDao's deep join reads section columns in this order.
         */
        public final static Property GroupId = new Property(0, Long.class, "groupId", true, "GROUP_ID");
        public final static Property Title = new Property(1, String.class, "title", false, "TITLE");
        public final static Property ProductId = new Property(2, String.class, "productId", false, "PRODUCT_ID");
        public final static Property OrderNumber = new Property(3, Integer.class, "orderNumber", false, "ORDER_NUMBER");
        public final static Property IsFree = new Property(4, Boolean.class, "isFree", false, "IS_FREE");
        public final static Property IsOwner = new Property(5, Boolean.class, "isOwner", false, "IS_OWNER");
        public final static Property IsGroupInvisible = new Property(6, Boolean.class, "isGroupInvisible", false, "IS_GROUP_INVISIBLE");
        public final static Property Price = new Property(7, String.class, "price", false, "PRICE");
        public final static Property PriceCurrencyCode = new Property(8, String.class, "priceCurrencyCode", false, "PRICE_CURRENCY_CODE");
        public final static Property PriceAmountMicros = new Property(9, Integer.class, "priceAmountMicros", false, "PRICE_AMOUNT_MICROS");
        public final static Property LibraryId = new Property(10, Long.class, "libraryId", false, "LIBRARY_ID");
    }

    /**
     * Null when the one-argument constructor is used. attachEntity then passes null to the entity,
     * so update and a first getLibrary on it throw DaoException.
     */
    private DaoSession daoSession;


    public SectionDao(de.greenrobot.dao.internal.DaoConfig config) {
        super(config);
    }
    
    /**
     * Keeps the session so that attachEntity can hand it to each entity.
     */
    public SectionDao(de.greenrobot.dao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, creating a table that already exists fails with an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // GROUP_ID is INTEGER PRIMARY KEY, so it is SQLite's rowid. An insert with the key left
        // unbound gets a new id from SQLite, and updateKeyAfterInsert copies it back. Booleans are
        // stored as INTEGER 0 or 1.
        db.execSQL("CREATE TABLE " + constraint + "'SECTION' (" + //
                "'GROUP_ID' INTEGER PRIMARY KEY ," + // 0: groupId
                "'TITLE' TEXT," + // 1: title
                "'PRODUCT_ID' TEXT," + // 2: productId
                "'ORDER_NUMBER' INTEGER," + // 3: orderNumber
                "'IS_FREE' INTEGER," + // 4: isFree
                "'IS_OWNER' INTEGER," + // 5: isOwner
                "'IS_GROUP_INVISIBLE' INTEGER," + // 6: isGroupInvisible
                "'PRICE' TEXT," + // 7: price
                "'PRICE_CURRENCY_CODE' TEXT," + // 8: priceCurrencyCode
                "'PRICE_AMOUNT_MICROS' INTEGER," + // 9: priceAmountMicros
                "'LIBRARY_ID' INTEGER);"); // 10: libraryId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SECTION'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Section entity) {
        // Clears the bindings left by the previous entity, because the statement can be reused. A
        // null field then skips its bind and is written as NULL.
        stmt.clearBindings();
 
        Long groupId = entity.getGroupId();
        if (groupId != null) {
            // Bind indices start at one, so each index is the property's position plus one. For
            // example, title at position 1 binds at index 2.
            stmt.bindLong(1, groupId);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }
 
        String productId = entity.getProductId();
        if (productId != null) {
            stmt.bindString(3, productId);
        }
 
        Integer orderNumber = entity.getOrderNumber();
        if (orderNumber != null) {
            // Integer fields are widened to long, and SQLite keeps every integer as a 64-bit
            // value.
            stmt.bindLong(4, orderNumber);
        }
 
        Boolean isFree = entity.getIsFree();
        if (isFree != null) {
            // Booleans become 1 or 0. readEntity turns any non-zero value back into true.
            stmt.bindLong(5, isFree ? 1L: 0L);
        }
 
        Boolean isOwner = entity.getIsOwner();
        if (isOwner != null) {
            stmt.bindLong(6, isOwner ? 1L: 0L);
        }
 
        Boolean isGroupInvisible = entity.getIsGroupInvisible();
        if (isGroupInvisible != null) {
            stmt.bindLong(7, isGroupInvisible ? 1L: 0L);
        }
 
        String price = entity.getPrice();
        if (price != null) {
            stmt.bindString(8, price);
        }
 
        String priceCurrencyCode = entity.getPriceCurrencyCode();
        if (priceCurrencyCode != null) {
            stmt.bindString(9, priceCurrencyCode);
        }
 
        Integer priceAmountMicros = entity.getPriceAmountMicros();
        if (priceAmountMicros != null) {
            stmt.bindLong(10, priceAmountMicros);
        }
 
        Long libraryId = entity.getLibraryId();
        if (libraryId != null) {
            stmt.bindLong(11, libraryId);
        }
    }

    @Override
    protected void attachEntity(Section entity) {
        // The superclass work runs first. Then the session is given to the entity, which turns on
        // its to-one lookup and its update method.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the entity's block. The offset lets the same code read
        // from a joined row in which the section columns start later.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Section readEntity(Cursor cursor, int offset) {
        // Each column is checked for NULL first, so a missing value becomes null rather than 0 or
        // false. For example, a NULL IS_FREE gives isFree null, a stored 0 gives false and a
        // stored 2 gives true.
        Section entity = new Section( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // groupId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // productId
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // orderNumber
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // isFree
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // isOwner
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // isGroupInvisible
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // price
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // priceCurrencyCode
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // priceAmountMicros
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10) // libraryId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Section entity, int offset) {
        // Refills an existing entity in place, with the same null handling as the
        // constructor-based read. Every field is overwritten, the key included.
        entity.setGroupId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setProductId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setOrderNumber(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setIsFree(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setIsOwner(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setIsGroupInvisible(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setPrice(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setPriceCurrencyCode(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setPriceAmountMicros(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setLibraryId(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Section entity, long rowId) {
        // rowId is SQLite's rowid for the new row, and for this table it equals GROUP_ID. The
        // entity therefore ends up with the key it was stored under.
        entity.setGroupId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Section entity) {
        // A null entity gives a null key instead of an exception. An entity that was never
        // inserted and has no id set also gives null.
        if(entity != null) {
            return entity.getGroupId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // True lets the DAO run UPDATE statements for sections, which Section.update relies on.
        return true;
    }
    
}
