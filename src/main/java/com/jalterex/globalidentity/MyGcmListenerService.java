package com.jalterex.globalidentity;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.jalterex.globalidentity.util.Model;
import com.jalterex.globalidentity.util.MyConstants;
import com.google.android.gms.gcm.GcmListenerService;

import java.util.Calendar;

/**
 * This service is used to receive and manage all notifications.
 * Holds logic to show or discard the notification once received via GCM.
 *
 */
public class MyGcmListenerService extends GcmListenerService {
	
    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Payload of the message.
     */
	@Override
    public void onMessageReceived(String from, Bundle data) {

        JalteRexApplication app = JalteRexApplication.getInstance();
        String message = data.getString("Message");
        String fromUser = data.getString("FromUser");
        int notificationType = Integer.valueOf(data.getString("Type"));
        String title = data.getString("Title");
        long msgId = Long.valueOf(data.getString("MsgId"));

        // Check if we need to process this message at all
        //
        if (notificationType == MyConstants.ChatNotificationType && !TextUtils.isEmpty(fromUser) && msgId > 0
                && checkIfMessageIsRead(msgId)) {
            return;
        }

        // If the application is in foreground, let's see what we need to do with the notification.
        //
        if (app.lifecycleHandler.isApplicationInForeground() || app.lifecycleHandler.isApplicationVisible()) {

            if (notificationType == MyConstants.AdminNotificationType) {

                if (app.getNotificationsFragment() != null) {
                    app.getNotificationsFragment().LoadUserNotifications(false);
                    app.playBeep();
                } else {
                    // Show the notification in status bar as Fragment is not visible
                    sendNotification(message, title, fromUser, notificationType);
                }
            } else if (notificationType == MyConstants.ChatNotificationType) {

                if (app.isMessagesActivityVisible) {
                    // User is currently in chat screen.
                    if (app.chatUserId != Integer.valueOf(fromUser).intValue()) {
                        if (app.getMessagesListFragment() != null) {
                            app.getMessagesListFragment().LoadUserMessages(false);
                        }
                        app.playBeep();
                    }
                } else {
                    if (app.getMessagesListFragment() != null) {
                        app.getMessagesListFragment().LoadUserMessages(false);
                        app.playBeep();
                    } else {
                        // Show the notification in status bar as Fragment is not visible
                        sendNotification(message, title, fromUser, notificationType);
                    }
                }

            } else if (notificationType == MyConstants.AddToFavoriteNotificationType) {
                sendNotification(message, title, fromUser, notificationType);
            } else if (notificationType == MyConstants.ApproveFavoriteNotificationType) {
                sendNotification(message, title, fromUser, notificationType);
            }

        } else {
            // Show the notification in status bar
            sendNotification(message, title, fromUser, notificationType);
        }

    }

    /**
     * Synchronous. Checks if recieved message is already read.
     *
     * @param messageId which needs to be checked.
     * @return True if the message is read otherwise false.
     */
    private boolean checkIfMessageIsRead(long messageId) {
        String authToken = JalteRexApplication.getInstance().getDbHelper()
                .getSettingValueForkey(Model.SettingKeys.authToken.toString());
        Model.IsMessageReadResponse resp = JalteRexApplication.getInstance().getClient().IsMessageReadSync(authToken,
                String.valueOf(messageId));

        if (!resp.ErrorOccurred) {
            return resp.IsMessageRead;
        }
        return false;
    }

    /**
     * Shows the message as a notification in the status bar.
     *
     * @param message message needs to be push
     * @param title title of the notification if needed.
     * @param fromUser FromId of the notification.
     * @param notificationType type of the notification.
     */
    private void sendNotification(String message, String title, String fromUser, int notificationType) {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("IsFromNotification", true);
        intent.putExtra("Type", notificationType);
        intent.putExtra("FromUserId", fromUser);
        // Each notification has its own request code, so it keeps its own extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) Calendar.getInstance().getTimeInMillis() /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify((int) Calendar.getInstance().getTimeInMillis() /* ID of notification */, notificationBuilder.build());
    }
}
