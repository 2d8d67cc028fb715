/*
 * Shows in-text search results in a list. The latest results, selected position and click listener
 * are kept in fields, so they can be delivered before or after the view exists. onCreateView
 * attaches whatever adapter and listener are held and replays stored results through showResults.
 * showResults toggles the empty message, builds a new adapter with the selected row and hides the
 * loading view.
 */
package ru.brarevel.library.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ru.brarevel.library.adapters.SearchInTextAdapter;
import ru.brarevel.library.helpers.BillingFragment;
import ru.brarevel.library.http.data.SearchInTextData;
import ru.eyescream.matthew.R;

public class SearchInTextFragment extends BillingFragment {
    private AdapterView.OnItemClickListener itemClickListener;
    private SearchInTextData[] results;
    private SearchInTextAdapter adapter;
    private LinearLayout loadingView;
    private TextView emptyView;
    private int position;
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_in_text, container, false);

        listView = (ListView)view.findViewById(R.id.lvResults);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        emptyView = (TextView)view.findViewById(R.id.tvNothingFound);
        loadingView = (LinearLayout)view.findViewById(R.id.llLoading);

        // Results delivered before the view existed are shown now.
        if (results != null) {
            showResults(getActivity(), results, position);
        }

        return view;
    }

    /**
     * Stores the data first so that a later onCreateView can replay it.
     */
    public void showResults(Activity activity, SearchInTextData[] input, int position) {
        this.results = input;
        this.position = position;

        // If onCreateView has not yet been called
        if (emptyView == null) {
            return;
        }

        if (results.length == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        // A new adapter each call, so the selected position applies to the results just given.
        adapter = new SearchInTextAdapter(activity, results);
        adapter.setSelectedPosition(position);
        if (listView != null) {
            listView.setAdapter(adapter);
        }
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Works before or after the view exists; onCreateView attaches a listener stored earlier.
     */
    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;

        if (listView != null) {
            listView.setOnItemClickListener(itemClickListener);
        }
    }

    /**
     * Does nothing before onCreateView; the next showResults call hides the view again.
     */
    public void showLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }
}
