/*
 * Searches across libraries through a JSON API and shows the hits grouped by library in a
 * sticky-header list. Each section holds the hits the server returned plus a count of the rest.
 * search() lowercases the query, cancels any pending request and sends a new one; its
 * SearchResultsCallback sorts the sections by library order and rebuilds the sections adapter.
 * Tapping a section header fetches that library's full results through LibraryResultsCallback, and
 * the searching flag allows one such load at a time. Tapping a result hands it to the listener,
 * launches the installed app that owns it, or offers that app's store listing.
 */
package ru.brarevel.library.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import ru.brarevel.library.LibraryApplication;
import ru.brarevel.library.adapters.LibrarySectionsAdapter;
import ru.brarevel.library.adapters.LibrarySectionsAdapter.LibrarySection;
import ru.brarevel.library.adapters.SearchResult;
import ru.brarevel.library.adapters.SearchResultsAdapter;
import ru.brarevel.library.database.Library;
import ru.brarevel.library.database.LibraryRepository;
import ru.brarevel.library.database.PrayerRepository;
import ru.brarevel.library.helpers.BillingFragment;
import ru.brarevel.library.helpers.IdNameListener;
import ru.brarevel.library.helpers.Utils;
import ru.brarevel.library.http.JsonRequest;
import ru.brarevel.library.http.UrlFactory;
import ru.brarevel.library.http.data.SearchData;
import ru.brarevel.library.http.data.SearchDataInLibraryResponseInfo;
import ru.brarevel.library.http.data.SearchDataResponseInfo;
import ru.eyescream.matthew.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SearchInLibrariesFragment extends BillingFragment {

    private ProgressBar progressBar;
    private TextView errorView;
    private StickyListHeadersListView resultsList;
    private LibrarySectionsAdapter resultsAdapter;
    private IdNameListener listener;
    private EditText queryInput;
    /**
     * One pending request shared by the full search and by section loads; starting either kind
     * cancels whatever this field holds.
     */
    private JsonRequest request;
    /**
     * True while a section load runs; it blocks further section taps until
     * LibraryResultsCallback.onFinished clears it.
     */
    private boolean searching;
    /**
     * Lowercased text of the last search; search() compares against it to skip repeats, and
     * callbacks use it to locate hits in the result context.
     */
    private String query;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_in_libraries, container, false);

        // Reset on every view creation, so after the view is recreated a search for the same text
        // is not skipped as a repeat.
        searching = false;
        query = "";

        errorView = (TextView)view.findViewById(R.id.tvErrorMessage);

        progressBar = (ProgressBar)view.findViewById(R.id.pbLoading);

        resultsList = (StickyListHeadersListView)view.findViewById(R.id.lvResults);

        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Rows of type 0 are library sections; clicking one loads all its results
                if (resultsAdapter.getItemViewType(position) == 0) {
                    if (!searching) {
                        final LibrarySection group = (LibrarySection) resultsAdapter.getItem(position);

                        // The pending request may be the full search; it is cancelled as well,
                        // since the field holds only one request.
                        if (request != null) {
                            request.cancel();
                        }
                        searching = true;
                        // Marks the section as loading and redraws it before the response arrives.
                        group.loading = true;
                        resultsAdapter.notifyDataSetChanged();

                        request = new JsonRequest<>(getActivity(), SearchDataInLibraryResponseInfo.class);
                        // %1$s is the query and %2$s the encoded library id, so the arguments
                        // appear in that order; e.g. query "bread" with library 7 gives
                        // .../search/7.json?...searchString=bread.
                        request.get(UrlFactory.content(String.format("http://library-api.example/api/v1/methods/search/%2$s.json?platform=android&searchString=%1$s", query, Uri.encode(String.valueOf(group.library.getLibraryId())))),
                                new LibraryResultsCallback(query, resultsAdapter, group));
                    }
                } else {
                    // Result rows: the keyboard is hidden before the chosen text is opened.
                    hideKeyboard(queryInput);

                    final SearchResult r = (SearchResult) resultsAdapter.getItem(position);
                    final String packageName = r.prayer.getLibrary().getPackageName();
                    final String libTitle = r.prayer.getLibrary().getTitle();

                    // Hits from this app's own library go to the listener; the others open the
                    // owning app or lead to its store page.
                    if (packageName.equals(LibraryApplication.getAppPackageName()) ) {
                        if (listener != null) {
                            listener.onResult(r.prayer.getElementId(), query);
                        }
                    } else {
                        // A null result takes the store-dialog branch below.
                        String pack = Utils.resolveInstalledPackage(getActivity(), r.prayer.getLibrary());
                        if (pack != null) {
                            Intent i = getActivity().getPackageManager().getLaunchIntentForPackage(pack);
                            i.putExtra("elementId", r.prayer.getElementId());
                            i.putExtra("queryString", query);
                            // If the launch activity is already in the task, the activities above
                            // it are cleared.
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            getActivity().startActivity(i);
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                            builder.setMessage(String.format(getActivity().getString(R.string.navigation_dialog_get_to_market_text), libTitle));
                            builder.setTitle(R.string.message_default);

                            builder.setNegativeButton(R.string.navigation_dialog_get_to_market_next_time, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }

                            });
                            builder.setPositiveButton(R.string.navigation_dialog_get_to_market_load, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                        Utils.openStoreListing(getActivity(), packageName);
                                }

                            });

                            AlertDialog dialog = builder.create();
                            dialog.setCancelable(true);
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.show();

                            // getButton returns the buttons only once the dialog is shown, so
                            // their colour is set after show().
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                        }

                    }
                }

            }
        });

        // query was just set to "", and search() returns at once when the lowercased argument
        // equals it, so this call sends no request.
        if (query != null) {
            search(query);
        }

        return view;
    }

    /**
     * Supplies the field whose keyboard is hidden when a result row is tapped.
     */
    public void setQueryInput(EditText input) {
        queryInput = input;
    }

    /**
     * Receives the element id and query when a hit from this app is tapped; while it is null, such
     * taps only hide the keyboard.
     */
    public void setListener(IdNameListener listener) {
        this.listener = listener;
    }

    /**
     * Repeats are detected on the lowercased text, so "Bread" after "bread" sends nothing.
     * this.query is updated before the view check, even when no request follows.
     */
    public void search(final String query) {
        if (query.toLowerCase().equals(this.query)) {
            return;
        }

        this.query = query.toLowerCase();

        // isAdded() is the condition for starting a request; no request is made without it or without a
        // view.
        if (progressBar == null || !isAdded()) {
            return;
        }

        progressBar.setVisibility(View.VISIBLE);

        // Cancels the previous request before returning for an empty query, so stale results never
        // arrive. No request then finishes, so the progress bar is hidden here.
        if (request != null) {
            request.cancel();
        }

        if (query.length() == 0) {
            Log.d("SearchInLibraries", "Search query length is empty");
            progressBar.setVisibility(View.GONE);
            return;
        }
        errorView.setVisibility(View.GONE);

        // The callback keeps the lowercased query the request was sent with and uses it to place
        // highlights in each hit.
        request = new JsonRequest<>(getActivity(), SearchDataResponseInfo.class);
        // The query goes in as typed: HTTPRequest quotes it, so encoding it here too sent it
        // encoded twice ("%25D0...") and the server searched for the escapes.
        request.get(UrlFactory.content(String.format("http://library-api.example/api/v1/methods/search.json?platform=android&searchString=%1$s", this.query)), new SearchResultsCallback(this.query));
    }

    /**
     * Builds the sectioned list from one full search; onFinished hides the progress bar.
     */
    private class SearchResultsCallback implements JsonRequest.JsonCallback<SearchData[]> {

        private String query;

        public SearchResultsCallback(String query) {
            this.query = query;
        }

        @Override
        public void onError(int reason) {
            // Only -1, -2 and -3 set a message; any other code shows the view with whatever text
            // it last held.
            switch (reason) {
                case -1:
                    errorView.setText(SearchInLibrariesFragment.this.getString(R.string.http_no_online));
                    break;
                case -2:
                    errorView.setText(SearchInLibrariesFragment.this.getString(R.string.http_request_error));
                    break;
                case -3:
                    errorView.setText(SearchInLibrariesFragment.this.getString(R.string.http_internal_error));
                    break;
            }
            errorView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onProgress(long all, long downloaded) {
        }

        @Override
        public void onSuccess(SearchData[] data) {
            // Sum of every library's total, including libraries with zero hits; it decides whether
            // the nothing-found message appears.
            Integer count = 0;

            // Ascending library order number: orders 3 and 1 give 3 - 1 = 2, so the library with
            // order 1 sorts first.
            Arrays.sort(data, new Comparator<SearchData>() {
                @Override
                public int compare(SearchData s1, SearchData s2) {
                    Library l1 = LibraryRepository.getLibraryForId(s1.libraryId);
                    Library l2 = LibraryRepository.getLibraryForId(s2.libraryId);

                    return l1.getOrderNumber() - l2.getOrderNumber();
                }
            });

            // Each search gets a new sections adapter; the click listener reads resultsAdapter,
            // which now points to it.
            resultsAdapter = new LibrarySectionsAdapter(getActivity(), resultsList);

            for (int i = 0; i < data.length; i++) {
                SearchData libResults = data[i];

                count += data[i].allResultsCount;

                // Libraries with no hits get no section, though their zero has already been added
                // to count.
                if (libResults.allResultsCount == 0) {
                    continue;
                }

                List<SearchResult> prayers = new ArrayList<>();

                for (int j = 0; j < libResults.prayers.length; j++) {
                    SearchResult r = new SearchResult();
                    // Start of the query inside the lowercased context, or -1 if it is absent;
                    // e.g. context "give us bread" with query "bread" gives 8, and length is 5.
                    r.position = libResults.prayers[j].context.toLowerCase().indexOf(query);
                    r.length = query.length();
                    r.prayer = PrayerRepository.getPrayerForId(libResults.prayers[j].elementID);
                    r.searchPrayer = libResults.prayers[j];
                    prayers.add(r);
                }
                Library lib = LibraryRepository.getLibraryForId(libResults.libraryId);
                SearchResultsAdapter adapter = new SearchResultsAdapter(getActivity(), prayers);

                // The last argument is the number of hits not yet fetched: 25 in all with 10
                // returned gives 15.
                resultsAdapter.addSection(lib, adapter, libResults.allResultsCount - libResults.prayers.length);
            }

            // The list shows the adapter its clicks read, empty too, so no row of an earlier search
            // stays.
            resultsList.setAdapter(resultsAdapter);
            // The error view is not hidden here, because search() hides it before sending the
            // request.
            if (count == 0) {
                errorView.setText(SearchInLibrariesFragment.this.getString(R.string.search_in_libraries_nothing_found));
                errorView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onFinished() {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces one section's partial hits with its full list. It keeps the adapter and section
     * from the tap, so it updates those even if a newer search has replaced resultsAdapter.
     */
    private class LibraryResultsCallback implements JsonRequest.JsonCallback<SearchData.Prayer[]>{

        private LibrarySection group;
        private LibrarySectionsAdapter adapter;
        private String query;

        public LibraryResultsCallback(String query, LibrarySectionsAdapter adapter, LibrarySection group) {
            this.group = group;
            this.adapter = adapter;
            this.query = query;
        }

        @Override
        public void onError(int reason) {
        }

        @Override
        public void onProgress(long all, long downloaded) {
        }

        @Override
        public void onSuccess(SearchData.Prayer[] data) {
            // This local is the section's results adapter; the adapter field is the sections
            // adapter that onFinished notifies.
            SearchResultsAdapter adapter = (SearchResultsAdapter) group.adapter;
            List<SearchResult> list = new ArrayList<>();

            for (int i = 0; i < data.length; i++) {
                SearchResult r = new SearchResult();
                // Same highlight calculation as the full search, using the query the section load
                // was sent with.
                r.position = data[i].context.toLowerCase().indexOf(query);
                r.length = query.length();
                r.prayer = PrayerRepository.getPrayerForId(data[i].elementID);
                r.searchPrayer = data[i];

                list.add(r);
            }

            adapter.setResults(list);
            // No hits remain to fetch, since the section now holds the full list.
            group.moreCount = 0;
        }

        @Override
        public void onFinished() {
            // Re-enables section taps and redraws the section without its loading state.
            searching = false;
            group.loading = false;
            adapter.notifyDataSetChanged();
        }
    }
}
