/*
 * Base class for screen tests. Each test instance builds MainActivity through its full startup,
 * then takes the WebView and the two JavaScript bridge objects registered on it, so tests call
 * bridge methods the way the page would. Helpers build JSON, ISO dates relative to today, clients
 * saved through the bridge, and fake installed packages.
 */
package com.solvibex.gestorlocal.ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.solvibex.gestorlocal.AppTestRunner;
import com.solvibex.gestorlocal.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.LocalDate;

/** The main screen started as the app starts it, with the bridges the page calls. */
@RunWith(AppTestRunner.class)
public abstract class PageTest {
    { shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS); }
    /**
     * The initializer block above runs before this field, so the notification permission is
     * granted before setup() drives create, start and resume. JUnit makes a new instance for each
     * test, so each test gets a new activity.
     */
    protected final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    protected final MainActivity activity = controller.get();
    protected final WebView web = activity.findViewById(R.id.webView);
    /**
     * The bridges are looked up by the names the page uses; an object of another type registered
     * under a name fails the cast.
     */
    protected final MainActivity.AppBridge page = (MainActivity.AppBridge) shadowOf(web).getJavascriptInterface("Android");
    protected final LicenseBridge licence = (LicenseBridge) shadowOf(web).getJavascriptInterface("JGPro");

    protected static JSONObject json(String text) throws JSONException { return new JSONObject(text); }

    /**
     * LocalDate.toString gives yyyy-MM-dd, so day(0) is today and day(-2) is two days ago.
     */
    protected static String day(int fromToday) { return LocalDate.now().plusDays(fromToday).toString(); }

    /** Saves a client through the page's bridge and gives its id. */
    protected long client(String name, String phone, String plan, int dueInDays) throws JSONException {
        // The value is always 35; only name, phone, plan and due-date offset vary between clients.
        JSONObject c = new JSONObject().put("name", name).put("phone", phone).put("plan", plan).put("value", 35).put("dueDate", day(dueInDays));
        return json(page.saveClient(c.toString())).getLong("id");
    }

    protected void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers the package with the shadow package manager so the app's package lookups find
        // it installed.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }
}
