/*
 * Joins several NavigationBaseAdapter sections into one list, with a footer row from
 * navigation_list_footer after each section. Each position method walks adapters in order and
 * subtracts each section's count plus one. A local position equal to a section's item count is
 * that section's footer. View type 0 is the footer; each child's types are shifted by the running
 * total of earlier children's type counts. Clicks go to the owning child with a local position,
 * and footers are ignored.
 */
package ru.brarevel.library.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.eyescream.matthew.R;

public class NavigationAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
{
    private Activity activity;

    private LibraryListAdapter libraryAdapter;
    private NavigationAdapter2 otherAdapter;

    /**
     * getItem returns the wrapper itself for a footer row, which tells footers apart from child
     * items.
     */
    public class AdapterWrapper
    {
        public NavigationBaseAdapter adapter;
        AdapterWrapper(NavigationBaseAdapter adapter)
        {
            this.adapter = adapter;
        }
    }
    /**
     * Order here is the order of sections on screen; the constructor puts the libraries first.
     */
    private final List<AdapterWrapper> adapters;

    public NavigationAdapter(Activity activity) {
        adapters = new ArrayList<AdapterWrapper>();

        this.activity = activity;
        libraryAdapter = new LibraryListAdapter(this.activity);
        otherAdapter = new NavigationAdapter2(this.activity);

        addAdapter(libraryAdapter);
        addAdapter(otherAdapter);
    }

    /**
     * Only the library section is reloaded. This adapter's own notify then makes the list recount
     * the combined positions.
     */
    public void refresh()
    {
        libraryAdapter.refresh();
        notifyDataSetChanged();
    }

    public void addAdapter(NavigationBaseAdapter adapter)
    {
        adapters.add(new AdapterWrapper(adapter));
    }

    protected View getFooterView(int position, View view, ViewGroup viewGroup)
    {
        // The list recycles only views of the same type, and type 0 is used only for footers, so a
        // non-null view is already a footer.
        if( view != null )
            return view;

        LayoutInflater layoutInflater = activity.getLayoutInflater();
        return layoutInflater.inflate(R.layout.navigation_list_footer, viewGroup, false);
    }

    @Override
    public int getCount()
    {
        // Example: 3 library items and 2 others give (3+1)+(2+1) = 7 rows.
        int count = 0;
        for (int i = 0, count_ = adapters.size(); i < count_; i++) {
            AdapterWrapper adapter = adapters.get(i);
            count += adapter.adapter.getCount() + 1; // +1 for footer
        }
        return count;
    }

    @Override
    public Object getItem(int i)
    {
        // With 3 library items, i=3 is the library footer and returns its wrapper; i=5 becomes
        // 5-4=1 and returns the second section's item 1; a position past the end yields null.
        for (int j = 0, count_ = adapters.size(); j < count_; j++) {
            AdapterWrapper wrapper = adapters.get(j);
            int adapterCount = wrapper.adapter.getCount() + 1; // +1 for footer
            if( i < adapterCount ){
                int itemCount = adapterCount - 1;
                if( i ==  itemCount )
                    return wrapper;
                return wrapper.adapter.getItem(i);
            }
            i -= adapterCount;
        }
        return null;
    }

    @Override
    public long getItemId(int i)
    {
        // The combined position is the id that LibraryListAdapter's click forwarding passes to
        // performItemClick.
        return i;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Library rows use BaseAdapter's default type 0 and count 1, so they become type 1 and the
        // next section's types start at 2; -1 is returned past the end.
        int type = 1;
        for (int i = 0, count_ = adapters.size(); i < count_; i++) {
            AdapterWrapper wrapper = adapters.get(i);
            int adapterCount = wrapper.adapter.getCount() + 1; // +1 for footer
            if( position < adapterCount ){
                int itemCount = adapterCount - 1;
                if( position ==  itemCount )
                    return 0;
                return type + wrapper.adapter.getItemViewType(position);
            }
            type += wrapper.adapter.getViewTypeCount();
            position -= adapterCount;
        }
        return -1;
    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        // index counts the sections already passed and is handed to getFooterView.
        int index = 0;
        for (int j = 0, count_ = adapters.size(); j < count_; j++) {
            AdapterWrapper wrapper = adapters.get(j);
            int adapterCount = wrapper.adapter.getCount() + 1;
            if( i < adapterCount ){
                int itemCount = adapterCount - 1;
                if( i ==  itemCount )
                    return getFooterView(index, view, viewGroup);
                // The child receives its local position; type separation means any recycled view
                // was produced by that same child.
                return wrapper.adapter.getView(i, view, viewGroup);
            }
            i -= adapterCount;
            ++index;
        }
        return null;
    }

    @Override
    public int getViewTypeCount()
    {
        // Must match getItemViewType's numbering: one footer type plus every child's type count.
        int count = 1; // for footer
        for (int i = 0, count_ = adapters.size(); i < count_; i++) {
            count += adapters.get(i).adapter.getViewTypeCount();
        }
        return count;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
    {
        // i arrives as the combined position. With 3 library items, i=1 reaches the libraries as
        // 1, i=3 is a footer, and i=4 reaches the second section as 0.
        for (int j = 0, count_ = adapters.size(); j < count_; j++) {
            AdapterWrapper wrapper = adapters.get(j);
            int adapterCount = wrapper.adapter.getCount() + 1;
            // Footer rows are ignored; the position is passed on relative to the child adapter.
            if( i < adapterCount ){
                if( i < adapterCount - 1 )
                    wrapper.adapter.onItemClick(adapterView, view, i, l);
                return;
            }
            i -= adapterCount;
        }
    }
}
