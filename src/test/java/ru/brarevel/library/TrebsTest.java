/*
 * Checks the online-requests screen. TrebsActivity is built by Robolectric and its toolbar menu is
 * used only after an extra idle. The web view is inspected through its shadow. Shared links are
 * read from the chooser intent the share item starts. Page navigation is played by calling the web
 * view client directly, with the back-history flag changed before each page finish.
 */
package ru.brarevel.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import ru.eyescream.matthew.R;

/** Issue 13: the online-requests screen. */
@RunWith(ProbeTestRunner.class)
public class TrebsTest {
    /**
     * Start page with its partner query. A link followed inside the view gets the same parameter
     * only when it is shared.
     */
    private static final String PAGE = "https://zapiski.elitsy.ru?partner=your-partner-id";

    @Test
    public void listMenuItemOpensScreenThatLoadsThePage() throws Exception {
        MainActivity main = AppTestSupport.startMainActivity();
        Toolbar listToolbar = main.findViewById(R.id.toolbar);
        // performIdentifierAction is true only when the item was handled, so the list toolbar must
        // offer menu_trebs.
        assertTrue(listToolbar.getMenu().performIdentifierAction(R.id.menu_trebs, 0));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TrebsActivity.class.getName(), started.getComponent().getClassName());

        // The intent MainActivity started is reused, so the screen starts the same way it would
        // from the menu.
        TrebsActivity trebs = start(started);
        assertEquals(PAGE, shadowOf(webView(trebs)).getLastLoadedUrl());
    }

    @Test
    public void shareSendsTheCurrentPageWithPartner() {
        TrebsActivity trebs = start(null);
        assertEquals(PAGE, sharedLink(trebs));

        // a link followed inside the view: the partner parameter is added to it
        ShadowWebView page = shadowOf(webView(trebs));
        // Returning true means the app handles the load itself, and it does so by loading the same
        // URL without the partner parameter.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView(trebs), "https://zapiski.elitsy.ru/trebs/new"));
        assertEquals("https://zapiski.elitsy.ru/trebs/new", page.getLastLoadedUrl());
        // Only the shared text carries the parameter, added to the followed URL as its query.
        assertEquals("https://zapiski.elitsy.ru/trebs/new?partner=your-partner-id", sharedLink(trebs));
    }

    @Test
    public void backArrowFollowsPageHistory() {
        TrebsActivity trebs = start(null);
        WebView webView = webView(trebs);
        // canGoBack is set on the shadow before onPageFinished, because the toolbar's back arrow
        // is set when a page finishes.
        shadowOf(webView).setCanGoBack(true);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE);
        assertNotNull(trebs.getToolbar().getNavigationIcon());

        shadowOf(webView).setCanGoBack(false);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE);
        // With no history left, the navigation icon is removed entirely, so the toolbar reports
        // null.
        assertNull(trebs.getToolbar().getNavigationIcon());
    }

    @Test
    public void closeFinishesTheScreen() {
        TrebsActivity trebs = start(null);
        trebs.getToolbar().getMenu().performIdentifierAction(R.id.action_close, 0);
        assertTrue(trebs.isFinishing());
    }

    private static TrebsActivity start(Intent intent) {
        // setup takes the activity through create, start, resume and a layout pass. A null intent
        // leaves Robolectric to supply a default launch intent.
        TrebsActivity trebs = Robolectric.buildActivity(TrebsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle(); // the toolbar's menu is filled on a posted pass
        return trebs;
    }

    private static WebView webView(TrebsActivity trebs) {
        return trebs.findViewById(R.id.web_view);
    }

    /** Picks the toolbar's share item and returns the text of the shared link. */
    private static String sharedLink(TrebsActivity trebs) {
        // The share item must be handled. It starts a chooser wrapping an ACTION_SEND intent whose
        // text extra is the link.
        assertTrue(trebs.getToolbar().getMenu().performIdentifierAction(R.id.action_trebs_share, 0));
        Intent chooser = shadowOf(trebs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }
}
