/*
 * Shows one purchase button whose label states a price, logs each tap to analytics and forwards it
 * to a PlayerListener. The label comes from one of three prices, chosen by two boolean resources:
 * the whole library's price, the price of the section holding the group's first prayer, or the
 * group's own price. showPrice can run before or after the view exists. The group is kept in a
 * field either way, and onCreateView applies it once the button has been created.
 */
package ru.brarevel.library.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.Locale;

import ru.brarevel.library.LibraryApplication;
import ru.brarevel.library.database.Library;
import ru.brarevel.library.database.LibraryRepository;
import ru.brarevel.library.database.Prayer;
import ru.brarevel.library.database.Section;
import ru.brarevel.library.database.SectionRepository;
import ru.brarevel.library.helpers.BillingFragment;
import ru.brarevel.library.helpers.PlayerListener;
import ru.brarevel.library.helpers.PrayerGroup;
import ru.brarevel.library.helpers.Utils;
import ru.brarevel.library.helpers.p.ButtonPressedEvent;
import ru.eyescream.matthew.R;

public class AudioPurchaseFragment extends BillingFragment {

    private Button downloadButton;
    private PlayerListener clickListener;
    /**
     * The last group passed to showPrice, so the label can be filled in later when the price
     * arrives before the view.
     */
    private PrayerGroup product;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pay_audio, container, false);

        downloadButton = (Button) view.findViewById(R.id.btnDownload);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event is sent on every tap, even when no listener has been set.
                ButtonPressedEvent event = new ButtonPressedEvent();
                event.setAction("PRAYERS.PLAY");
                getAnalyticsTracker().send(event.build());

                if (clickListener != null) {
                    // The button itself is passed as the event source.
                    clickListener.onEvent(downloadButton);
                }
            }
        });

        // A price set before the view existed is applied now; showPrice only stores it while getActivity()
        // is null, and downloadButton would still be null then.
        if (product != null) {
            showPrice(product);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void setClickListener(PlayerListener listener) {
        this.clickListener = listener;
    }

    /**
     * The group is stored even when it cannot be shown yet. The library flag is checked before the
     * groups flag, so if both resources are true, the library price wins.
     */
    public void showPrice(PrayerGroup product) {
        this.product = product;

        if (getActivity() != null) {
            String price;
            if (getActivity().getResources().getBoolean(R.bool.is_pay_only_library)) {
                // The library is found by the running app's package name. Its price fields are
                // wrapped in a PrayerGroup with null trailing arguments only so that
                // Utils.formatPrice can format them like any group.
                Library library = LibraryRepository.getLibraryForPackageName(LibraryApplication.getAppPackageName());
                String libPrice = Utils.formatPrice(
                        new PrayerGroup(library.getPrice(), library.getPriceCurrencyCode(), library.getPriceAmountMicros(), null, null), "р.");
                price = String.format(Locale.getDefault(), getActivity().getString(R.string.details_pay_library), libPrice);
            } else if (getActivity().getResources().getBoolean(R.bool.is_pay_only_groups)) {
                // Only the group's first prayer, and the first section matching its product id,
                // decide the section price, so this branch needs the group to hold at least one
                // prayer.
                Prayer prayer = product.getPrayers().get(0);
                Section section = SectionRepository.getSectionForProductId(prayer.getProductId()).get(0);
                String sectionPrice = Utils.formatPrice(
                        new PrayerGroup(section.getPrice(), section.getPriceCurrencyCode(), section.getPriceAmountMicros(), null, null), "р.");
                price = String.format(Locale.getDefault(), getActivity().getString(R.string.details_pay_section), sectionPrice);
            } else {
                // The group's own price is used when neither resource flag is set.
                String prodPrice = Utils.formatPrice(product, "р.");
                price = String.format(getString(R.string.details_pay_one_audio), prodPrice);
            }
            // The formatted text replaces whatever label the layout gave the button.
            downloadButton.setText(price);
        }
    }

}
