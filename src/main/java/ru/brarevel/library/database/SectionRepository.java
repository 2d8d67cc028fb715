package ru.brarevel.library.database;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/**
 * Static helpers over the SectionDao taken from the application's session.
 */
public class SectionRepository {

    private static SectionDao getSectionDao() {
        // Takes the session on every call, so GreenDaoContext.init must have run first.
        return GreenDaoContext.getDaoSession().getSectionDao();
    }

    public static Section getSectionForId(Long groupId) {
        // Returns null when no section has this key.
        return getSectionDao().load(groupId);
    }

    /**
     * Several sections may share one product id. The list is empty when none do.
     */
    public static List<Section> getSectionForProductId(String productId) {
        QueryBuilder<Section> queryBuilder = getSectionDao().queryBuilder();
        queryBuilder.where(SectionDao.Properties.ProductId.eq(productId));
        return queryBuilder.list();
    }

    public static void insertOrUpdate(Iterable<Section> entities) {
        // Rows with an existing key are overwritten in full, in one transaction.
        getSectionDao().insertOrReplaceInTx(entities);
    }
}
