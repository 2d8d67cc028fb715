/*
 * Main screen that pairs a prayer list fragment with a prayer details fragment and a locked
 * navigation drawer of libraries. onCreate creates the fragments on phones or takes them from the
 * layout on tablets. It then wires listeners so that picking a prayer in the list loads it into
 * details, and a prayer reported by details is selected in the list. FirstRunHelper then prepares
 * data asynchronously. On success the callback refreshes the fragments, opens a prayer named by
 * the launch intent, syncs libraries and shows the intent's message dialog. A static instance
 * field tracks the latest created activity.
 */
package ru.brarevel.library;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ru.brarevel.library.adapters.NavigationAdapter;
import ru.brarevel.library.dialogs.DestinationDialog;
import ru.brarevel.library.database.Library;
import ru.brarevel.library.database.LibraryRepository;
import ru.brarevel.library.database.Prayer;
import ru.brarevel.library.database.PrayerRepository;
import ru.brarevel.library.fragments.DetailsFragment;
import ru.brarevel.library.fragments.PrayersFragment;
import ru.brarevel.library.helpers.BillingActivity;
import ru.brarevel.library.helpers.FirstRunHelper;
import ru.brarevel.library.helpers.IdNameListener;
import ru.brarevel.library.helpers.PlayerListener;
import ru.brarevel.library.helpers.PreferenceStore;
import ru.brarevel.library.helpers.PrayerLibrarySync;
import ru.brarevel.library.helpers.PrayerPaths;
import ru.brarevel.library.helpers.p.ButtonPressedEvent;
import ru.brarevel.library.audio.PlaybackController;
import ru.eyescream.matthew.R;

public class MainActivity extends BillingActivity  {
    /**
     * Keyed settings store; this class reads and writes downloadMode, AppStartCount and
     * appInitialzed through it.
     */
    private PreferenceStore preferenceStore;

    /**
     * First-run progress dialog; non-null only from its creation in onCreate until
     * hideProgressDialog dismisses and clears it.
     */
    private ProgressDialog progressDialog;

    private PrayersFragment prayersFragment;
    private DetailsFragment detailsFragment;
    private FragmentManager fragmentManager;

    /**
     * True between onResume and onPause; exposed through isActivityResumed.
     */
    private boolean resumed = false;
    /**
     * Latest created activity. onCreate finishes the previous one before replacing it, and
     * onDestroy clears it only while it still points at the destroyed activity.
     */
    private static MainActivity instance;
    /**
     * Read from a boolean resource; it decides whether fragments are created here or found in the
     * layout, and whether details slides in as a back-stack transaction.
     */
    private boolean isTablet;
    private NavigationAdapter navigationAdapter;

    private DrawerLayout drawerLayout;

    private Activity activity;

    /**
     * Returns null before the first onCreate and after the current instance is destroyed.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Shows a non-cancelable dialog whose positive button runs yesListener. A negative button that
     * only dismisses is added when noText is non-null, so passing null leaves a single-button
     * dialog.
     */
    private void showConfirmDialog(String title, String message, String yesText, String noText, final DialogInterface.OnClickListener yesListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);

        builder.setMessage(message);
        builder.setCancelable(false);

        builder.setPositiveButton(yesText, yesListener);

        if (noText != null) {
            builder.setNegativeButton(noText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Rebuilds what depends on loaded libraries. It refreshes the drawer adapter, hides the
     * first-run progress and redraws the list and its navigation icon. It runs after first-run
     * success, after each library sync and from refreshContent, and relies on prayersFragment
     * being assigned in onCreate.
     */
    private void resetFragments() {
        if (navigationAdapter != null) {
            navigationAdapter.refresh();
        }

        hideProgressDialog();

        prayersFragment.updateNavigationIcon();
        prayersFragment.rebuildPrayerList();
    }

    /**
     * Shows a message dialog only when the intent carries both TITLE and MESSAGE extras. Without a
     * data URI the dialog has a single OK button. With a URI it offers Get and No thanks, and Get
     * acts on that URI.
     */
    public void handleIntent(Intent intent) {
        if (intent == null) return;

        String title = intent.getStringExtra("TITLE");
        String message = intent.getStringExtra("MESSAGE");

        if (title == null || message == null) return;

        String yesMessage, noMessage;
        DialogInterface.OnClickListener listener;

        if (intent.getData() == null) {
            yesMessage = getString(R.string.message_ok);
            noMessage = null;

            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
        }
        else {
            final Uri uri = intent.getData();
            final String type;

            // Lowercasing lets a type such as "VK" match "vk"; a type other than the three handled
            // below makes Get only close the dialog.
            if (uri.getQueryParameter("type") != null) {
                // если задан тип ссылки, выполняем действие только для этого типа
                type = uri.getQueryParameter("type").toLowerCase();
            }
            else {
                // если тип не задан, пытаемся определить тип приложения вручную
                type = null;
            }

            yesMessage = getString(R.string.message_get);
            noMessage = getString(R.string.message_no_thanks);

            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // Any exception from the branches below is logged and swallowed, so a failed
                    // deep link leaves the screen as it was with the dialog already closed.
                    try {
                        if (type == null) {
                            // For a store link the id query parameter is moved into the store
                            // app's market scheme. If no app handles that, the original web URI is
                            // opened instead. A link without id does nothing.
                            if (uri.getHost().equals("play.google.com")) {
                                String packageName = uri.getQueryParameter("id");

                                if (packageName == null) return;

                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                                }
                                catch (ActivityNotFoundException e) {
                                    // значит, маркет не установлен
                                    // пробуем открыть бразузер на сайте маркета

                                    Log.e("MainActivity", "No found play market. Start open in browser");

                                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                }
                            }
                            else {
                                // это внешняя ссылка, открываем в браузере
                                Intent readUrl = new Intent(Intent.ACTION_VIEW, uri);
                                // The browser intent is started in a new task.
                                readUrl.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(readUrl);
                            }
                        }
                        // если тип попал в список, пытаемся открыть его
                        else if (type.equals("vk")) {
                            try {
                                // Opens the group in the native app using the group id resource
                                // prefixed with a minus sign, and falls back to the web page when
                                // no app handles that scheme.
                                Intent vkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vkontakte://profile/-" + getString(R.string.vk_group_id)));
                                startActivity(vkIntent);
                            }
                            catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vk.com/examplegroup")));
                            }
                        }
                        else if (type.equals("facebook")) {
                            try {
                                Intent nativeFacebookIntent = new Intent(
                                        Intent.ACTION_VIEW, Uri.parse("fb://page/" + getString(R.string.fb_group_id)));
                                // Same pattern as above: native page by id resource, web page when
                                // no handler exists.
                                startActivity(nativeFacebookIntent);
                            }
                            catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplegroup/")));
                            }
                        }
                        else if (type.equals("elitsy")){
                            // The "elitsy" type stays inside the app and opens TrebsActivity.
                            startActivity(new Intent(MainActivity.this, TrebsActivity.class));
                        }
                    }
                    catch (Exception e) {
                        // игнорируем исключение
                        Log.e("MainActivity", "Deeplink exception " + e.getMessage());
                    }
                }
            };
        }

        showConfirmDialog(title, message, yesMessage, noMessage, listener);
    }

    /**
     * Registered with DestinationDialog in onCreate; after such a dialog closes, prayers are
     * reloaded, but only while the list fragment is on screen.
     */
    public DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            // после закрытия диалога заново показываем список молитв
            if (prayersFragment.isVisible()) {
                prayersFragment.reloadPrayers();
            }
        }
    };

    @Override
    public void onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);
    }

    /**
     * Set as the list fragment's prayer listener and also called directly after first-run setup.
     * An id with no stored prayer is only logged to Crashlytics. Otherwise the id, search query
     * and tablet flag are passed to the details fragment under the keys below.
     */
    private IdNameListener detailsListener = new IdNameListener() {
        @Override
        public void onResult(Long prayerId, String textQuery) {

            Prayer prayer = PrayerRepository.getPrayerForId(prayerId);

            if (prayer != null) {
                // update data details
                Bundle args = new Bundle();
                args.putLong("elementId", prayerId);
                args.putString("queryString", textQuery);
                args.putBoolean("is_tablet", isTablet);
                detailsFragment.loadPrayer(args);

                // swipe details
                if (!isTablet && !detailsFragment.isAdded()) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    // setting animation for the transaction
                    transaction.setCustomAnimations(R.anim.slide_to_right, R.anim.slide_to_left);
                    transaction.add(R.id.flContent, detailsFragment, "DetailsFragment");
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            }
            else {
                FirebaseCrashlytics.getInstance().log("Can't select this prayer. Because prayer with this id not exists");
            }
        }
    };

    /**
     * Given to the details fragment so a prayer it reports becomes the selected row in the list;
     * ignored while the list fragment is null.
     */
    private IdNameListener prayersListener = new IdNameListener() {
        @Override
        public void onResult(Long prayerId, String textQuery) {
            if (prayersFragment != null) {
                prayersFragment.setSelectedPrayer(prayerId);
            }
        }
    };

    /**
     * While details is visible and not searching, the floating text-selection toolbar on API 23
     * and above loses its standard items. They are replaced by prayer_menu, whose
     * play-from-position, copy and share items act on the current selection. Each item listener
     * returns false, and super is called in every case.
     */
    @Override
    public void onActionModeStarted(ActionMode mode) {
        if (detailsFragment.isVisible() && !detailsFragment.isSearchMode()) {
            // Если detail fragment активен и поиск не активирован, сбрасываем стандартный action mode и заменяем его своим
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mode.getType() == ActionMode.TYPE_FLOATING) {
                Menu menu = mode.getMenu();
                menu.clear();
                mode.getMenuInflater().inflate(R.menu.prayer_menu, menu);

                for (int i = 0; i < menu.size(); i++) {
                    menu.getItem(i).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            int id = menuItem.getItemId();

                            if (id == R.id.menu_play_from_position) {
                                Log.d("MainActivity", "Click play from position");

                                detailsFragment.playFromSelection(mode);
                            } else if (id == R.id.menu_copy) {
                                Log.d("MainActivity", "Click copy");

                                detailsFragment.copySelection(mode);
                            } else if (id == R.id.menu_share_prayer) {
                                Log.d("MainActivity", "Click share");

                                detailsFragment.shareSelection(mode);
                            }

                            return false;
                        }
                    });
                }
            }
        }

        super.onActionModeStarted(mode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finishing the older instance keeps a single MainActivity behind the static reference.
        if (instance != null) {
            instance.finish();
        }

        instance = this;

        setContentView(R.layout.main);

        // Without a package name the activity finishes before any setup; the return keeps the
        // fields below unassigned.
        if (LibraryApplication.getAppPackageName() == null) {
            Log.e("MainActivity", "You must to fill application package name in ApplicationInfo class");
            finish();

            return;
        }

        activity = this;

        preferenceStore = new PreferenceStore(activity);

        // если хранилище не смонтировано, включаем режим внутреннего хранения
        if (preferenceStore.getInt("downloadMode", 0).equals(2) &&
                PrayerPaths.getAudioDirectory(this, 2) == null) {
            preferenceStore.put("downloadMode", 0);
        }

        //Определяем, является ли текущий вызов повторным, т.е. программа переходит из сохранных данных
        final boolean isReCreating = savedInstanceState != null;

        // Launches are counted only on fresh starts, not on recreation such as rotation. The
        // rating dialog appears when ten earlier starts were counted, that is on the eleventh. The
        // counter then moves to 11 and beyond, so the dialog never repeats.
        if (!isReCreating) {
            final int prevCount = preferenceStore.getInt("AppStartCount", 0);

            if (prevCount == 10) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.estimate_dialog_title);
                builder.setMessage(String.format(getString(R.string.estimate_dialog_text), getString(R.string.app_name)));
                builder.setCancelable(false);

                // Yes opens the app's store page in the store app, falling back to the web store
                // page when no app handles the market scheme.
                builder.setPositiveButton(R.string.message_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + LibraryApplication.getAppPackageName())));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + LibraryApplication.getAppPackageName())));
                        }

                        dialog.cancel();
                    }
                });

                // No opens a second dialog that offers to write to support through an email
                // chooser, or to close.
                builder.setNegativeButton(R.string.message_no_like, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog.Builder supportDialog = new AlertDialog.Builder(MainActivity.this);
                        supportDialog.setTitle(R.string.estimate_support_title);
                        supportDialog.setMessage(R.string.estimate_support_text);
                        supportDialog.setCancelable(false);

                        supportDialog.setPositiveButton(R.string.message_write_to, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                        "mailto", "support@app.example", null));
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.navigation_support_subject));

                                startActivity(Intent.createChooser(emailIntent, getString(R.string.navigation_support)));
                            }
                        });

                        supportDialog.setNegativeButton(R.string.message_later, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        supportDialog.show();
                    }
                });

                builder.show();
            }

            preferenceStore.put("AppStartCount", prevCount + 1);
        }

        // The listener is handed to DestinationDialog statically, so it refers to the activity
        // created last.
        DestinationDialog.setDismissListener(dismissListener);

        fragmentManager = getSupportFragmentManager();

        isTablet = getResources().getBoolean(R.bool.isTablet);
        // на телефоне фрагменты создаются здесь, на планшете берутся из разметки
        if (!isTablet) {
            prayersFragment = new PrayersFragment();
            detailsFragment = new DetailsFragment();

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Only the list is added at start; the details fragment is added later by
            // detailsListener.
            transaction.add(R.id.flContent, prayersFragment, "PrayersFragment");
            // commit transaction
            transaction.commit();


        } else {
            // use fragment get instead new
            prayersFragment = (PrayersFragment) fragmentManager.findFragmentById(R.id.prayers_fragment);
            detailsFragment = (DetailsFragment) fragmentManager.findFragmentById(R.id.details_fragment);

        }

        // Taps in the list go to detailsListener, which loads the details fragment.
        prayersFragment.setDownloadCallback(downloadCallback);
        prayersFragment.setPrayerListener(detailsListener);

        // The details fragment's back event is routed to the activity's own back handling, so it
        // pops the details transaction on phones.
        detailsFragment.setBackListener(new PlayerListener() {
            @Override
            public void onEvent(Object object) {
                onBackPressed();
            }
        });

        // Toggles the list's visibility to widen or narrow the details pane, switching the details
        // icon to match: hidden list gives the large icon, visible list the small one.
        detailsFragment.setSizesListener(new PlayerListener() {
            @Override
            public void onEvent(Object o) {
                // toggle sizes layout
                View view = prayersFragment.getView();
                if (view.getVisibility() == View.GONE) {
                    view.setVisibility(View.VISIBLE);
                    detailsFragment.setSizesIconSmall();
                } else {
                    view.setVisibility(View.GONE);
                    detailsFragment.setSizesIconLarge();
                }
            }
        });

        detailsFragment.setDetailsListener(prayersListener);

        drawerLayout = findViewById(R.id.drawer_layout);
        // Locked closed, the drawer cannot be swiped open by the user; the navigation button below
        // opens it programmatically.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Opening the drawer also sends a PRAYERS.SHOW_LIBRARIES button event to the analytics
        // tracker.
        prayersFragment.setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // show navigation
                drawerLayout.openDrawer(Gravity.LEFT);
                // log analytics
                Tracker tracker = getAnalyticsTracker();
                ButtonPressedEvent buttonPressedEvent = new ButtonPressedEvent();
                buttonPressedEvent.setAction("PRAYERS.SHOW_LIBRARIES");
                tracker.send(buttonPressedEvent.build());
            }
        });

        ListView lvNavigationList = findViewById(R.id.lvNavigationList);

        navigationAdapter = new NavigationAdapter(this);
        lvNavigationList.setAdapter(navigationAdapter);

        // The adapter handles the click itself; the icon is refreshed afterwards because the
        // selection may have changed.
        lvNavigationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                navigationAdapter.onItemClick(adapterView, view, i, l);

                // обновляем иконку навигации
                prayersFragment.updateNavigationIcon();
            }
        });

        prayersFragment.updateNavigationIcon();

        // если приложение еще ни разу не запускалось либо нет загруженных молитвословов, показываем сообщение
        if (!preferenceStore.getBoolean("appInitialzed", false) ||
                LibraryRepository.getAllLibraries().size() == 0) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(activity.getString(R.string.message_prepare_for_first_run));
            progressDialog.show();
        }

        // The callback receives a FirstRunResult; success drives the rest of startup and failure
        // shows an error that closes the screen.
        FirstRunHelper.start(this, new PlayerListener() {
            @Override
            public void onEvent(Object object) {
                FirstRunHelper.FirstRunResult result = (FirstRunHelper.FirstRunResult) object;

                if (result.success) {
                    resetFragments();

                    showDownloadPrompt(result.syncResult);

                    Intent intent = getIntent();
                    // A missing elementId extra yields -1. When no prayer is found for the id,
                    // tablets select the first prayer of the library matching the app's package,
                    // and phones stay on the list.
                    Long prayerId = intent.getLongExtra("elementId", -1L);
                    String query = intent.getStringExtra("queryString");

                    if (PrayerRepository.getPrayerForId(prayerId) != null) {
                        detailsListener.onResult(prayerId, query);
                    } else if (isTablet) {
                        // when the intent names no known prayer, on tablet select the library's first one
                        Library library = LibraryRepository.getLibraryForPackageName(LibraryApplication.getAppPackageName());

                        if (library != null) {
                            Prayer selectPrayer = PrayerRepository.getFirstPrayerForLibrary(library.getLibraryId());

                            if (selectPrayer != null) {
                                detailsListener.onResult(selectPrayer.getElementId(), null);
                            }
                        }
                    }

                    loadLibraries();

                    // The intent is handled only after setup, because its dialog's actions rely on
                    // the loaded data and fragments; a recreation does not show its dialog again.
                    if (!isReCreating) {
                        handleIntent(getIntent());
                    }
                } else {
                    // The error dialog's button finishes the activity, since nothing can be shown
                    // without prepared data.
                    showMessageDialogRes(R.string.message_error, R.string.message_prepare_error, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The main menu is inflated only on tablets; phones get only what super adds.
        if (isTablet) {
            getMenuInflater().inflate(R.menu.main_menu, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The progress dialog is dismissed here so it is not left attached to a destroyed window.
        hideProgressDialog();

        // Clearing the static field lets the destroyed activity be garbage-collected and stops
        // getInstance() from returning it; a newer instance that finished this one stays.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.i("MainActivity", "onNewIntent");

        // An intent delivered to the running activity shows its dialog at once, without waiting
        // for first-run setup.
        handleIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();

        resumed = false;

        // The playback service is bound only while the activity is in the foreground; onResume
        // binds it again.
        PlaybackController.unbindFromService(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        resumed = true;

        PlaybackController.bindToService(this);
    }

    /**
     * Safe to call repeatedly: the field is cleared after dismissing, so later calls do nothing.
     */
    @Override
    protected void hideProgressDialog() {
        // скрываем прогресс бар первоначальной загрузки
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void refreshContent() {
        super.refreshContent();

        // After the base class refreshes, the fragments are rebuilt from the current data.
        resetFragments();
    }

    public boolean isActivityResumed() {
        return resumed;
    }

    public void loadLibraries() {

        // The first listener receives the sync result, loads product inventory from it and then
        // refreshes the fragments. The second listener calls restorePurchases(false).
        new PrayerLibrarySync((LibraryApplication)getApplication()).load(this,
                new PlayerListener() {
                    @Override
                    public void onEvent(Object object) {
                        loadProductInventory((PrayerLibrarySync.SyncResult) object);

                        resetFragments();
                    }
                },
                new PlayerListener() {
                    @Override
                    public void onEvent(Object object) {
                        restorePurchases(false);
                    }
                });
    }

}
