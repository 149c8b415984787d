/*
 * Receives Firebase Cloud Messaging callbacks. A refreshed device token is stored on the App
 * singleton and then sent to the server through its web service, so setDeviceToken must come
 * before sendDeviceToken. Incoming messages are acted on only when they carry a notification part,
 * and data-only messages are ignored. Each handled message first triggers a refresh chosen by its
 * "Feature" data value and the user's role, then usually shows a notification on the "zaldatro"
 * channel that opens MainActivity.
 */
package org.zaldatro.trackccforandroid;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.zaldatro.trackccforandroid.activities.MainActivity;
import org.zaldatro.trackccforandroid.activities.MessageActivity;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.web.WebService;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        App app = App.getInstance();
        app.setDeviceToken(token);
        app.getWebService().sendDeviceToken();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // featureName is null when the key is absent, which sends the message to the role-based
        // branch below.
        String featureName = remoteMessage.getData().get("Feature");

        App app = App.getInstance();

        if (remoteMessage.getNotification() != null) {
            boolean showNotification = true;

            if (featureName != null && featureName.equals("13")) { // Messages
                if (app.getCurrentActivity() instanceof MessageActivity) {
                    MessageActivity activity = (MessageActivity) app.getCurrentActivity();
                    String teacherId = remoteMessage.getData().get("SourceInfoId");
                    // SourceInfoId must be a decimal integer string, or Integer.parseInt throws;
                    // when it is absent or another activity is in front, showNotification stays
                    // true.
                    if (teacherId != null) {
                        // Let the open message view decide whether this sender needs a notification
                        showNotification = activity.shouldShowNotification(Integer.parseInt(teacherId));
                    }
                }
                // Messages are fetched again whether or not the notification is suppressed.
                app.getWebService().getMessages();
            }
            else {
                if (app.getCurrentRole() == User.Role.Teacher) {
                    // Teachers get a broadcast whose action is the WebService class name, with
                    // extra eventtype "notification", for receivers registered on that action;
                    // other roles fetch user data updates instead.
                    Intent intent = new Intent(WebService.class.getName());
                    intent.putExtra("eventtype", "notification");
                    app.sendBroadcast(intent);
                }
                else {
                    app.getWebService().getUserDataUpdates();
                }
            }

            if (showNotification)
                _showNotification(remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    /**
     * The text passed in as title is shown as the content text, under the fixed "ZaldaTro" title.
     */
    private void _showNotification(String title) {
        Intent mainActivity = new Intent(this, MainActivity.class);
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE exists from API 23 (M), so older devices pass flags 0;
        // FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing MainActivity in the task
        // instead of stacking a new one.
        PendingIntent mainActivityIntent = PendingIntent.getActivity(this, 0, mainActivity, Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? 0 : PendingIntent.FLAG_IMMUTABLE);

        Uri puhelinSoundiUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "zaldatro")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(R.drawable.header_cc_white)
                .setColor(getResources().getColor(R.color.colorPrimary))
                .setContentTitle("ZaldaTro")
                .setContentText(title)
                .setAutoCancel(true)
                .setSound(puhelinSoundiUri)
                .setContentIntent(mainActivityIntent)
                ;

        NotificationManager manageri = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from API 26; creating one with an id that already exists makes no second
        // channel, so doing it for each notification is allowed. Below 26, the PRIORITY_MAX set
        // above sets the urgency instead of the channel importance.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel notificationChannel = new NotificationChannel("zaldatro", getString(R.string.remote_notifications), NotificationManager.IMPORTANCE_HIGH);
            manageri.createNotificationChannel(notificationChannel);
            builder.setChannelId("zaldatro");
        }

        // A fixed id of 0 means each new notification replaces the previous one instead of adding
        // another.
        int ilmoituksenTunniste = 0;
        manageri.notify(ilmoituksenTunniste, builder.build());

        Log.d("SendNotification", String.valueOf(title));
    }

}
