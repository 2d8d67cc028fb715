/*
 * Tracks the playback and download state of each prayer's audio and sends numeric status codes to
 * listeners. Global listeners added with addListener get code-only updates through
 * broadcastStatus. Per-element entries added with addStatusListener get a code plus a payload
 * through notifyStatus. The shared fields currentId, currentState and savedPositions link play,
 * pause and seek. getStatus works out each element's code from its repository record, the active
 * download tasks, the current track and whether its file exists. A Timer reports the position
 * every 100 ms while audio plays, and downloads run through the RequestQueue with a
 * DownloadListener that updates the stored Prayer and notifies listeners again.
 */
package ru.brarevel.library.helpers;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.un4seen.bass.BASS;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import ru.brarevel.library.LibraryApplication;
import ru.brarevel.library.MainActivity;
import ru.brarevel.library.audio.PlaybackController;
import ru.brarevel.library.database.Library;
import ru.brarevel.library.database.LibraryRepository;
import ru.brarevel.library.database.Prayer;
import ru.brarevel.library.database.PrayerDao;
import ru.brarevel.library.database.PrayerRepository;
import ru.brarevel.library.http.FileDownloadRequest;
import ru.brarevel.library.http.RequestQueue;
import ru.brarevel.library.http.UrlFactory;
import ru.eyescream.matthew.R;

public class AudioStatusController {

    private Context context;
    /**
     * Id of the track that play last made current; -1 means none, and findNextId, findPreviousId
     * and resumeOrPlayFirst all test for it.
     */
    private long currentId = -1;
    private PreferenceStore preferences;
    /**
     * Resume positions per element id, as returned by PlaybackController; getSavedPosition returns
     * 0 for ids with no entry.
     */
    private HashMap<Long, Double> savedPositions;
    /**
     * Global listeners: they get only a code with null data, for every state change, whatever the
     * track.
     */
    private List<StatusListener> listeners;
    private Timer timer;
    private RequestQueue downloader;

    public AudioStatusController(Context context, RequestQueue queue) {
        this.context = context;
        this.downloader = queue;
        // statusList and downloadTasks are declared further down but are filled here, so they
        // exist before the timer or any public call can reach notifyStatus or getStatus.
        statusList = new ArrayList<>();
        downloadTasks = new ArrayList<>();
        preferences = new PreferenceStore(context);
        timer = new Timer();
        // No initial delay and a 100 ms period; each tick posts to the Handler created here, so
        // this constructor must run on a thread with a Looper.
        timer.schedule(new PositionTimerTask(), 0, 100);
        savedPositions = new HashMap<>();
        listeners = new ArrayList<>();
        // Field initializers run before the constructor body, so the -1 initializer of
        // currentState is always replaced by 12 here.
        this.currentState = 12;
    }


    /**
     * The code getStatus reports for the current track; pause sets it to 3, a successful start to
     * 11 and pauseService to 12.
     */
    private int currentState = -1;

    /**
     * Download type chosen by the last full load in play; the resume branch of play reuses it when
     * the player has to reload.
     */
    private int downloadType;

    /**
     * Linear scan by element id; returns the type of the first matching task, or 0 when none
     * match, and getStatus lets any non-zero result override every later check.
     */
    private int getStatusOf(Prayer prayer) {
        for (int i = 0; i < downloadTasks.size(); i++) {
            if (downloadTasks.get(i).prayer.getElementId().equals(prayer.getElementId()))
                return downloadTasks.get(i).type;
        }
        return 0;
    }

    /**
     * Each listener gets its own StatusInfo with null data.
     */
    private void broadcastStatus(int code) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onStatusChanged(new StatusInfo(code, null));
        }
    }

    /**
     * A null elementId reaches nobody, and entries with a null listener are skipped; every entry
     * registered for the id is called, so a listener added twice hears twice.
     */
    private void notifyStatus(int code, Long elementId, Object data) {
        for (int i = 0; i < statusList.size(); i++) {
            StatusEntry entry = statusList.get(i);
            if (elementId != null) {
                if (elementId.equals(entry.elementId)) {
                    if (entry.listener != null)
                        entry.listener.onStatusChanged(new StatusInfo(code, data));
                }
            }
        }
    }

    /**
     * Code plus payload; the payload depends on the code: PlaybackPosition for playback states,
     * DownloadProgress for 7 and 8, the audio size for 6 and 13, a PrayerGroup for 5, the new id
     * or -1 for 14.
     */
    public class StatusInfo {

        public Object getData() {
            return data;
        }

        public int getCode() {
            return code;
        }

        private int code;
        private Object data;

        public StatusInfo(int code, Object data) {
            this.code = code;
            this.data = data;
        }

    }

    public interface StatusListener {
        void onStatusChanged(StatusInfo status);
    }


    /**
     * Runs on the Timer thread and only posts work, so PlaybackController is queried and listeners
     * are called on the Handler's thread.
     */
    private class PositionTimerTask extends TimerTask {

        private Handler handler = new Handler();

        public PositionTimerTask() {
        }

        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (PlaybackController.isPlaying()) {
                        double duration = PlaybackController.getDuration();
                        double position = PlaybackController.getPosition();
                        // The elapsed time is capped at the length before status 11 is sent.
                        if (duration - position < 0)
                            position = duration;
                        PlaybackPosition pos = new PlaybackPosition(position, duration);
                        notifyStatus(11, currentId, pos);
                    }
                }
            });
        }
    }


    /**
     * Load file to buffer
     */
    private boolean loadAudio(Prayer prayer, int downloadType) {
        // Returns false when streaming has no network (after pausing through pausePlayback and
        // showing a toast), when no local file exists, or when any exception is thrown.
        try {
            if (downloadType == 3) {
                if (!isNetworkAvailable()) {
                    pausePlayback();
                    Toast.makeText(context, R.string.http_no_online, Toast.LENGTH_SHORT).show();
                    return false;
                }
                // The stream address is built from the element id and passed through
                // UrlFactory.content before playUrl.
                String path = UrlFactory.content(String.format(Locale.getDefault(), "http://audio.example/audio/%d.mp3", prayer.getElementId()));
                PlaybackController.setTitle(prayer.getTitle());
                PlaybackController.playUrl(path);
            } else {
                //Try start audio file from external storage
                String path = PrayerPaths.getExternalAudioFile(context, prayer.getElementId(), prayer.getDownloadType());
                // The external storage copy is preferred and the internal one is the fallback; if
                // neither exists nothing is played and false is returned.
                if (path == null || !new File(path).exists()) {
                    // The lookup uses the prayer's stored download type, not the downloadType
                    // argument, to pick the folder.
                    path = PrayerPaths.getAudioFileIn(context, prayer.getElementId(), prayer.getDownloadType());
                }
                if (path != null && new File(path).exists()) {
                    PlaybackController.playFile(path);
                } else {
                    return false;
                }
            }
        } catch (Exception ex) {
            Log.e("AudioStatusController", "Can't load audio: " + ex.getMessage());
            return false;
        }
        return true;

    }

    //возвращает продолжительность аудио трека по элементу Id
    public double getAudioDuration(Long elementId) {
        // Returns the duration that DownloadListener.onSuccess stored, or -1 when the prayer or
        // its duration is missing.
        Prayer prayer = PrayerRepository.getPrayerForId(elementId);
        if (prayer != null && prayer.getAudioDuration() != null) {
            return prayer.getAudioDuration();
        }
        return -1;
    }

    /**
     * Удалить статусы по фильтру
     *
     * @param tag метка, с которой слушатели были добавлены
     * @return список идентификаторов элементов которые удаляются
     */
    public List<Long> removeByTag(String tag) {
        List<Long> removed = new ArrayList<>();
        // Walks backwards so removing entry i does not shift entries not yet visited; an element
        // id appears once per removed entry, so duplicates are possible.
        for (int i = statusList.size() - 1; i >= 0; i--) {
            StatusEntry entry = statusList.get(i);
            if (entry.tag.equals(tag)) {
                removed.add(entry.elementId);
                statusList.remove(i);
            }
        }
        return removed;
    }

    public void stopCurrent() {
        // currentId is cleared before notifying, so a listener that calls getStatus on the old id
        // no longer gets the current-track state; the payload for code 14 is -1.
        Long elementId = currentId;
        currentId = -1;
        notifyStatus(14, elementId, Integer.valueOf(-1));
    }

    /**
     * Pause current playing audio
     */
    public void pause(long elementId, boolean forFinish, boolean autoSwitch) {
        // Ids other than the current one are ignored.
        if (elementId == currentId) {
            // Stops playback, rewinds the stored position to 0 through seek and drops it from
            // savedPositions, so a paused track restarts from the beginning; listeners get
            // status 3 with position 0 and the stored audio duration.
            Log.d("AudioStatusController", "Pause Audio");
            broadcastStatus(3);
            currentState = 3;
            PlaybackController.stopPlayback(forFinish, autoSwitch);
            // seek itself sends one status update with the recomputed code before the final code 3
            // below.
            seek(currentId, 0);
            savedPositions.remove(currentId);
            notifyStatus(3, currentId, new PlaybackPosition(0d, getAudioDuration(currentId)));
        }
    }

    /**
     * Seek to position of playing audio
     */
    public void seek(Long elementId, double position) {
        // Boxes currentId for the comparison; only the current track moves the player, but any
        // id's position is stored and its listeners get the recomputed status.
        if (elementId.equals(currentId)) {
            PlaybackController.seekTo(position);
        }
        savedPositions.put(elementId, position);
        StatusInfo info = getStatus(elementId);
        notifyStatus(info.code, elementId, info.data);
    }

    /**
     * Two paths: codes 3 and 11 load the track fully, and code 12 for the current track resumes
     * it. Every other code (for example an active download reporting 1) leaves playback as it is.
     */
    public void play(Long elementId, double position, boolean playNext) {
        Log.d("AudioStatusController", "Play Audio");

        Prayer prayer;

        prayer = PrayerRepository.getPrayerForId(elementId);
        int info = getStatus(elementId).getCode();

        if (info == 3
                || info == 11) {
            try {
                // запущен другой трек
                pauseCurrent(false);

                if (!elementId.equals(currentId)) {
                    // The old track keeps 0 when moving on through playNext, otherwise whatever
                    // position the player reports after the stop.
                    if (playNext)
                        savedPositions.put(currentId, 0d);
                    else
                        savedPositions.put(currentId, PlaybackController.getPosition());
                    notifyStatus(3, currentId, new PlaybackPosition(0d, getAudioDuration(currentId)));
                }
                // Потоковое воспроизведение, если трек или режим загрузки по умолчанию имеет тип 3
                if (prayer.getDownloadType() == 3 || (prayer.getDownloadType() == 0 && preferences.getDownloadMode() == 3)) {
                    downloadType = 3;
                } else {
                    downloadType = prayer.getDownloadType();
                }

                //если идентификатор воспроизводимого трека не соответствует новому
                if (currentId != elementId) {
                    // The old track's listeners get code 14 with the new id as payload.
                    notifyStatus(14, currentId, elementId);
                }
                // Set before loading, so a failed load still leaves the new id current; the
                // IOException below is only printed and currentState is not changed.
                currentId = elementId;

                //Если файл не загружен то Throw exception
                if (!loadAudio(prayer, downloadType))
                    throw new IOException("Can't load audio " + prayer.getTitle());

                PlaybackController.setTitle(prayer.getTitle());
                // playElement always passes 0, so tracks started that way begin at the start.
                PlaybackController.seekTo(position);
                // currentState becomes 11 and global listeners hear about it only if the start
                // succeeds.
                if (PlaybackController.startPlayback()) {
                    currentState = 11;
                    broadcastStatus(11);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else if (info == 12 && elementId.equals(currentId)) {

            // The player may have dropped the stream while paused; it is reloaded with the
            // downloadType field left by the last full load.
            if (!PlaybackController.isLoaded()) {
                if (!loadAudio(prayer, downloadType)) {
                    Log.e("AudioStatusController", "Can't load audio after resume service. ");
                    return;
                }
            }

            //Если позиция не равна нулю, перейти к позиции
            if (position != 0d)
                seek(currentId, position);
            if (PlaybackController.startPlayback()) {
                currentState = 11;
                // The resume point is refreshed from the player right after the start.
                savedPositions.put(elementId, PlaybackController.getPosition());
                broadcastStatus(11);
            }

        }
    }

    /**
     * Statuses updated
     */
    private List<StatusEntry> statusList;

    /**
     * Matches the id with equals and the listener by identity, and removes every entry that
     * matches.
     */
    public void removeStatusListener(Long elementId, StatusListener listener) {
        for (int i = statusList.size() - 1; i >= 0; i--) {
            StatusEntry entry = statusList.get(i);
            if (entry.elementId.equals(elementId) && entry.listener == listener)
                statusList.remove(i);
        }
    }

    private class StatusEntry {
        public StatusListener listener;
        public Long elementId;
        public String tag;

        public StatusEntry(StatusListener listener, Long elementId, String tag) {
            this.listener = listener;
            this.elementId = elementId;
            this.tag = tag;
        }
    }

    /**
     * Add status notification listener for event id
     */
    public void addStatusListener(Long elementId, StatusListener listener, String tag) {
        // A null id is only logged; such an entry is stored but notifyStatus never reaches it,
        // because it needs a non-null id equal to the entry's.
        if (elementId == null) {
            Log.d("AudioStatusController", "Add status elementId is null");
        }
        statusList.add(new StatusEntry(listener, elementId, tag));
    }


    /**
     * Created with the type getStatus will report while the task is active; download sets prayer
     * after construction.
     */
    public class DownloadTask {
        public Prayer prayer;
        public int type;

        public DownloadTask(int type) {
            this.type = type;
        }
    }

    /**
     * Active downloads; a task is added by download and removed by DownloadListener.onFinished.
     */
    private List<DownloadTask> downloadTasks;

    /**
     * Payload of the progress codes 7 and 8 sent by onProgress.
     */
    public class DownloadProgress {
        private long loaded;
        private long total;

        public DownloadProgress(long loaded, long total) {
            this.loaded = loaded;
            this.total = total;
        }

        public long getLoaded() {
            return loaded;
        }

        public long getTotal() {
            return total;
        }
    }

    /**
     * Position and duration payload for playback codes; getAudioDuration can make duration -1.
     */
    public class PlaybackPosition {
        private double position;
        private double duration;

        public PlaybackPosition(double position, double duration) {
            this.position = position;
            this.duration = duration;
        }

        public double getPosition() {
            return position;
        }

        public double getDuration() {
            return duration;
        }
    }

    /**
     * Download audio file for the track
     */
    public void download(Long elementId, boolean complete, int type) {
        // Type 3 transfers nothing: the record is marked downloaded with type 3 and listeners get
        // code 3 at once.
        Prayer prayer = PrayerRepository.getPrayerForId(elementId);
        if (type == 3) {
            prayer.setIsDownloaded(true);
            prayer.setDownloadType(type);
            PrayerRepository.insertOrUpdate(prayer);
            notifyStatus(3, elementId, new PlaybackPosition(0d, getAudioDuration(elementId)));
            return;
        }

        String filePath = UrlFactory.content(String.format("http://audio.example/audio/%d.mp3", prayer.getElementId()));
        // A null directory makes the call do nothing, with no status change and no task.
        String downloadPath = PrayerPaths.getAudioDirectory(context, type);
        if (downloadPath != null) {
            // The type is saved before the transfer, and onSuccess uses it to rebuild the final
            // path; onError resets it.
            prayer.setDownloadType(type);
            PrayerRepository.insertOrUpdate(prayer);
            // Downloads go to "<directory><id>.mp3.part"; onSuccess renames it to the final
            // name, so an interrupted download never looks complete.
            downloadPath = String.format("%1$s%2$d.mp3.part", downloadPath, prayer.getElementId());
            Log.d("AudioStatusController", "Start downloading file to path " + downloadPath);
            // The task stays in downloadTasks until onFinished, and while it is there
            // getStatus reports code 1 for the element.
            DownloadTask task = new DownloadTask(1);
            task.prayer = prayer;
            downloadTasks.add(task);
            // complete becomes the listener's notify flag, which controls the system notification
            // on success.
            downloader.add(filePath, downloadPath, new DownloadListener(task, complete));
            notifyStatus(1, elementId, null);
        }
    }

    /**
     * Callbacks for one download: onProgress reports 7 or 8, onSuccess moves the file into place
     * and updates the record, onError resets the download type, onFinished removes the task and
     * notifies listeners again.
     */
    public class DownloadListener implements FileDownloadRequest.StringCallback{

        private DownloadTask task;
        private boolean notify;

        public DownloadListener(DownloadTask task, boolean notify){
            this.task = task;
            this.notify = notify;
        }

        /**
         * Uses the BASS-backed player when the BASS native library loaded, otherwise the
         * MediaPlayer-based one; returns -1 if the file cannot be opened and releases the player
         * after reading.
         */
        private double readDuration(String path){
            AudioPlayer player;
            if (BASS.isSuccessLoadLibrary()) {
                player = new BassAudioPlayer();
            } else {
                player = new MediaPlayerAudioPlayer();
            }

                try {
                    player.openFile(path);
                } catch (IOException e) {
                    return -1;
                }
                double duration = player.getDuration();
                player.release();
                return duration;
        }

        @Override
        public void onError(int statusCode) {

            //ошибка скачивания аудио трека
            Log.e("AudioStatusController", "Error download audio:" + task.prayer.getTitle());

            // Messages appear only while the main activity is resumed: -4 shows the storage-space
            // message and -1 the offline message; other codes show none.
            MainActivity activity = MainActivity.getInstance();
            if (activity != null && activity.isActivityResumed()) {
                if (statusCode == -4) {
                    activity.showErrorMessage(R.string.message_not_enough_space_availabled);
                }
                if (statusCode == -1) {
                    activity.showOfflineMessage(R.string.message_no_online);
                }
            }
            // Reads the record again instead of using task.prayer, then resets its download type
            // to the downloadMode preference, 0 when unset.
            Prayer prayer = PrayerRepository.getPrayerForId(task.prayer.getElementId());
            prayer.setDownloadType(preferences.getInt("downloadMode", 0));
            PrayerRepository.insertOrUpdate(prayer);
            // While the task is still in downloadTasks, getStatus reports its type 1 here.
            StatusInfo errorInfo = getStatus(task.prayer.getElementId());
            notifyStatus(errorInfo.getCode(), task.prayer.getElementId(), errorInfo.getData());
        }

        @Override
        public void onFinished() {
            // DownloadTask does not override equals, so this removes this exact task; afterwards
            // getStatus falls through to the file and ownership checks.
            downloadTasks.remove(task);
            StatusInfo info = getStatus(task.prayer.getElementId());
            notifyStatus(info.code, task.prayer.getElementId(), info.data);
            PlaybackController.refreshNotification();
        }

        @Override
        public void onProgress(long progress, long total) {
            DownloadProgress params = new DownloadProgress(progress, total);
            int progressStatus;
            // Free prayers report progress as 7, all others as 8.
            if (task.prayer.getIsFree())
                progressStatus = 7;
            else
                progressStatus = 8;
            notifyStatus(progressStatus, task.prayer.getElementId(), params);


        }

        @Override
        public void onSuccess(String downloadedPath) {
            // The final path is rebuilt from the stored download type, and the partial path adds
            // ".part" to it, matching the name used in download.
            String filePath = PrayerPaths.getAudioFileIn(context, task.prayer.getElementId(), task.prayer.getDownloadType());
            String downloadPartPath = filePath + ".part";

            File newFile = new File(downloadPartPath);
            newFile.renameTo(new File(filePath));

            Prayer prayer = PrayerRepository.getPrayerForId(task.prayer.getElementId());
            // Marks the local copy as the latest version and stores the duration read from the
            // finished file, which getAudioDuration later returns.
            prayer.setLocalAudioVersion(prayer.getLatestAudioVersion());
            prayer.setAudioDuration(readDuration(filePath));
            prayer.setIsDownloaded(true);
            PrayerRepository.insertOrUpdate(prayer);

            if (notify) {
                NotificationHelper.showNotification(context, context.getString(R.string.notification_update_audio), task.prayer.getTitle());
            }
        }


    }



    /**
     * No duplicate check; the same listener added twice gets every broadcast twice.
     */
    public void addListener(StatusListener listener) {
        listeners.add(listener);
    }

    /**
     * Marks every prayer in the group as owned, saves them in one batch, then sends code 13 with
     * the audio size; getStatus gives the same code for owned prayers without a local file.
     */
    public void onPurchased(PrayerGroup prayers) {
        //для всех избранных элементов, установить флаг доступность

        for (int i = 0; i < prayers.getPrayers().size(); i++) {
            Prayer prayer = prayers.getPrayers().get(i);
            prayer.setIsOwner(true);
        }

        PrayerRepository.insertOrUpdate(prayers.getPrayers());

        for (int i = 0; i < prayers.getPrayers().size(); i++) {
            Prayer prayer = prayers.getPrayers().get(i);
            notifyStatus(13, prayer.getElementId(), prayer.getAudioSize());
        }

    }

    public void pauseCurrent(boolean autoSwitch) {
        // The argument goes to pause's forFinish, and autoSwitch is always false here.
        pause(currentId, autoSwitch, false);
    }

    /**
     * Unlike pause, keeps the current position as the resume point and does not check currentId,
     * so with no current track the position is saved under -1.
     */
    public void pauseService(boolean forFinish, boolean autoSwitch) {
        Log.d("AudioStatusController", "Pause Audio");
        broadcastStatus(12);
        currentState = 12;
        // Saves the current position as the resume point before pausing, and reports state
        // 12 to both global and per-element listeners.
        savedPositions.put(currentId, PlaybackController.getPosition());
        // The player is paused only after listeners have the position, so the reported position is
        // the one from before the pause.
        notifyStatus(12, currentId, new PlaybackPosition(PlaybackController.getPosition(), PlaybackController.getDuration()));
        PlaybackController.pausePlayback(forFinish, autoSwitch);
    }

    /**
     * Получить сохраненную позицию
     *
     * @param elementId
     * @return возвращает сохранненую позицию по идентификатору
     */
    public double getSavedPosition(Long elementId) {
        Double position = savedPositions.get(elementId);
        // An id never played or seeked returns 0.
        return position != null ? position : 0;
    }

    /**
     * Asks the player directly and ignores currentState, so only 11 or 12 is returned.
     */
    public int getPlaybackState() {
        if (PlaybackController.isPlaying())
            return 11;
        else
            return 12;
    }

    /**
     * Compares by identity and removes every copy of the listener.
     */
    public void removeListener(StatusListener listener) {
        for (int i=listeners.size()-1; i >= 0; i--) {
            if (listeners.get(i) == listener)
                listeners.remove(i);
        }
    }

    public long getCurrentId() {
        return currentId;
    }

    /**
     * Returns prayer cursor for specfied element id
     */
    public Cursor findCursorFor(Long id) {
        // Walks the ordered prayer rows from the first until the element id matches, and returns
        // the open cursor positioned on that row for the caller to close; with no match it closes
        // the cursor and returns null.
        Cursor prayers = queryPrayers();
        if (prayers.moveToFirst()) {
            do {
                long prayerId = prayers.getLong(prayers.getColumnIndex(PrayerDao.Properties.ElementId.columnName));
                if (prayerId == id) {
                    return prayers;
                }
            } while (prayers.moveToNext());
        }
        prayers.close();
        return null;
    }

    /**
     * Returns all prayers cursor
     */
    public Cursor queryPrayers()
    {
        // Rows are limited to the library of the app's package and sorted by ORDER_NUMBER; that
        // order defines next and previous for the navigation methods.
        Library library = LibraryRepository.getLibraryForPackageName(LibraryApplication.getAppPackageName());
        String query = "SELECT * FROM PRAYER WHERE " + PrayerDao.Properties.LibraryId.columnName +" = "+library.getLibraryId()+" ORDER BY ORDER_NUMBER";
        return PrayerRepository.getPrayerDao().getDatabase().rawQuery(query, null);
    }

    /**Статус кнопки*/
    public StatusInfo getStatus(Long elementId){
        // Checks run in a fixed order and the first that matches wins: no prayer gives 10, zero
        // audio size 9, an active download its task type, the current track currentState, an owned
        // or free prayer with a local file or streaming type 3, free 6, owned 13, and anything
        // else 5 with purchase data.
        Prayer prayer = PrayerRepository.getPrayerForId(elementId);

        if (prayer == null) {
            return new StatusInfo(10, null);
        }
        if (prayer.getAudioSize() == 0d) {
            return new StatusInfo(9, null);
        }
        int status = getStatusOf(prayer);
        if (status != 0) {

            return new StatusInfo(status, null);
        }
        if (elementId.equals(currentId)) {
            return new StatusInfo(currentState, new PlaybackPosition(getSavedPosition(currentId),getAudioDuration(currentId)));
        }
        // Example: a free prayer with no file, download type 0 and download mode 0 fails this
        // block and reaches code 6 with its audio size.
        if (prayer.getIsOwner() || prayer.getIsFree()) {
            String filePath;
            Integer downloadType = prayer.getDownloadType();

            //если аудио не загружено ни во внуренюю ни во внешнюю папку то проверить тип загрузки

            filePath = PrayerPaths.getExternalAudioFile(context, prayer.getElementId(), downloadType);
            if (filePath == null || !new File(filePath).exists()) {
                filePath = PrayerPaths.getAudioFileIn(context, prayer.getElementId(), downloadType);
            }

            if (filePath != null) {
                // A streaming type on the prayer or in the preferences counts as playable without
                // a file, but only when a path could be built at all.
                if (new File(filePath).exists() || downloadType.equals(3) || preferences.getDownloadMode()
                        .equals(3)) {
                    return new StatusInfo(3, new PlaybackPosition(getSavedPosition(elementId), getAudioDuration(elementId)));
                }
            }
        }
        if (prayer.getIsFree()) {
            return new StatusInfo(6, prayer.getAudioSize());
        }
        if (prayer.getIsOwner()) {
            return new StatusInfo(13, prayer.getAudioSize());
        }

        // The purchase payload groups every prayer sharing this product id with this prayer's
        // price fields and size.
        List<Prayer> group = PrayerRepository.getPrayerForProductId(prayer.getProductId());
        return new StatusInfo(5,
                new PrayerGroup(prayer.getPrice(), prayer.getPriceCurrencyCode(), prayer.getPriceAmountMicros(), prayer.getAudioSize(), group));
    }

    /**
     * Ignores the event object. With the playAutoNext preference on and a playable next track it
     * starts that track, otherwise it stops the current one.
     */
    private final PlayerListener playbackListener = new PlayerListener() {
        @Override
        public void onEvent(Object e) {
            //прейти к следующему треку если возможно, если настройка в установлена
            Long oldId = currentId;
            if ((preferences.getBoolean("playAutoNext", false))) {
                Long nextId = findNextId(currentId);
                //если есть следующий трек для воспроизведения, то стартовать воспроизведение
                if (nextId != -1)
                    playElement(nextId);
                else
                    pauseCurrent(true);
            } else {
                pauseCurrent(true);
            }
            // The finished track is rewound to 0 and shown as code 3 even when the next track has
            // already started.
            savedPositions.put(oldId, 0d);
            notifyStatus(3, oldId, new PlaybackPosition(0d, getAudioDuration(oldId)));
            broadcastStatus(getPlaybackState());
        }

    };

    public final PlayerListener getPlaybackListener() {
        return playbackListener;
    }

    /**
     * At the end of the list nothing happens.
     */
    public void playNext(long id) {
        Long nextId = findNextId(id);
        if (nextId != -1l)
            playElement(nextId);
    }

    /**
     * Returns next to id track.
     * @return next id-track or -1 if end of list
     */
    public Long findNextId(Long id){
        // Steps forward from the row of id to the first row whose status is 3, counting the steps.
        // Example: rows A, B, C where B reports 1 and C reports 3; starting at A gives C after 2
        // steps.
        if (id == -1) return -1l;
        int position = 0;
        Long foundId = -1l;
        Cursor cursor = findCursorFor(id);
        while (cursor.moveToNext()) {
            position++;
            Long candidateId = cursor.getLong(cursor.getColumnIndex(PrayerDao.Properties.ElementId.columnName));
            int status = getStatus(candidateId).getCode();
            if (status == 3) {
                foundId = candidateId;
                break;
            }
        }
        // Moves back by the steps taken before the cursor is closed.
        cursor.move(-position);
        cursor.close();
        return foundId;
    }

    /**
     * Uses the active network only, and counts a connection still being set up as available.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
        return isConnected;
    }

    public void pausePlayback() {
        pauseService(true, false);
    }

    /**
     * Playing the track by id
     */
    public void playElement(final Long id) {
        // Starts at position 0 with playNext true, so a track being replaced keeps a saved
        // position of 0.
        play(id, 0d, true);
    }

    public void resumeOrPlayFirst() {
        long id = currentId;
        // For the current track, play takes the resume path when its code is 12; position 0 skips
        // the seek, so playback goes on from where it paused, while code 3 reloads from the start.
        if (id != -1l) {
            playElement(currentId);
        } else {
            // With no current track, plays the first row in library order whose status is 3; if
            // none has it, nothing plays.
            Cursor cursor = queryPrayers();
            if (cursor.moveToFirst()) {
                do {
                    Long prayerId  = cursor.getLong(cursor.getColumnIndex(PrayerDao.Properties.ElementId.columnName));
                    int status = getStatus(prayerId).getCode();
                    if (status == 3) {
                        playElement(prayerId);
                        break;
                    }
                } while (cursor.moveToNext());
            } else {
                Log.d("AudioStatusController", "Error move to first position");
            }
            cursor.close();
        }
    }

    public void restartOrSkip(Long id) {
        // Computed as position * 100 / duration, the share played in percent; 5 or more replays
        // the same track, less goes to the previous playable track.
        double position = (PlaybackController.getPosition() * 100. / PlaybackController.getDuration());
        // Example: position 8 of duration 200 gives 4, so the previous playable track starts;
        // position 10 gives 5 and the same track restarts.
        if (position >= 5) {
            playElement(id);
        } else {
            Long prevId = findPreviousId(id);
            if (prevId != -1l)
                playElement(prevId);
        }
    }

    /**
     * Returns previous to id trek
     * @return previous id-track or -1 if first.
     */
    public Long findPreviousId(Long id){
        // Mirror of findNextId: steps backward to the nearest row with status 3, moves forward by
        // the same count and closes the cursor.
        if (id == -1) return -1l;
        int position = 0;
        Long foundId = -1l;
        Cursor cursor = findCursorFor(id);
        while (cursor.moveToPrevious()) {
            position++;
            Long candidateId = cursor.getLong(cursor.getColumnIndex(PrayerDao.Properties.ElementId.columnName));
            int status = getStatus(candidateId).getCode();
            if (status == 3) {
                foundId = candidateId;
                break;
            }
        }
        cursor.move(+position);
        cursor.close();
        return foundId;
    }

    /**
     * Refresh statuses IsFree, IsOwner, Cached Audio files.
     */
    public void refreshStatuses(){
        // Looks up the library by the context's package name, while queryPrayers uses
        // LibraryApplication.getAppPackageName.
        Library library = LibraryRepository.getLibraryForPackageName(context.getPackageName());
        if (library == null) {
            Log.e("AudioStatusController","Cannot find library " + context.getPackageName());
            return;
        }
        // Recomputes every prayer of the library and sends each its current code and payload, so
        // per-element listeners stay in step with ownership and file changes.
        for (Prayer prayer : PrayerRepository.getPrayersForLibrary(library.getLibraryId())){
            //keep updating the status of audio each time it loads.
            StatusInfo info = getStatus(prayer.getElementId());
            notifyStatus(info.getCode(), prayer.getElementId(), info.getData());
        }
    }
}
