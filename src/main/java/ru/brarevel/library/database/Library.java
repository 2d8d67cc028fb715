/*
 * Holds one library row with its purchase and pricing fields, plus a lazily loaded list of its
 * prayers. The DAO attaches a DaoSession through __setDaoSession. After that, getPrayerList can
 * query PrayerDao by libraryId, and delete, update and refresh can forward to LibraryDao. An
 * entity that is built with a constructor and never attached throws DaoException from all four
 * methods. Once the prayer list has been loaded, though, getPrayerList keeps returning it even
 * after the session is set back to null.
 */
package ru.brarevel.library.database;

import de.greenrobot.dao.DaoException;

import java.util.List;

/**
 * Entity managed by {@link LibraryDao}.
 */
public class Library {

    /**
     * Used as the library id in the prayer query in getPrayerList.
     */
    private Long libraryId;
    private String title;
    private Integer orderNumber;
    private String imageName;
    private Boolean highlighted;
    private String packageName;
    private String freePackageName;
    private String paidPackageName;
    private Boolean groupsWhenPurchased;
    private Boolean isHaveGroups;
    private String productId;
    private Boolean isFree;
    private String price;
    private String priceCurrencyCode;
    private Integer priceAmountMicros;
    private Boolean isOwner;
    private Long prayerIds;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient LibraryDao myDao;

    /**
     * Cache for the to-many relation: null means not yet loaded, and resetPrayerList sets it back
     * to null.
     */
    private List<Prayer> prayerList;

    public Library() {
    }

    public Library(Long libraryId) {
        this.libraryId = libraryId;
    }

    /**
     * Sets every column field but leaves daoSession, myDao and prayerList empty, so the entity
     * stays detached until __setDaoSession is called.
     */
    public Library(Long libraryId, String title, Integer orderNumber, String imageName, Boolean highlighted, String packageName, String freePackageName, String paidPackageName, Boolean groupsWhenPurchased, Boolean isHaveGroups, String productId, Boolean isFree, String price, String priceCurrencyCode, Integer priceAmountMicros, Boolean isOwner, Long prayerIds) {
        this.libraryId = libraryId;
        this.title = title;
        this.orderNumber = orderNumber;
        this.imageName = imageName;
        this.highlighted = highlighted;
        this.packageName = packageName;
        this.freePackageName = freePackageName;
        this.paidPackageName = paidPackageName;
        this.groupsWhenPurchased = groupsWhenPurchased;
        this.isHaveGroups = isHaveGroups;
        this.productId = productId;
        this.isFree = isFree;
        this.price = price;
        this.priceCurrencyCode = priceCurrencyCode;
        this.priceAmountMicros = priceAmountMicros;
        this.isOwner = isOwner;
        this.prayerIds = prayerIds;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity; myDao becomes null, and delete, update and refresh
        // then throw.
        myDao = daoSession != null ? daoSession.getLibraryDao() : null;
    }

    public Long getLibraryId() {
        return libraryId;
    }

    public void setLibraryId(Long libraryId) {
        this.libraryId = libraryId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(Integer orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public Boolean getHighlighted() {
        return highlighted;
    }

    public void setHighlighted(Boolean highlighted) {
        this.highlighted = highlighted;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getFreePackageName() {
        return freePackageName;
    }

    public void setFreePackageName(String freePackageName) {
        this.freePackageName = freePackageName;
    }

    public String getPaidPackageName() {
        return paidPackageName;
    }

    public void setPaidPackageName(String paidPackageName) {
        this.paidPackageName = paidPackageName;
    }

    public Boolean getGroupsWhenPurchased() {
        return groupsWhenPurchased;
    }

    public void setGroupsWhenPurchased(Boolean groupsWhenPurchased) {
        this.groupsWhenPurchased = groupsWhenPurchased;
    }

    public Boolean getIsHaveGroups() {
        return isHaveGroups;
    }

    public void setIsHaveGroups(Boolean isHaveGroups) {
        this.isHaveGroups = isHaveGroups;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public Boolean getIsFree() {
        return isFree;
    }

    public void setIsFree(Boolean isFree) {
        this.isFree = isFree;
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

    public Boolean getIsOwner() {
        return isOwner;
    }

    public void setIsOwner(Boolean isOwner) {
        this.isOwner = isOwner;
    }

    public Long getPrayerIds() {
        return prayerIds;
    }

    public void setPrayerIds(Long prayerIds) {
        this.prayerIds = prayerIds;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Prayer> getPrayerList() {
        if (prayerList == null) {
            // Checked only while nothing is cached, so an entity whose list was loaded before it
            // was detached still returns that list.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // The query runs outside the lock, so two threads may both query; the second check
            // below keeps only the first stored result, and both callers return it.
            List<Prayer> prayerListNew = daoSession.getPrayerDao()._queryLibrary_PrayerList(libraryId);
            synchronized (this) {
                if(prayerList == null) {
                    prayerList = prayerListNew;
                }
            }
        }
        return prayerList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetPrayerList() {
        // Synchronized on the same monitor as the check-and-set in getPrayerList, so a reset
        // cannot interleave with a store there.
        prayerList = null;
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // myDao is set only by __setDaoSession, so an entity created with new throws here until a
        // session attaches it.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

}
