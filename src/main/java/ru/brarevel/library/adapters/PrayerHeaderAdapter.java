package ru.brarevel.library.adapters;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.brarevel.library.database.PrayerDao;
import ru.brarevel.library.database.Section;
import ru.brarevel.library.database.SectionRepository;
import ru.brarevel.library.helpers.BillingActivity;
import ru.brarevel.library.helpers.PrayerGroup;
import ru.brarevel.library.helpers.Utils;
import ru.eyescream.matthew.R;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * List adapter for prayers whose sticky headers are the prayer groups; a paid group's header
 * carries a buy button wired to the billing activity.
 */
public class PrayerHeaderAdapter extends PrayerCursorAdapter implements StickyListHeadersAdapter {

	private BillingActivity activity;
	
	public PrayerHeaderAdapter(BillingActivity activity) {
		super(activity);
		
		this.activity = activity;
	}

	/**
	 * Header identifier.
	 * 
	 * @see se.emilsjolander.stickylistheaders.StickyListHeadersAdapter#getHeaderId(int)
	 */
	@Override
	public long getHeaderId(int position) {
		// Rows with the same GroupId share one header, because the list compares these ids to
		// decide where a header starts.
		Cursor cursor = this.getCursor();

        // save old position
        int oldPosition = cursor.getPosition();

        // set cursor to position
        cursor.moveToPosition(position);
        // The cursor is shared with row binding, so its position is saved first and restored after
        // reading, or later row reads would land on this row.
        Long groupId = cursor.getLong(cursor.getColumnIndex(PrayerDao.Properties.GroupId.columnName));

        // restore position
        cursor.moveToPosition(oldPosition);

		return groupId;
	}

	/**
	 * Header view.
	 * 
	 * @see se.emilsjolander.stickylistheaders.StickyListHeadersAdapter#getHeaderView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getHeaderView(final int position, View convertView, final ViewGroup parent) {

		if (convertView == null) {
			convertView = this.activity.getLayoutInflater().inflate(R.layout.prayer_item_header, parent, false);
		}

		Cursor cursor = this.getCursor();

        // save old position
        int oldPosition = cursor.getPosition();

        // set cursor to position
        cursor.moveToPosition(position);
        Long groupId = cursor.getLong(cursor.getColumnIndex(PrayerDao.Properties.GroupId.columnName));

        // restore position
        cursor.moveToPosition(oldPosition);

        // Section of the group
        Section section = SectionRepository.getSectionForId(groupId);
        // Header views are recycled, so visibility is reset to VISIBLE here before any branch can
        // hide it again.
        RelativeLayout rlContent = (RelativeLayout)convertView.findViewById(R.id.rlContent);

        // Set visible
        rlContent.setVisibility(View.VISIBLE);

        // If section exists and its group is visible
        if (section != null && Boolean.FALSE.equals(section.getIsGroupInvisible())) {

            // Set title
            TextView itemTitle = (TextView)convertView.findViewById(R.id.tvTitle);
            // The group must be explicitly marked visible; a null flag fails Boolean.FALSE.equals
            // and hides the header.
            itemTitle.setText(section.getTitle());

            // Set download button
            Button buttonDownload = (Button)convertView.findViewById(R.id.btnDownload);

            // Free or already owned section
            if (section.getIsFree() || section.getIsOwner()) {

                // Hide header if the library does not show groups of purchased sections
                if (!section.getLibrary().getGroupsWhenPurchased()) {
                    // Purchased or free groups are hidden when the library turns off groups after
                    // purchase, leaving an empty header rather than a title.
                    rlContent.setVisibility(View.GONE);
                    return convertView;
                }
                
                // Set color
                itemTitle.setTextColor(this.activity.getResources().getColor(R.color.prayer_header_free));

                // Hide button
                buttonDownload.setVisibility(View.GONE);

                // Paying section
            } else {
                // Set color
                itemTitle.setTextColor(this.activity.getResources().getColor(R.color.prayer_header_pay));

                // Set price in button
                buttonDownload.setText(Utils.formatPrice(new PrayerGroup(section.getPrice(), section.getPriceCurrencyCode(), section.getPriceAmountMicros(), null, null), "\u0440."));

                // Show button
                buttonDownload.setVisibility(View.VISIBLE);

                // Set tag
                buttonDownload.setTag(section.getProductId());

                // Set click listener
                buttonDownload.setOnClickListener(new View.OnClickListener() {
                    // The product id is read from the tag at click time, so a recycled header buys
                    // the section it currently shows.
                    @Override
                    public void onClick(View view) {

                        // Get product id
                        String productId = (String)view.getTag();

                        // Purchase
                        PrayerHeaderAdapter.this.activity.purchaseSection(productId);
                    }
                });
            }

            // Otherwise hide header
        } else {
            rlContent.setVisibility(View.GONE);
        }

        return convertView;
	}
}
