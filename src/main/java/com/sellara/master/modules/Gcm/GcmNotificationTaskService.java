/*
 * Runs on a background thread for each scheduled GCM task and turns the task's extras into a user
 * notification. onRunTask returns early for the RST_FULL command. Otherwise it logs every extra
 * and passes the bundle to sendNotification, which skips bundles that have no content text. The
 * notification opens MainActivity with all extras plus a generated notificationId and a
 * GcmNotification flag, so the activity can tell where it came from. On Android O and later, the
 * push channel is created first, with its id and name taken from string resources.
 */
package com.sellara.master.modules.Gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.sellara.master.MainActivity;
import com.sellara.master.R;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.gcm.TaskParams;

import java.util.Random;

public class GcmNotificationTaskService extends GcmTaskService {

    public GcmNotificationTaskService() {}

    //이 함수의 본문은 백그라운드 스레드에서 실행됩니다.
    @Override
    public int onRunTask(TaskParams taskParams) {
        Bundle data = taskParams.getExtras();

        // A missing CMD falls back to the empty string, so the equals check never sees null.
        String command = data.getString("CMD", "");
        if(command.equals("RST_FULL")) {
            // Zero is the success result, so the task is reported done without showing anything.
            return 0;
        }

        GoogleCloudMessaging.getInstance(this);
        for (String key : data.keySet()) {
            Log.d("GcmIntentService", "onHandleIntent: " + key +  " = " + data.get(key) + ".");
        }

        this.sendNotification(data);

        return 0;
    }

    // GCM 메시지로 알림을 표시합니다
    private void sendNotification(Bundle data) {
        String message = data.getString("content", "");
        if (message.equals("")){
            return;
        }
        // The random id also serves as the PendingIntent request code, so each notification gets
        // its own PendingIntent and FLAG_UPDATE_CURRENT does not overwrite the extras of another.
        int notificationId = new Random().nextInt();
        data.putInt("notificationId", notificationId);
        data.putBoolean("GcmNotification", true);

        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second channel, so this
            // can run for every message.
            mNotificationManager.createNotificationChannel(notificationChannel());


        }

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtras(data);

        PendingIntent intent = PendingIntent.getActivity(this, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notificationChannelId())
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(data.getString("title",getString(R.string.app_name)))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message);

        // From Lollipop on, the status icon replaces the launcher icon set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder.setSmallIcon(R.drawable.ic_status);

        builder.setContentIntent(intent);

        Notification result = builder.build();

        // The flags are OR-ed onto the built notification, so vibration and sound are added to
        // whatever defaults the builder produced.
        result.defaults |= Notification.DEFAULT_VIBRATE; //진동활성화
        result.defaults |= Notification.DEFAULT_SOUND; //알림소리 활성화

        mNotificationManager.notify(notificationId, result);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private NotificationChannel notificationChannel() {
        return new NotificationChannel(notificationChannelId(), notificationChannelName(), NotificationManager.IMPORTANCE_DEFAULT);
    }

    private String notificationChannelId() {
        return getString(R.string.notification_channel_id_push);
    }

    private String notificationChannelName() {
        return getString(R.string.notification_channel_name_push);
    }
}
