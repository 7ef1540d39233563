/*
 * Lets the user sign in to Dropbox, shows the linked account and the last backup time, starts a
 * sync, and deletes every entry in the app's Dropbox root. onResume takes a token either fresh
 * from the OAuth flow or from preferences, builds the single shared client, then fetches account
 * details and the backup time on background tasks that write into the same TextView. A sync runs
 * in DropboxSyncTask, which is handed the client and the chosen sync scope. Its progress and
 * outcome come back as local broadcasts to the receiver registered in init, which updates and
 * dismisses the shared progress dialog. The receiver is registered in onCreate before any sync can
 * start and is unregistered in onDestroy.
 */
package scanner.camera.document.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.users.FullAccount;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import scanner.camera.document.BaseActivity;
import scanner.camera.document.NewDBManager;
import scanner.camera.document.R;
import scanner.camera.document.Utils;
import scanner.camera.document.sync.DropboxSyncTask;

public class DropboxBackupActivity extends BaseActivity {

    /**
     * Passed to Auth.startOAuth2Authentication to identify the app in the Dropbox sign-in flow.
     */
    public static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    /**
     * Used both as a broadcast action and as a preference key: set true after a failed sync, false
     * after a successful one, and removed on log out.
     */
    public static final String SYNC_FAILED = "db_sync_failed";
    /**
     * These two keys are only read by getKeys; nothing in this class writes them.
     */
    public static final String ACCESS_KEY_NAME = "ACCESS_KEY";
    public static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";
    public static final String ACCOUNT_USER_NAME = "USER_NAME";
    public static final String ACCOUNT_USER_EMAIL = "USER_EMAIL";
    /**
     * A non-empty stored token is what counts as signed in: it enables the restore button and
     * turns the login button into log out.
     */
    public static final String ACCESS_TOKEN = "ACCESS_TOKEN";
    public static final String LAST_BACKUP = "LAST_BACKUP";

    public DbxClientV2 mDbxClient;
    TextView mUserName;
    NewDBManager mDbManager;
    Button mRestore;
    Button mLogin;
    /**
     * Zero means not yet checked, -1 means no time.json was found online, and any other value is
     * epoch milliseconds read from that file. onResume skips the network check once it is
     * non-zero.
     */
    long mLastBackup = 0L;
    /**
     * Shared by the sync and the online delete; it is created lazily and reused, so only one can
     * sensibly show at a time.
     */
    ProgressDialog mProgressDialog;
    LocalBroadcastManager mLocalBroadcastManager;
    BroadcastReceiver mBroadcastReceiver;
    /**
     * False means the user picked the partial option in the mobile-data prompt; the value is
     * copied into each DropboxSyncTask when it starts.
     */
    boolean mCompleteSyncSelected = true;
    /**
     * Set true on the success broadcast and sent back to the caller as the "isRestore" result
     * extra.
     */
    boolean mSyncSuccess = false;

    CheckBox mWifiSync;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dropboxbackup);
        init();
    }

    @Override
    protected void onDestroy() {
        // loaduserName and updateBackupTime check this for null, so account or time results that
        // arrive after destruction do not touch the view.
        mUserName = null;
        // Pairs with the registration at the end of init; without it the receiver would keep the
        // destroyed activity alive and react to later broadcasts.
        mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Up closes the screen, and the item is still passed on to the superclass.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called once from onCreate; wires the views, the Wi-Fi preference, the three buttons and the
     * broadcast receiver.
     */
    void init() {

        Toolbar toolbar = (Toolbar) findViewById(document.pdf.maker.R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mUserName = (TextView) findViewById(R.id.username);
        mDbManager = new NewDBManager(this);
        mRestore = (Button) findViewById(R.id.restore);
        mLogin = (Button) findViewById(R.id.authorize);

        mWifiSync = (CheckBox) findViewById(R.id.wifi_sync_attachments);
        // The listener is attached before setChecked below, so restoring the saved value also
        // fires it and commits the same value back.
        mWifiSync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPreferences sharedPreferences = getSharedPreferences(Utils.PREFS_FILE_NAME, MODE_PRIVATE);
                sharedPreferences.edit().putBoolean(Utils.ATTACHMENT_WIFI_ONLY, isChecked).commit();
            }
        });
        SharedPreferences sharedPreferences = getSharedPreferences(Utils.PREFS_FILE_NAME, MODE_PRIVATE);
        mWifiSync.setChecked(sharedPreferences.getBoolean(Utils.ATTACHMENT_WIFI_ONLY, false));


        mLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The login button is a toggle: with a stored token it logs out, otherwise it
                // starts sign-in.
                if (!TextUtils.isEmpty(getKey(ACCESS_TOKEN))) {
                    clearKeys();
                    // Dropping the client lets the next sign-in build a new one, since
                    // initDropBoxClient only builds when this is null.
                    mDbxClient = null;
                    mLastBackup = 0L;
                    mUserName.setText("");
                    mLogin.setText(R.string.login);
                    mRestore.setEnabled(false);
                } else {
                    // No network info is treated as offline, so sign-in is not attempted.
                    if (Utils.Companion.getNetworkInfo(DropboxBackupActivity.this) == null) {
                        showError(getString(R.string.offline_message), null);
                    } else {
                        reqAuthToDropbox();
                    }
                }
            }
        });

         findViewById(R.id.delete_online).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task is created per click because an AsyncTask instance can be executed
                // only once.
                new OnlineDeleter().execute();
            }
        });

        mRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.Companion.getNetworkInfo(DropboxBackupActivity.this) == null) {
                    showError(getString(R.string.offline_message), null);
                } else {
                    // The restore button is only enabled by onResume once a token exists, so the
                    // client is set by the time this runs.
                    prepareSync();
                }

            }
        });

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Maps each sync action either to a progress message or to a final outcome. Attachment
        // progress reads the "current" and "total" extras, which default to 0.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("db_downloading_data".equals(action)) {
                    setProgressMessage(getString(R.string.download_progress_dropbox));
                } else if ("db_downloading_attachments".equals(action)) {
                    // For example current 3 and total 10 are filled into the string's two
                    // placeholders.
                    String msg = String.format(getString(R.string.downloading_attachments), intent.getIntExtra("current", 0), intent.getIntExtra("total", 0));
                    setProgressMessage(msg);
                } else if (SYNC_FAILED.equals(action)) {
                    mSP.edit().putBoolean(SYNC_FAILED, true).commit();
                    // The dialog was shown with setCancelable(false), so these two broadcasts are
                    // what close it. A sync started elsewhere (SyncService) finds no dialog here.
                    if (mProgressDialog != null) mProgressDialog.dismiss();
                    showError(getString(R.string.problem_download), null);
                } else if ("db_uploading_data".equals(action)) {
                    setProgressMessage(getString(R.string.uploading_progress));
                } else if ("db_sync_success".equals(action)) {
                    mSP.edit().putBoolean(SYNC_FAILED, false).commit();
                    mSyncSuccess = true;
                    // The launching intent is reused as the result, so the caller gets its own
                    // extras back plus isRestore set to true.
                    Intent returnIntent = getIntent();
                    returnIntent.putExtra("isRestore", mSyncSuccess);
                    DropboxBackupActivity.this.setResult(RESULT_OK, returnIntent);
                    if (mProgressDialog != null) mProgressDialog.dismiss();
                    showError(getString(R.string.dropbox_sync_success), null);
                } else if ("db_uploading_attachments".equals(action)) {
                    String msg = String.format(getString(R.string.uploading_attachments), intent.getIntExtra("current", 0), intent.getIntExtra("total", 0));
                    setProgressMessage(msg);
                }
            }

        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("db_downloading_attachments");
        intentFilter.addAction("db_downloading_data");
        intentFilter.addAction(SYNC_FAILED);
        intentFilter.addAction("db_sync_success");
        intentFilter.addAction("db_uploading_attachments");
        intentFilter.addAction("db_uploading_data");
        mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);
    }

    /**
     * Messages are only applied while the dialog is showing; broadcasts arriving before it is
     * shown or after it is dismissed are dropped.
     */
    void setProgressMessage( String message) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.setMessage(message);
        }
    }


    private void initDropBoxClient( String accessToken) {
        // The client is built once per sign-in. Later calls keep the existing client and ignore
        // the token passed in, until log out clears it.
        if (mDbxClient == null) {
            DbxRequestConfig requestConfig = DbxRequestConfig
                    .newBuilder("examples-v2-demo")
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                    .build();

            mDbxClient = new DbxClientV2(requestConfig, accessToken);
        }
    }

    /**
     * Throws instead of returning null; OnlineDeleter catches this exception when no one has
     * signed in.
     */
    public DbxClientV2 getClient() {
        if (mDbxClient != null) {
            return mDbxClient;
        } else {
            throw new IllegalStateException("Client not initialized.");
        }
    }

    /**
     * Only asks about mobile data when the user enabled Wi-Fi-only attachments and the device is
     * not on Wi-Fi; otherwise it runs a complete sync at once.
     */
    void prepareSync() {

        SharedPreferences sharedPreferences = getSharedPreferences(Utils.PREFS_FILE_NAME, MODE_PRIVATE);
        boolean shouldSyncWifiOnly = sharedPreferences.getBoolean(Utils.ATTACHMENT_WIFI_ONLY, false);
        if (shouldSyncWifiOnly && !Utils.Companion.isConnectedWifi(DropboxBackupActivity.this)) {
            confirmSyncType();
        } else {
            mCompleteSyncSelected = true;
            startDownloader();
        }
    }

    void confirmSyncType() {
        // The first button starts a sync with mCompleteSyncSelected false, the second a complete
        // sync; both go through startDownloader.
        showError(getString(R.string.data_alert),
                getString(R.string.wifi_warning),
                getString(R.string.sync_data),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mCompleteSyncSelected = false;
                        startDownloader();
                    }
                }, getString(R.string.sync_everything), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mCompleteSyncSelected = true;
                        startDownloader();
                    }
                });
    }


    /**
     * The dialog is made non-cancelable, so only the success or failure broadcast handled in init
     * closes it.
     */
    void startDownloader() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(DropboxBackupActivity.this);
        }
        // Set on every run because OnlineDeleter reuses the same dialog.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        // Fresh task each time, given the current client, the chosen scope and this activity as
        // context before it executes.
        DropboxSyncTask dropboxSyncTask = new DropboxSyncTask();
        dropboxSyncTask.mDbxClient = mDbxClient;
        dropboxSyncTask.mCompleteSyncSelected = mCompleteSyncSelected;
        dropboxSyncTask.mContext = DropboxBackupActivity.this;
        dropboxSyncTask.execute();


    }

    /**
     * If either name or email is missing it shows whatever email is stored and fetches the
     * account; the fetch stores both and calls back here, which then takes the second branch.
     */
    private void loaduserName() {
        String userName = getSharedPreferences(Utils.PREFS_FILE_NAME, MODE_PRIVATE).getString(ACCOUNT_USER_NAME, null);
        String userEmail = getSharedPreferences(Utils.PREFS_FILE_NAME, MODE_PRIVATE).getString(ACCOUNT_USER_EMAIL, null);

        if (mUserName != null) {
            if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(userEmail)) {
                mUserName.setText(userEmail);
                mLogin.setText(R.string.logout);
                new GetCurrentAccountTask(mDbxClient).execute();
            } else {
                mUserName.setText(userName + "\n" + userEmail);
                mLogin.setText(R.string.logout);
            }
        }
    }

    private void reqAuthToDropbox() {
        // The sign-in flow leaves this activity; its token is picked up in onResume through
        // Auth.getOAuth2Token.
        Auth.startOAuth2Authentication(this, APP_KEY);
    }

    @Override
    protected void onResume() {
        // Non-empty right after returning from sign-in; it is then stored so later resumes take
        // the second branch and read it from preferences.
        String accessToken = Auth.getOAuth2Token();
        Utils.Companion.log("last backup : " + mLastBackup);
        if (!TextUtils.isEmpty(accessToken)) {
            storeKeys(ACCESS_TOKEN, accessToken);
            initDropBoxClient(accessToken);
            loaduserName();
            // A failed check returns 0, which leaves mLastBackup at 0, so the next resume tries
            // again.
            if (mLastBackup == 0) {
                new TimeCheckTask(getClient()).execute();
            } else {
                updateBackupTime(mLastBackup);
            }
            mRestore.setEnabled(true);
        } else {
            accessToken = getKey(ACCESS_TOKEN);
            if (!TextUtils.isEmpty(accessToken)) {
                initDropBoxClient(accessToken);
                loaduserName();
                if (mLastBackup == 0) {
                    new TimeCheckTask(getClient()).execute();
                } else {
                    updateBackupTime(mLastBackup);
                }
                mRestore.setEnabled(true);
            } else {
                // No token from sign-in or storage, so restoring stays unavailable.
                mRestore.setEnabled(false);
            }
        }
        super.onResume();
    }

    /**
     * Returns the key and secret as a two-element array only when both are stored, otherwise null.
     */
    public static String[] getKeys( Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Utils.PREFS_FILE_NAME, MODE_PRIVATE);
        String key = prefs.getString(ACCESS_KEY_NAME, null);
        String secret = prefs.getString(ACCESS_SECRET_NAME, null);
        if (key != null && secret != null) {
            String[] ret = new String[2];
            ret[0] = key;
            ret[1] = secret;
            return ret;
        } else {
            return null;
        }
    }

    /**
     * Writes through mSP and commits synchronously, so a following getKey sees the value.
     */
    private void storeKeys( String key, String value) {
        SharedPreferences.Editor editor = mSP.edit();
        editor.putString(key, value);
        editor.commit();
    }

    private void clearKeys() {
        SharedPreferences.Editor editor = getSharedPreferences(Utils.PREFS_FILE_NAME, MODE_PRIVATE).edit();
        editor.remove(ACCESS_TOKEN);
        editor.remove(ACCOUNT_USER_NAME);
        editor.remove(ACCOUNT_USER_EMAIL);
        editor.remove(LAST_BACKUP);
        editor.remove(SYNC_FAILED);
        editor.commit();
    }

    /**
     * Returns an empty string rather than null for absent keys, so TextUtils.isEmpty covers both
     * cases.
     */
    private String getKey( String key) {
        return mSP.getString(key, "");
    }

    /**
     * Shows the shared dialog, deletes every root entry on a worker thread, then dismisses the
     * dialog and reports a failure.
     */
    class OnlineDeleter extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {

            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(DropboxBackupActivity.this);
            }
            mProgressDialog.setMessage("Deleting online backup");

            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Utils.Companion.log("searching for backup...");
            try {
                // An empty path is the root of the Dropbox folder the app can access. Every entry
                // listed there, on every page, is deleted one by one, and any DbxException, or no
                // client before sign-in, ends the loop and returns false.
                ListFolderResult result = getClient().files().listFolder("");
                List<Metadata> entries = new ArrayList<>(result.getEntries());
                while (result.getHasMore()) {
                    result = mDbxClient.files().listFolderContinue(result.getCursor());
                    entries.addAll(result.getEntries());
                }
                Utils.Companion.log("file count : " + entries.size());
                for (Metadata entry : entries) {
                    mDbxClient.files().delete(entry.getPathLower());
                }
                return true;
            } catch (DbxException | IllegalStateException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Never null here, since onPreExecute created it if needed.
            mProgressDialog.dismiss();
            if (!aBoolean) showError(getString(R.string.problem_delete_online), null);
            super.onPostExecute(aBoolean);
        }
    }

    /**
     * Fetches the signed-in account on a worker thread and stores its name and email on the UI
     * thread. A DbxException yields null, and then nothing is stored or shown.
     */
    class GetCurrentAccountTask extends AsyncTask<Void, Void, FullAccount> {

        private final DbxClientV2 mDbxClient;
        private Exception mException;

        GetCurrentAccountTask( DbxClientV2 dbxClient) {
            mDbxClient = dbxClient;
        }

        @Override
        protected void onPostExecute( FullAccount fullAccount) {
            super.onPostExecute(fullAccount);
            if (fullAccount != null) {
                String userName = fullAccount.getName().getDisplayName();
                // Both values are stored before loaduserName, so when both are non-empty it shows
                // them without starting another fetch.
                storeKeys(ACCOUNT_USER_NAME, userName);
                storeKeys(ACCOUNT_USER_EMAIL, fullAccount.getEmail());
                loaduserName();
            }
        }

        @Override
        protected FullAccount doInBackground( Void... params) {
            try {
                return mDbxClient.users().getCurrentAccount();
            } catch (DbxException e) {
                mException = e;
            }

            return null;
        }
    }

    /**
     * Reads the backup time from a time.json file in the Dropbox root and shows it once loaded.
     */
    public class TimeCheckTask extends AsyncTask<Void, String, Long> {

        private final DbxClientV2 mDbxClient;

        public TimeCheckTask( DbxClientV2 dbxClient) {
            mDbxClient = dbxClient;
        }

        @Override
        protected Long doInBackground( Void... voids) {
            long timeTaken = System.currentTimeMillis();
            Utils.Companion.log("abt to download time");
            Metadata timeEntry = null;
            // Stays 0 on any exception, on invalid JSON, or when the file has no "time" field; it
            // becomes -1 only when no time.json exists.
            long epoch = 0;
            try {
                ListFolderResult result = mDbxClient.files().listFolder("");
                List<Metadata> entries = new ArrayList<>(result.getEntries());
                while (result.getHasMore()) {
                    result = mDbxClient.files().listFolderContinue(result.getCursor());
                    entries.addAll(result.getEntries());
                }
                for (Metadata entry : entries) {
                    Utils.Companion.log("file name : " + entry.getName());
                    // Exact, case-sensitive name match; if several entries match, the last one
                    // listed wins.
                    if ("time.json".equals(entry.getName())) {

                        timeEntry = entry;

                    }
                }
                // The download overwrites any earlier copy in the app's private files directory.
                File timeFile = new File(getFilesDir(),
                        "time.json");
                if (timeEntry != null) {

                    try (FileOutputStream outputStream = new FileOutputStream(timeFile)) {
                        mDbxClient.files().download(timeEntry.getPathLower()).download(outputStream);
                    }

                    // This stream is closed when convertStreamToString closes its reader.
                    FileInputStream fis = new FileInputStream(timeFile);
                    String response = convertStreamToString(fis);
                    try {
                        // For example, a file holding {"time": 90000} yields epoch 90000, which is
                        // 90 seconds past the epoch.
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.has("time")) {

                            epoch = jsonObject.getLong("time");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // no backup time file online
                    epoch = -1;
                }

            } catch (DbxException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            timeTaken = System.currentTimeMillis() - timeTaken;
            Utils.Companion.log("time taken to check time : " + timeTaken + "ms");
            return epoch;
        }

        @Override
        protected void onPostExecute( Long aLong) {
            // The cached value lets later resumes skip the network check unless it is 0.
            mLastBackup = aLong;
            updateBackupTime(aLong);
            super.onPostExecute(aLong);
        }

        /**
         * Appends a newline after every line, including the last; JSONObject ignores that trailing
         * whitespace.
         */
        public String convertStreamToString( InputStream is)
                throws Exception {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
            return sb.toString();
        }
    }

    /**
     * Appends a last-backup line to the current text rather than replacing it. Both 0 and -1 show
     * "NA"; any other value is formatted as local time.
     */
    void updateBackupTime( long time) {
        if (mUserName != null) {
            if (time != 0L) {
                if (time == -1L) {

                    mUserName.setText(mUserName.getText() + "\n" + String.format(getString(R.string.last_backup), "NA"));
                } else {
                    Date date = new Date(time);

                    // Uses the default locale and time zone, so the hour and month name follow the
                    // device settings.
                    SimpleDateFormat format = new SimpleDateFormat("h:mm a, MMM d yyyy");
                    mUserName.setText(mUserName.getText() + "\n" + String.format(getString(R.string.last_backup), format.format(date)));
                }
            } else {
                mUserName.setText(mUserName.getText() + "\n" + String.format(getString(R.string.last_backup), "NA"));
            }
        }
    }
}
