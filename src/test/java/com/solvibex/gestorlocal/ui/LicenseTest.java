package com.solvibex.gestorlocal.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;

import com.solvibex.gestorlocal.AppTestRunner;
import com.solvibex.gestorlocal.R;
import com.solvibex.gestorlocal.data.DatabaseManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class LicenseTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebView web = activity.findViewById(R.id.webView);
    private final LicenseBridge licence = (LicenseBridge) shadowOf(web).getJavascriptInterface("JGPro");
    private final MainActivity.AppBridge bridge = (MainActivity.AppBridge) shadowOf(web).getJavascriptInterface("Android");

    @Test public void newInstallRunsTheTrialAndRefusesAMadeUpCode() throws Exception {
        JSONObject status = new JSONObject(licence.getLicenseStatus());
        assertTrue(status.getBoolean("trialActive"));
        assertFalse(status.getBoolean("expired"));
        assertEquals(5, status.getInt("remainingDays"));
        assertEquals(licence.getDeviceId(), status.getString("deviceId"));
        // Well formed, but signed by no one: the signature check itself refuses it.
        JSONObject answer = new JSONObject(licence.activateLicense("ana@example.com", "JG2.eyJ2IjoyLCJwIjoiR0VTVE9SX1BSTyJ9.MAYCAQECAQE"));
        assertFalse(answer.getBoolean("ok"));
        assertEquals("Código inválido ou assinatura não reconhecida.", answer.getString("error"));
        assertTrue(new JSONObject(licence.getLicenseStatus()).getBoolean("trialActive"));
        assertTrue(new JSONObject(bridge.saveClient("{\"name\":\"Ana\"}")).getBoolean("ok"));
    }

    @Test public void endedTrialBlocksWrites() throws Exception {
        licence.getLicenseStatus();
        SQLiteDatabase d = activity.openOrCreateDatabase("jg_pro_licensing.db", Context.MODE_PRIVATE, null);
        d.execSQL("UPDATE jg_trial SET first_ms=? WHERE id=1", new Object[]{System.currentTimeMillis() - 6L * 24 * 3600 * 1000});
        d.close();
        JSONObject status = new JSONObject(licence.getLicenseStatus());
        assertEquals("TRIAL_EXPIRED", status.getString("reason"));
        try { bridge.saveClient("{\"name\":\"Ana\"}"); fail("saveClient ran after the trial"); }
        catch (SecurityException expected) { }
        try { bridge.deleteClient(1); fail("deleteClient ran after the trial"); }
        catch (SecurityException expected) { }
        assertEquals(0, DatabaseManager.getInstance(activity).getClients("", "all", 3).size());
        // Reading still works.
        assertEquals(0, new JSONObject(bridge.getClients("", "all", 1, 20)).getInt("total"));
    }
}
