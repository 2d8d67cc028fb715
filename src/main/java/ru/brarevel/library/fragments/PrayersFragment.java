/*
 * Hosts the prayer list under a toolbar that can switch into a search mode, whose results cover
 * the list in the same content area. The list child is added once, as base content; the search
 * child is added over it on the back stack when a non-empty query first arrives, and removed when
 * search mode ends. Toolbar menu clicks open the advanced menu, toggle or clear search, or start
 * the trebs screen. The host supplies a navigation click listener, a prayer click listener and a
 * download callback, which are handed to the toolbar and child fragments. Outside search mode the
 * navigation icon shows a red badge with the count of new libraries.
 */
package ru.brarevel.library.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.Tracker;

import ru.brarevel.library.LibraryApplication;
import ru.brarevel.library.TrebsActivity;
import ru.brarevel.library.database.Library;
import ru.brarevel.library.database.LibraryRepository;
import ru.brarevel.library.dialogs.AdvancedMenu;
import ru.brarevel.library.dialogs.SearchUtils;
import ru.brarevel.library.drawables.BadgeDrawable;
import ru.brarevel.library.helpers.BillingFragment;
import ru.brarevel.library.helpers.IdNameListener;
import ru.brarevel.library.helpers.PrayersCallback;
import ru.brarevel.library.helpers.Utils;
import ru.brarevel.library.helpers.p.ButtonPressedEvent;
import ru.eyescream.matthew.R;

public class PrayersFragment extends BillingFragment {
    private Toolbar toolbar;
    private MenuItem advancedMenuItem;
    private MenuItem searchMenuItem;
    private View.OnClickListener navigationClickListener;
    private IdNameListener prayerListener;

    /**
     * Chooses the toggleSearch branch, decides whether the search menu item clears text or enters
     * search, and blocks the badge icon while true.
     */
    private boolean searchMode = false;
    private TextView titleView;
    private EditText searchEditText;
    /**
     * Both children are created with this fragment, so the setters below can pass listeners to
     * them before any view exists.
     */
    private PrayerItemsFragment prayerListFragment = new PrayerItemsFragment();
    private SearchInLibrariesFragment searchFragment = new SearchInLibrariesFragment();
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String searchText = s.toString();
            runSearch(searchText);
        }

        @Override
        public void afterTextChanged(Editable s) {}
    };

    /**
     * Adds the search fragment on its first non-empty query, then runs each query on it; empty
     * text is ignored, so deleting all text leaves the last results shown.
     */
    private void runSearch(String searchText) {
        if (!searchText.isEmpty()) {
            if (!searchFragment.isAdded()) {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.add(R.id.flContent, searchFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
            searchFragment.search(searchText);
            searchFragment.setQueryInput(searchEditText);
        }
    }
    /**
     * Detaches the watcher while clearing so that clearing sends no text change to runSearch, then
     * attaches it again; searchEditText must already have been found by entering search mode.
     */
    private void clearSearchText() {
        searchEditText.removeTextChangedListener(searchWatcher);
        searchEditText.getText().clear();
        searchEditText.addTextChangedListener(searchWatcher);
    }
    /**
     * Builds the toolbar (menu, navigation listener, item handling, title), puts the prayer list
     * in flContent if it is not already added, and sets the badge navigation icon.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.prayers, container, false);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        Utils.configureToolbar(getResources(), toolbar);
        // inflate menu resource into the toolbar
        int menuRes = R.menu.prayers_menu_phone;
        // Tablets inflate a separate menu resource.
        if (LibraryApplication.isTablet()) {
            menuRes = R.menu.prayer_menu_tablet;
        }
        toolbar.inflateMenu(menuRes);
        SearchUtils.setDismissListener(prayerListFragment.dismissListener);
        // May pass null if the host has not called setNavigationClickListener yet; that setter
        // applies the listener later.
        toolbar.setNavigationOnClickListener(navigationClickListener);
        // toolbar menu item selection listener
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            // Each id is tested separately, and every click is reported as handled by returning
            // true.
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_advanced) {
                    SearchUtils.setValue(true);
                    AdvancedMenu advancedMenu = new AdvancedMenu(getActivity(), toolbar, getChildFragmentManager());
                    advancedMenu.setActionListener(new AdvancedMenu.OnMenuItemSelectedListener() {
                        @Override
                        public void performAction(int id) {
                        }
                    });
                    advancedMenu.showAlignedRight();
                }
                if (item.getItemId() == R.id.menu_search_in_libraries) {
                    // While searching, this item clears the query instead of leaving search;
                    // search is left through the navigation icon, which toggleSearch points back
                    // at itself.
                    if (searchMode) {
                        clearSearchText();
                    } else {
                        toggleSearch();
                    }
                }
                if (item.getItemId() == R.id.menu_trebs) {
                    Intent intent = new Intent(getContext(), TrebsActivity.class);
                    getContext().startActivity(intent);
                }
                return true;
            }
        });

        titleView = (TextView) view.findViewById(R.id.tvToolbarTitle);
        titleView.setText(R.string.app_name);
        // Cached so toggleSearch can hide the advanced item and swap the search item's icon.
        advancedMenuItem = toolbar.getMenu().findItem(R.id.menu_advanced);
        searchMenuItem = toolbar.getMenu().findItem(R.id.menu_search_in_libraries);

        // Places the prayer list in flContent with no back stack entry, so it stays as the base
        // content. When this view is made again (detach and attach, back stack), the list is still
        // added and gets its new view from the child manager.
        if (!prayerListFragment.isAdded()) {
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.flContent, prayerListFragment);
            fragmentTransaction.commit();
        }

        // Runs last, after the toolbar setup, because it replaces the navigation icon.
        updateNavigationIcon();

        return view;
    }


    /**
     * Takes effect because onCreate calls setHasOptionsMenu(true); it always uses the phone menu,
     * whatever the device.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.prayers_menu_phone, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Stored so onCreateView and leaving search can reapply it; applied at once only if the
     * toolbar already exists.
     */
    public void setNavigationClickListener(View.OnClickListener listener) {
        navigationClickListener = listener;
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(navigationClickListener);
        }
    }

    public void setSelectedPrayer(Long id) {
        if (prayerListFragment != null) {
            prayerListFragment.setTrackId(id);
        }
    }

    public void setDownloadCallback(PrayersCallback downloadCallback) {
        prayerListFragment.setDownloadCallback(downloadCallback);
    }

    /**
     * The same listener serves taps in the list and in search results.
     */
    public void setPrayerListener(IdNameListener prayerListener) {
        this.prayerListener = prayerListener;
        prayerListFragment.setItemClickListener(this.prayerListener);
        searchFragment.setListener(this.prayerListener);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Switches the toolbar between normal and search state; the first call must enter search,
     * since leaving uses searchEditText, which only the entering branch looks up.
     */
    protected void toggleSearch() {
        if (searchMode) {
            // Leaving search restores the normal background, toolbar setup, host navigation
            // listener and advanced item.
            toolbar.setBackgroundResource(R.drawable.toolbar_background);
            Utils.configureToolbar(getResources(), toolbar);
            toolbar.setNavigationOnClickListener(navigationClickListener);
            if (advancedMenuItem != null) {
                advancedMenuItem.setVisible(true);
            }
            // Hides the keyboard opened when search was entered.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            titleView.setVisibility(View.VISIBLE);
            searchEditText.setVisibility(View.GONE);
            searchMenuItem.setIcon(R.mipmap.ic_02);
            // The search fragment is only there if a non-empty query was run, so it is removed
            // only when added.
            if (searchFragment.isAdded()) {
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                fragmentTransaction.remove(searchFragment);
                fragmentTransaction.commit();
            }
            // Cleared before updateNavigationIcon, which does nothing while searchMode is true and
            // would otherwise keep the close icon.
            searchMode = false;
            updateNavigationIcon();
        } else {
            // Each entry into search sends a button-press analytics event labelled PRAYERS.SEARCH.
            Tracker tracker = getAnalyticsTracker();
            ButtonPressedEvent event = new ButtonPressedEvent();
            event.setLabel("PRAYERS.SEARCH");
            tracker.send(event.build());
            // Entering search gives the toolbar the search background and a navigation icon whose
            // tap leaves search.
            toolbar.setBackgroundResource(R.drawable.search_in_actionbar);
            toolbar.setNavigationIcon(R.mipmap.ic_05);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSearch();
                }
            });

            if (advancedMenuItem != null) {
                advancedMenuItem.setVisible(false);
            }
            TextView toolbarTitle = (TextView)toolbar.findViewById(R.id.tvToolbarTitle);
            toolbarTitle.setVisibility(View.GONE);
            // The only place searchEditText is assigned, which is why clearSearchText and the
            // leaving branch need search to have been entered once.
            searchEditText = (EditText) toolbar.findViewById(R.id.edtSearch);
            searchEditText.setVisibility(View.VISIBLE);
            searchEditText.setHint(R.string.menu_search_in_libraries);
            // Removing the watcher first keeps the clear from running a search and keeps it from
            // being registered twice across repeated entries.
            searchEditText.removeTextChangedListener(searchWatcher);
            searchEditText.getText().clear();
            // The keyboard's search action runs the current text at once and hides the keyboard;
            // other actions return false and go to the default handling.
            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        runSearch(searchEditText.getText().toString());
                        hideKeyboard(searchEditText);
                        return true;
                    }
                    return false;
                }
            });

            // Attached only after the field is cleared and configured, so only typing from here on
            // runs searches.
            searchEditText.addTextChangedListener(searchWatcher);
            searchEditText.requestFocus();
            searchMenuItem.setIcon(R.mipmap.ic_06);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
            searchMode = true;
        }
    }

    public void reloadPrayers() {
        prayerListFragment.refreshAdapter();
    }
    public void rebuildPrayerList() {
        prayerListFragment.updateList();
    }
    /**
     * Rebuilds the badge navigation icon, only while attached to an activity and outside search
     * mode.
     */
    public void updateNavigationIcon() {
        if ((getActivity() != null) && !searchMode) {
            // A fresh layer drawable is loaded each time, and Utils.setBadgeCount gets that
            // drawable and the new-libraries count.
            LayerDrawable layerDrawable = (LayerDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.ic_new_libraries_badge);
            Library library = LibraryRepository.getLibraryForPackageName(getActivity().getPackageName());
            // If no library matches this app's package, the icon is still set, without a count
            // being applied.
            if (library != null) {
                Utils.setBadgeCount(getActivity(), layerDrawable, BadgeDrawable.BadgeColor.bcRed,
                        LibraryRepository.getNewLibrariesCount(library.getIsFree()));
            }
            toolbar.setNavigationIcon(layerDrawable);
        }
    }
}
