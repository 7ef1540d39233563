/*
 * Runs a two-way sync between the app's database and attachment folder and the Dropbox root, on a
 * background thread. It lists the root first, keeping the backup database's metadata and a name
 * map of every other entry. It downloads the backup into a temp folder and merges documents, then
 * folders, by id, comparing last-modified and deletion timestamps. It uploads the local database
 * when either side changed, and then, if complete sync is selected, reconciles attachment files by
 * name. It finishes by uploading time.json with the current time and reports progress and the
 * result through local broadcasts.
 */
package scanner.camera.document.sync;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import scanner.camera.document.NewDBManager;
import scanner.camera.document.Utils;
import scanner.camera.document.model.DeletedRecord;
import scanner.camera.document.model.DocItem;

public class DropboxSyncTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Must be set before execute, like mContext; every Dropbox call in this class goes through it.
     */
    public DbxClientV2 mDbxClient;
    public Context mContext;
    /**
     * When false the run ends after the database and time.json, leaving local and online
     * attachments untouched.
     */
    public boolean mCompleteSyncSelected = true;
    LocalBroadcastManager localBroadcastManager;

    /**
     * Action strings for LocalBroadcastManager intents; the two attachment progress actions carry
     * int extras "total" and "current".
     */
    public final static String DB_SYNC_SUCCESS = "db_sync_success";
    public final static String DB_SYNC_FAILED = "db_sync_failed";
    public final static String DB_DOWNLOADING_ATTACHMENTS = "db_downloading_attachments";
    public static final String DB_UPLOADING_ATTACHMENTS = "db_uploading_attachments";
    public final static String DB_DOWNLOADING_DATA = "db_downloading_data";
    public static final String DB_UPLOADING_DATA = "db_uploading_data";
    /**
     * Backup database found by searchForDB; null means no backup exists yet, which forces an
     * upload.
     */
    public Metadata mDbFileId;

    /**
     * Every root entry other than the database, keyed by file name; filled by searchForDB and read
     * by syncAttachments, so it is only valid after that search.
     */
    public HashMap<String, Metadata> mOnlineFilesList = new HashMap<>();

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Assigned here and reused by onPostExecute, which relies on this assignment.
        localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        localBroadcastManager.sendBroadcast(new Intent(DB_DOWNLOADING_DATA));
        SimpleDateFormat formatter;
        Calendar calendar;
        formatter = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss");
        calendar = Calendar.getInstance();
        try {
            //download the backup db file
            mDbFileId = searchForDB();

            NewDBManager dbManager = new NewDBManager(mContext);
            boolean toUpload = false;
            boolean localUpdate = false;

            ArrayList<DocItem> docsToUpdate = new ArrayList<>();
            ArrayList<DocItem> docsToDelete = new ArrayList<>();

            // Scratch folder for the downloaded database copy and for time.json.
            File storageFolder = new File(mContext.getFilesDir(), "temp");
            if (!storageFolder.exists())
                storageFolder.mkdirs();
            if (mDbFileId != null) {
                Utils.Companion.log("downloading data file... ");
                Utils.Companion.log("storage folder " + storageFolder.getAbsolutePath());

                File file = new File(storageFolder, NewDBManager.DATABASE_NAME);
                try (FileOutputStream outputStream = new FileOutputStream(file)) {
                    mDbxClient.files().download(mDbFileId.getPathLower()).download(outputStream);
                }
                // Opened read-only as a source of online rows only, and closed once documents and
                // folders have been read from it.
                SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
                if (sqLiteDatabase != null) {
                    // Documents are merged first; a true result later forces an upload even if the
                    // folder comparison finds nothing.
                    localUpdate = syncDocuments(sqLiteDatabase, dbManager);

                    ArrayList<DocItem> foldersOnline = dbManager.loadFoldersFromCursor(sqLiteDatabase);
                    Utils.Companion.log("no. of Folders online : " + foldersOnline.size());
                    ArrayList<DeletedRecord> deletedOnlineFolders = dbManager.loadDeletedDocsFromCursor(sqLiteDatabase);
                    Utils.Companion.log("no. of Folders deleted online : " + deletedOnlineFolders.size());
                    sqLiteDatabase.close();

                    ArrayList<DocItem> foldersLocal = dbManager.loadFoldersFromCursor(null);
                    Utils.Companion.log("no. of local Folders : " + foldersLocal.size());
                    ArrayList<DeletedRecord> localDeletedFolders = dbManager.loadDeletedDocsFromCursor(null);
                    Utils.Companion.log("no. of Folders deleted locally : " + localDeletedFolders.size());

                    boolean found;
                    // Pass 1, per local folder: a newer online copy (online 150 vs local 100)
                    // queues the online row, a newer local copy (local 200 vs online 150) marks an
                    // upload, and equal timestamps do neither. A local folder absent online is
                    // deleted only if the online deletion is newer than its last edit; deleted at
                    // 300 but edited at 400, it stays and is uploaded.
                    for (DocItem localFolder : foldersLocal) {
                        found = false;
                        for (DocItem onlineFolder : foldersOnline) {
                            if (TextUtils.equals(onlineFolder.mId, localFolder.mId)) {
                                if (onlineFolder.mLastModified > localFolder.mLastModified) {
                                    Utils.Companion.log("online Folder updated recently : " + onlineFolder.mId);
                                    docsToUpdate.add(onlineFolder);
                                }
                                if (localFolder.mLastModified > onlineFolder.mLastModified)
                                    toUpload = true;
                                found = true;
                            }
                        }
                        if (!found) {
                            for (DeletedRecord deletedRecord : deletedOnlineFolders) {
                                if (TextUtils.equals(deletedRecord.mRecordId, localFolder.mId)) {
                                    if (deletedRecord.mDeleted > localFolder.mLastModified) {
                                        docsToDelete.add(localFolder);
                                        Utils.Companion.log("online Folder deleted recently : " + deletedRecord.mRecordId);
                                        found = true;
                                    }
                                }
                            }
                        }
                        if (!found) {
                            toUpload = true;
                        }
                    }

                    // Pass 2, per online folder with no local match: skipped if a local deletion
                    // record is newer than its last edit, otherwise queued as a new folder to
                    // insert.
                    for (DocItem onlineFolder : foldersOnline) {
                        found = false;
                        for (DocItem localFolder : foldersLocal) {
                            if (TextUtils.equals(onlineFolder.mId, localFolder.mId)) {
                                Utils.Companion.log("Folder found in both places : " + onlineFolder.mId);
                                found = true;
                            }
                        }
                        if (!found) {
                            found = false;
                            for (DeletedRecord deletedRecord : localDeletedFolders) {
                                if (TextUtils.equals(deletedRecord.mRecordId, onlineFolder.mId)) {
                                    if (deletedRecord.mDeleted > onlineFolder.mLastModified) {
                                        Utils.Companion.log("Folder deleted locally  : " + onlineFolder.mId);
                                        found = true;
                                        break;
                                    }
                                }
                            }
                            if (!found) {
                                docsToUpdate.add(onlineFolder);
                                Utils.Companion.log("new candidate : " + onlineFolder.mId);
                            }
                        }
                    }

                    // Pass 3: a local deletion record absent online, or with a different timestamp
                    // there, means the backup lacks this deletion, so an upload is needed.
                    for (DeletedRecord deletedRecord : localDeletedFolders) {
                        found = false;
                        for (DeletedRecord deletedRecordOnline : deletedOnlineFolders) {
                            if (TextUtils.equals(deletedRecordOnline.mRecordId, deletedRecord.mRecordId)) {
                                found = true;
                                if (deletedRecord.mDeleted != deletedRecordOnline.mDeleted) {
                                    toUpload = true;
                                }
                            }
                        }
                        if (!found)
                            toUpload = true;
                    }

                    // Applies the queued online changes locally before upload() reads the database
                    // file, so the uploaded copy holds the merged state.
                    dbManager.syncFolders(docsToUpdate, docsToDelete);
                    localBroadcastManager.sendBroadcast(new Intent(DB_UPLOADING_DATA));
                }
            }
            Utils.Companion.log("sync : \nLocal Folders to update : " + docsToUpdate.size()
                    + "\nLocal Folders to delete : " + docsToDelete.size()
                    + "\nLocal changes detected : " + toUpload
                    + "\nFirst Upload : " + (mDbFileId == null));

            // Uploads when anything was merged either way, no backup existed yet, or a local-only
            // change was seen; otherwise the remote database is left as is.
            if (docsToDelete.size() != 0 || docsToUpdate.size() != 0 || mDbFileId == null || toUpload || localUpdate) {
                upload();
            } else {
                Utils.Companion.log("No change in data - not uploading data");
            }

            if (mCompleteSyncSelected) {
                syncAttachments(dbManager);
            } else
                Utils.Companion.log("Not syncing attachments");

            // Written and uploaded after the attachment step, which can delete the earlier online
            // time.json because it is not an attachment name.
            Gson gson = new GsonBuilder().create();
            File timeFile = new File(storageFolder, "time.json");
            Writer writer = new FileWriter(timeFile.getAbsolutePath());
            gson.toJson(new BackupTime(System.currentTimeMillis()), writer);
            writer.close();
            createOrUpdateDriveFile(timeFile);
        } catch (FileNotFoundException e) {
            Utils.Companion.log("File not found exception : " + e.getMessage());
            e.printStackTrace();
            return false;
        } catch (DbxException e) {
            Utils.Companion.log("DbxException : " + e.getMessage());
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            Utils.Companion.log("IOException : " + e.getMessage());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // Runs on the main thread with doInBackground's result and sends exactly one of the two
        // final broadcasts.
        Utils.Companion.log(aBoolean ? "Dropbox sync success" : "Dropbox sync failed");
        if (aBoolean) {
            localBroadcastManager.sendBroadcast(new Intent(DB_SYNC_SUCCESS));
        } else {
            localBroadcastManager.sendBroadcast(new Intent(DB_SYNC_FAILED));
        }
        super.onPostExecute(aBoolean);
    }

    /**
     * Sends the whole local database file to the root under DATABASE_NAME. The delete before it
     * may fail when no remote copy exists, and that DbxException is ignored; the upload uses
     * OVERWRITE either way.
     */
    void upload() throws IOException, DbxException {
        Utils.Companion.log("Uploading database to Dropbox...");
        try (NewDBManager dbManager = new NewDBManager(mContext);
             FileInputStream inputStream = new FileInputStream(dbManager.getReadableDatabase().getPath())) {
            try {
                mDbxClient.files().delete("/" + NewDBManager.DATABASE_NAME);
            } catch (DbxException e) {
                //file doesn't exist

            }
            mDbxClient.files().uploadBuilder("/" + NewDBManager.DATABASE_NAME)
                    .withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
        }
    }

    /**
     * Uploads a local file to the Dropbox root under its own name, replacing any file there; used
     * for time.json and each attachment, so attachments share the root with the database.
     */
    void createOrUpdateDriveFile(File file) throws IOException, DbxException {
        try (FileInputStream inputStream = new FileInputStream(file.getAbsolutePath())) {
            mDbxClient.files().uploadBuilder("/" + file.getName())
                    .withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
        }

    }

    /**
     * Reconciles the docs folder with Dropbox by file name: downloads attachments missing locally
     * but listed online, uploads those missing online, then removes local files and online root
     * entries that no document names. The online map reflects the listing from before this run's
     * uploads.
     */
    void syncAttachments(NewDBManager dbManager) throws IOException, DbxException {
        ArrayList<DocItem> docsList = dbManager.loadDocuments();
        File downloadFolder = mContext.getExternalFilesDir("docs");
        if (!downloadFolder.exists()) {
            downloadFolder.mkdirs();
        }
        // Listed before downloads, so files fetched in this run are absent from the array; they
        // are all named by documents and would be kept anyway.
        File[] files = downloadFolder.listFiles();

        ArrayList<String> totalAttachments = new ArrayList<>();
        HashMap<String, String> attachmentsToDownload = new HashMap<>();
        ArrayList<String> attachmentsToUpload = new ArrayList<>();
        for (DocItem docItem : docsList) {
            // For example "a.jpg||b.jpg" yields a.jpg and b.jpg once the empty piece is skipped; a
            // name used by two documents is added twice.
            String docAttachments[] = docItem.mFiles.split("\\|");
            for (String attachment : docAttachments) {
                if (!TextUtils.isEmpty(attachment))
                    totalAttachments.add(attachment);
            }
        }
        Utils.Companion.log("totalAttachments - " + totalAttachments.size());
        for (String attachment : totalAttachments) {
            // A name with no local file is fetched only when the listing has it; keying by
            // lowercase path queues the same file once.
            File fileToDownload = new File(downloadFolder, attachment);
            if (!fileToDownload.exists()) {
                if (mOnlineFilesList.get(fileToDownload.getName()) != null) {
                    Metadata dbxFile = mOnlineFilesList.get(fileToDownload.getName());
                    attachmentsToDownload.put(dbxFile.getPathLower(), dbxFile.getName());
                } else {
                    Utils.Companion.log("Attachment missing in both places : " + fileToDownload.getName());
                }
            }
        }

        downloadAttachments(attachmentsToDownload);

        // Checks only the online listing, not the local folder, so a name missing in both places
        // is still queued and uploadAttachments logs its FileNotFoundException.
        for (String attachment: totalAttachments) {
            if (mOnlineFilesList.get(attachment) == null)
                attachmentsToUpload.add(attachment);
        }

        uploadAttachments(attachmentsToUpload);

        // Any file in the docs folder whose name no document lists is deleted.
        for (File file : files) {
            if (!totalAttachments.contains(file.getName())) {
                file.delete();
            }
        }

        // Online cleanup runs last, after every upload of this run.
        deleteUnwantedOnlineFiles(totalAttachments);
    }

    /**
     * Downloads each lowercase Dropbox path into the docs folder under its display name; any
     * failure propagates and ends the sync.
     */
    void downloadAttachments(HashMap<String, String> attachmentsList) throws IOException, DbxException {

        Utils.Companion.log("Attachments to download : " + attachmentsList.size());
        File downloadFolder = mContext.getExternalFilesDir("docs");
        Intent progressIntent = new Intent(DB_DOWNLOADING_ATTACHMENTS);
        progressIntent.putExtra("total", attachmentsList.size());
        int current = 0;

        // The same Intent is reused and putExtra replaces "current", so receivers see 1, 2, 3 of a
        // total of 3 in turn.
        for (String path : attachmentsList.keySet()) {
            current++;
            progressIntent.putExtra("current", current);
            localBroadcastManager.sendBroadcast(progressIntent);
            String fileName = attachmentsList.get(path);
            Utils.Companion.log("Downloading file " + fileName + " " + current + " out of " + attachmentsList.size());


            File downloadFile = new File(downloadFolder, fileName);
            try (FileOutputStream outputStream = new FileOutputStream(downloadFile)) {
                mDbxClient.files().download(path).download(outputStream);
            }
            Utils.Companion.log("Downloading success");
        }

    }

    void uploadAttachments(ArrayList<String> attachmentsToUpload) throws IOException, DbxException {
        Utils.Companion.log("Attachments to upload : " + attachmentsToUpload.size());
        File downloadFolder = mContext.getExternalFilesDir("docs");
        Intent progressIntent = new Intent(DB_UPLOADING_ATTACHMENTS);
        progressIntent.putExtra("total", attachmentsToUpload.size());
        int current = 0;

        // Unlike downloads, a FileNotFoundException is logged per file and the loop goes on;
        // DbxException and other IOExceptions still propagate.
        for (String fileName : attachmentsToUpload) {
            progressIntent.putExtra("current", ++current);
            Utils.Companion.log("Uploading file - " + fileName + " " + current + " out of " + attachmentsToUpload.size());
            localBroadcastManager.sendBroadcast(progressIntent);
            File uploadFile = new File(downloadFolder, fileName);
            try {
                createOrUpdateDriveFile(uploadFile);
            } catch (FileNotFoundException e) {
                Utils.Companion.log("FileNotFoundException uploading file to Dropbox " + e.getMessage());
                e.printStackTrace();
            }
            Utils.Companion.log("Uploading success - " + fileName);
        }

    }


    /**
     * Deletes every listed online entry whose name is not in attachments, matched case-sensitively
     * by equals; a DbxException on one deletion stops the rest.
     */
    void deleteUnwantedOnlineFiles(ArrayList<String> attachments) throws DbxException{
        for (String fileName: mOnlineFilesList.keySet()) {
            if (!attachments.contains(fileName)) {
                Utils.Companion.log("delete online attachment: " + fileName);
                Metadata onlineAttachment = mOnlineFilesList.get(fileName);
                mDbxClient.files().delete(onlineAttachment.getPathLower());

            }
        }
    }

    private ArrayList<String> loadAttachments(String str) {
        ArrayList<String> result = new ArrayList<>();
        if (str != null) {
            StringTokenizer st = new StringTokenizer(str, "|");
            while (true)
                try {
                    result.add(st.nextToken());
                } catch (Exception e) {
                }
            finally {
                if (!st.hasMoreTokens())
                    break;
            }
        }
        return result;
    }


    /**
     * Searches for the backup database from Dropbox, through every page of the root listing.
     *
     * @return the database file, null when the listing has none
     * @throws DbxException when the listing fails, so a backup that could not be seen is not
     *                      overwritten
     */
    com.dropbox.core.v2.files.Metadata searchForDB() throws DbxException {
        com.dropbox.core.v2.files.Metadata dbFile = null;
        try {
            Utils.Companion.log("searching for backup...");
            ListFolderResult result = mDbxClient.files().listFolder("");
            List<Metadata> metadataList = new ArrayList<>(result.getEntries());
            // Dropbox returns the listing in pages; following the cursor until getHasMore is false
            // gathers every root entry.
            while (result.getHasMore()) {
                result = mDbxClient.files().listFolderContinue(result.getCursor());
                metadataList.addAll(result.getEntries());
            }
            Utils.Companion.log("file count : " + metadataList.size());
            for (Metadata metadata : metadataList) {
                // Only the exact DATABASE_NAME counts as the backup; every other entry, folders
                // included, goes into mOnlineFilesList.
                if (NewDBManager.DATABASE_NAME.equals(metadata.getName())) {
                    Utils.Companion.log("Found old backup...");
                    dbFile = metadata;
                }
                else
                    mOnlineFilesList.put(metadata.getName(), metadata);
                Utils.Companion.log(String.format("Found file: %s\n", metadata.getName()));
            }

        } catch (DbxException e) {
            e.printStackTrace();
            throw e;
        }
        return dbFile;

    }

    /**
     * Same three-pass merge as the folder code in doInBackground, applied to documents and saved
     * through syncDocs. docsChanged marks a local-only change, such as a newer local edit, a
     * local-only document or a local deletion the backup lacks; docsFromDrive marks an online
     * change brought in. Either makes the caller upload; a null database returns false.
     */
    boolean syncDocuments(SQLiteDatabase sqLiteDatabase, NewDBManager dbManager) {
        boolean docsChanged = false, docsFromDrive = false;
        ArrayList<DocItem> docsToUpdate = new ArrayList<>();
        ArrayList<DocItem> docsToDelete = new ArrayList<>();
        if (sqLiteDatabase != null) {
            ArrayList<DocItem> docsOnline = dbManager.loadDocumentsFromCursor(sqLiteDatabase);
            Utils.Companion.log("no. of docs online : " + docsOnline.size());
            ArrayList<DeletedRecord> deletedDocs = dbManager.loadDeletedDocsFromCursor(sqLiteDatabase);
            Utils.Companion.log("no. of docs deleted online : " + deletedDocs.size());

            ArrayList<DocItem> docsLocal = dbManager.loadDocuments();
            Utils.Companion.log("no. of local docs : " + docsLocal.size());
            ArrayList<DeletedRecord> localDeletedDocs = dbManager.loadDeletedDocsFromCursor(null);
            Utils.Companion.log("no. of docs deleted locally : " + localDeletedDocs.size());

            boolean found;
            for (DocItem localDoc : docsLocal) {
                found = false;
                for (DocItem onlineDoc : docsOnline) {
                    if (TextUtils.equals(onlineDoc.mId, localDoc.mId)) {
                        if (onlineDoc.mLastModified > localDoc.mLastModified) {
                            Utils.Companion.log("online doc updated recently : " + onlineDoc.mId + " - " + onlineDoc.name);
                            docsToUpdate.add(onlineDoc);
                            docsFromDrive = true;
                        }
                        if (localDoc.mLastModified > onlineDoc.mLastModified)
                            docsChanged = true;
                        found = true;
                    }
                }
                if (!found) {
                    for (DeletedRecord deletedRecord : deletedDocs) {
                        if (TextUtils.equals(deletedRecord.mRecordId, localDoc.mId)) {
                            if (deletedRecord.mDeleted > localDoc.mLastModified) {
                                docsToDelete.add(localDoc);
                                Utils.Companion.log("online doc deleted recently : " + deletedRecord.mRecordId);
                                docsFromDrive = true;
                                found = true;
                            }
                        }
                    }
                }
                if (!found) {
                    docsChanged = true;
                }
            }

            for (DocItem onlineDoc : docsOnline) {
                found = false;
                for (DocItem localDoc : docsLocal) {
                    if (TextUtils.equals(onlineDoc.mId, localDoc.mId)) {
                        Utils.Companion.log("doc found in both places : " + onlineDoc.mId + " - " + onlineDoc.name);
                        found = true;
                    }
                }
                if (!found) {
                    found = false;
                    for (DeletedRecord deletedRecord : localDeletedDocs) {
                        if (TextUtils.equals(deletedRecord.mRecordId, onlineDoc.mId)) {
                            // A local deletion that wins also sets docsChanged here, so the
                            // deletion reaches the backup.
                            if (deletedRecord.mDeleted > onlineDoc.mLastModified) {
                                Utils.Companion.log("doc deleted locally  : " + onlineDoc.mId);
                                found = true;
                                docsChanged = true;
                                break;
                            }
                        }
                    }
                    if (!found) {
                        docsToUpdate.add(onlineDoc);
                        Utils.Companion.log("new candidate doc : " + onlineDoc.mId);
                        docsFromDrive = true;
                    }
                }
            }

            for (DeletedRecord deletedRecord : localDeletedDocs) {
                found = false;
                for (DeletedRecord deletedRecordOnline : deletedDocs) {
                    if (TextUtils.equals(deletedRecordOnline.mRecordId, deletedRecord.mRecordId)) {
                        found = true;
                        if (deletedRecord.mDeleted != deletedRecordOnline.mDeleted) {
                            docsChanged = true;
                        }
                    }
                }
                if (!found)
                    docsChanged = true;
            }

            dbManager.syncDocs(docsToUpdate, docsToDelete);
        }

        return (docsChanged || docsFromDrive);
    }


    /**
     * Serialized by Gson into time.json as an object with a single "time" field in milliseconds.
     */
    static class BackupTime {
        public long time = 0;

        BackupTime(long millis) {
            time = millis;
        }
    }
}
