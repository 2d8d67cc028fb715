/*
 * Shows a popup menu anchored to a view, with rows that open settings, share a store link to the
 * app, show one of two hint dialogs, or open a storage hint. The constructor inflates the layout
 * through initContent and passes it to PopupBase as the content view. Each row's click calls
 * performAction with a fixed index from 0 to 4. performAction runs the matching action, tells the
 * optional listener the same index, then dismisses the popup. The context must be an Activity for
 * settings and a BillingActivity for sharing, because performAction casts it to each.
 */
package ru.brarevel.library.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.analytics.Tracker;

import ru.brarevel.library.helpers.BillingActivity;
import ru.brarevel.library.helpers.PlayerListener;
import ru.brarevel.library.helpers.PreferenceStore;
import ru.brarevel.library.helpers.p.ButtonPressedEvent;
import ru.eyescream.matthew.R;

public class AdvancedMenu extends PopupBase {

    private PreferenceStore settings;
    private FragmentManager fragmentManager;
    private Context context;
    /**
     * Told the index after each menu action runs; may be null, in which case only the action and
     * dismissal happen.
     */
    private OnMenuItemSelectedListener listener;

    public interface OnMenuItemSelectedListener {
        void performAction(int menuItem);
    }

    private LinearLayout settingsLayout;
    private LinearLayout shareLayout;
    private LinearLayout sharePrayerLayout;
    private LinearLayout playFromLayout;
    private RelativeLayout storageLayout;

    /**
     * Created once with the menu and reused by every settings opening, so setTextSizeListener can
     * reach it before it is first shown.
     */
    private SearchUtils settingsDialog = new SearchUtils();

    /**
     * Content is built here, so the popup already has a view when showAt or showAlignedRight runs;
     * PopupBase's prepare throws IllegalStateException without one.
     */
    public AdvancedMenu(Context context, View anchor, FragmentManager fragmentManager) {
        super(anchor);
        this.fragmentManager = fragmentManager;
        this.context = context;
        initContent();
    }

    /**
     * Indexes are 0 settings, 1 share app link, 2 share-prayer hint, 3 play-from hint and 4
     * storage hint. Any other value runs no action, but the listener is still told and the popup
     * still closes.
     */
    public void performAction(int menuItem) {

        DialogFragment dialog;

        // Cases 2 and 3 share this instance and differ only in the layout id set before showing,
        // which HintDialog inflates in onCreateView.
        HintDialog hint = new HintDialog();

        switch (menuItem){
            case 0:
                // The same settings dialog instance is reused on each open, so the activity and a
                // fresh preference store are set again every time.
                settingsDialog.setActivity((Activity) context);
                settingsDialog.setPreferenceStore(new PreferenceStore(context));
                dialog = settingsDialog;
                dialog.show(fragmentManager, null);
                break;
            case 1:
                // The cast requires the context to be a BillingActivity; the press is logged to
                // its analytics tracker before the chooser opens.
                Tracker tracker = ((BillingActivity)context).getAnalyticsTracker();
                ButtonPressedEvent event = new ButtonPressedEvent();
                event.setButtonName("PRAYERS.SHARE");
                tracker.send(event.build());

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // Built from the running package name: package a.b gives a link ending in ?id=a.b,
                // which is appended after a blank line to the share message.
                String appLink = "https://play.google.com/store/apps/details?id=" + context.getPackageName();

                shareIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.message_share_about_app) + "\n\n" + appLink);
                shareIntent.setType("text/plain");
                context.startActivity(Intent.createChooser(shareIntent, context.getResources().getText(R.string.message_share_to)));
                break;
            case 2:
                hint.setLayoutResId(R.layout.share_prayer_hint);
                dialog = hint;
                dialog.show(fragmentManager, null);
                break;
            case 3:
                hint.setLayoutResId(R.layout.play_from_hint);
                dialog = hint;
                dialog.show(fragmentManager, null);
                break;
            case 4:
                // The storage-info highlight flag is stored as false once the user opens the
                // storage hint.
                settings.put("storageInfoHighlighted", Boolean.FALSE);
                dialog = new StorageHintDialog();
                dialog.show(fragmentManager, null);
                break;
        }

        if (listener != null) {
            listener.performAction(menuItem);
        }

        // Runs after every index, known or not, so any row press closes the menu.
        dismiss();
    }

    /**
     * Set listener on when item is clicked
     *
     * @param listener OnMenuItemSelectedListener
     */
    public void setActionListener(OnMenuItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Passed to the settings dialog instance that case 0 reuses.
     */
    public void setTextSizeListener(PlayerListener listener) {
        settingsDialog.setTextSizeListener(listener);
    }

    /**
     * Called from the constructor. It also creates settings, which performAction(4) writes to, so
     * it must run before any row can be clicked.
     */
    protected void initContent() {
        View view = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.advanced_menu, null);

        settings = new PreferenceStore(context);

        settingsLayout = (LinearLayout)view.findViewById(R.id.llSettings);
        settingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performAction(0);
            }
        });

        RelativeLayout settingsHighlight = (RelativeLayout)settingsLayout.findViewById(R.id.rlNewSettingsHighlight);
        // Hidden on every build, whatever the stored highlight flags hold.
        settingsHighlight.setVisibility(View.GONE);

        shareLayout = (LinearLayout)view.findViewById(R.id.llShare);
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performAction(1);
            }
        });

        sharePrayerLayout = (LinearLayout)view.findViewById(R.id.llSharePrayer);
        sharePrayerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performAction(2);
            }
        });

        playFromLayout = (LinearLayout)view.findViewById(R.id.llPlayFrom);
        playFromLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performAction(3);
            }
        });

        // When this resource flag is false the row is hidden, so index 3 can't be reached by a
        // click.
        if (!context.getResources().getBoolean(R.bool.enable_play_from_word)){
            playFromLayout.setVisibility(View.GONE);
        }

        storageLayout = (RelativeLayout)view.findViewById(R.id.llStorage);

        RelativeLayout storageHighlight = (RelativeLayout)storageLayout.findViewById(R.id.llNewStorageHighLight);
        storageHighlight.setVisibility(View.GONE);

        storageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performAction(4);
            }
        });

        this.setContentView(view);
    }
}
