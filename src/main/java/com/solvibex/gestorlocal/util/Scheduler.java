/*
 * Manages the WorkManager job that runs ExpirationWorker every 24 hours, with the first run set
 * for the hour stored in AppPrefs.alertHour. scheduleAll cancels an old backup job, clears its
 * preferences and enqueues with KEEP. The public scheduleNotifications uses CANCEL_AND_REENQUEUE
 * so that a changed hour takes effect. Both paths cancel the job instead when notifications are
 * turned off in AppPrefs.
 */
package com.solvibex.gestorlocal.util;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.solvibex.gestorlocal.worker.ExpirationWorker;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.concurrent.TimeUnit;

public final class Scheduler {
    /**
     * Both scheduling paths use this unique name, so at most one expiration job is enqueued at a
     * time.
     */
    private static final String EXPIRATION_WORK = "daily_expiration_check";
    private static final String LEGACY_BACKUP_WORK = "daily_database_backup";

    private Scheduler() {
    }

    public static void scheduleAll(Context context) {
        // Remove o agendamento e as preferências do backup automático antigo.
        WorkManager.getInstance(context).cancelUniqueWork(LEGACY_BACKUP_WORK);
        // apply writes the removals in the background and does not block the caller.
        AppPrefs.get(context).edit()
                .remove("auto_backup")
                .remove("auto_backup_document_uri")
                .remove("auto_backup_hour")
                .remove("auto_backup_minute")
                .remove("last_backup_at")
                .remove("last_backup_error")
                .apply();

        // KEEP leaves an already-enqueued job as it is, so repeated calls do not move the next
        // run.
        scheduleNotifications(context, false);
    }

    /**
     * Meant for settings changes: the existing job is replaced so that the new hour determines the
     * next first run.
     */
    public static void scheduleNotifications(Context context) {
        scheduleNotifications(context, true);
    }

    private static void scheduleNotifications(Context context, boolean replaceSchedule) {
        WorkManager workManager = WorkManager.getInstance(context);
        if (!AppPrefs.notifications(context)) {
            workManager.cancelUniqueWork(EXPIRATION_WORK);
            return;
        }

        // The minute is always 0, so runs target the top of the chosen hour.
        long delay = delayToTime(AppPrefs.alertHour(context), 0);
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                ExpirationWorker.class,
                24L,
                TimeUnit.HOURS
        )
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .build();

        ExistingPeriodicWorkPolicy policy = replaceSchedule
                ? ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE
                : ExistingPeriodicWorkPolicy.KEEP;

        workManager.enqueueUniquePeriodicWork(EXPIRATION_WORK, policy, request);
    }

    public static void backupSoon(Context context) {
        // Não faz nada.
    }

    private static long delayToTime(int hour, int minute) {
        // Out-of-range values are clamped, for example hour 25 becomes 23 and -1 becomes 0, so
        // atTime cannot throw.
        int safeHour = Math.max(0, Math.min(23, hour));
        int safeMinute = Math.max(0, Math.min(59, minute));
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime target = now.toLocalDate().atTime(safeHour, safeMinute);
        // A target at or before now moves to tomorrow: at 14:30 with hour 9, the target is 09:00
        // the next day and the delay is 18.5 hours, so the delay is always positive.
        if (!target.isAfter(now)) {
            target = target.plusDays(1);
        }
        return Duration.between(now, target).toMillis();
    }
}
