/*
 * Runs as a WorkManager job that shows one notification: it makes sure the notification channel
 * exists, builds an auto-cancelling notification from the job's "title" and "text" input data,
 * posts it and reports success.
 */
package com.pelnenor.ncheckcloud.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.ui.MainActivity;

/**
 * Posts the check-out reminder scheduled through WorkManager. The input data carries "title" and
 * "text".
 */
public class NotificationHandler extends Worker {

    /**
     * Fixed id, so posting again replaces a reminder that is still shown instead of adding a
     * second one.
     */
    private static final int NOTIFICATION_ID = 1;

    public NotificationHandler(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8 (API 26), and there a notification is not shown
        // unless its channel has been created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(MainActivity.NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.checkout_notification_title), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MainActivity.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_checkout)
                .setContentTitle(getInputData().getString("title"))
                .setContentText(getInputData().getString("text"))
                .setAutoCancel(true);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
        LoggerUtil.log("NotificationHandler", "Checkout reminder posted");
        return Result.success();
    }
}
