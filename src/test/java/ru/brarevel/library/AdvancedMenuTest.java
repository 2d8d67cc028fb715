/*
 * Drives the advanced menu of the prayer list's toolbar and of a prayer's details toolbar, against
 * the content server started for each test. Each test waits for the start's library sync. It then
 * uses openMenuItem to tap the advanced button and a row of the popup, and checks the effect in
 * stored preferences, dialogs, list rows, a WebView's last URL or a started intent. The main
 * looper runs only when the test idles it, so clicks whose effects are posted are followed by
 * idle().
 */
package ru.brarevel.library;

import static ru.brarevel.library.AppTestSupport.prayerList;
import static ru.brarevel.library.AppTestSupport.prayerRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import contentserver.ContentServer;
import ru.brarevel.library.helpers.PreferenceStore;
import ru.eyescream.matthew.R;

/** Issue 11: the advanced menu of the list and the details toolbars. */
@RunWith(ProbeTestRunner.class)
public class AdvancedMenuTest {
    private ContentServer server;
    private MainActivity activity;

    /** Starts the app and waits until the start's library sync (prayer 7 joins) has rebuilt the list. */
    @Before
    public void startSynced() throws Exception {
        // The server is started before the activity, so the content URL property is already set
        // when the app's start sync runs.
        server = AppTestSupport.startContentServer();
        activity = AppTestSupport.startMainActivity();
        // An adapter count of 8 is taken as the rebuilt list; idleUntil fails after 20 s
        // otherwise.
        AppTestSupport.idleUntil(() -> prayerList(activity).getAdapter().getCount() == 8);
    }

    @After
    public void stopServer() {
        // Also clears the content server property, so no address is left for the next test.
        AppTestSupport.stopContentServer(server);
    }

    @Test
    public void textSizeFromSettingsIsStoredAndReachesTheOpenPage() throws Exception {
        // Tapping prayer 1's item opens its details, whose fragment is then found by the tag
        // DetailsFragment.
        prayerRow(activity, 1L).findViewById(R.id.rlItem).performClick();
        idle();
        View details = activity.getSupportFragmentManager().findFragmentByTag("DetailsFragment").getView();

        openMenuItem(details, R.id.llSettings);
        Dialog settings = ShadowDialog.getLatestDialog();
        SeekBar textSize = settings.findViewById(R.id.sbTextSize);
        // One right-arrow key step raises the seek bar's progress; the value is read back at once,
        // without idling.
        textSize.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // 30 is only the default for a missing key, so size > 30 shows that a larger value was
        // stored.
        int size = new PreferenceStore(activity).getInt("prayerTextSize", 30);

        assertTrue(size > 30);
        WebView page = details.findViewById(R.id.wvPrayerText);
        // The page gets the stored number through a javascript: URL, e.g. a stored 31 ends in
        // setFontsize(31)).
        assertEquals("javascript:window.Android.onChangeFontSize(setFontsize(" + size + "))", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void settingsOfferSdOnlyWhenPresentAndTheirOkRefreshesTheList() throws Exception {
        View toolbar = activity.findViewById(R.id.toolbar);
        openMenuItem(toolbar, R.id.llSettings);
        Dialog settings = ShadowDialog.getLatestDialog();
        // External storage is not mounted yet, so the SD choice is hidden; prayer 1's row shows
        // its status block.
        assertEquals(View.GONE, settings.findViewById(R.id.rbSD).getVisibility());
        assertEquals(View.VISIBLE, prayerRow(activity, 1L).findViewById(R.id.llStatusBlock).getVisibility());

        settings.findViewById(R.id.rbOnline).performClick();
        // OK with Online picked stores download mode 3 and rebuilds the list, so the row then
        // shows its progress block.
        settings.findViewById(R.id.btnOK).performClick();

        assertEquals(3, (int) new PreferenceStore(activity).getDownloadMode());
        assertEquals(View.VISIBLE, prayerRow(activity, 1L).findViewById(R.id.llProgressBlock).getVisibility());
        // After storage reports mounted, reopening the dialog shows the SD choice, so the check
        // happens at each opening.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openMenuItem(toolbar, R.id.llSettings);
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.rbSD).getVisibility());
    }

    @Test
    public void shareStartsAChooserWithTheAppLink() throws Exception {
        openMenuItem(activity.findViewById(R.id.toolbar), R.id.llShare);

        // Share starts a chooser that wraps the send intent, whose text ends with the app's store
        // link.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=ru.eyescream.matthew"));
    }

    @Test
    public void eachHintOpensAndClosesWithOk() throws Exception {
        // Each pair is a menu row id and the hint text its dialog must contain.
        int[][] hints = {{R.id.llSharePrayer, R.string.hint_share_prayer}, {R.id.llPlayFrom, R.string.hint_play_from},
                {R.id.llStorage, R.string.hint_storage}};
        for (int[] hint : hints) {
            openMenuItem(activity.findViewById(R.id.toolbar), hint[0]);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // findText matches by text over the dialog's whole view tree, not by a view id.
            assertNotNull(findText(dialog.getWindow().getDecorView(), activity.getString(hint[1])));
            dialog.findViewById(R.id.btnOK).performClick();
            idle();
            // The same dialog must be closed after OK before the next row is opened.
            assertFalse(dialog.isShowing());
        }
        // Read with default true, so false means the app stored false while these hints were
        // shown.
        assertFalse(new PreferenceStore(activity).getBoolean("storageInfoHighlighted", true));
    }

    /** Taps the toolbar's advanced item, then the given row of the menu that drops down aligned to the toolbar's right edge. */
    private void openMenuItem(View toolbarOwner, int itemId) {
        toolbarOwner.findViewById(R.id.menu_advanced).performClick();
        idle();
        // The popup is a window added through the window manager; the last added view is taken as
        // the menu.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        View menu = windows.get(windows.size() - 1);
        // When toolbarOwner is the toolbar itself, findViewById returns that view because its id
        // matches; either way the menu's right edge must equal the toolbar's.
        assertEquals(rightEdge(toolbarOwner.findViewById(R.id.toolbar)), rightEdge(menu));
        View item = menu.findViewById(itemId);
        item.performClick();
        idle();
    }

    private static int rightEdge(View view) {
        // Screen x of the left edge plus the width, e.g. a view at x 200 and 880 wide ends at
        // 1080.
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return at[0] + view.getWidth();
    }

    private static View findText(View view, String text) {
        // Depth-first search returning the first TextView whose characters equal text, styled or
        // not; null when none matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void idle() {
        // Runs the tasks due within the next 100 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
