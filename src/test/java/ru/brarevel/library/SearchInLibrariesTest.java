/*
 * Exercises the cross-library search opened from the prayer list's toolbar. setUp starts the
 * content server and MainActivity, waits until more than one library is stored, and opens the
 * search. search() then types a word key by key and waits for the loading indicator to disappear.
 * Results are read back through the fragment's adapter as header:title strings. Rows are tapped to
 * check that own results open in the details fragment, another library's result leads to its store
 * page or installed app, and the more row expands. One test drives the header image loader on its
 * own.
 */
package ru.brarevel.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import contentserver.ContentServer;
import ru.brarevel.library.adapters.LibrarySectionsAdapter;
import ru.brarevel.library.database.LibraryRepository;
import ru.brarevel.library.helpers.q.ImageLoader;
import ru.brarevel.library.http.UrlFactory;
import ru.eyescream.matthew.R;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Issue 8: search across libraries from the prayer list's toolbar, against the content-server stand-in. */
@RunWith(ProbeTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class SearchInLibrariesTest {
    private ContentServer server;
    private MainActivity activity;
    /**
     * Root view of the fragment tagged PrayersFragment. Every search view and result row is looked
     * up under it.
     */
    private View prayers;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startContentServer();
        activity = AppTestSupport.startMainActivity();
        // Waits until the server's library list has reached the database, which shows as more than
        // one stored library.
        AppTestSupport.idleUntil(() -> LibraryRepository.getAllLibraries().size() > 1);
        prayers = activity.getSupportFragmentManager().findFragmentByTag("PrayersFragment").getView();
        ((Toolbar) prayers.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_search_in_libraries, 0);
    }

    @After
    public void tearDown() {
        AppTestSupport.stopContentServer(server);
    }

    /** Types the word key by key and waits for the answer to the last key's request. */
    private void search(String word) throws Exception {
        EditText field = prayers.findViewById(R.id.edtSearch);
        // Clearing first lets a second search in the same test start from an empty field. Idling
        // after each key sends every intermediate request just as typing would.
        field.getText().clear();
        for (char c : word.toCharArray()) {
            field.append(String.valueOf(c));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Uses the fragment's own pbLoading rather than a row's, because rows reuse its ids. The
        // wait ends once the answer to the last key's request is shown.
        View loading = searchView(R.id.pbLoading);
        AppTestSupport.idleUntil(() -> loading.getVisibility() == View.GONE);
    }

    /** A view of the search fragment itself (rows of the list reuse some of its ids). */
    private View searchView(int id) {
        ViewGroup root = (ViewGroup) prayers.findViewById(R.id.lvResults).getParent();
        // The id must belong to a direct child of that parent. Otherwise getChildAt runs past the
        // end, returns null and the call throws.
        for (int i = 0; ; i++) {
            if (root.getChildAt(i).getId() == id) return root.getChildAt(i);
        }
    }

    private String message() {
        TextView error = (TextView) searchView(R.id.tvErrorMessage);
        // Gives null while the error text is hidden, so only a message actually on screen is
        // compared.
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    private ListView resultRows() {
        return ((StickyListHeadersListView) prayers.findViewById(R.id.lvResults)).getWrappedList();
    }

    /** Each shown row as "library header:prayer title" (or the "more" row's text). */
    private String shownResults() {
        StickyListHeadersListView list = prayers.findViewById(R.id.lvResults);
        // Walks the adapter rather than the attached children, so results below the fold count
        // too. Each position's header is rendered to get its library name.
        LibrarySectionsAdapter adapter = (LibrarySectionsAdapter) list.getAdapter();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView header = adapter.getHeaderView(i, null, list).findViewById(R.id.tvTitle);
            View row = adapter.getView(i, null, list.getWrappedList());
            // View type 0 marks the more row, whose label sits in tvMore; every other row shows
            // its title in tvTitle. For example, four hits with one held back give three titles,
            // then the more label, each followed by a bar.
            TextView title = row.findViewById(adapter.getItemViewType(i) == 0 ? R.id.tvMore : R.id.tvTitle);
            shown.append(header.getText()).append(':').append(title.getText()).append('|');
        }
        return shown.toString();
    }

    @Test
    public void wordInPagesShowsResultsByLibraryAndOwnResultOpensInDetailsWithTheQuery() throws Exception {
        search("Помилуй");
        // Hits come grouped under their library headers, two libraries for this word, in the order
        // the adapter holds them.
        assertEquals("Молитвослов:Трисвятое|Молитвослов:Молитва Иисусова|Псалтирь:Псалом 50|", shownResults());
        Spanned context = (Spanned) ((TextView) resultRows().getChildAt(0).findViewById(R.id.tvText)).getText();
        // The first BackgroundColorSpan marks the hit. Its text is lowercase although the query
        // was typed with a capital, so matching ignores case.
        Object mark = context.getSpans(0, context.length(), BackgroundColorSpan.class)[0];
        assertEquals("помилуй", context.subSequence(context.getSpanStart(mark), context.getSpanEnd(mark)).toString());
        // The library header's icon replaces its placeholder (32 px) with the stand-in's image (48 px).
        ImageView icon = prayers.findViewById(R.id.ivIcon);
        AppTestSupport.idleUntil(() -> icon.getDrawable().getIntrinsicWidth() == 48);

        // The first result belongs to this app's own library, so tapping it opens the details
        // fragment inside the app.
        resultRows().getChildAt(0).findViewById(R.id.llItem).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        View details = activity.getSupportFragmentManager().findFragmentByTag("DetailsFragment").getView();
        assertEquals("Трисвятое", ((TextView) details.findViewById(R.id.tvToolbarTitle)).getText().toString());
        WebView page = details.findViewById(R.id.wvPrayerText);
        // The page is loaded by the prayer's element id, 3 here, and the toolbar shows that
        // prayer's title.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/3.html"));
        // Once the page is processed, the query is looked up in it to jump to its first occurrence.
        Object bridge = shadowOf(page).getJavascriptInterface("Android");
        // processHTML is called by reflection as the page's script would. setAccessible lets the
        // call through whatever the bridge class's visibility is.
        Method processHtml = bridge.getClass().getMethod("processHTML", String.class);
        processHtml.setAccessible(true);
        processHtml.invoke(bridge, "<head></head>");
        shadowOf(Looper.getMainLooper()).idle();
        // Once the HTML is processed, the app's last load is a javascript: URL that passes the
        // lowercase query and a true flag.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("getContexts(\"помилуй\"),\"true\");"));
    }

    @Test
    public void missingImagesLeaveTheirPlaceholderAndDoNotHoldUpOthers() throws Exception {
        // The header icons' loader runs five loads at a time.
        ImageLoader loader = new ImageLoader(activity);
        List<ImageView> missing = new ArrayList<>();
        // The five missing images fill the loader's five slots first. The sixth load must still
        // finish, so a failed load has to give up its slot.
        for (int i = 0; i < 5; i++) {
            missing.add(new ImageView(activity));
            loader.displayImage(UrlFactory.content("https://media-host.example/LibraryImages/missing" + i + ".png"), missing.get(i));
        }
        ImageView icon = new ImageView(activity);
        loader.displayImage(UrlFactory.content("https://media-host.example/LibraryImages/psalter.png"), icon);

        AppTestSupport.idleUntil(() -> icon.getDrawable().getIntrinsicWidth() == 48);
        // A failed load keeps the 32 px placeholder rather than clearing the view.
        assertEquals(32, missing.get(0).getDrawable().getIntrinsicWidth());
    }

    @Test
    public void resultOfAnotherLibraryNotInstalledOffersItsStorePage() throws Exception {
        search("помилуй");
        // Position 2 is the result from the other library. While that app is not installed,
        // tapping it shows a dialog offering its store page.
        resultRows().getChildAt(2).findViewById(R.id.llItem).performClick();

        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=ru.example.psalter", shadowOf(activity).getNextStartedActivity().getDataString());

        // once installed, the library opens the result in its own task
        ComponentName psalter = AppTestSupport.installOtherLibrary(activity.getApplication());
        resultRows().getChildAt(2).findViewById(R.id.llItem).performClick();
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(psalter, launch.getComponent());
        // The whole flags int is compared, so the launch must carry exactly these two flags and no
        // others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, launch.getFlags());
    }

    @Test
    public void moreRowLoadsTheRestOfItsLibrarysResults() throws Exception {
        // This word has four hits in one library but only three are shown. The fourth position is
        // therefore the more row, whose label counts the remaining one.
        search("наш");
        assertEquals("Молитвослов:Отче наш|Молитвослов:Царю Небесный|Молитвослов:Богородице Дево, радуйся|Молитвослов:Показать ещё 1 результат|", shownResults());

        // Tapping the more row fetches the rest for that library. The wait ends once no more row
        // is left.
        resultRows().getChildAt(3).findViewById(R.id.rlItem).performClick();
        AppTestSupport.idleUntil(() -> !shownResults().contains("Показать ещё"));
        assertEquals("Молитвослов:Отче наш|Молитвослов:Царю Небесный|Молитвослов:Богородице Дево, радуйся|Молитвослов:Достойно есть|", shownResults());
    }

    @Test
    public void wordFoundNowhereAndServerDownShowTheirMessages() throws Exception {
        // A search with hits comes first, so the later empty answer has to clear the old rows.
        search("наш");
        search("компьютер");
        assertEquals(activity.getString(R.string.search_in_libraries_nothing_found), message());
        assertEquals("", shownResults()); // no row of the earlier search stays to be tapped

        // With the server stopped, the same word that found hits before now gives the request
        // error text.
        server.stop();
        search("наш");
        assertEquals(activity.getString(R.string.http_request_error), message());
    }
}
