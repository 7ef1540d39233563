/*
 * A foreground Android service that runs one Dropbox sync and reports how it ended. onCreate loads
 * shared preferences, registers a local-broadcast receiver for Dropbox sync actions, goes
 * foreground with a notification, then starts the Dropbox task. When the task broadcasts success
 * or failure, the receiver stores the status in a field and in preferences, sends a SYNC_FINISHED
 * broadcast carrying both status codes, and stops the service. With no stored access token, that
 * broadcast is sent at once instead. onDestroy unregisters the receiver.
 */
package scanner.camera.document.sync;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

import scanner.camera.document.R;
import scanner.camera.document.Utils;

public class SyncService extends Service {
    public final static String SYNC_FINISHED = "sync_finished";
    BroadcastReceiver mBroadcastReceiver;
    LocalBroadcastManager mLocalBroadcastManager;
    SharedPreferences mSP;
    /**
     * Both status fields are sent as the "gdrive" and "dropbox" extras of the finished broadcast.
     */
    int mGdriveStatus = 0; //-1= on error, 0= on start , 1= upload completed
    int mDropboxStatus = 0;

    @Override
    public void onCreate() {
        // Must be set before the receiver exists, because the receiver writes the failure flag
        // through it.
        mSP = getSharedPreferences(Utils.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Utils.Companion.log("Action : " + action);
                if ("db_sync_failed".equals(action)) {
                    mDropboxStatus = -1;
                    // commit writes synchronously, so the flag is already stored when listeners
                    // get the finished broadcast.
                    mSP.edit().putBoolean("db_sync_failed", true).commit();
                    mLocalBroadcastManager.sendBroadcast(getFinalIntent());
                    stopSelf();
                } else if ("db_sync_success".equals(action)) {
                    mDropboxStatus = 1;
                    mSP.edit().putBoolean("db_sync_failed", false).commit();
                    mLocalBroadcastManager.sendBroadcast(getFinalIntent());
                    stopSelf();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        // Only the failed and success actions change state or stop the service; the other
        // registered actions are just logged.
        intentFilter.addAction("db_downloading_attachments");
        intentFilter.addAction("db_downloading_data");
        intentFilter.addAction("db_sync_failed");
        intentFilter.addAction("db_sync_success");
        intentFilter.addAction("db_uploading_attachments");
        intentFilter.addAction("db_uploading_data");
        // Registered before the task starts, so the task's outcome broadcast has a receiver
        // waiting for it.
        mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);
        // Runs before the uploader starts, because that method may call stopSelf right away when
        // there is no token.
        startForeground(1, getNotification());
        startDropboxUploader();

        super.onCreate();
    }

    /**
     * Example: after a failed Dropbox sync the extras are gdrive=0 and dropbox=-1.
     */
    Intent getFinalIntent() {
        Intent intent = new Intent(SYNC_FINISHED);
        intent.putExtra("gdrive", mGdriveStatus);
        intent.putExtra("dropbox", mDropboxStatus);
        return intent;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.Companion.log("Backup service end...");
        // Pairs with the registration in onCreate.
        mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        // The STOP_FOREGROUND_REMOVE form of stopForeground needs API level N (24) or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so this service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    void startGDriveUploader() {

    }

    boolean startDropboxUploader() {
        boolean isUploading = false;
        // Defaulting to an empty string makes a missing token and an empty token take the same
        // path.
        String accesToken = getSharedPreferences(Utils.PREFS_FILE_NAME, Context.MODE_PRIVATE).getString("ACCESS_TOKEN", "");
        if (!TextUtils.isEmpty(accesToken)) {
            DbxRequestConfig config = DbxRequestConfig.newBuilder("examples-v2-demo")
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                    .build();
            // The task's fields are set before execute. The receiver expects the result as a
            // db_sync_success or db_sync_failed broadcast.
            DropboxSyncTask task = new DropboxSyncTask();
            task.mDbxClient = new DbxClientV2(config, accesToken);
            task.mCompleteSyncSelected = true;
            task.mContext = SyncService.this;
            task.execute();
            isUploading = true;
        }
        // With no token, listeners still get SYNC_FINISHED, with dropbox=0, and the service stops.
        if (!isUploading) {
            mLocalBroadcastManager.sendBroadcast(getFinalIntent());
            stopSelf();
        }
        Utils.Companion.log("Starting Dropbox uploader : " + isUploading);
        return isUploading;
    }

    Notification getNotification() {
        // The channel id "files_sync" is given both to the builder and through setChannelId.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "files_sync")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.data_sync))
                        .setSmallIcon(R.drawable.ic_backup_grey600_18dp)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_new))
                        .setAutoCancel(true)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setOngoing(true)
                        .setChannelId("files_sync")
                        .setColor(0xE15B55);
        return builder.build();
    }
}
