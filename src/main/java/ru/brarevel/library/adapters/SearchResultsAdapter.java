package ru.brarevel.library.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collection;
import java.util.List;

import ru.eyescream.matthew.R;

/**
 * Lists search hits across libraries: title, context snippet with the match highlighted, and a
 * count of matches when there are several. The adapter works on the List given to its constructor,
 * and setResults refills that same list in place, so the caller's list changes too. Row clicks on
 * the inner layout are forwarded to the parent ListView as item clicks, which requires the parent
 * to be a ListView.
 */
public class SearchResultsAdapter extends BaseAdapter {

	private Activity activity;
	private List<SearchResult> results;
	
	public SearchResultsAdapter(Activity activity, List<SearchResult> results) {
		super();
		
		this.activity = activity;
		this.results = results;
	}
	
	/**
	 * Clears, copies the new results in, and notifies the list so it redraws.
	 */
	public void setResults(Collection<SearchResult> results) {
		// Update items
		this.results.clear();
		this.results.addAll(results);
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return results.size();
	}

	@Override
	public Object getItem(int position) {
		return results.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever the results are replaced.
		return position;
	}

	@Override
	public View getView(final int position, View view, final ViewGroup parent) {
		
		// View
		if (view == null) {
			view = activity.getLayoutInflater().inflate(R.layout.search_in_libraries_item, parent, false);
			
			// ViewHolder
			SearchResultViewHolder holder = new SearchResultViewHolder();
			// Init holder
			holder.conformityView = (TextView)view.findViewById(R.id.tvConformity);
			holder.titleView = (TextView)view.findViewById(R.id.tvTitle);
			holder.textView = (TextView)view.findViewById(R.id.tvText);
			holder.itemLayout = (LinearLayout)view.findViewById(R.id.llItem);

            // The row's parent view gives the position for performItemClick, so the list's item
            // click listener handles taps on the inner layout.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    int position = ((ListView)parent).getPositionForView((View) view.getParent());
                    long itemId = ((ListView)parent).getItemIdAtPosition(position);
                    ((ListView)parent).performItemClick((View)view.getParent(), position, itemId);
                }
            });

			holder.divider = view.findViewById(R.id.vDivider);

			view.setTag(holder);
		}
		
		// Result prayer
		SearchResult result = results.get(position);
		
		SearchResultViewHolder holder = (SearchResultViewHolder)view.getTag();
		
		// Set title text
		holder.titleView.setText(result.prayer.getTitle());
		
		// Hide divider for the last item
		if (position == this.results.size() - 1) {
			holder.divider.setVisibility(View.GONE);
		} else {
			holder.divider.setVisibility(View.VISIBLE);
		}
		
		// Set text view with selection
		Spannable spanText = Spannable.Factory.getInstance().newSpannable(result.searchPrayer.context);
		
		// A position of -1 or less means no match to highlight; otherwise position and length must
		// lie within the context text.
		if (result.position > -1) {
			// Two spans over the same range: black text on the selection background color.
			spanText.setSpan(new ForegroundColorSpan(Color.BLACK), result.position, result.position + result.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Set background color to selected text
			spanText.setSpan(new BackgroundColorSpan(this.activity.getResources().getColor(R.color.selection_text)), result.position, result.position + result.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		holder.textView.setText(spanText);
		
		// Show number of matches if there is more than one
		if (result.searchPrayer.allContextCount > 1) {
			holder.conformityView.setVisibility(View.VISIBLE);
			
			int phraseId;
			// Russian plural choice: counts ending in 1 (21, 31) use the singular form, others the
			// second form; 11 (and 111, ...) too.
			if (result.searchPrayer.allContextCount % 10 == 1 && result.searchPrayer.allContextCount % 100 != 11) {
				phraseId = R.string.search_in_libraries_conformity_1;
			} else {
				phraseId = R.string.search_in_libraries_conformity_2;
			}
			
			holder.conformityView.setText(String.format(this.activity.getString(phraseId), result.searchPrayer.allContextCount));
		} else {
			holder.conformityView.setVisibility(View.GONE);
		}
		
		return view;
	}
	
	/**
	 * Cached row subviews stored in the view's tag, created only when a row is first inflated.
	 */
	class SearchResultViewHolder {
		TextView conformityView;
		TextView titleView;
		TextView textView;
		LinearLayout itemLayout;
		View divider;
	}
}
