/*
 * Merges an array of library descriptors fetched from the server into the local Library, Section
 * and Prayer repositories. Along the way it marks changed entries as highlighted, collects
 * purchasable product ids and finds prayers whose text or audio is out of date. load fetches the
 * JSON, then LibrarySyncTask runs the merge on a background thread and, in onPostExecute, queues
 * text downloads and audio re-downloads before passing the SyncResult to the success listener.
 * sync runs the same merge on the caller's thread. The request field holds the latest fetch, and a
 * new load cancels it.
 */
package ru.brarevel.library.helpers;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.brarevel.library.LibraryApplication;
import ru.brarevel.library.database.Library;
import ru.brarevel.library.database.LibraryRepository;
import ru.brarevel.library.database.Prayer;
import ru.brarevel.library.database.PrayerRepository;
import ru.brarevel.library.database.Section;
import ru.brarevel.library.database.SectionRepository;
import ru.brarevel.library.http.UrlFactory;
import ru.brarevel.library.http.FileDownloadRequest;
import ru.brarevel.library.http.JsonRequest;
import ru.brarevel.library.http.data.ActualData;
import ru.brarevel.library.http.data.ActualDataResponseInfo;

public class PrayerLibrarySync {

    /**
     * Gets the prayers whose text should be downloaded and those whose downloaded audio is stale;
     * buildLibraries calls it on both of its return paths, with empty lists when the app's package
     * is not found.
     */
    interface SyncCallback {
        void onResult(List<Prayer> resultListText,List<Prayer> resultListAudio);
    }

    /**
     * Kept so a later call to load can cancel this fetch before starting a new one.
     */
    private JsonRequest<ActualDataResponseInfo> request;

    public PrayerLibrarySync(LibraryApplication app) {

    }

    /**
     * buildLibraries sets unlockId to the unlock product of the library whose package matches this
     * app, or to an empty string if none does; on the early return it keeps its initial value.
     * productIds gets section product ids and prayerIds gets prayer product ids, each without
     * duplicates and without the unlock product.
     */
    public class SyncResult {
        public String unlockId = "unlockID";
        public List<String> prayerIds = new ArrayList<>();
        public List<String> productIds = new ArrayList<>();
    }

    // Determines whether the running app is the free or the paid build of one of the libraries
    private static boolean isFreeBuild(ActualData[] datas) {
        // Checks descriptors in array order, free id before paid id within each, and returns at
        // the first match; with no match, including an empty array, it throws.
        for (int i = 0; i < datas.length; i++) {
            if(LibraryApplication.getAppPackageName().equals(datas[i].appInfo.free.androidID)) {
                return true;
            } else if (LibraryApplication.getAppPackageName().equals(datas[i].appInfo.paid.androidID)) {
                return false;
            }
        }
        throw new IllegalArgumentException("Not found you package");
    }

    /**
     * For each descriptor it upserts the library, upserts its sections, upserts its listed prayers
     * and deletes that library's stored prayers that are no longer listed; libraries are saved
     * last, then the callback runs and the result is returned.
     */
    private SyncResult buildLibraries(ActualData[] datas, boolean silent, SyncCallback callback) {
        List<Prayer> resultListText = new ArrayList<>();
        List<Prayer> resultListAudio = new ArrayList<>();

        boolean isFree;
        try {
            isFree = isFreeBuild(datas);
        } catch (IllegalArgumentException e) {
            // An unknown package means nothing is written: the callback gets empty lists and a
            // default SyncResult is returned.
            if(callback!=null) {
                callback.onResult(resultListText, resultListAudio);
            }
            return new SyncResult();
        }

        SyncResult result = new SyncResult();

        List<Library> newLibraries = new ArrayList<>();
        List<Library> oldLibraries = LibraryRepository.getAllLibraries();

        // Set inside the loop before the section and prayer loops of the matching library, so the
        // product-id checks for that library already exclude the unlock product.
        String unlockProductId = "";
        for(int i = 0; i< datas.length; i++) {
            ActualData data = datas[i];
            Library library = LibraryRepository.getLibraryForId(data.libraryID);

            // Removes this descriptor's entry from the stored snapshot, so what remains are stored
            // libraries the response no longer lists.
            for(int i1 = 0; i1 < oldLibraries.size(); i1++) {
                if(oldLibraries.get(i1).getLibraryId().equals(data.libraryID)) {
                    oldLibraries.remove(i1);
                    break;
                }
            }

            // A new library starts highlighted; an existing one keeps its stored flag, and any
            // change below ORs it on. For example, stored false with the title changing from "A"
            // to "B" gives true. Because equals is called on the incoming fields, title,
            // orderNumber, imageName and androidID must be non-null.
            boolean libraryHighlighted = true;

            if (library == null) {
                library = new Library();
            } else {
                libraryHighlighted = library.getHighlighted();
            }

            library.setLibraryId(data.libraryID);
            libraryHighlighted = libraryHighlighted | !data.title.equals(library.getTitle());
            library.setTitle(data.title);
            library.setGroupsWhenPurchased(data.groupsWhenPurchased);
            libraryHighlighted = libraryHighlighted | !data.orderNumber.equals(library.getOrderNumber());
            library.setOrderNumber(data.orderNumber);

            // The build type picks whether the free or the paid variant's image and package are
            // stored; both package names are saved regardless just below.
            if(isFree) {
                libraryHighlighted = libraryHighlighted | !data.appInfo.free.imageName.equals(library.getImageName());
                library.setImageName(data.appInfo.free.imageName);
                libraryHighlighted = libraryHighlighted | !data.appInfo.free.androidID.equals(library.getPackageName());
                library.setPackageName(data.appInfo.free.androidID);
                library.setIsFree(true);
            } else {
                libraryHighlighted = libraryHighlighted | !data.appInfo.paid.imageName.equals(library.getImageName());
                library.setImageName(data.appInfo.paid.imageName);
                libraryHighlighted = libraryHighlighted | !data.appInfo.paid.androidID.equals(library.getPackageName());
                library.setPackageName(data.appInfo.paid.androidID);
                library.setIsFree(false);
            }

            library.setFreePackageName(data.appInfo.free.androidID);
            library.setPaidPackageName(data.appInfo.paid.androidID);

            library.setProductId(data.unlockProductID);
            // Ownership defaults to false only when unset; a paid build marks every library as
            // owned on each sync, while a free build keeps whatever value is stored.
            if(library.getIsOwner()==null){
                library.setIsOwner(false);
            }
            if(isFree==false){
                library.setIsOwner(true);
            }

            // Placeholder price of "0" RUB, 0 micros, only when no price is stored, so a price
            // stored earlier is never overwritten here.
            if (library.getPrice() == null) {
                library.setPrice("0");
                library.setPriceCurrencyCode("RUB");
                library.setPriceAmountMicros(0);
            }

            // Reset on every sync and set again below only when the descriptor has at least one
            // group.
            library.setIsHaveGroups(false);

            if(LibraryApplication.getAppPackageName().equals(library.getPackageName())) {
                unlockProductId = library.getProductId();
            }

            // A silent sync clears highlighting instead of showing changes.
            if(silent==false) {
                library.setHighlighted(libraryHighlighted);
            } else {
                library.setHighlighted(false);
            }

            // data.groups may be null; the loop below then stores no sections.
            if(data.groups!=null && data.groups.length>0)
                library.setIsHaveGroups(true);

            newLibraries.add(library);

            List<Section> newSections = new ArrayList<>();

            // The null check is part of the loop condition, so a descriptor without groups stores
            // an empty section list.
            for(int i2=0; data.groups!=null && i2< data.groups.length; i2++) {
                ActualData.Group group = data.groups[i2];

                Section section = SectionRepository.getSectionForId(group.groupID);

                // A new section starts as not owned; an existing one keeps its stored ownership.
                if(section==null){
                    section = new Section();
                    section.setIsOwner(false);
                }

                section.setGroupId(group.groupID);
                section.setLibraryId(data.libraryID);
                section.setTitle(group.title);
                section.setProductId(group.productID);
                section.setOrderNumber(group.orderNumber);
                section.setIsGroupInvisible(group.isGroupInvisible > 0);

                // A section is free when it has no product id or the app is the paid build;
                // otherwise it is paid and gets default ownership and a placeholder price.
                // group.productID must be non-null for isEmpty.
                if(section.getProductId().isEmpty() || isFree==false){
                    section.setIsFree(true);
                } else {
                    section.setIsFree(false);
                    if(section.getIsOwner()==null){
                        section.setIsOwner(false);
                    }
                    if (section.getPrice() == null) {
                        section.setPriceAmountMicros(0);
                        section.setPrice("0");
                        section.setPriceCurrencyCode("RUB");
                    }
                }

                // Collects section products only for the library that is this app. Example: unlock
                // product "u" and sections with "g1", "g1", "u" and "" give productIds ["g1"].
                if(LibraryApplication.getAppPackageName().equals(library.getPackageName())
                        && !section.getProductId().isEmpty()
                        && !result.productIds.contains(section.getProductId())
                        && !unlockProductId.equals(section.getProductId())) {
                    result.productIds.add(section.getProductId());
                }

                newSections.add(section);
            }

            SectionRepository.insertOrUpdate(newSections);

            // Each prayer listed below is removed from this list, so at the end it holds only this
            // library's prayers that the response dropped.
            List<Prayer> oldPrayers = PrayerRepository.getPrayersForLibrary(data.libraryID);
            List<Prayer> newPrayers = new ArrayList<>();

            for (int i3 = 0; i3 < data.prayers.length; i3++){

                ActualData.Prayer newPrayer = data.prayers[i3];

                for(int i1 = 0; i1 < oldPrayers.size(); i1++) {
                    if(oldPrayers.get(i1).getElementId().equals(newPrayer.elementID)) {
                        oldPrayers.remove(i1);
                        break;
                    }
                }

                // Looked up by element id across all libraries, not taken from oldPrayers.
                Prayer oldPrayer = PrayerRepository.getPrayerForId(newPrayer.elementID);

                boolean prayerHighlighted = true;

                // A new prayer gets local versions of -1 so they differ from the latest ones and a
                // text update is queued. A silent sync instead records the latest text version and
                // marks it added, so no text download is queued.
                if (oldPrayer == null) {
                    oldPrayer = new Prayer();
                    oldPrayer.setLocalAudioVersion(-1);
                    oldPrayer.setLocalTextVersion(-1);
                    oldPrayer.setIsAdded(false);
                    if(silent){
                        oldPrayer.setLocalTextVersion(newPrayer.textVersion);
                        oldPrayer.setIsAdded(true);
                    }
                } else {
                    prayerHighlighted = oldPrayer.getHighlighted();
                }

                // The download type is found only once, while it is unset: an audio file on the SD
                // card gives 2, a file in app storage gives 1, and otherwise 0. A found file
                // counts as downloaded at the latest audio version, so no audio update is queued
                // for it.
                if (oldPrayer.getDownloadType()==null) {
                    String audio = PrayerPaths.getSdAudioFile(LibraryApplication.getAppContext(), newPrayer.elementID);
                    if(audio!=null && new File(audio).exists()){
                        oldPrayer.setDownloadType(2);
                        oldPrayer.setIsDownloaded(true);
                        oldPrayer.setLocalAudioVersion(newPrayer.audioVersion);
                    } else {
                        audio = PrayerPaths.getAudioFile(LibraryApplication.getAppContext(), newPrayer.elementID);
                        if(audio!=null && new File(audio).exists()){
                            oldPrayer.setDownloadType(1);
                            oldPrayer.setIsDownloaded(true);
                            oldPrayer.setLocalAudioVersion(newPrayer.audioVersion);
                        } else {
                            oldPrayer.setDownloadType(0);
                        }
                    }
                }

                // Left null when no audio file was found on an earlier sync; it defaults to false
                // here.
                if (oldPrayer.getIsDownloaded()==null) {
                    oldPrayer.setIsDownloaded(false);
                }

                oldPrayer.setElementId(newPrayer.elementID);
                // Same highlight rule as for libraries; every compared field of the incoming
                // prayer must be non-null.
                prayerHighlighted = prayerHighlighted | !newPrayer.title.equals(oldPrayer.getTitle());
                oldPrayer.setTitle(newPrayer.title);
                prayerHighlighted = prayerHighlighted | !newPrayer.productID.equals(oldPrayer.getProductId());
                oldPrayer.setProductId(newPrayer.productID);
                prayerHighlighted = prayerHighlighted | !newPrayer.audioSize.equals(oldPrayer.getAudioSize());
                oldPrayer.setAudioSize(newPrayer.audioSize);
                prayerHighlighted = prayerHighlighted | !newPrayer.audioVersion.equals(oldPrayer.getLatestAudioVersion());
                oldPrayer.setLatestAudioVersion(newPrayer.audioVersion);
                prayerHighlighted = prayerHighlighted | !newPrayer.textVersion.equals(oldPrayer.getLatestTextVersion());
                oldPrayer.setLatestTextVersion(newPrayer.textVersion);
                prayerHighlighted = prayerHighlighted | !newPrayer.orderNumber.equals(oldPrayer.getOrderNumber());
                oldPrayer.setOrderNumber(newPrayer.orderNumber);
                prayerHighlighted = prayerHighlighted | !newPrayer.groupID.equals(oldPrayer.getGroupId());
                oldPrayer.setGroupId(newPrayer.groupID);

                if(oldPrayer.getIsOwner()==null){
                    oldPrayer.setIsOwner(false);
                }

                // Same free or paid rule as sections; ownership was already defaulted above, so
                // only the placeholder price is set here.
                if(oldPrayer.getProductId().isEmpty() || isFree==false){
                    oldPrayer.setIsFree(true);
                } else {
                    oldPrayer.setIsFree(false);

                    if (oldPrayer.getPrice() == null) {
                        oldPrayer.setPriceAmountMicros(0);
                        oldPrayer.setPrice("0");
                        oldPrayer.setPriceCurrencyCode("RUB");
                    }
                }

                if(silent==false) {
                    oldPrayer.setHighlighted(prayerHighlighted);
                } else {
                    oldPrayer.setHighlighted(false);
                }

                // Updates are queued only for this app's library and only on a non-silent sync.
                // Audio is queued only when it is already downloaded and its download type is not
                // 3. Example: local audio version 2, latest 3, downloaded, type 1, so it is
                // queued.
                if(LibraryApplication.getAppPackageName().equals(library.getPackageName())) {
                    if(silent==false) {
                        if (!oldPrayer.getLatestTextVersion().equals(oldPrayer.getLocalTextVersion())) {
                            resultListText.add(oldPrayer);
                        }
                        if (!oldPrayer.getLatestAudioVersion().equals(oldPrayer.getLocalAudioVersion())) {
                            if (oldPrayer.getIsDownloaded() == Boolean.TRUE && oldPrayer.getDownloadType()!=3) {
                                resultListAudio.add(oldPrayer);
                            }
                        }
                    }
                    // Skips products already listed as section products, as prayer products or as
                    // the unlock product, so a prayer sold through its section's product is not
                    // listed twice.
                    if (!oldPrayer.getProductId().isEmpty()
                            && !result.productIds.contains(oldPrayer.getProductId())
                            && !result.prayerIds.contains(oldPrayer.getProductId())
                            && !unlockProductId.equals(oldPrayer.getProductId())) {
                        result.prayerIds.add(oldPrayer.getProductId());
                    }
                }

                // Links the prayer to the library object that is saved after the loop.
                oldPrayer.setLibrary(library);
                newPrayers.add(oldPrayer);
            }

            // Saves the listed prayers first, then deletes the ones the response dropped for this
            // library.
            PrayerRepository.insertOrUpdate(newPrayers);

            for(int i1 = 0; i1 < oldPrayers.size(); i1++) {
                PrayerRepository.deletePrayerWithId(oldPrayers.get(i1).getElementId());
            }
        }

        // Libraries are saved in one batch after all sections and prayers have been written.
        LibraryRepository.insertOrUpdate(newLibraries);

        // Runs before unlockId is filled in; the callback only gets the update lists.
        if(callback!=null) {
            callback.onResult(resultListText, resultListAudio);

        }

        result.unlockId = unlockProductId;
        return result;
    }


    /**
     * Runs the merge on the calling thread, with the same early-return and callback behaviour as
     * the background task.
     */
    public SyncResult sync(ActualData[] datas, boolean silent, SyncCallback callback){
        return buildLibraries(datas, silent, callback);
    }

    /**
     * On success the parsed data is cast to ActualData[] and merged non-silently in the
     * background, and the success listener later gets the SyncResult. On any error code the
     * failure listener gets null.
     */
    public void load(final Context context, final PlayerListener success, final PlayerListener failure) {
        if (request != null) {
            request.cancel();
        }
        request = new JsonRequest<>(context, ActualDataResponseInfo.class);
        request.get(UrlFactory.content("http://content.example/api/v1/libraries.json?platform=android"), new JsonRequest.JsonCallback() {

            @Override
            public void onSuccess(Object data) {
                LibrarySyncTask task = new LibrarySyncTask(context, (ActualData[]) data, false, success);
                task.execute();
            }

            @Override
            public void onProgress(long br, long bt) {
            }

            @Override
            public void onFinished() {
            }

            @Override
            public void onError(int code) {
                if (failure != null) {
                    failure.onEvent(null);
                }
            }
        });
    }

    /**
     * Only onSuccess acts. The temporary name it renames must match the ".html.part" path given to
     * the downloader in onPostExecute. It then reloads the stored prayer so that marking it added
     * and setting the local text version to the latest text version keeps the fields written since
     * it was queued.
     */
    private class PrayerDownloadListener implements FileDownloadRequest.StringCallback {

        private Context context;
        private Prayer prayer;

        public PrayerDownloadListener(Context context, Prayer prayer) {
            this.context = context;
            this.prayer = prayer;
        }

        @Override
        public void onProgress(long br, long bt) {

        }

        @Override
        public void onFinished() {

        }

        @Override
        public void onError(int code) {

        }

        @Override
        public void onSuccess(String text) {
            String path = PrayerPaths.getHtmlFile(context, prayer.getElementId());
            String temp = path + ".part";
            new File(temp).renameTo(new File(path));
            Prayer stored = PrayerRepository.getPrayerForId(prayer.getElementId());
            stored.setIsAdded(true);
            stored.setLocalTextVersion(stored.getLatestTextVersion());
            PrayerRepository.insertOrUpdate(stored);
        }
    }

    /**
     * Runs buildLibraries in doInBackground and, on the main thread in onPostExecute, queues the
     * follow-up downloads and notifies the listener.
     */
    private class LibrarySyncTask extends AsyncTask<Void, Void, Void> {

        private ActualData[] datas;
        private SyncResult result;
        private PlayerListener callback;
        private Context context;
        private boolean silent;

        private List<Prayer> textUpdates;
        private List<Prayer> audioUpdates;

        public LibrarySyncTask(Context context, ActualData[] datas, boolean silent, PlayerListener callback) {
            this.datas = datas;
            this.callback = callback;
            this.silent = silent;
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... avoid) {
            // The callback stores the lists in fields, and AsyncTask makes them visible to
            // onPostExecute, which runs after this method returns.
            result = buildLibraries(datas, silent, new SyncCallback() {
                @Override
                public void onResult(List<Prayer> resultListText,List<Prayer> resultListAudio) {
                    textUpdates = resultListText;
                    audioUpdates = resultListAudio;
                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(Void avoid) {
            super.onPostExecute(avoid);

            // Each text download writes to a temporary ".part" file; PrayerDownloadListener
            // renames it once the download succeeds.
            for(int i=0; i<textUpdates.size(); i++) {
                Prayer prayer = textUpdates.get(i);
                LibraryApplication.getDownloader().add(UrlFactory.getPrayerUrl(prayer.getElementId()), PrayerPaths.getTextDirectory(context) + prayer.getElementId() + ".html.part", new PrayerDownloadListener(context, prayer));
            }

            for(int i=0; i<audioUpdates.size(); i++) {
                Prayer prayer = audioUpdates.get(i);

                // The status code of the prayer's current audio download, checked against a fixed
                // set below.
                int status = LibraryApplication.getAudioStatusController().getStatus(prayer.getElementId()).getCode();

                // Re-download the audio only when its current download is in none of these states
                if (status != 1
                        && status != 9
                        && status != 5
                        && status != 13
                        && status != 6) {

                    // Resetting first clears the old download's state, so download fetches
                    // the new audio version and does not resume the stale file.
                    LibraryApplication.getAudioStatusController().pause(prayer.getElementId(), true, true);
                    LibraryApplication.getAudioStatusController().download(prayer.getElementId(), true, prayer.getDownloadType());
                }
            }

            // Gets the same SyncResult that buildLibraries returned, or null if the background
            // step did not set it.
            if (callback != null) {
                callback.onEvent(result);
            }
        }
    }
}
