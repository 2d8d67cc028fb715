/*
 * Checks the prayer list and the details screen. Covered are list sections, rows and prices,
 * opening a prayer on a phone and on a tablet, going back, the action area that follows the audio
 * status, and opening a prayer from intent extras with a search word. Fake time moves only through
 * idle(), which runs the main looper for a given span, so each step idles before reading views.
 * shown() finds a laid-out row or header by title. details() and page() reach the DetailsFragment
 * and its WebView shadow, and js() calls the page's bridge by reflection. Tests that download
 * start the server through startServerWithDiskRoom and stop it in finally.
 */
package ru.brarevel.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

import contentserver.ContentServer;
import ru.brarevel.library.database.PrayerRepository;
import ru.brarevel.library.fragments.DetailsFragment;
import ru.brarevel.library.fragments.DownloadAudioFragment;
import ru.brarevel.library.fragments.PlayerFragment;
import ru.brarevel.library.helpers.PreferenceStore;
import ru.eyescream.matthew.R;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

/** The prayer list and reading a prayer, on a phone and a tablet (issue 5). */
@RunWith(ProbeTestRunner.class)
public class PrayerReadingTest {

    @Test
    public void groupedLibraryShowsSectionsRowsAndBuyAllPanel() throws Exception {
        MainActivity activity = AppTestSupport.startMainActivity();

        idle(100);
        ListView list = ((StickyListHeadersListView) activity.findViewById(R.id.lvPrayers)).getWrappedList();
        // Child 0 of the wrapped list is the buy-all panel; its button text is the buy-all string
        // filled with "149 р.".
        assertEquals(activity.getString(R.string.prayers_buy_all, "149 р."), text(list.getChildAt(0), R.id.btnDownload));

        View free = shown(activity, "Начальные молитвы", true);
        // A free section's header hides its buy button, while a paid section shows it with the
        // price.
        assertEquals(View.GONE, free.findViewById(R.id.btnDownload).getVisibility());
        View paid = shown(activity, "Молитвы ко Пресвятой Богородице", true);
        assertEquals(View.VISIBLE, paid.findViewById(R.id.btnDownload).getVisibility());
        assertEquals("149 р.", text(paid, R.id.btnDownload));

        // A row's status text differs: a free prayer shows its size in MB, a paid one its price in
        // RUB.
        assertEquals("0 MB", text(shown(activity, "Отче наш", false), R.id.tvStatusDesc));
        assertEquals("149 RUB", text(shown(activity, "Трисвятое", false), R.id.tvStatusDesc));
    }

    @Test
    public void rowClickShowsThatPrayerAndBackReturnsToTheList() throws Exception {
        ContentServer server = startServerWithDiskRoom();
        try {
            MainActivity activity = AppTestSupport.startMainActivity();
            // the sync raised prayer 2's text version: its new text is downloaded and its row marked new
            AppTestSupport.idleUntil(() -> Integer.valueOf(2).equals(PrayerRepository.getPrayerForId(2L).getLocalTextVersion()));
            View row = shown(activity, "Царю Небесный", false);
            assertFalse(newMarkCleared(row));

            // On a phone a tap opens DetailsFragment with the downloaded page loaded as a file URL
            // from the files dir, and the action area holds DownloadAudioFragment.
            row.findViewById(R.id.rlItem).performClick();
            idle(0);
            DetailsFragment details = details(activity);
            assertTrue(details.isVisible());
            assertEquals("Царю Небесный", text(details.getView(), R.id.tvToolbarTitle));
            File page = new File(activity.getFilesDir(), "prayers/text/2.html");
            assertEquals("file://" + page.getAbsolutePath(), page(details).getLastLoadedUrl());
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.llActions) instanceof DownloadAudioFragment);

            // A tap on the text hides the top panel and the action shadow once a second of fake
            // time lets the hiding run.
            details.getView().findViewById(R.id.wvPrayerText).performClick();
            idle(1000);
            assertEquals(View.GONE, details.getView().findViewById(R.id.llActionsShadow).getVisibility());
            assertEquals(View.GONE, details.getView().findViewById(R.id.topPanel).getVisibility());

            // Back removes the details, and the row's mark now counts as cleared.
            activity.getOnBackPressedDispatcher().onBackPressed();
            idle(0);
            assertFalse(details.isAdded());
            assertTrue(newMarkCleared(shown(activity, "Царю Небесный", false)));

            shown(activity, "Отче наш", false).findViewById(R.id.rlItem).performClick();
            idle(0);
            assertEquals("Отче наш", text(details.getView(), R.id.tvToolbarTitle));
            // Prayer 1's text was not re-downloaded, so its page still comes from the bundled
            // assets.
            assertEquals("file:///android_asset/prayers/text/1.html", page(details).getLastLoadedUrl());

            // another prayer loaded while shown: a view made again does not bring back the one asked before
            Bundle next = new Bundle();
            next.putLong("elementId", 3L);
            // Asks for prayer 3 while prayer 1 is shown. Detaching and attaching then rebuild the
            // view, which must not fall back to prayer 1's title or page.
            details.loadPrayer(next);
            activity.getSupportFragmentManager().beginTransaction().detach(details).commitNow();
            activity.getSupportFragmentManager().beginTransaction().attach(details).commitNow();
            assertNotEquals("Отче наш", text(details.getView(), R.id.tvToolbarTitle));
            assertNotEquals("file:///android_asset/prayers/text/1.html", page(details).getLastLoadedUrl());
        } finally {
            AppTestSupport.stopContentServer(server);
        }
    }

    @Test
    public void listScreenMadeAgainShowsItsOneList() throws Exception {
        MainActivity activity = AppTestSupport.startMainActivity();
        FragmentManager fragments = activity.getSupportFragmentManager();
        Fragment prayers = fragments.findFragmentByTag("PrayersFragment");
        // Detaching and attaching make the list fragment build its view again. It must still hold
        // exactly one child fragment and lay out its rows.
        fragments.beginTransaction().detach(prayers).commitNow();
        fragments.beginTransaction().attach(prayers).commitNow();
        idle(100);
        assertEquals(1, prayers.getChildFragmentManager().getFragments().size());
        shown(activity, "Отче наш", false); // its rows are laid out again
    }

    @Test
    public void detailsActionAreaFollowsTheAudioStatus() throws Exception {
        ContentServer server = startServerWithDiskRoom();
        try {
            MainActivity activity = AppTestSupport.startMainActivity();
            // Stores downloadMode as 1 before the details screen is opened.
            new PreferenceStore(activity).put("downloadMode", 1);
            shown(activity, "Отче наш", false).findViewById(R.id.rlItem).performClick();
            idle(0);
            FragmentManager fragments = activity.getSupportFragmentManager();

            // The download button in the action area starts the download. The wait ends when
            // llActions holds a PlayerFragment, meaning the details screen swapped its action area
            // as the status changed.
            fragments.findFragmentById(R.id.llActions).getView().findViewById(R.id.btnDownload).performClick();
            // queued, then downloaded: the details screen hears each status and swaps its action area
            AppTestSupport.idleUntil(() -> fragments.findFragmentById(R.id.llActions) instanceof PlayerFragment);
        } finally {
            AppTestSupport.stopContentServer(server);
        }
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletShowsListAndDetailsSideBySideAndTheSelectionFollows() throws Exception {
        // With the sw600dp qualifier the details show beside the list at once. The first prayer is
        // open and its row has the selection colour.
        MainActivity activity = AppTestSupport.startMainActivity();
        DetailsFragment details = details(activity);
        int selected = activity.getResources().getColor(R.color.selection_item);

        assertTrue(details.isVisible());
        assertEquals("Отче наш", text(details.getView(), R.id.tvToolbarTitle));
        assertEquals(selected, background(shown(activity, "Отче наш", false)));

        // A tap on another row moves both the details and the selection colour to that row, and
        // the previous row loses the colour.
        shown(activity, "Трисвятое", false).findViewById(R.id.rlItem).performClick();
        idle(0);
        assertEquals("Трисвятое", text(details.getView(), R.id.tvToolbarTitle));
        assertEquals(selected, background(shown(activity, "Трисвятое", false)));
        assertNotEquals(selected, background(shown(activity, "Отче наш", false)));

        ((Toolbar) details.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_sizes, 0);
        assertEquals(View.GONE, activity.getSupportFragmentManager().findFragmentById(R.id.prayers_fragment).getView().getVisibility());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletIntentExtrasOpenThatPrayerNotTheFirst() throws Exception {
        // elementId 4 in the launch intent must open prayer 4 rather than the first prayer.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("elementId", 4L);
        MainActivity activity = AppTestSupport.startMainActivity(intent);
        idle(100);
        assertEquals("Богородице Дево, радуйся", text(details(activity).getView(), R.id.tvToolbarTitle));
    }

    @Test
    public void intentExtrasOpenThePrayerAndSelectTheQueriedWord() throws Exception {
        // queryString names a word to find in prayer 4's page.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("elementId", 4L).putExtra("queryString", "Дево");
        MainActivity activity = AppTestSupport.startMainActivity(intent);
        AppTestSupport.idleUntil(() -> details(activity) != null && details(activity).isVisible());

        DetailsFragment details = details(activity);
        assertEquals("Богородице Дево, радуйся", text(details.getView(), R.id.tvToolbarTitle));
        ShadowWebView page = page(details);
        assertEquals("file:///android_asset/prayers/text/4.html", page.getLastLoadedUrl());

        // the page loads and answers the app's calls as its script does
        page.getWebViewClient().onPageFinished(details.getView().findViewById(R.id.wvPrayerText), page.getLastLoadedUrl());
        Object bridge = page.getJavascriptInterface("Android");
        // After four margin callbacks, processHTML with a script holding an array, and a font
        // size, the app asks the page for the word's contexts through a javascript: URL.
        for (int i = 0; i < 4; i++) js(bridge, "onChangeMargin", "19px");
        js(bridge, "processHTML", "<head><script>var t = new Array(0,400,900)</script></head>");
        js(bridge, "onChangeFontSize", "30");
        idle(0);
        assertEquals("javascript:window.Android.onGetContextsResults(\"Дево\",getContexts(\"Дево\"),\"true\");", page.getLastLoadedUrl());

        // Answering with one context at index 1, direction 0 makes the app select that match after
        // the idle. The loading view then gives way to the page.
        js(bridge, "onGetContextsResults", "Дево", "[{\"context\":\"Богородице Дево, радуйся\",\"index\":1,\"direction\":0}]", "true");
        idle(1000);
        assertEquals("javascript:selectSearchString(\"Дево\",1,0);", page.getLastLoadedUrl());
        assertEquals(View.VISIBLE, details.getView().findViewById(R.id.wvPrayerText).getVisibility());
        assertEquals(View.GONE, details.getView().findViewById(R.id.llLoading).getVisibility());
    }

    private static void idle(long millis) {
        // idle(0) runs only the tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Content server on, and the host's disk reports room for downloads (FileDownloadRequest asks StatFs). */
    private static ContentServer startServerWithDiskRoom() throws Exception {
        // Registers free space for the files dir, because FileDownloadRequest asks StatFs before a
        // download.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 100000, 100000, 100000);
        return AppTestSupport.startContentServer();
    }

    /** The laid-out list's row (or section header) showing this title. */
    private static View shown(MainActivity activity, String title, boolean header) {
        // Idles first so pending rows are laid out. Only laid-out children are searched, so a
        // title that is not on screen fails with an AssertionError.
        idle(100);
        ListView list = ((StickyListHeadersListView) activity.findViewById(R.id.lvPrayers)).getWrappedList();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children that are not a WrapperView are skipped.
            if (!(list.getChildAt(i) instanceof WrapperView)) continue;
            WrapperView row = (WrapperView) list.getChildAt(i);
            // A WrapperView holds an item and may hold a header; the header flag picks which one
            // is compared.
            View view = header ? row.getHeader() : row.getItem();
            if (view != null && title.equals(text(view, R.id.tvTitle))) return view;
        }
        throw new AssertionError("not shown: " + title);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static boolean newMarkCleared(View row) {
        // The new mark counts as cleared when the image shows a ColorDrawable.
        return ((ImageView) row.findViewById(R.id.ivHighlighted)).getDrawable() instanceof ColorDrawable;
    }

    private static int background(View row) {
        Drawable d = row.findViewById(R.id.rlItem).getBackground();
        // Any background that is not a plain colour reads as 0, so it never matches a nonzero
        // selection colour.
        return d instanceof ColorDrawable ? ((ColorDrawable) d).getColor() : 0;
    }

    private static DetailsFragment details(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof DetailsFragment) return (DetailsFragment) f;
        // Returns null when no DetailsFragment is added, which the wait in the search test relies
        // on.
        return null;
    }

    private static ShadowWebView page(DetailsFragment details) {
        return shadowOf((WebView) details.getView().findViewById(R.id.wvPrayerText));
    }

    /** Calls a bridge method as the page's script does. */
    private static void js(Object bridge, String method, String... args) throws Exception {
        // The bridge methods called here take only strings, so the lookup uses one String type per
        // argument.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        // setAccessible lets the call go through even when the bridge's class is not public.
        m.setAccessible(true);
        // The array is cast to Object[] so its items are spread as separate arguments instead of
        // being passed as one.
        m.invoke(bridge, (Object[]) args);
    }
}
