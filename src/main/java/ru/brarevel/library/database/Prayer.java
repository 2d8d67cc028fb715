/*
 * Holds one prayer row's columns in nullable boxed fields and ties the row to a data-access
 * session, so it can delete, update or reload itself and load its library and section on demand. A
 * session must be attached through __setDaoSession before getLibrary, getSection, delete, update
 * or refresh is called; without one, each of these throws DaoException. The library and section
 * are cached together with the key they were loaded for, and are reloaded when libraryId or
 * groupId no longer matches that key. Setting a related object directly writes its id into both
 * the foreign key and the cache key, so the next get call runs no query.
 */
package ru.brarevel.library.database;

import de.greenrobot.dao.DaoException;

/**
 * Entity for a prayer stored in the local database.
 */
public class Prayer {

    /**
     * Every column is a boxed type, so a getter can return null and callers that unbox the result
     * must handle rows that lack the value; the one-argument constructor sets only this
     * identifier.
     */
    private Long elementId;
    private String title;
    private String productId;
    private Double audioSize;
    private Integer orderNumber;
    private Integer latestAudioVersion;
    private Integer latestTextVersion;
    private Integer localAudioVersion;
    private Integer localTextVersion;
    private Boolean highlighted;
    private Boolean isFree;
    private Boolean isAdded;
    private String price;
    private String priceCurrencyCode;
    private Integer priceAmountMicros;
    private Boolean isOwner;
    private Double audioDuration;
    private Boolean isDownloaded;
    private Integer downloadType;
    /**
     * Foreign key read by getLibrary; changing it through setLibraryId leaves the old cached
     * library in place until the next getLibrary call sees the mismatch and reloads.
     */
    private Long libraryId;
    /**
     * Foreign key read by getSection, with the same stale-until-next-get behaviour as libraryId.
     */
    private Long groupId;
    /**
     * Marked transient, so both fields are dropped by Java serialization and a deserialized entity
     * acts as detached until a session is attached again.
     */
    private transient DaoSession daoSession;
    private transient PrayerDao myDao;
    private Section section;
    /**
     * Holds the groupId value that section was last loaded or set for; while it is null,
     * getSection always queries, even when groupId is null too.
     */
    private Long section__resolvedKey;

    private Library library;
    private Long library__resolvedKey;


    public Prayer() {
    }

    public Prayer(Long elementId) {
        this.elementId = elementId;
    }

    /**
     * Fills every column field, but the session and relation caches stay unset, so the entity is
     * detached until __setDaoSession is called.
     */
    public Prayer(Long elementId, String title, String productId, Double audioSize, Integer orderNumber, Integer latestAudioVersion, Integer latestTextVersion, Integer localAudioVersion, Integer localTextVersion, Boolean highlighted, Boolean isFree, Boolean isAdded, String price, String priceCurrencyCode, Integer priceAmountMicros, Boolean isOwner, Double audioDuration, Boolean isDownloaded, Integer downloadType, Long libraryId, Long groupId) {
        this.elementId = elementId;
        this.title = title;
        this.productId = productId;
        this.audioSize = audioSize;
        this.orderNumber = orderNumber;
        this.latestAudioVersion = latestAudioVersion;
        this.latestTextVersion = latestTextVersion;
        this.localAudioVersion = localAudioVersion;
        this.localTextVersion = localTextVersion;
        this.highlighted = highlighted;
        this.isFree = isFree;
        this.isAdded = isAdded;
        this.price = price;
        this.priceCurrencyCode = priceCurrencyCode;
        this.priceAmountMicros = priceAmountMicros;
        this.isOwner = isOwner;
        this.audioDuration = audioDuration;
        this.isDownloaded = isDownloaded;
        this.downloadType = downloadType;
        this.libraryId = libraryId;
        this.groupId = groupId;
    }

    /**
     * called by internal mechanisms, do not call yourself.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null clears myDao as well, which detaches the entity for delete, update and
        // refresh as well as for relation loading.
        myDao = daoSession != null ? daoSession.getPrayerDao() : null;
    }

    public Double getAudioDuration() {
        return audioDuration;
    }

    public void setAudioDuration(Double audioDuration) {
        this.audioDuration = audioDuration;
    }

    public Double getAudioSize() {
        return audioSize;
    }

    public void setAudioSize(Double audioSize) {
        this.audioSize = audioSize;
    }

    public Integer getDownloadType() {
        return downloadType;
    }

    public void setDownloadType(Integer downloadType) {
        this.downloadType = downloadType;
    }

    public Long getElementId() {
        return elementId;
    }

    public void setElementId(Long elementId) {
        this.elementId = elementId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public Boolean getHighlighted() {
        return highlighted;
    }

    public void setHighlighted(Boolean highlighted) {
        this.highlighted = highlighted;
    }

    public Boolean getIsAdded() {
        return isAdded;
    }

    public void setIsAdded(Boolean isAdded) {
        this.isAdded = isAdded;
    }

    public Boolean getIsDownloaded() {
        return isDownloaded;
    }

    public void setIsDownloaded(Boolean isDownloaded) {
        this.isDownloaded = isDownloaded;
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

    public Integer getLatestAudioVersion() {
        return latestAudioVersion;
    }

    public void setLatestAudioVersion(Integer latestAudioVersion) {
        this.latestAudioVersion = latestAudioVersion;
    }

    public Integer getLatestTextVersion() {
        return latestTextVersion;
    }

    public void setLatestTextVersion(Integer latestTextVersion) {
        this.latestTextVersion = latestTextVersion;
    }

    /** To-one relationship, loaded again whenever the key has changed. */
    public Library getLibrary() {
        Long __key = this.libraryId;
        // For example, if library 5 was resolved and setLibraryId(7) is called, 5 differs from 7
        // and load(7) runs. If libraryId and the resolved key are both null, load(null) still
        // runs, because the null test comes first.
        if (library__resolvedKey == null || !library__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // The query runs outside the lock; only the two assignments below are synchronized so
            // the object and its key change together, which means two threads may each run the
            // load.
            Library libraryNew = daoSession.getLibraryDao().load(__key);
            synchronized (this) {
                library = libraryNew;
            	library__resolvedKey = __key;
            }
        }
        return library;
    }

    public void setLibrary(Library library) {
        synchronized (this) {
            this.library = library;
            // The key is taken from the given library so that libraryId and the resolved key agree
            // and getLibrary returns this object without a query; a null library clears the
            // foreign key.
            libraryId = library == null ? null : library.getLibraryId();
            library__resolvedKey = libraryId;
        }
    }

    public Long getLibraryId() {
        return libraryId;
    }

    public void setLibraryId(Long libraryId) {
        this.libraryId = libraryId;
    }

    public Integer getLocalAudioVersion() {
        return localAudioVersion;
    }

    public void setLocalAudioVersion(Integer localAudioVersion) {
        this.localAudioVersion = localAudioVersion;
    }

    public Integer getLocalTextVersion() {
        return localTextVersion;
    }

    public void setLocalTextVersion(Integer localTextVersion) {
        this.localTextVersion = localTextVersion;
    }

    public Integer getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(Integer orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public Integer getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public void setPriceAmountMicros(Integer priceAmountMicros) {
        this.priceAmountMicros = priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public void setPriceCurrencyCode(String priceCurrencyCode) {
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    /** To-one relationship, loaded again whenever the key has changed. */
    public Section getSection() {
        Long __key = this.groupId;
        // Same check as in getLibrary, keyed on groupId: a changed groupId or a never-resolved
        // cache triggers a load from the session's section DAO.
        if (section__resolvedKey == null || !section__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            Section sectionNew = daoSession.getSectionDao().load(__key);
            synchronized (this) {
                section = sectionNew;
            	section__resolvedKey = __key;
            }
        }
        return section;
    }

    public void setSection(Section section) {
        synchronized (this) {
            this.section = section;
            // A null section clears groupId; otherwise groupId becomes the section's own id,
            // keeping the foreign key and cached object consistent.
            groupId = section == null ? null : section.getGroupId();
            section__resolvedKey = groupId;
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Deletes this entity through its DAO. Entity must be attached to a DAO context. */
    public void delete() {
        // Checks myDao rather than daoSession; __setDaoSession sets the two together, so either
        // test detects a detached entity.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Updates this entity through its DAO. Entity must be attached to a DAO context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Writes this instance's current field values back through the DAO; a foreign key changed
        // via setLibraryId or setGroupId is saved even if the cached relation was never reloaded.
        myDao.update(this);
    }

    /** Reloads this entity through its DAO. Entity must be attached to a DAO context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Reads the stored row back into this same instance through the DAO, replacing values
        // changed locally since the last update.
        myDao.refresh(this);
    }

}
