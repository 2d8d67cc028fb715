/*
 * Static helpers that fetch the PrayerDao from the shared greenDAO session on each call and run
 * loads, filtered queries, upserts and deletes on the PRAYER table. The library and section lists
 * are sorted by OrderNumber in ascending order.
 */
package ru.brarevel.library.database;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class PrayerRepository {

    public static void clearPrayers() {
        // Removes every row of the PRAYER table.
        getPrayerDao().deleteAll();
    }

    public static void deletePrayerWithId(Long elementId) {
        // Loads the entity by key first and then deletes it through the DAO.
        getPrayerDao().delete(getPrayerForId(elementId));
    }

    public static List<Prayer> getAllPrayers() {
        return getPrayerDao().loadAll();
    }

    public static Prayer getFirstPrayerForLibrary(Long libraryId) {
        List<Prayer> prayers = getPrayersForLibrary(libraryId);

        // Because getPrayersForLibrary sorts by OrderNumber, this returns the prayer with the
        // lowest order number. It returns null when the library has none.
        if (prayers.size() > 0) {
            return prayers.get(0);
        }

        return null;
    }

    public static PrayerDao getPrayerDao() {
        // Asks for the session on each call rather than caching the DAO, so a replaced session is
        // picked up.
        return GreenDaoContext.getDaoSession().getPrayerDao();
    }

    public static Prayer getPrayerForId(Long elementId) {
        return getPrayerDao().load(elementId);
    }

    public static List<Prayer> getPrayerForProductId(String productId) {
        PrayerDao prayerDao = getPrayerDao();

        QueryBuilder<Prayer> queryBuilder = prayerDao.queryBuilder();
        queryBuilder.where(PrayerDao.Properties.ProductId.eq(productId));
        return queryBuilder.list();
    }

    public static List<Prayer> getPrayersForLibrary(Long libraryId) {
        PrayerDao prayerDao = getPrayerDao();

        QueryBuilder<Prayer> queryBuilder = prayerDao.queryBuilder();
        queryBuilder.where(PrayerDao.Properties.LibraryId.eq(libraryId));
        queryBuilder.orderAsc(PrayerDao.Properties.OrderNumber);
        return queryBuilder.list();
    }

    public static List<Prayer> getPrayersForSection(Long groupId) {
        PrayerDao prayerDao = getPrayerDao();

        QueryBuilder<Prayer> queryBuilder = prayerDao.queryBuilder();
        queryBuilder.where(PrayerDao.Properties.GroupId.eq(groupId));
        queryBuilder.orderAsc(PrayerDao.Properties.OrderNumber);
        return queryBuilder.list();
    }

    public static void insertOrUpdate(Iterable<Prayer> entities) {
        // Uses INSERT OR REPLACE, so a prayer whose ELEMENT_ID already exists overwrites the whole
        // row. All entities are written in one transaction.
        getPrayerDao().insertOrReplaceInTx(entities);
    }

    public static void insertOrUpdate(Prayer entity) {
        getPrayerDao().insertOrReplace(entity);
    }
}
