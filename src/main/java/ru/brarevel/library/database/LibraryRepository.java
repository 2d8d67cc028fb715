/*
 * Static helpers that run Library reads and writes through the LibraryDao of the session returned
 * by GreenDaoContext.getDaoSession(). No state is kept here: the DAO is looked up again on each
 * call, so that session must be ready before any method is used.
 */
package ru.brarevel.library.database;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class LibraryRepository {

    private static LibraryDao getLibraryDao()
    {
        return GreenDaoContext.getDaoSession().getLibraryDao();
    }

    public static void insertOrUpdate(final Library library)
    {
        // A row with the same LIBRARY_ID is replaced, while a null id inserts a new row with a
        // generated id.
        getLibraryDao().insertOrReplace(library);
    }

    public static void insertOrUpdate(final Iterable<Library> libraries)
    {
        // The whole batch runs in one transaction.
        getLibraryDao().insertOrReplaceInTx(libraries);
    }


    public static Library getLibraryForId(Long id)
    {
        return getLibraryDao().load(id);
    }

    public static Library getLibraryForPackageName(String packageName)
    {
        QueryBuilder<Library> queryBuilder = getLibraryDao().queryBuilder();
        queryBuilder.where(LibraryDao.Properties.PackageName.eq(packageName));

        List<Library> libraries = queryBuilder.list();
        // Returns null both when no library has the package name and when two or more do, so
        // duplicate package names make the lookup fail.
        if (libraries.size() != 1) {
            return null;
        }
        return libraries.get(0);
    }
    public static List<Library> getAllLibraries()
    {
        return getLibraryDao().loadAll();
    }

    public static void deleteLibraryWithId(Long libraryId)
    {
        getLibraryDao().delete(getLibraryForId(libraryId));
    }

    public static void clearLibraries()
    {
        getLibraryDao().deleteAll();
    }

    public static int getNewLibrariesCount(boolean isFree)
    {

        QueryBuilder<Library> queryBuilder = getLibraryDao().queryBuilder();

        // The two conditions are joined with AND, and rows with NULL in either column never match.
        queryBuilder.where(LibraryDao.Properties.Highlighted.eq(true), LibraryDao.Properties.IsFree.eq(isFree));
        // The count comes back as a long and is narrowed to int.
        return (int)queryBuilder.count();
    }
}
