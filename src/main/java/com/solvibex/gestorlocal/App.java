/*
 * Runs when the application process starts. It first syncs preferences with the database, then
 * applies the saved theme, and finally sets up the notification channel and scheduled work.
 */
package com.solvibex.gestorlocal;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

import com.solvibex.gestorlocal.data.DatabaseManager;
import com.solvibex.gestorlocal.util.AppPrefs;
import com.solvibex.gestorlocal.util.NotificationHelper;
import com.solvibex.gestorlocal.util.Scheduler;

import org.json.JSONObject;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Restaura as preferências guardadas no banco ou, se ainda não houver,
        // grava nele as preferências atuais.
        DatabaseManager database = DatabaseManager.getInstance(this);
        database.ensureReady();
        // A stored settings object wins over the current preferences. When none exists yet, the
        // current preferences are saved so that later starts have one to restore.
        JSONObject objPrefs = database.getBackupSettings();
        if (objPrefs != null) {
            AppPrefs.applyJson(this, objPrefs);
        } else {
            database.saveBackupSettings(AppPrefs.toJson(this));
        }

        // Any value other than "dark" or "light", including null, falls back to following the
        // system night mode.
        String theme = AppPrefs.theme(this);
        if ("dark".equals(theme)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else if ("light".equals(theme)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }

        NotificationHelper.createChannel(this);
        Scheduler.scheduleAll(this);
    }
}
