/*
 * Lists the library's prayers, with sticky section headers when the library has groups and as a
 * flat list otherwise. The list can carry a buy-the-library panel, and the screen has a play/pause
 * button that mirrors the audio status controller. A long press opens a multi-select action mode
 * that deletes downloaded audio or moves it between internal storage and the SD card. onResume
 * syncs the icon and subscribes to status changes, and onPause unsubscribes and releases the
 * adapter. updateList rebuilds the header and adapter while keeping the scroll position. Tapping a
 * row clears its highlight in the database and reports the prayer id to itemClickListener. Each
 * action-mode file operation saves changed prayer records through PrayerRepository, then reloads
 * the adapter and refreshes the controller's statuses.
 */
package ru.brarevel.library.fragments;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import ru.brarevel.library.LibraryApplication;
import ru.brarevel.library.adapters.PrayerCursorAdapter;
import ru.brarevel.library.adapters.PrayerHeaderAdapter;
import ru.brarevel.library.adapters.SelectionListener;
import ru.brarevel.library.database.Library;
import ru.brarevel.library.database.LibraryRepository;
import ru.brarevel.library.database.Prayer;
import ru.brarevel.library.database.PrayerDao;
import ru.brarevel.library.database.PrayerRepository;
import ru.brarevel.library.helpers.AudioStatusController;
import ru.brarevel.library.helpers.BillingActivity;
import ru.brarevel.library.helpers.BillingFragment;
import ru.brarevel.library.helpers.IdNameListener;
import ru.brarevel.library.helpers.PrayerGroup;
import ru.brarevel.library.helpers.PrayerPaths;
import ru.brarevel.library.helpers.PrayersCallback;
import ru.brarevel.library.helpers.Utils;
import ru.eyescream.matthew.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class PrayerItemsFragment extends BillingFragment {

    /**
     * Buy panel shown as the list's header view; it is non-null only while the library is offered
     * for purchase, and its presence decides setHasHeader.
     */
    private View payView;
    /**
     * Holds either a flat PrayerCursorAdapter or a grouped PrayerHeaderAdapter, and is replaced on
     * each updateList.
     */
    private PrayerCursorAdapter adapter;
    private StickyListHeadersListView prayerList;
    private IdNameListener itemClickListener;
    private PrayersCallback downloadCallback;
    /**
     * Non-null while the selection action mode is open, so a second long press does not start
     * another one.
     */
    private ActionMode actionMode;
    /**
     * Kept so that an adapter rebuilt on a tablet can select the current track again.
     */
    private Long trackId;
    private ImageView playPauseButton;

    /**
     * Public so that code showing a dialog can have the rows redrawn when it closes; it does
     * nothing before an adapter exists.
     */
    public DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    // тег кнопки хранит код состояния плеера (11 или 12)
    private View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is set by updatePlayIcon, which onResume calls before any tap can arrive. A
            // code of 12 makes a tap resume or start the first track, 11 makes it pause, and any
            // other code does nothing.
            int tag = (int) v.getTag();
            switch (tag) {
                case 12:
                    getAudioStatusController().resumeOrPlayFirst();
                    break;
                case 11:
                    getAudioStatusController().pausePlayback();
                    break;
            }
        }
    };

    private AudioStatusController.StatusListener playbackCallback = new AudioStatusController.StatusListener() {
        @Override
        public void onStatusChanged(AudioStatusController.StatusInfo statusInfo) {
            updatePlayIcon(statusInfo.getCode());
        }
    };

    private void updatePlayIcon(int code) {
        // The tag always takes the new code, but the icon changes only for 11 and 12; other codes
        // keep the last icon.
        playPauseButton.setTag(code);
        switch (code) {
            case 11:
                playPauseButton.setImageResource(R.mipmap.ic_38);
                break;
            case 12:
                playPauseButton.setImageResource(R.mipmap.ic_37);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unsubscribing here, paired with addListener in onResume, keeps status callbacks from
        // touching the view while the fragment is paused.
        getAudioStatusController().removeListener(playbackCallback);

        if (adapter != null) {
            // Released here and refreshed in onResume, so a resumed fragment reuses the same
            // adapter.
            adapter.release();
        }
        Log.d("PrayerItemsFragment", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The icon is synced from the current state before subscribing, so it is correct even if
        // no status change arrives.
        updatePlayIcon(getAudioStatusController().getPlaybackState());
        getAudioStatusController().addListener(playbackCallback);

        if (adapter != null) {
            adapter.refresh();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.prayer_items, container, false);

        prayerList = (StickyListHeadersListView) view.findViewById(R.id.lvPrayers);
        prayerList.setDivider(null);
        playPauseButton = (ImageView) view.findViewById(R.id.btnPlayPause);
        playPauseButton.setOnClickListener(playClickListener);

        // Builds the list at once; updateList returns early if no library row matches this app's
        // package.
        updateList();

        return view;
    }

    public void setTrackId(Long trackId) {
        if (adapter != null) {
            // An existing adapter selects the track at once, and the stored id serves adapters
            // created later.
            adapter.selectElement(trackId);
        }
        this.trackId = trackId;
    }

    public void setDownloadCallback(PrayersCallback callback) {
        this.downloadCallback = callback;
    }

    public void setItemClickListener(IdNameListener listener) {
        this.itemClickListener = listener;
    }

    public void refreshAdapter() {
        if (adapter != null) {
            // Reloads the current adapter's rows without rebuilding the adapter or the buy panel.
            adapter.loadPrayers();
        }
    }

    public void updateList() {
        // The list exists only after onCreateView, and the activity is needed to inflate views and
        // to cast to BillingActivity.
        if (prayerList == null || getActivity() == null) {
            return;
        }

        Library library = LibraryRepository.getLibraryForPackageName(LibraryApplication.getAppPackageName());
        if (library == null) {
            return;
        }

        // The old panel is removed first so repeated calls do not stack buy panels.
        if (payView != null) {
            prayerList.removeHeaderView(payView);
            payView = null;
        }

        // The panel appears only for a free library the user does not own, whose free and paid
        // package names differ.
        if (library.getIsFree() && !library.getIsOwner() &&
                !library.getFreePackageName().equals(library.getPaidPackageName())) {
            payView = getActivity().getLayoutInflater().inflate(R.layout.pay_library, null);
            Button btnDownload = (Button) payView.findViewById(R.id.btnDownload);
            // The product id travels in the button's tag and is read back on click, with the host
            // activity cast to BillingActivity for the purchase.
            btnDownload.setTag(library.getProductId());
            btnDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((BillingActivity) getActivity()).purchaseProduct((String) view.getTag());
                }
            });
            // The library's price fields are wrapped in a PrayerGroup with null trailing arguments
            // so that Utils.formatPrice can format them, with "р." passed in.
            PrayerGroup libraryPrice = new PrayerGroup(library.getPrice(), library.getPriceCurrencyCode(), library.getPriceAmountMicros(), null, null);
            if (btnDownload != null) {
                String btnLabel = String.format(getString(R.string.prayers_buy_all), Utils.formatPrice(libraryPrice, "р."));
                btnDownload.setText(btnLabel);
            }
            prayerList.addHeaderView(payView);
        }

        if (adapter != null) {
            // The old adapter is released before it is replaced.
            adapter.release();
        }

        // The scroll position is captured before setAdapter resets it: the first visible row and
        // its top offset less the list's top padding. Example: row 5 scrolled 30 px past the top
        // with no padding gives index 5 and top -30, and setSelectionFromTop restores exactly
        // that.
        final int index = prayerList.getFirstVisiblePosition();
        View v = prayerList.getWrappedList().getChildAt(0);
        final int top = (v == null) ? 0 : v.getTop() - prayerList.getWrappedList().getPaddingTop();

        // The grouped adapter is set on the StickyListHeadersListView itself, the flat one
        // directly on its wrapped ListView.
        if (library.getIsHaveGroups()) {
            adapter = new PrayerHeaderAdapter((BillingActivity) getActivity());
            prayerList.setAdapter((PrayerHeaderAdapter) adapter);
        } else {
            adapter = new PrayerCursorAdapter((BillingActivity) getActivity());
            prayerList.getWrappedList().setAdapter(adapter);
        }

        // With the buy panel as the list's header view, the rows' own click handlers shift their
        // positions by one.
        if (payView != null) {
            adapter.setHasHeader(true);
        } else {
            adapter.setHasHeader(false);
        }

        // The callback is handed over only here, so a callback set later through
        // setDownloadCallback reaches only adapters built by later updateList calls.
        adapter.setDownloadCallback(downloadCallback);
        prayerList.getWrappedList().setSelectionFromTop(index, top);

        // Only tablets mark the current track in the list.
        if (LibraryApplication.isTablet()) {
            adapter.selectElement(trackId);
        }

        // Returning true consumes the long press, so no item click follows it; an open action mode
        // is not restarted.
        prayerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (actionMode == null) {
                    getActivity().startActionMode(actionModeCallback);
                }

                return true;
            }
        });

        prayerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            private void handleSelection(SelectionListener adapter, Cursor cursor, int position) {
                // The prayer id is read from the row's cursor through the DAO's ElementId column
                // name.
                Long prayerId = cursor.getLong(cursor.getColumnIndex(PrayerDao.Properties.ElementId.columnName));
                Prayer prayer = PrayerRepository.getPrayerForId(prayerId);
                // The highlight is cleared and saved, and the cursor is requeried so the row
                // redraws without it.
                prayer.setHighlighted(false);
                PrayerRepository.insertOrUpdate(prayer);
                ((androidx.cursoradapter.widget.CursorAdapter) adapter).getCursor().requery();

                if (LibraryApplication.isTablet()) {
                    // On tablets the row is also marked as selected; phones only forward the id.
                    adapter.onItemSelected(position);
                }

                if (itemClickListener != null) {
                    // The listener gets the prayer id with a null name.
                    itemClickListener.onResult(prayerId, null);
                }
            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Cursor cursor = (Cursor) adapter.getItem(position);
                handleSelection(adapter, cursor, position);
            }
        });

    }

    /**
     * Drives the multi-select mode: the adapter is in selection mode exactly while this action
     * mode is alive.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Stored so long presses do not start another mode; onDestroyActionMode clears it.
            actionMode = mode;
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.prayers_action, menu);
            // Forces every menu item into the action bar instead of the overflow menu.
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            adapter.setSelectionMode(true);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False because the menu is never changed after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // For each selected prayer, playback is paused and the file for its download type is
            // deleted. On success the duration is cleared, the prayer is marked not downloaded
            // with download type 0 and saved, and the current playback is stopped. A failed delete
            // shows a toast, and any exception is logged and skipped so the remaining prayers are
            // still processed.
            if (item.getItemId() == R.id.menu_prayers_action_remove_audio) {
                for (Prayer prayer : adapter.getSelectedPrayers()) {
                    if (prayer == null) {
                        continue;
                    }

                    try {
                        getAudioStatusController().pause(prayer.getElementId(), true, true);
                        String audioFilePath = PrayerPaths.getAudioFileIn(getActivity(), prayer.getElementId(), prayer.getDownloadType());
                        if (audioFilePath != null) {
                            File file = new File(audioFilePath);
                            Log.d("PrayerItemsFragment", file.getPath());

                            if (file.exists() && file.delete()) {
                                prayer.setAudioDuration(null);
                                prayer.setIsDownloaded(false);
                                Log.d("PrayerItemsFragment", "Remove prayer " + prayer.getElementId() + " successfully");
                                prayer.setDownloadType(0);
                                PrayerRepository.insertOrUpdate(prayer);
                                getAudioStatusController().stopCurrent();
                            } else {
                                Log.e("PrayerItemsFragment", "Can't delete prayer audio " + prayer.getElementId() + "with path " + file.getAbsolutePath());
                                Toast.makeText(getContext(), "Не удалось удалить аудио " + prayer.getTitle(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        Log.d("PrayerItemsFragment", "Remove prayer " + prayer.getElementId() + " failed");
                    }
                }
                if (adapter != null) {
                    adapter.loadPrayers();
                }
                // After the loop the rows are reloaded and statuses refreshed; mode.finish then
                // triggers onDestroyActionMode.
                getAudioStatusController().refreshStatuses();
                mode.finish();
            }

            if (item.getItemId() == R.id.menu_prayers_action_move_to_internal ||
                    item.getItemId() == R.id.menu_prayers_action_move_to_sd) {
                // Both move actions need an SD card directory. Without one, only a toast is shown,
                // but the reload, refresh and finish below still run.
                if (Utils.getExternalSdCardDir(getActivity()) != null) {
                    for (Prayer prayer : adapter.getSelectedPrayers()) {
                        if (prayer == null) {
                            continue;
                        }

                        if (item.getItemId() == R.id.menu_prayers_action_move_to_internal) {
                            try {
                                // Moving to internal storage reads from the SD path. The
                                // destination is deleted first so the copy starts fresh, playback
                                // is paused before copying, and the SD file is deleted only after
                                // the record is saved.
                                String audioFilePath = PrayerPaths.getSdAudioFile(getActivity(), prayer.getElementId());
                                if (audioFilePath != null) {
                                    File file = new File(audioFilePath);
                                    if (file.exists()) {
                                        File destFile = new File(PrayerPaths.getAudioFile(getActivity(), prayer.getElementId()));
                                        destFile.delete();
                                        getAudioStatusController().pause(prayer.getElementId(), true, true);
                                        Utils.copyFile(file.getPath(), destFile.getPath());
                                        // 1 - внутренняя память
                                        prayer.setDownloadType(1);
                                        PrayerRepository.insertOrUpdate(prayer);
                                        file.delete();
                                        Log.d("PrayerItemsFragment", "Move prayer " + prayer.getElementId() + " to internal from sd successfully");
                                    }
                                }

                                // если трек в онлайне, то переключаем с загрузкой
                                if (prayer.getDownloadType() == 3) {
                                    // Because a successful move has already set type 1, this runs
                                    // only for a prayer that had no SD file to move; the download
                                    // targets type 1.
                                    getAudioStatusController().download(prayer.getElementId(), false, 1);
                                    Log.d("PrayerItemsFragment", "Move from online to internal");
                                }
                            } catch (IOException e) {
                                // An IOException from the copy skips the record update and the
                                // source deletion, so the prayer keeps its old type.
                                Log.e("PrayerItemsFragment", "Error move prayer " + prayer.getElementId() + " to internal");
                                Toast.makeText(getActivity(), "2131689608 " + prayer.getTitle(), Toast.LENGTH_SHORT).show();
                            }
                        }

                        if (item.getItemId() == R.id.menu_prayers_action_move_to_sd) {
                            try {
                                // Moving to the SD card reads the internal file. A prayer with no
                                // SD path skips straight to the next prayer, which also bypasses
                                // the online check below.
                                File file = new File(PrayerPaths.getAudioFile(getActivity(), prayer.getElementId()));
                                if (file.exists()) {
                                    String audioFilePath = PrayerPaths.getSdAudioFile(getActivity(), prayer.getElementId());
                                    if (audioFilePath == null) {
                                        continue;
                                    }
                                    File destFile = new File(audioFilePath);
                                    destFile.delete();
                                    getAudioStatusController().pause(prayer.getElementId(), true, true);
                                    Utils.copyFile(file.getPath(), destFile.getPath());
                                    // 2 - SD-карта
                                    prayer.setDownloadType(2);
                                    PrayerRepository.insertOrUpdate(prayer);
                                    file.delete();
                                    Log.d("PrayerItemsFragment", "Move prayer " + prayer.getElementId() + " to sd successfully");
                                }

                                // если трек в онлайне, то переключаем с загрузкой
                                if (prayer.getDownloadType() == 3) {
                                    // Same as the internal case, but the download targets type 2.
                                    getAudioStatusController().download(prayer.getElementId(), false, 2);
                                    Log.d("PrayerItemsFragment", "Move from online to internal");
                                }
                            } catch (IOException e) {
                                Log.e("PrayerItemsFragment", "Error move prayer " + prayer.getElementId() + " to sd");
                                Toast.makeText(getActivity(), "2131689609 " + prayer.getTitle(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.message_no_sd, Toast.LENGTH_SHORT).show();
                }

                if (adapter != null) {
                    adapter.loadPrayers();
                }
                getAudioStatusController().refreshStatuses();

                mode.finish();
            }

            if (item.getItemId() == R.id.menu_prayers_action_select_all) {
                // Select all and deselect all return without finishing, so the mode stays open.
                adapter.selectAll();
            }

            if (item.getItemId() == R.id.menu_prayers_action_deselect_all) {
                adapter.deselectAll();
            }

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaving selection mode and clearing actionMode lets the next long press open the
            // mode again.
            adapter.setSelectionMode(false);
            actionMode = null;
        }
    };
}
