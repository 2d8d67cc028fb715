/*
 * Shows search-in-text matches as rows of context text, with the matched word given a colored
 * background. One row can be marked selected with setSelectedPosition; -1, the initial value,
 * marks none. getView reads the selection and the match offsets on every bind, so recycled rows
 * are always restyled.
 */
package ru.brarevel.library.adapters;

import android.app.Activity;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ru.brarevel.library.http.data.SearchInTextData;
import ru.eyescream.matthew.R;

public class SearchInTextAdapter extends ArrayAdapter<SearchInTextData> {

	private Activity activity;
	private int selectedPosition;
	
	public SearchInTextAdapter(Activity activity, SearchInTextData[] datas) {
		super(activity, R.layout.search_in_text_item, datas);
		
		this.activity = activity;
		this.selectedPosition = -1;
	}
	
	/**
	 * Only stored; the new selection shows when rows are next rebound.
	 */
	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		// View
		if (view == null) {
			view = this.activity.getLayoutInflater().inflate(R.layout.search_in_text_item, parent, false);
			
			// ViewHolder
			SearchInTextViewHolder holder = new SearchInTextViewHolder();
			// Init holder
			holder.textView = (TextView)view.findViewById(R.id.tvText);
			view.setTag(holder);
		}

		SearchInTextViewHolder holder = (SearchInTextViewHolder)view.getTag();

		// Both branches set a background, so a recycled row never keeps another row's selection
		// color.
		if (position == selectedPosition) {
			view.setBackgroundColor(this.activity.getResources().getColor(R.color.selection_item));
		} else {
			view.setBackgroundResource(R.drawable.list_background);
		}
		
		// Result prayer
		SearchInTextData data = getItem(position);
		
		// Set text view with selection
		Spannable spanText = Spannable.Factory.getInstance().newSpannable(data.context);
		// A match at index 0 is highlighted too; a negative index means no match.
		if (data.wordIndexInContext >= 0) {
			// The span runs from the match index to index plus length, exclusive; for example,
			// index 4 and length 3 colors characters 4 to 6.
			spanText.setSpan(new BackgroundColorSpan(this.activity.getResources().getColor(R.color.selection_text)), data.wordIndexInContext, data.wordIndexInContext + data.wordLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		holder.textView.setText(spanText);
		
		return view;
	}
	
	class SearchInTextViewHolder {
		TextView textView;
	}
}
