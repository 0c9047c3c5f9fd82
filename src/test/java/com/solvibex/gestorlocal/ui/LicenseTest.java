/*
 * Exercises the licence bridge and how it gates the page bridge. It covers a new install's trial,
 * the refusal of codes that don't verify, the pro request and support links, and writes being
 * blocked once the trial has ended.
 */
package com.solvibex.gestorlocal.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.Test;

public class LicenseTest extends PageTest {
    @Test public void newInstallRunsTheTrialAndRefusesAMadeUpCode() throws Exception {
        JSONObject status = json(licence.getLicenseStatus());
        assertTrue(status.getBoolean("trialActive"));
        assertFalse(status.getBoolean("expired"));
        // On the trial's first day 5 days remain.
        assertEquals(5, status.getInt("remainingDays"));
        assertEquals(licence.getDeviceId(), status.getString("deviceId"));
        // Well formed, but signed by no one: the signature check itself refuses it.
        JSONObject answer = json(licence.activateLicense("ana@example.com", "JG2.eyJ2IjoyLCJwIjoiR0VTVE9SX1BSTyJ9.MAYCAQECAQE"));
        assertFalse(answer.getBoolean("ok"));
        assertEquals("Código inválido ou assinatura não reconhecida.", answer.getString("error"));
        // A code that is not even well formed is refused as well.
        assertFalse(json(licence.activateLicense("ana@example.com", "ABC")).getBoolean("ok"));
        // Failed activations leave the trial untouched, and writes still succeed during it.
        assertTrue(json(licence.getLicenseStatus()).getBoolean("trialActive"));
        assertTrue(json(page.saveClient("{\"name\":\"Ana\"}")).getBoolean("ok"));
    }

    @Test public void proIsRequestedByWhatsAppAndSupportOpensTelegram() throws Exception {
        assertEquals("OK", licence.requestPro("ana@example.com"));
        // The request goes out as a WhatsApp link whose text query parameter carries the e-mail
        // and the device id.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", request.getPackage());
        String text = request.getData().getQueryParameter("text");
        assertTrue(text.contains("E-mail: ana@example.com\nID do dispositivo: " + licence.getDeviceId()));
        assertEquals("OK", licence.openTelegram());
        assertEquals("tg://resolve?domain=sample_helpdesk_bot", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test public void endedTrialBlocksWrites() throws Exception {
        // The status is read once before the start time is moved back, as the UPDATE needs the
        // trial's row with id 1.
        licence.getLicenseStatus();
        SQLiteDatabase d = activity.openOrCreateDatabase("jg_pro_licensing.db", Context.MODE_PRIVATE, null);
        // Six days back is past the 5 days a new trial gets, so the status turns to TRIAL_EXPIRED.
        d.execSQL("UPDATE jg_trial SET first_ms=? WHERE id=1", new Object[]{System.currentTimeMillis() - 6L * 24 * 3600 * 1000});
        d.close();
        assertEquals("TRIAL_EXPIRED", json(licence.getLicenseStatus()).getString("reason"));
        // Blocked writes throw SecurityException instead of returning an error JSON.
        try { page.saveClient("{\"name\":\"Ana\"}"); fail("saveClient ran after the trial"); }
        catch (SecurityException expected) { }
        try { page.addFinanceEntry("{\"amount\":10}"); fail("addFinanceEntry ran after the trial"); }
        catch (SecurityException expected) { }
        // Reading still works.
        assertEquals(0, json(page.getClients("", "all", 1, 20)).getInt("total"));
    }
}
