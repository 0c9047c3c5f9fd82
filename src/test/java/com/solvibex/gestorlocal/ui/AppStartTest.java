/*
 * Builds the app through AppTestRunner and checks the database state a new install starts with. It
 * then resolves the launcher activity from the manifest, starts it, and checks the page URL and
 * the two JavaScript bridges the screen registers.
 */
package com.solvibex.gestorlocal.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;

import com.solvibex.gestorlocal.App;
import com.solvibex.gestorlocal.AppTestRunner;
import com.solvibex.gestorlocal.R;
import com.solvibex.gestorlocal.data.DatabaseManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as Android does; the README's start command runs this test. */
@RunWith(AppTestRunner.class)
public class AppStartTest {
    @Test public void appStartsAndMainScreenLoadsThePage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof App);
        // The bundled database was imported and the settings stored in it.
        DatabaseManager db = DatabaseManager.getInstance(app);
        assertEquals(0, db.getClients("", "all", 3).size());
        assertEquals("dark", db.getBackupSettings().getString("theme"));

        // Resolving the launcher entry instead of naming MainActivity also checks that the
        // manifest points the launcher at it, which the assertion on entry.name confirms.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityInfo entry = app.getPackageManager().resolveActivity(launcher, 0).activityInfo;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(entry.name);
        // setup() runs create, start and resume, so the WebView has been told to load its page
        // before the shadow is read.
        Activity activity = Robolectric.buildActivity(type, launcher.setClassName(app, entry.name)).setup().get();
        WebView web = activity.findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        // The cast fails unless the object registered as JGPro is a LicenseBridge.
        LicenseBridge licence = (LicenseBridge) shadowOf(web).getJavascriptInterface("JGPro");
        System.out.println(entry.name + " loaded " + url + " with the bridges Android and JGPro; licence: " + licence.getLicenseStatus());
        assertEquals(MainActivity.class.getName(), entry.name);
        assertEquals("file:///android_asset/web/index.html", url);
        assertTrue(shadowOf(web).getJavascriptInterface("Android") instanceof MainActivity.AppBridge);
        // A new install starts inside the trial period.
        assertTrue(new JSONObject(licence.getLicenseStatus()).getBoolean("trialActive"));
    }
}
