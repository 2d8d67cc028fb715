/*
 * Merges several per-library adapters into one sticky-header list, giving each library a block of
 * its own rows plus an optional trailing "more" row when its moreCount is positive. Every
 * positional method walks the sections in order, subtracting each block's size (adapter count plus
 * one for a "more" row) until the position falls inside a block. The header, item, view type and
 * view are then resolved inside that block. Sections must be added with addSection before the list
 * binds, since counts and positions are recomputed from the same list on every call.
 */
package ru.brarevel.library.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.brarevel.library.database.Library;
import ru.brarevel.library.helpers.q.ImageLoader;
import ru.brarevel.library.http.UrlFactory;
import ru.eyescream.matthew.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class LibrarySectionsAdapter extends BaseAdapter implements StickyListHeadersAdapter {

	private Activity activity;
	/**
	 * Order matters: blocks appear in insertion order and all position arithmetic depends on it.
	 */
	private final List<LibrarySection> sections = new ArrayList<LibrarySection>();
	private StickyListHeadersListView listView;
	private ImageLoader imageLoader;
	
	public LibrarySectionsAdapter(Activity activity, StickyListHeadersListView listView) {
		super();
		
		this.activity = activity;
		// The image loader is built from the application context, so it is not tied to this
		// activity instance.
		this.imageLoader = new ImageLoader(activity.getApplicationContext());
        this.listView = listView;
	}
	
	/**
	 * Sticky headers.
	 * 
	 * @see se.emilsjolander.stickylistheaders.StickyListHeadersAdapter#getHeaderId(int)
	 */
	@Override
	public long getHeaderId(int position) {

		// Example: sections of 3 items plus a "more" row (block 4) and 2 items (block 2); position
		// 5 fails the first block, becomes 1, and returns the second library's id.
		for (LibrarySection section : this.sections) {
			int count = section.adapter.getCount();
			if (section.moreCount > 0) {
				count += 1;
			}
			
			if (position < count) {
				return section.library.getLibraryId();
			} else {
				position -= count;
			}
		}
		
		// Positions past the last block get -1.
		return -1;
	}
	
	@Override
	public View getHeaderView(int position, View header, final ViewGroup parent) {
		
		if (header == null) {
			
			header = this.activity.getLayoutInflater().inflate(R.layout.search_in_libraries_header, parent, false);
		}
		
		// Uses the same block walk as getHeaderId, so the header shown matches the header id for
		// the position.
		for (LibrarySection section : this.sections) {
			int count = section.adapter.getCount();
			if (section.moreCount > 0) {
				count += 1;
			}
			
			if (position < count) {
				
				// Views
				TextView tvTitle = (TextView)header.findViewById(R.id.tvTitle);
				ImageView ivIcon = (ImageView)header.findViewById(R.id.ivIcon);
				
				// Header title
				tvTitle.setText(section.library.getTitle());

				// Load library icon
				String imageUrl = UrlFactory.getImageUrl(this.activity, section.library.getImageName());
				imageLoader.displayImage(imageUrl, ivIcon);
						
				return header;
			} else {
				position -= count;
			}
		}
		
		// Reached only when the position lies beyond every block.
		return null;
	}
	
	/**
	 * Builds or rebinds the trailing row that reports how many more results a library has, and
	 * shows a spinner while that section is loading.
	 */
	protected View createMoreView(int more, boolean loading, int secIndex, View view, ViewGroup parent) {
        // View
        if (view == null) {
            view = this.activity.getLayoutInflater().inflate(R.layout.search_in_libraries_more, null);
        }

        TextView tvMore = (TextView)view.findViewById(R.id.tvMore);
        int phraseId;
        // Russian plural: 1, 21, 31 take the first form; 0, 5-9 and 11-19 (in each hundred) the third.
        if (more % 10 == 1 && more % 100 != 11) {
            phraseId = R.string.search_in_libraries_result_1;
        } else if (more % 10 >=5 || more % 10 == 0 || more % 100 / 10 == 1) {
            phraseId = R.string.search_in_libraries_result_3;
        } else {
            phraseId = R.string.search_in_libraries_result_2;
        }

        // Result title
        String title = String.format(this.activity.getString(R.string.search_in_libraries_more), String.format(this.activity.getString(phraseId), more));

        RelativeLayout rlItem = (RelativeLayout)view.findViewById(R.id.rlItem);

        // The listener re-fires the row's click through the wrapped list, so the list's item click
        // listener receives the "more" row; getItem returns the LibrarySection for that position.
        rlItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The clicked layout's parent is the row view, which is what getPositionForView
                // expects.
                int position = listView.getPositionForView((View) view.getParent());
                long itemId = listView.getItemIdAtPosition(position);
                listView.getWrappedList().performItemClick(listView, position, itemId);
            }
        });

        tvMore.setText(title);

        ProgressBar pbLoadingBar = (ProgressBar)view.findViewById(R.id.pbLoading);
        if (loading) {
            pbLoadingBar.setVisibility(View.VISIBLE);
        } else {
            pbLoadingBar.setVisibility(View.GONE);
        }

        return view;
	}
	
	/**
	 * moreCount of zero or less adds no "more" row for this section.
	 */
	public void addSection(Library library, Adapter adapter, int moreCount) {
		sections.add(new LibrarySection(library, adapter, moreCount));
	}
	
	/**
	 * Sum of all block sizes; an empty section list gives 0.
	 */
	@Override
	public int getCount() {
		int c = 0;
		
		for (LibrarySection section : this.sections) {
			c += section.adapter.getCount();

			if (section.moreCount > 0) {
				c += 1;
			}
		}
		
		return c;
	}

	@Override
	public Object getItem(int position) {
		
		for (LibrarySection section : this.sections) {
			int count = section.adapter.getCount();
			if (section.moreCount > 0) {
				count += 1;
			}
			
			if (position < count) {
				
				// The last row of a block with a "more" row maps to the section itself rather than
				// an item of the inner adapter.
				if (section.moreCount > 0 && position == count - 1) {
					return section;
				}
				
				return section.adapter.getItem(position);
			} else {
				position -= count;
			}
		}
		
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are just flat positions, so they change whenever sections are added.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 is reserved for "more" rows; each section's own types are shifted past the types
		// of earlier sections.
		int viewTypePosition = 1;
		
		for (int i = 0; i < this.sections.size(); i++) {
			LibrarySection section = this.sections.get(i);
			
			int count = section.adapter.getCount();
			if (section.moreCount > 0) {
				count += 1;
			}
			
			if (position < count) {

				if (section.moreCount > 0 && position == count - 1) {
					return 0;
				}
				
				// Example: if section one has 2 view types, section two's type 0 becomes 1 + 2 + 0
				// = 3.
				return viewTypePosition + section.adapter.getItemViewType(position);
			} else {
				position -= count;
				viewTypePosition += section.adapter.getViewTypeCount();
			}
		}
		
		return -1;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// index counts the sections passed over and is handed to createMoreView.
		int index = 0;

		for (LibrarySection section : this.sections) {
			int count = section.adapter.getCount();
			if (section.moreCount > 0) {
				count += 1;
			}
			
			if (position < count) {
				
				if (section.moreCount > 0 && position == count - 1) {
					return this.createMoreView(section.moreCount, section.loading, index, view, parent);
				}

				// The inner adapter receives the position relative to its own block.
				return section.adapter.getView(position, view, parent);
			} else {
				position -= count;
			}
			
			index++;
		}

		return null;
	}
	
	@Override
	public int getViewTypeCount() {
		// Starts at 1, adds each section's type count, and adds one more the first time any
		// section has a "more" row; two single-type sections with one "more" row give 1 + 1 + 1 +
		// 1 = 4.
		int countViewTypes = 1;
		boolean moreCounted = false;
		
		for (LibrarySection section : this.sections) {
			countViewTypes += section.adapter.getViewTypeCount();
			if (section.moreCount > 0 && !moreCounted) {
				++countViewTypes;
				moreCounted = true;
			}
		}
		
		return countViewTypes;
	}

    /*
	 * Helpers
	 */
    public class LibrarySection {

        /**
         * Fields are read afresh on each binding, so changing moreCount or loading takes effect
         * the next time rows are rebuilt.
         */
        public Library library;
        public Adapter adapter;
        public int moreCount;
        /**
         * Starts false; when true, the "more" row shows its progress bar.
         */
        public boolean loading;

        LibrarySection(Library library, Adapter adapter, int count) {
            super();

            this.library = library;
            this.adapter = adapter;
            this.moreCount = count;
            this.loading = false;
        }
    }
}
