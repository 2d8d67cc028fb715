/*
 * Runs a cursor-backed list of prayers for one library. It supplies newView and bindView for a
 * held CursorAdapter, keeps one audio status listener per row view, and redraws each row's icon,
 * progress bar and caption from status codes reported by the host's AudioStatusController. The
 * constructor loads the library's prayers into the cursor adapter. Each bind registers a listener,
 * and each status change flows through updateStatusView, which re-queries and swaps the cursor
 * when an element's code changes to 3 or 11. Hit-box taps go to onPrayerAction, while selection
 * mode keeps check states by element id for getSelectedPrayers.
 */
package ru.brarevel.library.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.brarevel.library.LibraryApplication;
import ru.brarevel.library.database.Library;
import ru.brarevel.library.database.LibraryRepository;
import ru.brarevel.library.database.Prayer;
import ru.brarevel.library.database.PrayerDao;
import ru.brarevel.library.database.PrayerRepository;
import ru.brarevel.library.helpers.AudioStatusController;
import ru.brarevel.library.helpers.AudioStatusController.StatusInfo;
import ru.brarevel.library.helpers.AudioStatusController.StatusListener;
import ru.brarevel.library.helpers.BillingActivity;
import ru.brarevel.library.helpers.PrayerGroup;
import ru.brarevel.library.helpers.PrayersCallback;
import ru.brarevel.library.helpers.PreferenceStore;
import ru.brarevel.library.helpers.Utils;
import ru.brarevel.library.helpers.p.ButtonPressedEvent;
import ru.eyescream.matthew.R;

/**
 * Holds a CursorAdapter rather than extending one, and offers newView and bindView with
 * CursorAdapter's signatures; every notifyDataSetChanged here goes to the held adapter.
 */
public class PrayerListAdapter {

    /**
     * Adapter whose cursor this class fills and swaps, and whose notifyDataSetChanged makes the
     * list rebind its rows through bindView.
     */
    private CursorAdapter cursorAdapter;

    /**
     * Left inset in dp for the content block while selecting, converted to pixels through
     * Utils.dpToPx on each use.
     */
    private static int checkMarginDp = 32;

    private PreferenceStore preferences;
    /**
     * Cursor position drawn with the selection background; -1 matches no row because cursor
     * positions start at 0.
     */
    private int selectedPosition;
    /**
     * Maps each recycled row view to the element id and listener registered for it, so a rebind to
     * another element can unregister the old listener first.
     */
    private HashMap<View, ListenerEntry> viewListeners;
    private PrayersCallback downloadCallback;
    private boolean selectionMode = false;
    /**
     * Check box state per element id; an id with no entry is shown unchecked, and the whole map is
     * emptied when selection mode is turned off.
     */
    private HashMap<Long, Boolean> checkedStates;
    /**
     * Receives false for element ids whose visible check box bindView hid outside selection mode;
     * cleared when selection mode starts.
     */
    private HashMap<Long, Boolean> uncheckedStates;
    /**
     * Set while bindView restores check states, so those programmatic setChecked calls are not
     * written back into checkedStates.
     */
    private boolean checkListenerSuppressed = false;
    /**
     * Last status code seen per element id, letting updateStatusView tell a real change of code
     * from a repeat of the same code.
     */
    private HashMap<Long, Integer> lastStatuses;
    /**
     * True when the ListView has a header row; click and check handlers then subtract one from
     * list positions to get cursor positions.
     */
    private boolean hasHeader;
    private BillingActivity host;
    /**
     * One listener shared by all rows; the element id comes from the hit box tag set in bindView,
     * and taps are ignored while selecting.
     */
    private View.OnClickListener hitBoxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(selectionMode)
                return;

            onPrayerAction((Long)v.getTag());
        }
    };

    /**
     * Starts with no row selected and empty state maps, then loads the current package's library,
     * if one exists, into the given cursor adapter.
     */
    public PrayerListAdapter(BillingActivity context, CursorAdapter cursorAdapter) {
        this.host = context;
        this.cursorAdapter = cursorAdapter;
        viewListeners = new HashMap<>();
        checkedStates = new HashMap<>();
        uncheckedStates = new HashMap<>();
        lastStatuses = new HashMap<>();
        selectedPosition = -1;

        Library library = LibraryRepository.getLibraryForPackageName(LibraryApplication.getAppPackageName());
        if(library != null) {

            // The element id is aliased to _id because a cursor-backed list adapter needs an _id
            // column, one per row. Rows are ordered by group, then order number; bindView's
            // divider logic relies on rows of one group being adjacent.
            String query =
                    "SELECT "+PrayerDao.Properties.ElementId.columnName + " AS _id, "
                            + PrayerDao.Properties.Title.columnName + ", "
                            + PrayerDao.Properties.ElementId.columnName + ", "
                            + PrayerDao.Properties.Highlighted.columnName + ", "
                            + PrayerDao.Properties.ProductId.columnName + ", "
                            + PrayerDao.Properties.AudioSize.columnName + ", "
                            + PrayerDao.Properties.GroupId.columnName
                            + ", " + PrayerDao.Properties.DownloadType.columnName
                            + ", " + PrayerDao.Properties.IsDownloaded.columnName + ", "
                            + PrayerDao.Properties.OrderNumber.columnName
                            + " FROM PRAYER"
                            + " WHERE "+PrayerDao.Properties.LibraryId.columnName + " = " + library.getLibraryId()
                            + " ORDER BY " + PrayerDao.Properties.GroupId.columnName + ", " + PrayerDao.Properties.OrderNumber.columnName;

            // Runs with no selection arguments; the library id is a number concatenated straight
            // into the WHERE clause.
            Cursor cursor = PrayerRepository.getPrayerDao().getDatabase().rawQuery(query, null);

            // The cursor is set only when a library is found for this package. With no library,
            // the adapter keeps no cursor here and preferences stays null.
            cursorAdapter.changeCursor(cursor);
            // bindView reads the default download mode from this store for rows whose download
            // type is 0.
            preferences = new PreferenceStore(context);
        }
    }



    /**
     * Pairs an element id with the listener registered for it, so bindView can tell whether a
     * reused view now shows another element.
     */
    private class ListenerEntry {
        private Long elementId;

        public ListenerEntry(Long elementId, PrayerAudioListener listener) {
            this.elementId = elementId;
            this.listener = listener;
        }

        public PrayerAudioListener getListener() {
            return listener;
        }

        public Long getElementId() {
            return elementId;
        }

        private PrayerAudioListener listener;

    }

    /**
     * Tied to one element and the row view it was bound to; on each change it reloads the prayer
     * for its stored download type, so a type of 0 reaches updateStatusView unchanged instead of
     * being replaced by the preferred mode as bindView does.
     */
    private class PrayerAudioListener implements StatusListener {

        private Long elementId;
        private View itemView;

        public PrayerAudioListener(Long elementId, View view) {
            super();
            this.elementId = elementId;
            this.itemView = view;
        }

        @Override
        public void onStatusChanged(StatusInfo info) {
            Prayer prayer = PrayerRepository.getPrayerForId(elementId);
            updateStatusView(elementId, prayer.getDownloadType(), itemView, info);
        }

    }

    /**
     * Redraws one row from a status: chooses the status or progress block, sets the icon from
     * status and download type, and fills the caption from the status data. Before drawing, it
     * compares the code with the last one stored for the element.
     */
    private void updateStatusView(Long prayerId, int downloadType, final View v, final StatusInfo info) {

        ViewHolder holder = (ViewHolder) v.getTag();

        // status code reported by the audio controller
        int status = info.getCode();

        // The first code seen for an id is only recorded; a later, different code is recorded and,
        // for 3 or 11, reloads the whole cursor.
        Integer lastStatus = lastStatuses.get(prayerId);
        if(lastStatus == null)
            lastStatuses.put(prayerId, status);
        else if(!lastStatus.equals(status)) {
            lastStatuses.put(prayerId, status);
            Library library = LibraryRepository.getLibraryForPackageName(LibraryApplication.getAppPackageName());
            // Only a change to 3 or 11 re-queries; other changes redraw this row alone, and with
            // no library no re-query happens.
            if( (status == 3 || status == 11)  && library != null) {
                // Same columns and order as the constructor's query, so bindView's column lookups
                // and the group-based divider rule keep working after the swap.
                String query =
                        "SELECT " + PrayerDao.Properties.ElementId.columnName + " AS _id, "
                                + PrayerDao.Properties.Title.columnName + ", "
                                + PrayerDao.Properties.ElementId.columnName + ", "
                                + PrayerDao.Properties.Highlighted.columnName + ", "
                                + PrayerDao.Properties.ProductId.columnName + ", "
                                + PrayerDao.Properties.AudioSize.columnName + ", "
                                + PrayerDao.Properties.GroupId.columnName
                                + ", " + PrayerDao.Properties.DownloadType.columnName
                                + ", " + PrayerDao.Properties.IsDownloaded.columnName + ", "
                                + PrayerDao.Properties.OrderNumber.columnName
                                + " FROM PRAYER"
                                + " WHERE " + PrayerDao.Properties.LibraryId.columnName + " = " + library.getLibraryId()
                                + " ORDER BY " + PrayerDao.Properties.GroupId.columnName + ", " + PrayerDao.Properties.OrderNumber.columnName;

                Cursor cursor = PrayerRepository.getPrayerDao().getDatabase().rawQuery(query, null);
                // The fresh query is wrapped in a CursorWrapper before being handed to the cursor
                // adapter's swapCursor; this runs inside a status callback, so the list rebinds with
                // up-to-date columns.
                cursorAdapter.swapCursor(new CursorWrapper(cursor));
            }
        }

        // Codes 3, 7, 8 and 12 show the progress block in place of the status block, with a
        // drawable picked by updateProgressDrawable; every other code shows the status block.
        if(status == 8 || status == 7 ||
                status == 12 || status == 3) {

            holder.statusBlock.setVisibility(View.GONE);
            holder.progressBlock.setVisibility(View.VISIBLE);
            updateProgressDrawable(holder, downloadType, status);

        } else {

            holder.statusBlock.setVisibility(View.VISIBLE);
            holder.progressBlock.setVisibility(View.GONE);
        }

        // Caption is cleared first, so a code whose case sets no text, or whose data is null,
        // leaves it empty instead of keeping an earlier value.
        holder.statusDescView.setText("");

        // The status icon is looked up by id on each update because the ViewHolder does not keep
        // it.
        ImageView statusView = (ImageView) v.findViewById(R.id.ivStatus);
        ProgressBar progressView = holder.progressBar;
        TextView statusDescView = holder.statusDescView;
        statusDescView.setTextColor(host.getResources().getColor(R.color.prayer_time));
        // Codes with no case here, such as 2, 4 or 10, change only block visibility and the
        // cleared caption; the icon keeps its last image.
        switch (status) {
            case 6:
            case 13:
                // An unlisted download type leaves the icon as it was; type 0 has its own icon in
                // this case and in case 5.
                switch(downloadType) {
                    case 1:
                        statusView.setImageResource(R.mipmap.download_free_internal);
                        break;
                    case 2:
                        statusView.setImageResource(R.mipmap.download_free_sd);
                        break;
                    case 3:
                        statusView.setImageResource(R.mipmap.download_free_online);
                        break;
                    case 0:
                        statusView.setImageResource(R.mipmap.download_free_ask);
                        break;
                }
                // Data for codes 6 and 13 is a Double size rounded to whole MB, so 12.6 becomes
                // "13 MB"; this format uses the default locale, unlike case 5.
                double downloadedSize = (Double)info.getData();
                statusDescView.setText(String.format("%d MB", Math.round(downloadedSize)));
                break;
            case 7:
            case 8:
                if (info.getData() != null) {
                    AudioStatusController.DownloadProgress progress = (AudioStatusController.DownloadProgress) info.getData();
                    // Percent loaded, computed in float and rounded: loaded 50 of total 200 gives
                    // 100/200*50 = 25, shown as "25%".
                    int progressValue = Math.round(100.0f / progress.getTotal() * progress.getLoaded());
                    progressView.setProgress(progressValue);
                    progressView.setMax(100);
                    statusDescView.setText(String.format("%d", progressValue) + "%");
                }
                break;
            case 11:
                // Only types 1 to 3 have pause icons, so a row of any other type keeps its
                // previous image.
                switch (downloadType) {
                    case 1:
                        statusView.setImageResource(R.mipmap.pause_internal);
                        break;
                    case 2:
                        statusView.setImageResource(R.mipmap.pause_sd);
                        break;
                    case 3:
                        statusView.setImageResource(R.mipmap.pause_online);
                        break;
                }

                if(info.getData() != null) {
                    AudioStatusController.PlaybackPosition pausePosition = (AudioStatusController.PlaybackPosition)info.getData();
                    // Shows time left with a minus sign: duration 180 and position 60 give
                    // formatDuration(120) with a leading "-"; the difference is cast to int before
                    // formatting.
                    String timeStr = Utils.formatDuration((int) (pausePosition.getDuration() - pausePosition.getPosition()));
                    statusDescView.setText("-" + timeStr);
                }
                break;
            case 3:
            case 12:
                if (info.getData() != null) {
                    AudioStatusController.PlaybackPosition position = (AudioStatusController.PlaybackPosition) info.getData();

                    // Progress as a percentage of duration, computed in double: position 45 of
                    // duration 180 gives round(25.0) = 25.
                    progressView.setProgress((int) Math.round(100D / position.getDuration() * position.getPosition()));
                    progressView.setMax(100);

                    // Under code 3 at position 0 the caption is the total duration, or the fixed
                    // text when duration is -1; otherwise, and always for code 12, it is the
                    // current position.
                    if (status == 3 && position.getPosition() == 0.0) {

                        if (position.getDuration() == -1.0)
                            statusDescView.setText("поток");
                        else
                            statusDescView.setText(Utils.formatDuration((int) position.getDuration()));
                    } else
                        statusDescView.setText(Utils.formatDuration((int) position.getPosition()));
                }
                break;
            case 9:
                statusView.setImageResource(R.mipmap.ic_34);
                break;
            case 5:
                switch(downloadType) {
                    case 1:
                        statusView.setImageResource(R.mipmap.download_pay_internal);
                        break;
                    case 2:
                        statusView.setImageResource(R.mipmap.download_pay_sd);
                        break;
                    case 3:
                        statusView.setImageResource(R.mipmap.download_pay_online);
                        break;
                    case 0:
                        statusView.setImageResource(R.mipmap.download_pay_ask);
                        break;
                }
                // Data for code 5 is a PrayerGroup; when either pay-only boolean resource is true
                // the caption is its audio size in MB using the UK locale, otherwise it is the
                // group's price from Utils.formatPrice with "RUB".
                PrayerGroup group = (PrayerGroup) info.getData();
                if (host.getResources().getBoolean(R.bool.is_pay_only_library) ||
                        host.getResources().getBoolean(R.bool.is_pay_only_groups)) {
                    double size = group.getAudioSize();
                    statusDescView.setText(String.format(Locale.UK, "%d MB", Math.round(size)));
                } else {
                    statusDescView.setText(Utils.formatPrice(group, "RUB"));
                }
                break;
            case 1:
                statusView.setImageResource(R.mipmap.ic_in_queue);
                break;
        }
        // Requests a redraw of the whole row after its child views have changed.
        v.invalidate();
    }

    /**
     * Codes 3 and 12 choose a playing drawable for types 1 to 3; 7 and 8 choose one of two
     * downloading sets for types 1 and 2. Any other pair keeps the drawable already on the bar.
     */
    private void updateProgressDrawable(ViewHolder holder, int downloadType, int status) {

        if(status == 3 || status == 12) {
            switch (downloadType) {
                case 3:
                    holder.progressBar.setProgressDrawable(host.getResources().getDrawable(R.drawable.clip_progress_playing_online));
                    break;
                case 1:
                    holder.progressBar.setProgressDrawable(host.getResources().getDrawable(R.drawable.clip_progress_playing_internal));
                    break;
                case 2:
                    holder.progressBar.setProgressDrawable(host.getResources().getDrawable(R.drawable.clip_progress_playing_sd));
                    break;
            }
        } else if(status == 7) {
            switch (downloadType) {
                case 1:
                    holder.progressBar.setProgressDrawable(host.getResources().getDrawable(R.drawable.clip_progress_downloading_free_internal));
                    break;
                case 2:
                    holder.progressBar.setProgressDrawable(host.getResources().getDrawable(R.drawable.clip_progress_downloading_free_sd));
                    break;
            }
        } else if(status == 8) {
            switch (downloadType) {
                case 1:
                    holder.progressBar.setProgressDrawable(host.getResources().getDrawable(R.drawable.clip_progress_downloading_pay_internal));
                    break;
                case 2:
                    holder.progressBar.setProgressDrawable(host.getResources().getDrawable(R.drawable.clip_progress_downloading_pay_sd));
                    break;
            }
        }
    }

    /**
     * GONE rather than INVISIBLE, so a hidden divider takes no space in the row.
     */
    private void setDividerVisible(ViewHolder holder, boolean visible) {
        holder.divider.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Inflates a row, stores its child views in a ViewHolder set as the view tag, and wires click,
     * long-click and check listeners once per view; bindView fills it later. The handlers cast
     * parent to ListView, so it must be one.
     */
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        View v = LayoutInflater.from(context).inflate(R.layout.prayer_item, parent, false);
        final ViewHolder holder = new ViewHolder();
        holder.statusBlock = (LinearLayout) v.findViewById(R.id.llStatusBlock);
        holder.progressBlock = (LinearLayout) v.findViewById(R.id.llProgressBlock);
        holder.progressBar = (ProgressBar) v.findViewById(R.id.pbProgress);
        holder.titleView = (TextView)v.findViewById(R.id.tvTitle);
        holder.statusDescView = (TextView)v.findViewById(R.id.tvStatusDesc);
        holder.highlightedIcon = (ImageView) v.findViewById(R.id.ivHighlighted);
        holder.hitBox = (RelativeLayout) v.findViewById(R.id.rlHitBox);
        holder.divider = v.findViewById(R.id.vDivider);
        holder.contentBlock = (RelativeLayout) v.findViewById(R.id.rlContent);
        holder.itemLayout = (RelativeLayout) v.findViewById(R.id.rlItem);
        // Outside selection mode the tap becomes a ListView item click for the row's parent view;
        // inside it, the tap flips the check box, which then runs the check listener below.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!selectionMode) {
                    ListView lv = (ListView) parent;
                    // The tapped layout's parent is the row view the ListView knows; with a
                    // header, list position 3 becomes position 2 before the id lookup.
                    int p = lv.getPositionForView((View) v.getParent());
                    if (hasHeader)
                        p--;
                    long i = lv.getItemIdAtPosition(p);
                    lv.performItemClick((View) v.getParent(), p, i);
                } else {
                    holder.checkBox.setChecked(!holder.checkBox.isChecked());
                }
            }
        });
        // Long presses go to the ListView's long-click listener, if one is set, with the same
        // header adjustment, and are always consumed by returning true.
        holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ListView lv = (ListView) parent;
                int p = lv.getPositionForView((View) v.getParent());
                if (hasHeader)
                    p--;
                long i = lv.getItemIdAtPosition(p);
                AdapterView.OnItemLongClickListener l = lv.getOnItemLongClickListener();
                if(l != null) {
                    l.onItemLongClick(lv, (View) v.getParent(), p, i);
                }
                return true;
            }
        });
        holder.checkBox = (CheckBox) v.findViewById(R.id.cbCheckAudio);

        // Check box visibility and inset follow the mode at inflation time; bindView sets both
        // again on every bind.
        if (selectionMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.contentBlock.getLayoutParams();
            lp.leftMargin = Utils.dpToPx(checkMarginDp, host);
            holder.contentBlock.setLayoutParams(lp);
        } else {
            holder.checkBox.setVisibility(View.GONE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.contentBlock.getLayoutParams();
            lp.leftMargin = 0;
            holder.contentBlock.setLayoutParams(lp);
        }

        // Records user changes in checkedStates by element id, read from the cursor row at the
        // view's adapter position; skipped while bindView sets the box itself.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!checkListenerSuppressed) {
                    ListView lv = (ListView) parent;
                    int posInList = lv.getPositionForView((View) buttonView.getParent());
                    int pos = hasHeader ? posInList - 1: posInList;
                    // CursorAdapter.getItem moves the adapter's cursor to pos and returns it, so
                    // the element id read next belongs to this row.
                    Cursor c = (Cursor) cursorAdapter.getItem(pos);
                    Long elementId = c.getLong(c.getColumnIndex(PrayerDao.Properties.ElementId.columnName));

                    checkedStates.put(elementId, isChecked);
                }
            }
        });
        v.setTag(holder);
        return v;
    }

    /**
     * Marks every row of the current cursor checked, then rebinds; an empty cursor stores nothing,
     * and the cursor is left past its last row.
     */
    public void selectAll() {
        Cursor cursor = cursorAdapter.getCursor();
        if(cursor.moveToFirst()) {
            do {
                Long elementId = cursor.getLong(cursor.getColumnIndex(PrayerDao.Properties.ElementId.columnName));
                checkedStates.put(elementId, true);
            } while(cursor.moveToNext());
        }
        cursorAdapter.notifyDataSetChanged();
    }

    /**
     * Rebinds only when the position changes; pos is a cursor position, compared in bindView with
     * cursor.getPosition().
     */
    public void setSelectedPosition(int pos) {
        if(selectedPosition!=pos) {
            selectedPosition = pos;
            cursorAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Child views looked up once in newView and reused by every later bind of that row.
     */
    private class ViewHolder {
        LinearLayout statusBlock;
        LinearLayout progressBlock;
        RelativeLayout contentBlock;
        ProgressBar progressBar;
        TextView titleView;
        TextView statusDescView;
        ImageView highlightedIcon;
        RelativeLayout hitBox;
        View divider;
        RelativeLayout itemLayout;
        CheckBox checkBox;
    }

    /**
     * rowId is the element id from the hit box tag. Acts on the element's current code: 3 and 12
     * call play, 5 starts a purchase, 6 and 13 hand the prayer to the download callback, 11
     * pauses; other codes only trigger the final rebind.
     */
    public void onPrayerAction(long rowId) {

        StatusInfo info = host.getAudioStatusController().getStatus(rowId);
        switch (info.getCode()) {
            case 3:
                AudioStatusController.PlaybackPosition position
                        = (AudioStatusController.PlaybackPosition) info.getData();
                // Code 3 plays from the position in the status data with false as the last
                // argument; code 12 plays from the controller's saved position with true.
                host.getAudioStatusController().play(rowId, position.getPosition(), false);
                ButtonPressedEvent playEvent = new ButtonPressedEvent();
                playEvent.setAction("PRAYERS.PLAY");
                playEvent.setValue(rowId);
                host.getAnalyticsTracker().send(playEvent.build());
                break;
            case 12:
                host.getAudioStatusController().play(rowId, host.getAudioStatusController().getSavedPosition(rowId), true);
                ButtonPressedEvent resumeEvent = new ButtonPressedEvent();
                resumeEvent.setAction("PRAYERS.PLAY");
                resumeEvent.setValue(rowId);
                host.getAnalyticsTracker().send(resumeEvent.build());
                break;
            case 5:
                PrayerGroup group = (PrayerGroup) info.getData();
                // When the library flag is off, the group from the status data is purchased;
                // otherwise the product of the prayer's library is purchased.
                if (!host.getResources().getBoolean(R.bool.is_pay_only_library)) {
                    host.purchasePrayer(group);
                } else {
                    Prayer p = PrayerRepository.getPrayerForId(rowId);
                    host.purchaseProduct(p.getLibrary().getProductId());
                }
                ButtonPressedEvent purchaseEvent = new ButtonPressedEvent();
                purchaseEvent.setAction("PRAYERS.PURCHASE");
                purchaseEvent.setValue(rowId);
                host.getAnalyticsTracker().send(purchaseEvent.build());
                break;
            case 6:
            case 13:
                // Download taps need a callback set through setDownloadCallback; without one
                // nothing is requested, though the list still rebinds below.
                if(downloadCallback !=null) {
                    Prayer prayer = PrayerRepository.getPrayerForId(rowId);
                    downloadCallback.onPrayers(new Prayer[]{prayer});
                }
                break;
            case 11:
                host.getAudioStatusController().pausePlayback();
                ButtonPressedEvent pauseEvent = new ButtonPressedEvent();
                pauseEvent.setAction("PRAYERS.PAUSE");
                pauseEvent.setValue(rowId);
                host.getAnalyticsTracker().send(pauseEvent.build());
                break;
        }
        // Rebinds every row after any tap, including codes with no case above.
        cursorAdapter.notifyDataSetChanged();
    }

    /**
     * Fills a row from the cursor's current row: reuses or registers the element's status
     * listener, then draws status, title, highlight, selection background, divider and check box.
     * The cursor must hold the columns of the constructor's query.
     */
    public void bindView(View v, Context context, Cursor cursor) {

        ViewHolder holder = (ViewHolder) v.getTag();
        String title = cursor.getString(cursor
                .getColumnIndex(PrayerDao.Properties.Title.columnName));
        Long elementId = cursor.getLong(cursor
                .getColumnIndex(PrayerDao.Properties.ElementId.columnName));
        Boolean highlighted = cursor.getInt(cursor
                .getColumnIndex(PrayerDao.Properties.Highlighted.columnName)) > 0;
        Boolean downloaded = cursor.getInt(cursor
                .getColumnIndex(PrayerDao.Properties.IsDownloaded.columnName)) > 0;
        int downloadType = cursor.getInt(cursor.getColumnIndex(PrayerDao.Properties.DownloadType.columnName));

        // -- defaults --
        if(downloadType == 0)
            downloadType = preferences.getDownloadMode();

        // A listener object is built on every bind but registered only when the view is new or now
        // shows another element; a view rebound to the same element keeps its first listener.
        PrayerAudioListener audioListener = new PrayerAudioListener(elementId, v);
        ListenerEntry entry = viewListeners.get(v);
        if(entry != null) {
            // The old element's listener is removed before the new one is added, so a recycled
            // view stops receiving updates for the row it used to show.
            if(!entry.getElementId().equals(elementId)) {
                host.getAudioStatusController().removeStatusListener(entry.elementId, entry.getListener());
                host.getAudioStatusController().addStatusListener(elementId, audioListener, "PrayerListAudioListener");
                viewListeners.put(v, new ListenerEntry(elementId, audioListener));
            }
        } else {
            host.getAudioStatusController().addStatusListener(elementId, audioListener, "PrayerListAudioListener");
            viewListeners.put(v, new ListenerEntry(elementId, audioListener));
        }
        // Draws the current status at once rather than waiting for the next change; this also
        // stores the element's first code in lastStatuses.
        updateStatusView(elementId, downloadType, v, host.getAudioStatusController().getStatus(elementId));

        holder.titleView.setText(title);

        if (highlighted) {
            holder.highlightedIcon.setImageResource(R.mipmap.ic_36);
        } else {
            holder.highlightedIcon.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // The element id goes in the hit box tag for hitBoxClickListener, while the row view's own
        // tag stays the ViewHolder.
        holder.hitBox.setOnClickListener(hitBoxClickListener);
        holder.hitBox.setTag(elementId);

        // Both sides are cursor positions with no header offset, so selectedPosition must be set
        // in cursor terms.
        if(cursor.getPosition() == selectedPosition)
            holder.itemLayout.setBackgroundColor(host.getResources().getColor(R.color.selection_item));
        else
            holder.itemLayout.setBackgroundResource(R.drawable.list_background);

        // --divider--
        setDividerVisible(holder, !(cursor.getPosition() == (cursor.getCount() - 1)));
        // The divider is hidden on the last row and otherwise shown only when the next row has the
        // same group id; groups 1, 1, 2 show a divider after the first row only. moveToNext
        // advances the cursor to read that id, and nothing below reads the cursor again.
        Long groupId = cursor.getLong(cursor.getColumnIndex(PrayerDao.Properties.GroupId.columnName));
        if (cursor.moveToNext()) {
            setDividerVisible(holder, groupId.equals(cursor.getLong(cursor.getColumnIndex(PrayerDao.Properties.GroupId.columnName))));
        }

        // The flag brackets both setChecked calls so that restoring a stored state, or false for
        // an id with no entry, is not recorded as a user change.
        checkListenerSuppressed = true;
        if (checkedStates.get(elementId) != null) {
            boolean checked = checkedStates.get(elementId);
            holder.checkBox.setChecked(checked);
        } else {
            holder.checkBox.setChecked(false);
        }
        checkListenerSuppressed = false;

        RelativeLayout.LayoutParams lp;
        // While selecting, the box shows only for downloaded rows whose download type, after the
        // preference default, is nonzero; the inset is applied even when the box is hidden.
        if (selectionMode) {

            if (downloadType != 0 && downloaded) {
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }
            lp = (RelativeLayout.LayoutParams) holder.contentBlock.getLayoutParams();
            lp.leftMargin = Utils.dpToPx(checkMarginDp, host);
        } else {
            // Outside selection mode, only a box still visible is hidden and its element recorded
            // in uncheckedStates; rows already hidden are not recorded.
            if(holder.checkBox.getVisibility() == View.VISIBLE) {
                holder.checkBox.setVisibility(View.GONE);
                uncheckedStates.put(elementId, false);
            }
            lp = (RelativeLayout.LayoutParams) holder.contentBlock.getLayoutParams();
            lp.leftMargin = 0;
        }
        holder.contentBlock.setLayoutParams(lp);
    }

    /**
     * Scans the cursor for the element id and stores its position, or -1 when absent or null; the
     * cursor's earlier position is restored, and rows rebind only if the selection moved.
     */
    public void selectElement(Long elementId) {
        int previousPosition = selectedPosition;
        selectedPosition = -1;
        Cursor cursor = cursorAdapter.getCursor();
        int position = cursor.getPosition();
        if(cursor.moveToFirst()) {
            do {
                // Long.valueOf boxes the column value so equals compares it with the boxed
                // argument; a null argument matches no row.
                if (Long.valueOf(cursor.getLong(cursor.getColumnIndex(PrayerDao.Properties.ElementId.columnName))).equals(elementId)) {
                    selectedPosition = cursor.getPosition();
                    break;
                }
            } while(cursor.moveToNext());
        }
        cursor.moveToPosition(position);
        if (previousPosition != selectedPosition) {
            cursorAdapter.notifyDataSetChanged();
        }
    }

    public void setDownloadCallback(PrayersCallback downloadCallback) {
        this.downloadCallback = downloadCallback;
    }

    /**
     * Turning selection off forgets all check states; turning it on forgets uncheckedStates.
     * Either way every row rebinds to show or hide its check box and inset.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        if (!this.selectionMode) {
            checkedStates.clear();
        }
        if (this.selectionMode) {
            uncheckedStates.clear();
        }
        cursorAdapter.notifyDataSetChanged();
    }

    /**
     * Stores false for every row instead of clearing the map, so getSelectedPrayers finds none
     * checked while the rows still show unchecked.
     */
    public void deselectAll() {
        Cursor cursor = cursorAdapter.getCursor();
        if(cursor.moveToFirst()) {
            do {
                Long elementId = cursor.getLong(cursor.getColumnIndex(PrayerDao.Properties.ElementId.columnName));
                checkedStates.put(elementId, false);
            } while(cursor.moveToNext());
        }
        cursorAdapter.notifyDataSetChanged();
    }

    /**
     * Must match whether the ListView really has a header, or click and check handlers address the
     * neighbouring cursor row.
     */
    public void setHasHeader(boolean hasHeader) {
        this.hasHeader = hasHeader;
    }

    /**
     * Loads a prayer from the repository for each id stored as true in checkedStates; the order
     * follows the HashMap, not the list.
     */
    public List<Prayer> getSelectedPrayers() {
        List<Prayer> prayers = new ArrayList<>();
        for (Map.Entry<Long, Boolean> pair : checkedStates.entrySet()) {
            if (pair.getKey() != null &&  pair.getValue() != null && pair.getValue().equals(Boolean.TRUE)) {
                prayers.add(PrayerRepository.getPrayerForId(pair.getKey()));
            }
        }
        return prayers;
    }

    /**
     * Removes every status listener registered under the tag bindView uses and forgets the view
     * mapping, so rows bound afterwards register fresh listeners.
     */
    public void release() {
        host.getAudioStatusController().removeByTag("PrayerListAudioListener");
        viewListeners.clear();
    }

    /**
     * Rebinds rows from the current cursor without running a new query.
     */
    public void refresh() {
        cursorAdapter.notifyDataSetChanged();
    }
}
