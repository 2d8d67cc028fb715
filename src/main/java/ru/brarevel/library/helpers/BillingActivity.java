/*
 * Connects the store's billing results to the local database. Purchases and restores mark products
 * owned, and the inventory load copies prices and ownership onto the library, its sections and its
 * prayers. Each of these paths ends with refreshContent. Ownership goes through setOwned, which
 * updates the matching sections, unlocks the library's paid prayers when it is given the library's
 * product, and tells the audio controller about owned prayers. hideProgressDialog and
 * refreshContent are protected so subclasses can override them.
 */
package ru.brarevel.library.helpers;

import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.vending.billing.BillingService;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import ru.brarevel.library.LibraryApplication;
import ru.brarevel.library.database.Library;
import ru.brarevel.library.database.LibraryRepository;
import ru.brarevel.library.database.Prayer;
import ru.brarevel.library.database.PrayerRepository;
import ru.brarevel.library.database.Section;
import ru.brarevel.library.database.SectionRepository;
import ru.brarevel.library.dialogs.DestinationDialog;
import ru.eyescream.matthew.R;

/**
 * Base of the main screen: purchases and the product inventory through the store's billing
 * service, the download callback that asks for a destination, and user messages.
 */
public class BillingActivity extends AppCompatActivity {
    private Tracker tracker = new Tracker();

    /**
     * Starts downloads of the given prayers in the stored download mode; mode 0 asks for the
     * destination first.
     */
    protected PrayersCallback downloadCallback = new PrayersCallback() {
        @Override
        public void onPrayers(final Prayer[] prayers) {
            // The mode is read on every call, so a change made in the settings dialog applies to
            // the next download.
            int mode = new PreferenceStore(BillingActivity.this).getDownloadMode();
            if (mode != 0) {
                download(prayers, mode);
                return;
            }
            // The destination dialog reports the chosen mode as an Integer, and every prayer in
            // this batch is downloaded with that mode.
            DestinationDialog dialog = new DestinationDialog();
            dialog.setDestinationListener(new PlayerListener() {
                @Override
                public void onEvent(Object object) {
                    download(prayers, (Integer) object);
                }
            });
            dialog.show(getFragmentManager(), null);
        }
    };

    private void download(Prayer[] prayers, int mode) {
        for (Prayer prayer : prayers) {
            // Downloads are requested one prayer at a time, in array order.
            getAudioStatusController().download(prayer.getElementId(), false, mode);
        }
    }

    public PrayersCallback getDownloadCallback() {
        return downloadCallback;
    }

    public Tracker getAnalyticsTracker() {
        return tracker;
    }

    public AudioStatusController getAudioStatusController() {
        return LibraryApplication.getAudioStatusController();
    }

    /**
     * Buys a product (the library, a section or a prayer group) and, once the store completes the
     * purchase, unlocks what it covers.
     */
    public void purchaseProduct(String productId) {
        // Ownership is written only when purchase returns true. A false result leaves the database
        // and the screens unchanged.
        if (BillingService.purchase(productId)) {
            setOwned(productId);
            refreshContent();
        }
    }

    public void purchasePrayer(PrayerGroup group) {
        // The group is bought through the product id of its first prayer.
        purchaseProduct(group.getPrayers().get(0).getProductId());
    }

    public void purchaseSection(String productId) {
        purchaseProduct(productId);
    }

    public void restorePurchases(boolean showMessage) {
        // Every product the store reports as owned is marked again. Marking a product that is
        // already owned writes the same values.
        List<String> products = BillingService.getOwnedProducts();
        for (String productId : products) {
            setOwned(productId);
        }
        if (showMessage) {
            Toast.makeText(this, products.isEmpty() ? R.string.message_nothing_to_restore : R.string.message_purchases_restored, Toast.LENGTH_LONG).show();
        }
        // The progress dialog is hidden and the content refreshed whether or not a message was
        // shown.
        hideProgressDialog();
        refreshContent();
    }

    /**
     * Writes the store's prices and ownership of the synced products into the library, its
     * sections and prayers, then refreshes the screens.
     */
    public void loadProductInventory(PrayerLibrarySync.SyncResult result) {
        // A null result skips every write but still hides the progress dialog and refreshes the
        // content.
        if (result != null) {
            Library library = LibraryRepository.getLibraryForPackageName(LibraryApplication.getAppPackageName());
            // Only the library whose product is the result's unlock id gets the price. unlockId
            // must not be null, because equals is called on it.
            if (library != null && result.unlockId.equals(library.getProductId())) {
                // Every product gets the same PRICE, currency code and micros from BillingService,
                // not a price of its own.
                library.setPrice(BillingService.PRICE);
                library.setPriceCurrencyCode(BillingService.PRICE_CURRENCY_CODE);
                library.setPriceAmountMicros(BillingService.PRICE_AMOUNT_MICROS);
                library.setIsOwner(BillingService.isOwned(result.unlockId));
                library.update();
            }
            // Section ids and prayer ids are looked up together, and an id may match sections,
            // prayers or both.
            List<String> productIds = new ArrayList<>(result.productIds);
            productIds.addAll(result.prayerIds);
            for (String productId : productIds) {
                for (Section section : SectionRepository.getSectionForProductId(productId)) {
                    section.setPrice(BillingService.PRICE);
                    section.setPriceCurrencyCode(BillingService.PRICE_CURRENCY_CODE);
                    section.setPriceAmountMicros(BillingService.PRICE_AMOUNT_MICROS);
                    section.setIsOwner(BillingService.isOwned(productId));
                    // Sections are saved one at a time with update. Prayers are saved after the
                    // loop through the repository.
                    section.update();
                }
                List<Prayer> prayers = PrayerRepository.getPrayerForProductId(productId);
                for (Prayer prayer : prayers) {
                    prayer.setPrice(BillingService.PRICE);
                    prayer.setPriceCurrencyCode(BillingService.PRICE_CURRENCY_CODE);
                    prayer.setPriceAmountMicros(BillingService.PRICE_AMOUNT_MICROS);
                    prayer.setIsOwner(BillingService.isOwned(productId));
                }
                PrayerRepository.insertOrUpdate(prayers);
            }
            // Calling setOwned here also unlocks the library's paid prayers and notifies the audio
            // controller when the unlock product is owned.
            if (BillingService.isOwned(result.unlockId)) {
                setOwned(result.unlockId);
            }
        }
        hideProgressDialog();
        refreshContent();
    }

    /**
     * After first run: the bundled products get their prices before the first sync; null when
     * first-run setup was skipped.
     */
    public void showDownloadPrompt(PrayerLibrarySync.SyncResult result) {
        // A null result does nothing, not even a refresh, unlike a null result passed to
        // loadProductInventory.
        if (result != null) {
            loadProductInventory(result);
        }
    }

    private void setOwned(String productId) {
        Library library = LibraryRepository.getLibraryForPackageName(LibraryApplication.getAppPackageName());
        // productId must not be null. Only the library's own product marks the library as owned.
        if (library != null && productId.equals(library.getProductId())) {
            library.setIsOwner(true);
            library.update();
            // The library's product unlocks every paid product of its prayers.
            for (Prayer prayer : PrayerRepository.getPrayersForLibrary(library.getLibraryId())) {
                // Skips free prayers, owned prayers and the library's own product. That product
                // would call setOwned again with the same id without end. The nested call gets a
                // prayer's product, so recursion stops after one level.
                if (!prayer.getIsFree() && !prayer.getIsOwner() && !productId.equals(prayer.getProductId())) {
                    setOwned(prayer.getProductId());
                }
            }
        }
        // Sections are matched by product id whether or not the library matched.
        for (Section section : SectionRepository.getSectionForProductId(productId)) {
            section.setIsOwner(true);
            section.update();
        }
        List<Prayer> prayers = PrayerRepository.getPrayerForProductId(productId);
        if (!prayers.isEmpty()) {
            // The product's prayers are wrapped in a PrayerGroup whose other four arguments are
            // null. An empty list sends nothing to the audio controller.
            getAudioStatusController().onPurchased(new PrayerGroup(null, null, null, null, prayers));
        }
    }

    public void showErrorMessage(int resId) {
        // The positive button has a null listener, so OK only closes the dialog.
        showMessageDialogRes(R.string.message_error, resId, null);
    }

    public void showOfflineMessage(int resId) {
        // Offline notices are shown as a long toast instead of a dialog.
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
    }

    public void showMessageDialogRes(int titleRes, int msgRes, DialogInterface.OnClickListener ok) {
        // Not cancelable, so pressing back or tapping outside does not close the dialog; only the
        // OK button does.
        new AlertDialog.Builder(this)
                .setTitle(titleRes)
                .setMessage(msgRes)
                .setCancelable(false)
                .setPositiveButton(R.string.message_ok, ok)
                .show();
    }

    /** Called once the inventory or a restore has finished. */
    protected void hideProgressDialog() {
    }

    /** Called after prices or ownership changed. */
    protected void refreshContent() {
        getAudioStatusController().refreshStatuses();
    }
}
