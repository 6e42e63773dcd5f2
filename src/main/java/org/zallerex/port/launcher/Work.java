package org.zallerex.port.launcher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.util.Log;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.zallerex.port.PortText;

/**
 * Runs one job at a time on a worker thread. While it runs, an ongoing notification shows its
 * title, current file and progress, with a Cancel action that sets the job's cancelled flag.
 */
final class Work {
    private static final String CHANNEL = "work";
    private static final String CANCEL = "org.zallerex.port.launcher.CANCEL_WORK";
    private static final int NOTIFICATION = 1;
    private static Job running;

    private Work() {}

    abstract static class Job {
        final String title;
        volatile boolean cancelled;
        volatile boolean finished;
        volatile String file = "";
        volatile long done;
        volatile long total;

        /** root is the folder the job writes in; it is not kept as a field, so a subclass's own root stays visible. */
        Job(String title, File root) {
            this.title = title;
        }

        abstract void work() throws Exception;
    }

    static synchronized boolean busy() {
        return running != null && !running.finished;
    }

    /** False while another job runs. */
    static synchronized boolean start(Context context, Job job) {
        if (busy()) return false;
        running = job;
        Context app = context.getApplicationContext();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(
            new NotificationChannel(CHANNEL, job.title, NotificationManager.IMPORTANCE_LOW));
        BroadcastReceiver cancel = new BroadcastReceiver() {
            @Override public void onReceive(Context receiver, Intent intent) {
                job.cancelled = true;
            }
        };
        app.registerReceiver(cancel, new IntentFilter(CANCEL), Context.RECEIVER_NOT_EXPORTED);
        PendingIntent action = PendingIntent.getBroadcast(app, 0,
            new Intent(CANCEL).setPackage(app.getPackageName()),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String language = GameOptions.language(app);
        WorkProgress progress = new WorkProgress();
        Timer timer = new Timer("work-notification", true);
        timer.schedule(new TimerTask() {
            @Override public void run() {
                String text = progress.describe(Launch.language(app), false, job.done, job.total, 0, 0);
                Notification notification = new Notification.Builder(app, CHANNEL)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(job.title)
                    .setContentText(job.file)
                    .setStyle(new Notification.BigTextStyle().bigText(job.file + "\n" + text))
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(app, android.R.drawable.ic_menu_close_clear_cancel),
                        PortText.get(language, "Cancel", "Отмена"), action).build())
                    .build();
                // Under the job's lock, so no update lands after the job's end removed it.
                synchronized (job) {
                    if (!job.finished) manager.notify(NOTIFICATION, notification);
                }
            }
        }, 0, 1000);
        new Thread(() -> {
            try {
                job.work();
            } catch (Exception error) {
                warn(job.title + " failed", error);
            } finally {
                timer.cancel();
                app.unregisterReceiver(cancel);
                synchronized (job) {
                    job.finished = true;
                    manager.cancel(NOTIFICATION);
                }
            }
        }, "work").start();
        return true;
    }

    static void warn(String message, Throwable error) {
        Log.w("Zallerex", message, error);
    }
}
