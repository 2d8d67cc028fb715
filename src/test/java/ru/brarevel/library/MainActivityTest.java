/*
 * Starts MainActivity with no content server and checks the first-run import: six bundled prayers
 * are stored and their titles are bound into the prayer list's rows.
 */
package ru.brarevel.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import ru.brarevel.library.database.PrayerRepository;
import ru.eyescream.matthew.R;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(ProbeTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstRunImportsBundledDataAndListsItsPrayers() throws Exception {
        MainActivity activity = AppTestSupport.startMainActivity();

        assertEquals(6, PrayerRepository.getAllPrayers().size());
        StickyListHeadersListView list = activity.findViewById(R.id.lvPrayers);
        // The sticky-header view wraps a plain ListView, and each row is built straight from its
        // adapter, so rows need not be laid out.
        ListAdapter adapter = list.getWrappedList().getAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list.getWrappedList());
            TextView title = row.findViewById(R.id.tvTitle);
            // Rows without a tvTitle are skipped. The trailing bar keeps a title from matching
            // only as the prefix of a longer one.
            if (title != null) titles.append(title.getText()).append('|');
        }
        assertTrue(titles.toString(), titles.toString().contains("Отче наш|"));
    }
}
