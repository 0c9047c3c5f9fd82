/*
 * Tests the daily expiration job. Before each test, four clients are saved with due dates relative
 * to today. One test runs the scheduled periodic work through the WorkManager test driver and
 * reads the posted alert. Another checks that scheduling again keeps the existing schedule, and
 * the last runs the worker directly with notifications turned off.
 */
package com.solvibex.gestorlocal.worker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.solvibex.gestorlocal.AppTestRunner;
import com.solvibex.gestorlocal.data.DatabaseManager;
import com.solvibex.gestorlocal.model.Client;
import com.solvibex.gestorlocal.ui.ClientsActivity;
import com.solvibex.gestorlocal.util.AppPrefs;
import com.solvibex.gestorlocal.util.Scheduler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.concurrent.Executors;

@RunWith(AppTestRunner.class)
public class ExpirationWorkerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Before public void clients() {
        add("Ana Vencida", -2);
        add("Bruno Hoje", 0);
        add("Carla Depois", 2);
        // Offsets -2, 0, 2 and 20 give one overdue, one today and one upcoming client. The alert
        // counts 3, so 20 days ahead falls outside the upcoming range.
        add("Davi Longe", 20);
    }

    private void add(String name, int days) {
        Client c = new Client();
        c.name = name;
        c.dueDate = LocalDate.now().plusDays(days).toString();
        DatabaseManager.getInstance(app).saveClient(c);
    }

    @Test public void scheduledDailyCheckPostsTheAlertThatOpensAttentionClients() throws Exception {
        // The synchronous executor runs work on the calling thread, so the notification exists as
        // soon as the driver calls return.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        Scheduler.scheduleAll(app);
        WorkInfo work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("daily_expiration_check").get().get(0);
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        // Periodic work waits for both its initial delay and its period; marking both as met lets
        // the test driver run it now.
        driver.setInitialDelayMet(work.getId());
        driver.setPeriodDelayMet(work.getId());

        Notification alert = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("3 clientes precisam de atenção", shadowOf(alert).getContentTitle().toString());
        assertEquals("1 vencidos, 1 hoje, 1 próximos", shadowOf(alert).getContentText().toString());
        // The big text lists clients by name, followed by an em dash and further detail.
        assertTrue(shadowOf(alert).getBigText().toString().contains("Ana Vencida — "));
        Intent open = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals(ClientsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("attention", open.getStringExtra(ClientsActivity.EXTRA_FILTER));
    }

    @Test public void anotherStartKeepsTheFirstAlertTime() throws Exception {
        WorkManager work = WorkManager.getInstance(app);
        // The unique work must already be enqueued before this test calls scheduleAll; otherwise
        // get(0) throws.
        long first = work.getWorkInfosForUniqueWork("daily_expiration_check").get().get(0).getNextScheduleTimeMillis();
        // The pause makes any schedule recomputed from the current time differ. Equal times show
        // that the second call left the first work in place.
        Thread.sleep(50);
        Scheduler.scheduleAll(app);
        assertEquals(first, work.getWorkInfosForUniqueWork("daily_expiration_check").get().get(0).getNextScheduleTimeMillis());
    }

    @Test public void notificationsOffPostNothing() throws Exception {
        // commit writes synchronously, so the worker reads the disabled setting.
        AppPrefs.get(app).edit().putBoolean(AppPrefs.KEY_NOTIFICATIONS, false).commit();
        ExpirationWorker worker = TestWorkerBuilder.from(app, ExpirationWorker.class, Executors.newSingleThreadExecutor()).build();
        // doWork runs on the test thread and still reports success while posting nothing.
        assertEquals(ListenableWorker.Result.success(), worker.doWork());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
