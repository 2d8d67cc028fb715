/*
 * Builds the library section of the navigation list and handles taps on it. refresh reads every
 * library from LibraryRepository, turns each into a LibraryItem with its image URL, sorts them by
 * order number and notifies the list. getView fills a recycled or new navigation_item row through
 * a ViewHolder stored as the row's tag. A click on the row's inner layout is sent back to the
 * ListView, so it reaches onItemClick. onItemClick clears the library's highlight flag and saves
 * it. It then does nothing for the running app's own entry, launches the installed package, or
 * offers the store listing in a dialog.
 */
package ru.brarevel.library.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.brarevel.library.LibraryApplication;
import ru.brarevel.library.database.Library;
import ru.brarevel.library.database.LibraryRepository;
import ru.brarevel.library.helpers.Utils;
import ru.brarevel.library.http.UrlFactory;
import ru.eyescream.matthew.R;

public class LibraryListAdapter extends NavigationBaseAdapter
{
    /**
     * Row model filled once per refresh: title and imageUrl are copied out, and library is kept
     * for its order number, package name and highlight flag.
     */
    public static class LibraryItem
    {
        public String title;
        public String imageUrl;
        public Library library;
    }

    private Activity activity;
    /**
     * Index in this list is the adapter-local position used by getView and onItemClick; refresh
     * empties and refills it.
     */
    private List<LibraryItem> items;

    /**
     * Lookups cached on the row via setTag, so a recycled row skips findViewById.
     */
    static class ViewHolder
    {
        protected ImageView icon;
        protected ImageView highlightedIcon;
        protected TextView text;
        protected View divider;
        protected LinearLayout itemLayout;
    }

    public LibraryListAdapter(Activity activity)
    {
        // activity must be set before refresh, which needs it to build image URLs.
        this.activity = activity;
        items = new ArrayList<LibraryItem>();
        // Fills items at construction, so getCount is correct as soon as the list is attached.
        refresh();
    }

    public void refresh()
    {
        items.clear();
        List<Library> libraries = LibraryRepository.getAllLibraries();
        for (int i=0; i < libraries.size(); i++){
            Library library = libraries.get(i);
            LibraryItem item = new LibraryItem();
            item.title = library.getTitle();
            item.library = library;
            item.imageUrl = UrlFactory.getImageUrl(activity, library.getImageName());
            items.add(item);
        }
        // Ascending by order number: for orders 2 and 1 the comparator returns 1, so the library
        // with order 1 comes first.
        Collections.sort(items, new Comparator<LibraryItem>()
                {
                    @Override
                    public int compare(LibraryItem i1, LibraryItem i2)
                    {
                        return i1.library.getOrderNumber().intValue() - i2.library.getOrderNumber().intValue();
                    }
                });
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int i)
    {
        return items.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // The position doubles as the id; the click forwarding in getView reads it back through
        // getItemIdAtPosition.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        // A null view means no row can be recycled, so a row is inflated and its holder built;
        // otherwise the holder is read from the recycled row's tag.
        if( view == null ){
            // inflating
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            view = layoutInflater.inflate(R.layout.navigation_item, viewGroup, false);
            ViewHolder holder = new ViewHolder();
            holder.text = (TextView)view.findViewById(R.id.tvText);
            holder.icon = (ImageView)view.findViewById(R.id.ivIcon);
            holder.highlightedIcon = (ImageView)view.findViewById(R.id.ivHighlighted);
            holder.divider = view.findViewById(R.id.vDivider);
            holder.itemLayout = (LinearLayout)view.findViewById(R.id.llItem);
            // Because the layout takes the click itself, the ListView's item click is triggered by
            // hand. The layout's parent is treated as the row. Its position is looked up at click
            // time, not captured, because the row may since have been recycled for another
            // position. When this adapter is wrapped, that position is the combined list position.
            holder.itemLayout.setOnClickListener( new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // forward the click to the list so that onItemClick is called
                    int position = ((ListView) viewGroup).getPositionForView((View) view.getParent());
                    long id = ((ListView) viewGroup).getItemIdAtPosition(position);
                    ((ListView) viewGroup).performItemClick((View) view.getParent(), position, id);
                }});
            view.setTag(holder);
        }
        ViewHolder holder = (ViewHolder)view.getTag();
        LibraryItem item = items.get(i);
        holder.text.setText(item.title);

        // The ic_list placeholder shows until the remote image arrives; loading into the same
        // ImageView replaces any earlier request made for a recycled row.
        RequestOptions options = new RequestOptions();
        options.placeholder(R.mipmap.ic_list);
        RequestManager requestManager = Glide.with(view);
        requestManager.applyDefaultRequestOptions(options);
        requestManager.load(item.imageUrl).into(holder.icon);

        Library library = item.library;
        // Both branches set a background so a recycled row never keeps the running app's selection
        // colour.
        if( library.getPackageName().equals(LibraryApplication.getAppPackageName()) ){
            holder.itemLayout.setBackgroundColor(activity.getResources().getColor(R.color.selection_item));
        } else {
            holder.itemLayout.setBackgroundResource(R.drawable.list_background);
        }
        if( library.getHighlighted() ){
            // Likewise the transparent drawable clears a highlight icon left by a previous use of
            // the row.
            holder.highlightedIcon.setImageResource(R.mipmap.ic_36);
        } else {
            holder.highlightedIcon.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Only the last row drops its divider: with 3 items, position 2 hides it and positions 0
        // and 1 show it.
        if( i == items.size() - 1 ) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
    {
        // position is local to this adapter; NavigationAdapter has already subtracted the earlier
        // sections.
        LibraryItem item = items.get(position);
        Library library = item.library;
        // remove highlight
        library.setHighlighted(false);
        LibraryRepository.insertOrUpdate(library);

        notifyDataSetChanged();

        // Tapping the running app's own entry only clears its highlight.
        if( library.getPackageName().equals(LibraryApplication.getAppPackageName()) ){
            return;
        }
        String packageName = Utils.resolveInstalledPackage(activity, library);

        // A null package name means the library is not installed, so the user is offered the store
        // instead.
        if(packageName != null) {
            Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
            // With CLEAR_TOP, an instance of the target activity already in the task is brought
            // forward, and the activities above it are closed.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(launchIntent);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder( activity );
            // The library title fills the format argument of the message string.
            builder.setMessage(String.format(activity.getString(R.string.navigation_dialog_get_to_market_text), library.getTitle()));
            builder.setTitle(R.string.message_default);
            builder.setNegativeButton(R.string.navigation_dialog_get_to_market_next_time, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }});
            builder.setPositiveButton( R.string.navigation_dialog_get_to_market_load, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int id)
                {
                    // Opens the store page for the library's package; the negative button only
                    // dismisses.
                    Utils.openStoreListing(activity, library.getPackageName());
                }});
            AlertDialog alert = builder.create();
            alert.setCancelable(true);
            alert.setCanceledOnTouchOutside(true);
            alert.show();
            // getButton returns the dialog's buttons only after show() has created them, so the
            // recolouring must come last.
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
        }
    }
}
