/*
 * Drives in-app purchases on the prayer list. setUp starts the content server and MainActivity,
 * waits for the drawer to fill, and captures the inner prayer list. Each test clicks a purchase
 * control and idles the main looper so the purchase result is applied. It then checks the audio
 * status controller, the repositories and the row's text. Ownership is a static switch on
 * BillingService, so tearDown clears both product ids before stopping the server.
 */
package ru.brarevel.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import contentserver.ContentServer;
import ru.brarevel.library.database.PrayerRepository;
import ru.brarevel.library.database.SectionRepository;
import ru.eyescream.matthew.R;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Purchases through the billing stand-in, after the start's library sync has finished. */
@RunWith(ProbeTestRunner.class)
public class PurchaseTest {
    /**
     * Product ids handed to BillingService.setOwned. PRAYER_3 goes with the element id 3 that the
     * first test looks up and clicks.
     */
    private static final String PRAYER_3 = "ru.eyescream.matthew.prayer.3";
    private static final String UNLOCK_ALL = "ru.eyescream.matthew.unlock_all";

    private ContentServer server;
    private MainActivity activity;
    private ListView list;

    @Before
    public void startSynced() throws Exception {
        server = AppTestSupport.startContentServer();
        activity = AppTestSupport.startMainActivity();
        ListView drawerList = activity.findViewById(R.id.lvNavigationList);
        // The drawer adapter reaching 11 entries is the signal used here that startup syncing has
        // landed. The prayer list is captured only after that point.
        AppTestSupport.idleUntil(() -> drawerList.getAdapter().getCount() == 11);
        // getWrappedList gives the plain ListView inside the sticky-header wrapper, so header
        // counts and getView positions refer to the inner list.
        list = ((StickyListHeadersListView) activity.findViewById(R.id.lvPrayers)).getWrappedList();
    }

    @After
    public void tearDown() {
        // BillingService ownership is static and outlives the activity, so both products are reset
        // even when a test fails midway.
        BillingService.setOwned(PRAYER_3, false);
        BillingService.setOwned(UNLOCK_ALL, false);
        AppTestSupport.stopContentServer(server);
    }

    @Test
    public void prayerPurchaseUnlocksOnlyWhenTheStoreOwnsTheProduct() throws Exception {
        View row = rowOf(3L);
        TextView statusText = row.findViewById(R.id.tvStatusDesc);
        // The price text is read before any click, so the first half can show that a refused
        // purchase leaves the row as it was.
        String price = statusText.getText().toString();

        // First click while the store does not own the product: the status must stay 5, the
        // repository must not mark ownership, and the price must remain.
        row.findViewById(R.id.rlHitBox).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, status(3L));
        assertFalse(PrayerRepository.getPrayerForId(3L).getIsOwner());
        assertEquals(price, statusText.getText().toString());

        // The same click changes things only once the store reports ownership: status becomes 13,
        // the owner flag is set and the price gives way to a size text.
        BillingService.setOwned(PRAYER_3, true);
        row.findViewById(R.id.rlHitBox).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(13, status(3L));
        assertTrue(PrayerRepository.getPrayerForId(3L).getIsOwner());
        assertEquals("0 MB", statusText.getText().toString());
    }

    @Test
    public void buyAllPanelUnlocksTheLibrarysPrayersAndSections() throws Exception {
        // Exactly one header view is expected before buying: the panel whose button is clicked
        // below. Its removal after the purchase is checked further down.
        assertEquals(1, list.getHeaderViewsCount());
        BillingService.setOwned(UNLOCK_ALL, true);
        // Header views come first in a ListView's adapter, so position 0 is that panel. Its
        // btnDownload starts the unlock-all purchase.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnDownload).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, list.getHeaderViewsCount());
        // One unlock-all product flips prayers 3 and 6 to status 13 and also marks a section,
        // looked up by product id, as owned.
        assertEquals(13, status(3L));
        assertEquals(13, status(6L));
        assertTrue(SectionRepository.getSectionForProductId("ru.eyescream.matthew.section.theotokos").get(0).getIsOwner());
    }

    /**
     * Reads the numeric code the app-wide audio status controller holds for a prayer id.
     */
    private static int status(long id) {
        return LibraryApplication.getAudioStatusController().getStatus(id).getCode();
    }

    /**
     * Builds every row fresh with a null convertView and compares the rlHitBox tag to the id.
     * Long.equals matches only a Long tag, and the test fails instead of returning null when no
     * row fits.
     */
    private View rowOf(Long elementId) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            View hitBox = row.findViewById(R.id.rlHitBox);
            if (hitBox != null && elementId.equals(hitBox.getTag())) return row;
        }
        throw new AssertionError("no row for prayer " + elementId);
    }
}
