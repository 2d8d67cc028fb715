/*
 * Drives a fixed navigation menu of system actions: rate the app, email support, open social pages
 * and web sites, and restore purchases. The constructor builds the item list once; each item's id,
 * not its position, picks the action in onItemClick. getView binds each row and forwards clicks on
 * the inner layout back to the parent ListView, so that they reach onItemClick. The parent passed
 * to getView must be a ListView, and restoring purchases needs the activity to be a MainActivity,
 * because both are cast without checks.
 */
package ru.brarevel.library.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.brarevel.library.LibraryApplication;
import ru.brarevel.library.MainActivity;
import ru.eyescream.matthew.R;

public class NavigationAdapter2 extends NavigationBaseAdapter {

	private Activity activity;
	private List<NavigationItem> items;
	
	public NavigationAdapter2(Activity activity) {
		super();
		
		this.activity = activity;

        // List order sets the display order; ids are independent of it, so restore purchases
        // appears first while using id 6.
        this.items = new ArrayList<NavigationItem>();
        this.items.add(this.createItem(R.mipmap.ic_navigation_restore, R.string.navigation_restore_purchases, 6));
        this.items.add(this.createItem(R.mipmap.ic_14, R.string.navigation_estimate, 0));
        this.items.add(this.createItem(R.mipmap.ic_15, R.string.navigation_support, 1));
        this.items.add(this.createItem(R.mipmap.vk_group, R.string.navigation_vk_group, 2));
        this.items.add(this.createItem(R.mipmap.fb_group, R.string.navigation_fb_group, 3));
        this.items.add(this.createItem(R.mipmap.ic_17, R.string.navigation_app_site, 4));
        this.items.add(this.createItem(R.mipmap.ic_18, R.string.navigation_eyescream, 5));
	}

    /**
     * Resolves the title string immediately from the activity, so the items keep the text of the
     * locale at construction time.
     */
    private NavigationItem createItem(int iconId, int titleId, int menuId) {
        NavigationItem item = new NavigationItem();
        item.iconRes = iconId;
        item.title = this.activity.getString(titleId);
        item.id = menuId;

        return item;
    }
	
	@Override
	public int getCount() {
		// Always the seven items added in the constructor.
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions; onItemClick uses the position to find the item and then switches on
		// its own id.
		return position;
	}

	@Override
	public View getView(final int position, View view, final ViewGroup parent) {
        NavigationViewHolder holder;
		
		// View
		if (view == null) {
			// A holder and click listener are created only for newly inflated views; recycled
			// views reuse theirs from the tag.
			view = activity.getLayoutInflater().inflate(R.layout.navigation_item, parent, false);

            // ViewHolder
            holder = new NavigationViewHolder();
            // Init holder
            holder.titleView = (TextView)view.findViewById(R.id.tvText);
            holder.iconView = (ImageView)view.findViewById(R.id.ivIcon);
            holder.highlightView = (ImageView)view.findViewById(R.id.ivHighlighted);
            holder.dividerView = view.findViewById(R.id.vDivider);
            holder.itemLayout = (LinearLayout)view.findViewById(R.id.llItem);

            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The clicked view is the inner layout; its parent is the row the ListView
                    // knows, giving the position and id for performItemClick.
                    int position = ((ListView)parent).getPositionForView((View) view.getParent());
                    long itemId = ((ListView)parent).getItemIdAtPosition(position);
                    ((ListView)parent).performItemClick((View)view.getParent(), position, itemId);
                }
            });

            view.setTag(holder);
        }

        holder = (NavigationViewHolder)view.getTag();

		// Navigation item
        NavigationItem item = this.items.get(position);
        holder.titleView.setText(item.title);
        // Every row uses the same system-item text color.
        holder.titleView.setTextColor(activity.getResources().getColor(R.color.navigation_system_item));
		holder.iconView.setImageResource(item.iconRes);

        // Clear highlight
        holder.highlightView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));

		// Hides the divider on the last item only; for example, with seven items, position 6.
		if (position == this.items.size() - 1) {
			holder.dividerView.setVisibility(View.GONE);
		} else {
			holder.dividerView.setVisibility(View.VISIBLE);
		}
		
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Navigation item
        NavigationItem item = this.items.get(position);

            // An id without a case does nothing.
            switch (item.id) {

                // Estimate
                case 0:

                    try {
                        // Tries the store app's market URI first; if no activity handles it, the
                        // https store page is opened instead.
                        this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + LibraryApplication.getAppPackageName())));
                    } catch (ActivityNotFoundException e) {
                        this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + LibraryApplication.getAppPackageName())));
                    }

                    break;

                // Support
                case 1:

                    // SENDTO with a mailto URI limits the chooser to email apps; the subject comes
                    // from resources.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@example-app.example", null));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, this.activity.getString(R.string.navigation_support_subject));
                    this.activity.startActivity(Intent.createChooser(emailIntent, this.activity.getString(R.string.navigation_support)));

                    break;

                // Vk group
                case 2:

                    try {
                        // Tries the VK app's profile URI first, falling back to the web page in a
                        // browser when no app handles it.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("vkontakte://profile/-%d", 33431733)));
                        this.activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://vk.com/example_group")));
                    }

                    break;

                // Fb group
                case 3:
                    try {
                        // Tries the Facebook app URI first, then the web page.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/1234567890"));
                        this.activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example_page/")));
                    }
                    break;

                // App site
                case 4:
                    this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example-app.example")));
                    break;

                // Publisher site
                case 5:
                    this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example-publisher.example")));
                    break;

                // Restore purchases
                case 6:
                    ((MainActivity)this.activity).restorePurchases(true);
                    // The cast throws ClassCastException if the adapter was created with any other
                    // activity type.
                    break;
            }
	}

    /*
	 * Navigation item, contains information of the menu item
	 */
    public static class NavigationItem {

        public int iconRes;
        public String title;
        /**
         * Boxed, so a null id would throw when switched on; createItem always sets it.
         */
        public Integer id;
    }

    /**
     * Caches row subviews in the row's tag so rebinding skips findViewById.
     */
    static class NavigationViewHolder {
        protected TextView titleView;
        protected ImageView iconView;
        protected ImageView highlightView;
        protected View dividerView;
        protected LinearLayout itemLayout;
    }
}
