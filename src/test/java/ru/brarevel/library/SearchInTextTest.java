/*
 * Drives the search inside one prayer's page and the text selection menu, with the test acting as
 * the page's script. setUp opens the prayer from the list and finishes the page load by hand. It
 * then calls the app's JavaScript bridges with margins, the asset's HTML and a font-size flag.
 * Each test acts on the toolbar or the selection menu and reads the javascript: URL the app loaded
 * last. It answers by calling the bridge method that URL names, with fixed data.
 */
package ru.brarevel.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import ru.brarevel.library.widgets.BrareVelWebView;
import ru.eyescream.matthew.R;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Issue 9: search in a prayer's text and the selection menu; the page answers through the app's bridges. */
@RunWith(ProbeTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class SearchInTextTest {
    /** What the page's getContexts("наш") answers for page 1 (Отче наш). */
    private static final String CONTEXTS = "[{\"context\":\"Отче наш, Иже еси на небесех! Да святится имя Твое,…\",\"index\":1,\"direction\":1},"
            + "{\"context\":\"…воля Твоя, яко на небеси и на земли. Хлеб наш насущный даждь нам днесь; и остави нам долги…\",\"index\":25,\"direction\":1},"
            + "{\"context\":\"…насущный даждь нам днесь; и остави нам долги наша, якоже и мы оставляем должником нашим;…\",\"index\":34,\"direction\":1},"
            + "{\"context\":\"…долги наша, якоже и мы оставляем должником нашим; и не введи нас во искушение, но избави…\",\"index\":40,\"direction\":1}]";

    private MainActivity activity;
    private View details;
    /**
     * Shadow of the prayer's web view; it records the last loaded URL and the bridges the app
     * registered.
     */
    private ShadowWebView page;

    /** Opens "Отче наш" from the list; the loaded page answers the app's styling and processHTML calls. */
    @Before
    public void openPrayer() throws Exception {
        activity = AppTestSupport.startMainActivity();
        ListView list = ((StickyListHeadersListView) activity.findViewById(R.id.lvPrayers)).getWrappedList();
        // Clicks every attached row titled with the prayer's name. Only attached children are
        // searched, so the row has to be laid out on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tvTitle);
            if (title != null && "Отче наш".contentEquals(title.getText())) list.getChildAt(i).findViewById(R.id.rlItem).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        details = activity.getSupportFragmentManager().findFragmentByTag("DetailsFragment").getView();
        BrareVelWebView webView = details.findViewById(R.id.wvPrayerText);
        page = shadowOf(webView);
        // Prayer pages are named by element id, and this prayer is id 1.
        assertTrue(page.getLastLoadedUrl().endsWith("/1.html"));
        // The shadow web view loads nothing, so onPageFinished is called here to let the app begin
        // its script calls.
        page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
        // Four margin reports are sent, one bridge call each and in this order, before the HTML is
        // handed over.
        for (String margin : new String[] {"72px", "19px", "19px", "90px"}) callPage("Android", "onChangeMargin", margin);
        try (InputStream html = activity.getAssets().open("prayers/text/1.html")) {
            // The real asset is read as UTF-8 and passed whole, so processHTML sees the same
            // Cyrillic text the page holds.
            callPage("Android", "processHTML", new String(html.readAllBytes(), StandardCharsets.UTF_8));
        }
        callPage("Android", "onChangeFontSize", "true");
    }

    /** Calls a method of a bridge object the app registered, as the page's script does. */
    private void callPage(String bridgeName, String method, String... args) throws Exception {
        Object bridge = page.getJavascriptInterface(bridgeName);
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void queryOf3LettersListsThePagesOccurrencesAndSelectsTheChosenOne() throws Exception {
        Toolbar toolbar = details.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_search_in_prayer, 0);
        EditText field = details.findViewById(R.id.edtSearch);
        field.append("н");
        field.append("а");
        // Two letters are not enough: no getContexts request goes out and no result list exists
        // yet.
        assertFalse(page.getLastLoadedUrl().contains("getContexts"));
        assertEquals(null, details.findViewById(R.id.lvResults));

        field.append("ш");
        // The third letter sends the request as a javascript: URL that names the app's own
        // callback and a false flag.
        assertEquals("javascript:window.Android.onGetContextsResults(\"наш\",getContexts(\"наш\"),\"false\");", page.getLastLoadedUrl());
        // The test answers as the page would, with the four contexts for the query.
        callPage("Android", "onGetContextsResults", "наш", CONTEXTS, "false");

        ListView results = details.findViewById(R.id.lvResults);
        assertEquals(4, results.getAdapter().getCount());
        Spanned first = (Spanned) ((TextView) results.getChildAt(0).findViewById(R.id.tvText)).getText();
        // Splitting on quotes puts the first context's text at index 3: index 1 is the key
        // "context", index 2 the colon and index 3 the value.
        assertEquals(CONTEXTS.split("\"")[3], first.toString());
        // The highlight starts at character 5, right after the four-letter first word and its
        // space.
        assertEquals(5, first.getSpanStart(first.getSpans(0, first.length(), BackgroundColorSpan.class)[0]));
        // Choosing the fourth row sends its index 40 and direction 1 to selectSearchString. It
        // also hides the field and brings the search item back.
        results.performItemClick(results.getChildAt(3), 3, results.getItemIdAtPosition(3));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("javascript:selectSearchString(\"наш\",40,1);", page.getLastLoadedUrl());
        assertEquals(View.GONE, field.getVisibility());
        MenuItem search = toolbar.getMenu().findItem(R.id.menu_search_in_prayer);
        assertTrue(search.isVisible());
        // The search item's icon is a LayerDrawable with a badge layer. The badge's private text
        // field is read by reflection and must hold the result count, 4.
        Object badge = ((LayerDrawable) search.getIcon()).findDrawableByLayerId(R.id.ic_badge);
        Field text = badge.getClass().getDeclaredField("text");
        text.setAccessible(true);
        assertEquals("4", text.get(badge));
    }

    @Test
    public void copyFromTheSelectionMenuPutsTheSelectedTextOnTheClipboard() throws Exception {
        // The callback adds no items, so the menu_copy item found in the mode's menu must come
        // from the web view itself.
        ActionMode mode = details.findViewById(R.id.wvPrayerText).startActionMode(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode m, Menu menu) { return true; }
            public boolean onPrepareActionMode(ActionMode m, Menu menu) { return true; }
            public boolean onActionItemClicked(ActionMode m, MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode m) { }
        }, ActionMode.TYPE_FLOATING);
        shadowOf(Looper.getMainLooper()).idle();

        mode.getMenu().performIdentifierAction(R.id.menu_copy, 0);
        // Copy makes the app ask the page for the selection. The URL's first quoted string is
        // passed back as the first argument of onGetSelection, together with the text.
        String url = page.getLastLoadedUrl();
        assertTrue(url, url.endsWith("\",getSelectionText());"));
        callPage("CustomWebView", "onGetSelection", url.split("\"")[1], "Хлеб наш насущный");

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard must hold the text exactly as returned, and a success toast must be shown.
        assertEquals("Хлеб наш насущный", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.message_success_copy_to_clipboard), ShadowToast.getTextOfLatestToast());
    }
}
