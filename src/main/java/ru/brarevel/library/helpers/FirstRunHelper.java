/*
 * Performs one-time app setup and reports it to a listener as a FirstRunResult. start reports
 * success at once when the stored "appInitialzed" flag is set and the repository already holds
 * libraries. Otherwise a background task creates the prayer folders, empties several
 * external-storage folders, copies the bundled script, style and data assets, and runs the copied
 * JSON through PrayerLibrarySync. Back on the UI thread, the task sets the flag only if every step
 * succeeded, then hands the listener the outcome. The preferences and listener are static, so a
 * later start replaces the ones an unfinished task will use.
 */
package ru.brarevel.library.helpers;

import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import ru.brarevel.library.LibraryApplication;
import ru.brarevel.library.database.LibraryRepository;
import ru.brarevel.library.helpers.q.StreamUtils;
import ru.brarevel.library.http.data.ActualData;
import ru.brarevel.library.http.data.ActualDataResponseInfo;
import ru.brarevel.library.http.data.ResponseInfo;

public class FirstRunHelper {
    /**
     * Assigned by start before any task runs and read by onPostExecute, so both must still be set
     * when a task finishes.
     */
    private static PreferenceStore preferences;
    private static PlayerListener listener;

    public static void start(BillingActivity context, PlayerListener listener) {
        preferences = new PreferenceStore(context);
        FirstRunHelper.listener = listener;
        // Setup is skipped only when both the flag and a non-empty library list are present, so an
        // emptied database triggers setup again even after a successful run.
        if (preferences.getBoolean("appInitialzed", false) && LibraryRepository.getAllLibraries().size() != 0) {
            listener.onEvent(new FirstRunResult());
        } else
            new FirstRunTask(context).execute();
    }

    private static void deleteFiles(String libraryPath) {
        File dir = new File(libraryPath);
        if (dir.isDirectory()) {
            String[] children = dir.list();
            // Deletes only direct children; subdirectories that aren't empty stay. dir.list
            // returns null for an unreadable directory, which is then left as it is.
            for (int i = 0; children != null && i < children.length; i++) {
                new File(dir, children[i]).delete();
            }
        }
    }

    /**
     * Returns false on any exception instead of throwing, which lets doInBackground fold each copy
     * into the failed flag.
     */
    private static boolean copyAsset(AssetManager assetManager, String filename, String destination) {
        try {
            InputStream is = assetManager.open(filename);
            File outFile = new File(destination);
            outFile.createNewFile();
            OutputStream out = new FileOutputStream(destination);
            StreamUtils.copyStream(is, out);
            is.close();
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static class FirstRunTask extends AsyncTask<Void, Void, Void> {
        private BillingActivity context;
        private PrayerLibrarySync.SyncResult result;
        /**
         * Starts false and is only ever set to true, so one failed step marks the whole run
         * failed.
         */
        private Boolean failed;

        public FirstRunTask(BillingActivity context) {
            this.context = context;
            this.failed = false;
        }

        /**
         * Reads line by line and adds a newline after each line, so the text always ends in a
         * newline. Closing the reader also closes the stream passed in.
         */
        public String readStream(InputStream is) throws IOException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder jsonCode = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                jsonCode.append(line).append("\n");
            }
            reader.close();
            return jsonCode.toString();
        }

        public String readFile(String filePath) throws IOException {
            File file = new File(filePath);
            FileInputStream f = new FileInputStream(file);
            String fileContents = readStream(f);
            f.close();
            return fileContents;
        }

        /**
         * Returns null if the file can't be read or parsed; doInBackground treats that as failure.
         * Otherwise returns the result of the sync.
         */
        private PrayerLibrarySync.SyncResult parseData(String filePath) {
            ResponseInfo responseInfo;
            try {
                String json = readFile(filePath);
                Gson gson = (new GsonBuilder()).create();
                responseInfo = gson.fromJson(json, ActualDataResponseInfo.class);
            } catch (Exception ex) {
                Log.e("FirstRunHelper", "IO error or parse error for file data.json file: " + ex.getMessage());
                return null;
            }
            PrayerLibrarySync librarySync = new PrayerLibrarySync((LibraryApplication) context.getApplication());
            // The parsed array is passed to sync with true and null. A null result from sync also
            // marks the run failed.
            return librarySync.sync((ActualData[]) responseInfo.data, true, null);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // mkdirs results are ignored; a folder that couldn't be made shows up later as a
            // failed copy.
            File dirPrayers = new File(PrayerPaths.getPrayersDirectory(context));
            dirPrayers.mkdirs();
            File dirSub = new File(PrayerPaths.getTextDirectory(context));
            dirSub.mkdirs();
            // Очистка каталогов во внешнем хранилище
            deleteFiles(Environment.getExternalStorageDirectory() + "/Molitvoslovaudio/");
            deleteFiles(Environment.getExternalStorageDirectory() + "/Molitvoslovaudiofull/");
            deleteFiles(Environment.getExternalStorageDirectory() + "/Psaltiraudio/");
            deleteFiles(Environment.getExternalStorageDirectory() + "/Psaltiraudiofull/");
            deleteFiles(Environment.getExternalStorageDirectory() + "/Kanonaudio/");
            deleteFiles(Environment.getExternalStorageDirectory() + "/Kanonaudiofull/");

            // Every copy runs even after an earlier one fails, because |= evaluates its right side
            // every time.
            failed |= !copyAsset(context.getAssets(), "script.js", dirSub.getPath() + "/script.js");
            failed |= !copyAsset(context.getAssets(), "style.css", dirSub.getPath() + "/style.css");

            failed |= !copyAsset(context.getAssets(), "data.json", dirPrayers.getPath() + "/data.json");
            // Parses the copy on disk, not the asset. A null result marks the run failed even if
            // all three copies succeeded.
            result = parseData(dirPrayers.getPath() + "/data.json");
            if (result == null)
                failed = true;

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The flag is written only on full success, so the next start retries a failed run.
            if (!failed) {
                preferences.put("appInitialzed", true);
            }
            // The listener receives the success flag and the sync result, which is null when
            // parsing failed.
            if (listener != null) {
                FirstRunResult firstRunResult = new FirstRunResult();
                firstRunResult.success = !failed;
                firstRunResult.syncResult = result;
                listener.onEvent(firstRunResult);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Sent to the listener as the event data on both paths, the skipped setup and the completed
     * task.
     */
    public static class FirstRunResult {
        public Boolean success;
        public PrayerLibrarySync.SyncResult syncResult;

        public FirstRunResult() {
            // Defaults to success with no sync result, as on the path where setup is skipped.
            success = true;
            syncResult = null;
        }
    }
}
