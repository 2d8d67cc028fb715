/*
 * Holds one DAO per entity for a single session over the shared database. The constructor copies
 * each DAO config from the map DaoMaster built and gives each copy its own identity scope of the
 * requested type. It then builds the DAOs with those configs and registers them by entity class,
 * and clear empties the three scopes.
 */
package ru.brarevel.library.database;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig libraryDaoConfig;
    private final DaoConfig prayerDaoConfig;
    private final DaoConfig sectionDaoConfig;

    private final LibraryDao libraryDao;
    private final PrayerDao prayerDao;
    private final SectionDao sectionDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope apart from other sessions made from the same
        // DaoMaster map; if the map lacks LibraryDao, get returns null and the clone call throws.
        libraryDaoConfig = daoConfigMap.get(LibraryDao.class).clone();
        libraryDaoConfig.initIdentityScope(type);

        prayerDaoConfig = daoConfigMap.get(PrayerDao.class).clone();
        prayerDaoConfig.initIdentityScope(type);

        sectionDaoConfig = daoConfigMap.get(SectionDao.class).clone();
        sectionDaoConfig.initIdentityScope(type);

        // Each DAO is built only after its config has an identity scope, because the DAO takes
        // that config when it is constructed.
        libraryDao = new LibraryDao(libraryDaoConfig, this);
        prayerDao = new PrayerDao(prayerDaoConfig, this);
        sectionDao = new SectionDao(sectionDaoConfig, this);

        registerDao(Library.class, libraryDao);
        registerDao(Prayer.class, prayerDao);
        registerDao(Section.class, sectionDao);
    }
    
    /**
     * Empties the cached entity instances in all three scopes, so later loads read rows from the
     * database again rather than returning objects already held.
     */
    public void clear() {
        libraryDaoConfig.getIdentityScope().clear();
        prayerDaoConfig.getIdentityScope().clear();
        sectionDaoConfig.getIdentityScope().clear();
    }

    public LibraryDao getLibraryDao() {
        return libraryDao;
    }

    public PrayerDao getPrayerDao() {
        return prayerDao;
    }

    public SectionDao getSectionDao() {
        return sectionDao;
    }

}
