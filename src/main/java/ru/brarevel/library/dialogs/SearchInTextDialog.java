/*
 * Searches text as the user types and lists the results. Typing more than two characters, or
 * pressing the keyboard's search action, passes the query to an OnQueryChangedListener, but only
 * when it differs from the last query sent. showLoading shows a loading row, and setResults fills
 * the list and hides that row again. setResults and setItemClickListener can be called before or
 * after the view exists. Their values are kept in fields, applied to the views when those exist,
 * and applied again in onCreateView.
 */
package ru.brarevel.library.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ru.brarevel.library.adapters.SearchInTextAdapter;
import ru.brarevel.library.http.data.SearchInTextData;
import ru.eyescream.matthew.R;

public class SearchInTextDialog extends DialogFragment {

    private EditText queryEdit;
    private LinearLayout loadingLayout;
    private ImageButton clearButton;
    private ListView resultsList;
    private TextView noResultsView;

    /**
     * Last query passed to the listener. It starts as null, so the first query always goes
     * through, since equals(null) is false.
     */
    private String lastQuery;
    private SearchInTextAdapter adapter;
    private SearchInTextData[] results;
    private OnQueryChangedListener queryListener;
    /**
     * Passed to the adapter as its selected position.
     */
    private int selectedIndex;
    private AdapterView.OnItemClickListener itemClickListener;

    /**
     * Does nothing without a listener and then leaves lastQuery unchanged, so the same text can
     * still be sent once a listener is set.
     */
    private void search(String query) {
        if (queryListener != null) {
            if (!query.equals(lastQuery)) {
                queryListener.onQueryChanged(query);
                lastQuery = query;
            }
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // While typing, only text longer than two characters is sent: "abc" searches, "ab"
            // does not. Shorter text leaves the shown results as they are.
            if (s.length() > 2) {
                search(s.toString());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private void clearQuery() {
        // The watcher is detached while the field is emptied so the clear fires no onTextChanged.
        // lastQuery is kept, so retyping the same query sends nothing.
        queryEdit.removeTextChangedListener(textWatcher);
        queryEdit.getText().clear();
        queryEdit.addTextChangedListener(textWatcher);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                        Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.search_in_text_dialog, null);

        loadingLayout = (LinearLayout)view.findViewById(R.id.llLoading);
        loadingLayout.setVisibility(View.GONE);
        queryEdit = (EditText) view.findViewById(R.id.etSearchQuery);
        queryEdit.addTextChangedListener(textWatcher);
        queryEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean result = false;

                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    // The search action skips the length check, so a short or empty query is sent
                    // too, as long as it changed.
                    search(queryEdit.getText().toString());

                    if (queryEdit != null) {
                        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Hides the soft keyboard once the query has been submitted.
                        mgr.hideSoftInputFromWindow(queryEdit.getWindowToken(), 0);
                    }

                    result = true;
                }
                return result;
            }
        });


        clearButton = (ImageButton) view.findViewById(R.id.ibClear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearQuery();
            }
        });

        resultsList = (ListView)view.findViewById(R.id.lvResults);
        // adapter is null here unless setResults built one earlier, so the list stays empty until
        // results arrive.
        resultsList.setAdapter(adapter);
        resultsList.setOnItemClickListener(itemClickListener);

        noResultsView = (TextView)view.findViewById(R.id.tvNothingFound);

        // Results delivered before the view existed were only stored, since setResults returns
        // early without views; they are applied here.
        if (results != null) {
            setResults(getActivity(), results, selectedIndex);
        }

        return view;
    }

    /**
     * results must not be null once the views exist, because its length is read.
     */
    public void setResults(Activity activity, SearchInTextData[] results, int selectedIndex) {
        this.results = results;
        this.selectedIndex = selectedIndex;

        // Before onCreateView there are no views, so the values are only stored, and no adapter is
        // built.
        if (noResultsView == null) return;

        if (results.length == 0) {
            noResultsView.setVisibility(View.VISIBLE);
        } else {
            noResultsView.setVisibility(View.GONE);
        }

        adapter = new SearchInTextAdapter(activity, results);
        adapter.setSelectedPosition(selectedIndex);
        if (resultsList != null) {
            resultsList.setAdapter(adapter);
        }

        // Every result delivery hides the loading row, whether the list is empty or not.
        loadingLayout.setVisibility(View.GONE);
    }

    public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        // Also kept in the field, so onCreateView applies it if the list doesn't exist yet.
        if (resultsList != null) {
            resultsList.setOnItemClickListener(this.itemClickListener);
        }
    }

    public void setQueryListener(OnQueryChangedListener queryListener) {
        this.queryListener = queryListener;
    }

    /**
     * Has no effect before the view is created, and nothing re-applies it later.
     */
    public void showLoading() {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    public interface OnQueryChangedListener {
        void onQueryChanged(String query);
    }
}
