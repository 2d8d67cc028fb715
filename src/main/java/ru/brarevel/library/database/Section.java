package ru.brarevel.library.database;

import de.greenrobot.dao.DaoException;

/**
 * Entity for a section (group of prayers) stored in the local database.
 */
public class Section {

    private Long groupId;
    private String title;
    private String productId;
    private Integer orderNumber;
    private Boolean isFree;
    private Boolean isOwner;
    private Boolean isGroupInvisible;
    private String price;
    private String priceCurrencyCode;
    /**
     * Millionths of the price: 1.99 is held as 1990000. An Integer holds at most 2147483647, that
     * is about 2147.48.
     */
    private Integer priceAmountMicros;
    private Long libraryId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient SectionDao myDao;

    private Library library;
    /**
     * Key the cached library was loaded for. It is null until the first getLibrary call.
     */
    private Long library__resolvedKey;


    public Section() {
    }

    /**
     * The argument order follows the column order and must stay in step with the DAO that reads
     * rows through this constructor.
     */
    public Section(Long groupId, String title, String productId, Integer orderNumber, Boolean isFree, Boolean isOwner, Boolean isGroupInvisible, String price, String priceCurrencyCode, Integer priceAmountMicros, Long libraryId) {
        this.groupId = groupId;
        this.title = title;
        this.productId = productId;
        this.orderNumber = orderNumber;
        this.isFree = isFree;
        this.isOwner = isOwner;
        this.isGroupInvisible = isGroupInvisible;
        this.price = price;
        this.priceCurrencyCode = priceCurrencyCode;
        this.priceAmountMicros = priceAmountMicros;
        this.libraryId = libraryId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session detaches the entity, and update and getLibrary then throw.
        myDao = daoSession != null ? daoSession.getSectionDao() : null;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public Integer getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(Integer orderNumber) {
        this.orderNumber = orderNumber;
    }

    public Boolean getIsFree() {
        return isFree;
    }

    public void setIsFree(Boolean isFree) {
        this.isFree = isFree;
    }

    public Boolean getIsOwner() {
        return isOwner;
    }

    public void setIsOwner(Boolean isOwner) {
        this.isOwner = isOwner;
    }

    public Boolean getIsGroupInvisible() {
        return isGroupInvisible;
    }

    public void setIsGroupInvisible(Boolean isGroupInvisible) {
        this.isGroupInvisible = isGroupInvisible;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public void setPriceCurrencyCode(String priceCurrencyCode) {
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public Integer getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public void setPriceAmountMicros(Integer priceAmountMicros) {
        this.priceAmountMicros = priceAmountMicros;
    }

    public Long getLibraryId() {
        return libraryId;
    }

    public void setLibraryId(Long libraryId) {
        this.libraryId = libraryId;
    }

    /** To-one relationship, loaded again whenever the key has changed. */
    public Library getLibrary() {
        // While libraryId is null the resolved key stays null, so each call queries again.
        Long __key = this.libraryId;
        // Same caching rule as Prayer.getLibrary: the library is reloaded whenever libraryId no
        // longer matches the key it was resolved for.
        if (library__resolvedKey == null || !library__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            Library libraryNew = daoSession.getLibraryDao().load(__key);
            // The lock only makes the library and its key change together. The load runs outside
            // it, so two threads may both load.
            synchronized (this) {
                library = libraryNew;
                library__resolvedKey = __key;
            }
        }
        return library;
    }

    /** Updates this entity through its DAO. Entity must be attached to a DAO context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Writes every column, nulls included, to the row with this groupId.
        myDao.update(this);
    }
}
