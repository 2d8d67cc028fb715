/*
 * Cursor-backed list of the prayers that belong to the library whose package matches the running
 * app. Row creation, binding, selection, download callbacks, refresh and release are all forwarded
 * to a PrayerListAdapter helper built with this adapter, and positions reported through
 * SelectionListener reach it too. The adapter starts without a cursor. loadPrayers runs a raw
 * query over PRAYER and swaps the result in.
 */
package ru.brarevel.library.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.CursorAdapter;

import java.util.List;

import ru.brarevel.library.LibraryApplication;
import ru.brarevel.library.database.Library;
import ru.brarevel.library.database.LibraryRepository;
import ru.brarevel.library.database.Prayer;
import ru.brarevel.library.database.PrayerDao;
import ru.brarevel.library.database.PrayerRepository;
import ru.brarevel.library.helpers.BillingActivity;
import ru.brarevel.library.helpers.PrayersCallback;

/**
 * Adapter for prayers cursor.
 */
public class PrayerCursorAdapter extends CursorAdapter implements SelectionListener {
    private PrayerListAdapter helper;

    public PrayerCursorAdapter(BillingActivity activity) {
        // The null cursor means an empty list until loadPrayers; true asks CursorAdapter to
        // requery when the data changes.
        super(activity, null, true);
        // The helper gets this adapter, and every view and selection call below goes through it.
        helper = new PrayerListAdapter(activity, this);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        helper.bindView(view, context, cursor);
    }

    public void selectElement(Long elementId) {
        helper.selectElement(elementId);
    }

    public void setDownloadCallback(PrayersCallback downloadCallback) {
        helper.setDownloadCallback(downloadCallback);
    }

    public void setSelectionMode(boolean selectionMode) {
        helper.setSelectionMode(selectionMode);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        return helper.newView(context, cursor, viewGroup);
    }

    @Override
    public void onItemSelected(int itemPosition) {
        // Stores the reported position as the helper's selected position.
        helper.setSelectedPosition(itemPosition);
    }

    public void setHasHeader(boolean hasHeader) {
        helper.setHasHeader(hasHeader);
    }

    public void selectAll() {
        helper.selectAll();
    }

    public void deselectAll() {
        helper.deselectAll();
    }

    public List<Prayer> getSelectedPrayers() {
        return helper.getSelectedPrayers();
    }

    public void release() {
        helper.release();
    }

    public void refresh() {
        helper.refresh();
    }

    public void loadPrayers() {
        Library library = LibraryRepository.getLibraryForPackageName(LibraryApplication.getAppPackageName());
        // With no library row for the app's package, the current cursor is left as it is.
        if (library == null)
            return;

        // The element id becomes _id because cursor adapters need an _id column, one per row; rows
        // are grouped, then ordered within each group.
        final String SELECT_HIGHLIGHT = "SELECT " + PrayerDao.Properties.ElementId.columnName + " AS _id" +
                ", " + PrayerDao.Properties.Title.columnName +
                ", " + PrayerDao.Properties.ElementId.columnName +
                ", " + PrayerDao.Properties.Highlighted.columnName +
                ", " + PrayerDao.Properties.ProductId.columnName +
                ", " + PrayerDao.Properties.AudioSize.columnName +
                ", " + PrayerDao.Properties.GroupId.columnName +
                ", " + PrayerDao.Properties.DownloadType.columnName +
                ", " + PrayerDao.Properties.IsDownloaded.columnName +
                ", " + PrayerDao.Properties.OrderNumber.columnName +
                " FROM PRAYER" +
                " WHERE " + PrayerDao.Properties.LibraryId.columnName + " = " + library.getLibraryId() +
                " ORDER BY " + PrayerDao.Properties.GroupId.columnName +
                ", " + PrayerDao.Properties.OrderNumber.columnName;
        // Runs on the calling thread against the DAO's own database.
        Cursor cursor = PrayerRepository.getPrayerDao().getDatabase().rawQuery(SELECT_HIGHLIGHT, null);
        CursorWrapper wrapper = new CursorWrapper(cursor);
        // Replaces the adapter's cursor and makes the list redraw from the new rows.
        swapCursor(wrapper);
    }
}
