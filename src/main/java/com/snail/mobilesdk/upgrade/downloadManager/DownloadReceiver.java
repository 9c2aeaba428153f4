/*
 * Handles broadcasts sent from download notifications. OPEN, CLICK and HIDE read the download row
 * with the intent's id from DownloadDatabase, then open the file and hide the notification, show a
 * toast, or just hide it. RETRY forwards all of the intent's extras to DownloadService. Hiding
 * cancels the notification and, for a completed download with visibility 1, writes visibility 2 so
 * DownloadNotification stops posting it again.
 */
package com.snail.mobilesdk.upgrade.downloadManager;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import com.snail.mobilesdk.core.MobileSDK;
import com.snail.mobilesdk.core.log.LogUtil;

import java.io.File;

public class DownloadReceiver extends BroadcastReceiver {
    private static final String TAG = "DownloadReceiver";
    /**
     * Reassigned on every onReceive before any handler uses it.
     */
    SystemFacade mSystemFacade = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        mSystemFacade = RealSystemFacade.getInstance();
        String action = intent.getAction();
        // Any other action is ignored.
        if (action.equals("com.snail.mobilesdk.DOWNLOAD_OPEN")
                || action.equals("com.snail.mobilesdk.DOWNLOAD_CLICK")
                || action.equals("com.snail.mobilesdk.DOWNLOAD_HIDE")) {
            handleNotificationBroadcast(context, intent);
        } else if (action.equals("com.snail.mobilesdk.DOWNLOAD_RETRY")) {
            startService(context, intent);
        }
    }

    private void handleNotificationBroadcast(Context context, Intent intent) {
        // An intent without an id reads as 0.
        long id = intent.getLongExtra("id", 0);
        String action = intent.getAction();
        if (action.equals("com.snail.mobilesdk.DOWNLOAD_OPEN")) {
            LogUtil.v(TAG, "Receiver open for " + id);
        } else if (action.equals("com.snail.mobilesdk.DOWNLOAD_CLICK")) {
            LogUtil.v(TAG, "Receiver click for " + id);
        } else /* hide */ {
            LogUtil.v(TAG, "Receiver hide for " + id);
        }

        // The lookup uses the broadcast id, so only the tapped download is read.
        Cursor cursor = DownloadDatabase.getInstance().query(id,null,null,null,null);
        // A null cursor or an empty result ends the handling with no effect. The finally block
        // closes the cursor in every other case.
        if (cursor == null) {
            return;
        }

        try {
            if (!cursor.moveToFirst()) {
                return;
            }

            if (action.equals("com.snail.mobilesdk.DOWNLOAD_OPEN")) {
                // Opening runs before hiding, and both read the same cursor row.
                openDownload(context, cursor);
                hideNotification(id, cursor);
            } else if (action.equals("com.snail.mobilesdk.DOWNLOAD_CLICK")) {
                sendNotificationClickedIntent(intent, cursor);
            } else /* hide */ {
                hideNotification(id, cursor);
            }
        } finally {
            cursor.close();
        }
    }

    private void hideNotification(long id, Cursor cursor) {
        mSystemFacade.cancelNotification(id);

        // getColumnIndexOrThrow throws IllegalArgumentException if the row has no status or
        // visibility column.
        int statusColumn = cursor.getColumnIndexOrThrow("status");
        int status = cursor.getInt(statusColumn);
        int visibilityColumn = cursor.getColumnIndexOrThrow("visibility");
        int visibility = cursor.getInt(visibilityColumn);
        // Rows that fail these checks are left unchanged, and only their notification is
        // cancelled.
        if (Downloads.isStatusCompleted(status) && visibility == 1) {
            ContentValues values = new ContentValues();
            values.put("visibility", 2);
            DownloadDatabase.getInstance().update(id,values,null,null);
        }
    }

    private void openDownload(Context context, Cursor cursor) {
        // The _data column may hold either a URI string or a plain file path.
        String filename = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
        String mimetype = cursor.getString(cursor.getColumnIndexOrThrow("mimetype"));
        Uri path = Uri.parse(filename);
        // If there is no scheme, then it must be a file
        if (path.getScheme() == null) {
            path = Uri.fromFile(new File(filename));
        }

        Intent activityIntent = new Intent(Intent.ACTION_VIEW);
        activityIntent.setDataAndType(path, mimetype);
        // A receiver's context is not an activity, so starting one from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(activityIntent);
        } catch (ActivityNotFoundException ex) {
            // When no app handles the MIME type, the failure is only logged.
            LogUtil.d(TAG, "no activity for " + mimetype, ex);
        }
    }

    private void sendNotificationClickedIntent(Intent intent, Cursor cursor) {
        Toast.makeText(MobileSDK.getContext(),"notification is clicked!",Toast.LENGTH_SHORT).show();
    }

    private void startService(Context context, Intent intent){
        // All extras of the retry broadcast, such as uri and version, are copied onto the service
        // intent.
        context.startService(new Intent(context,DownloadService.class).putExtras(intent));
    }
}
