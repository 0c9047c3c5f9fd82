/*
 * Calls the page bridge for the manager side: finance entries and reports, server credits and
 * plans, settings, backup and restore, and the images kept by ImageShareManager. Report rows come
 * back as JSON arrays from getGestorRows, keyed by today's year and month. Backup and restore
 * finish on background work, so the test awaits their JavaScript callbacks. A Drive app is
 * registered by the test, and pickers are answered through the activity shadow.
 */
package com.solvibex.gestorlocal.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.solvibex.gestorlocal.data.DatabaseManager;
import com.solvibex.gestorlocal.util.AppPrefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;

/** Jobs 10 to 18: finance, servers and plans, reports, settings, backup and restore, images. */
public class PageGestorTest extends PageTest {
    /**
     * The yyyy-MM part of today's ISO date, the key the monthly rows take.
     */
    private final String month = LocalDate.now().toString().substring(0, 7);

    private JSONArray rows(String kind, String param) throws Exception { return new JSONArray(page.getGestorRows(kind, param)); }

    private JSONObject entry(String type, String date, double amount) throws Exception {
        return json(page.addFinanceEntry(new JSONObject().put("type", type).put("date", date).put("amount", amount).put("category", "").put("method", "PIX").toString()));
    }

    /** Waits for the background work of a backup or restore to reach the page. */
    private String awaitCallback(String name) throws Exception {
        // 200 rounds of 50 ms give the work about 10 seconds before the test fails.
        for (int i = 0; i < 200; i++) {
            // Idling lets results posted to the main looper reach the WebView before it is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (js != null && js.contains(name + "(")) return js;
            // The work runs off the test thread, so real time has to pass between checks.
            Thread.sleep(50);
        }
        throw new AssertionError("no " + name);
    }

    private void installDrive(String action, String type) throws Exception {
        // A fake activity under Drive's package; the backup test checks that the backup is sent to
        // that package.
        ComponentName drive = new ComponentName("com.google.android.apps.docs", "com.google.android.apps.docs.Open");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(drive);
        // DEFAULT and OPENABLE let the activity answer implicit sends and openable content picks.
        IntentFilter filter = new IntentFilter(action, type);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(drive, filter);
    }

    @Test public void financeReportTotalsPagesAndDays() throws Exception {
        // Two renewals, 35 by PIX and 50 in cash, go into this month's income.
        page.renewClient(client("Ana Souza", "", "", -1), "DAYS", 30, "", 35, "PIX", "");
        page.renewClient(client("Bruno Lima", "", "", 2), "DATE", 0, day(40), 50, "Dinheiro", "");
        assertTrue(entry("income", day(0), 20).getBoolean("ok"));
        long expense = entry("expense", day(0), 15).getLong("id");
        // Expenses total 15 + 9 × 1 = 24.
        for (int i = 0; i < 9; i++) entry("expense", day(0), 1);
        // A zero amount is refused and adds no entry.
        assertEquals("Informe um valor maior que zero", entry("income", day(0), 0).getString("message"));
        JSONObject r = json(page.getFinanceReport(LocalDate.now().getYear(), LocalDate.now().getMonthValue(), 2, 10, "all"));
        // Income is 35 + 50 + 20 = 105, and the balance is 105 − 24 = 81.
        assertEquals(105, r.getDouble("income"), 0.001);
        assertEquals(24, r.getDouble("expense"), 0.001);
        assertEquals(81, r.getDouble("balance"), 0.001);
        assertEquals(2, r.getInt("renewals"));
        // The average ticket covers renewals only: (35 + 50) / 2 = 42.5.
        assertEquals(42.5, r.getDouble("averageTicket"), 0.001);
        // There is no income last month yet, so there is no base for a change.
        assertTrue(r.isNull("changePercent"));
        // 13 entries = 2 renewals + 1 income + 10 expenses. At 10 per page that makes 2 pages, and
        // the second holds 3.
        assertEquals(13, r.getInt("entryTotal"));
        assertEquals(2, r.getInt("pages"));
        assertEquals(3, r.getJSONArray("entries").length());
        // daily has one slot per day of the month, with today's at dayOfMonth − 1.
        JSONObject today = r.getJSONArray("daily").getJSONObject(LocalDate.now().getDayOfMonth() - 1);
        assertEquals(105, today.getDouble("income"), 0.001);
        assertEquals(LocalDate.now().lengthOfMonth(), r.getJSONArray("daily").length());
        assertEquals(105, r.getJSONArray("monthly").getJSONObject(LocalDate.now().getMonthValue() - 1).getDouble("income"), 0.001);
        assertEquals("PIX", r.getJSONArray("methods").getJSONObject(0).getString("method"));
        // PIX leads with 55, the 35 renewal plus the 20 income; the expenses, also by PIX, don't
        // count toward it.
        assertEquals(55, r.getJSONArray("methods").getJSONObject(0).getDouble("total"), 0.001);
        // The client who paid 50 ranks above the one who paid 35.
        assertEquals("Bruno Lima", r.getJSONArray("topClients").getJSONObject(0).getString("name"));

        entry("income", LocalDate.now().minusMonths(1).toString(), 50);
        // With 50 last month and 105 now, the change is (105 − 50) / 50 = 110 %.
        assertEquals(110, json(page.getFinanceReport(LocalDate.now().getYear(), LocalDate.now().getMonthValue(), 1, 10, "all")).getDouble("changePercent"), 0.001);
        JSONObject incomes = json(page.getFinanceReport(LocalDate.now().getYear(), LocalDate.now().getMonthValue(), 1, 10, "income"));
        // The income filter keeps this month's 2 renewals and 1 income; last month's entry falls
        // outside.
        assertEquals(3, incomes.getInt("entryTotal"));
        JSONObject renewal = incomes.getJSONArray("entries").getJSONObject(2);
        assertFalse(renewal.getBoolean("deletable"));
        // Renewal entries can't be deleted here; the plain expense can, but only once.
        assertEquals("Renovações não podem ser apagadas pelo financeiro", json(page.deleteFinanceEntry(renewal.getLong("id"))).getString("message"));
        assertTrue(json(page.deleteFinanceEntry(expense)).getBoolean("ok"));
        assertFalse(json(page.deleteFinanceEntry(expense)).getBoolean("ok"));
    }

    @Test public void serverCreditsPayForRenewalsAndFeedTheReports() throws Exception {
        // tipo "15" is refused, while "30" here and "mensal" in the plans test are accepted.
        assertEquals("Dados inválidos", json(page.saveServerConfig("{\"nome\":\"Alpha\",\"tipo\":\"15\",\"saldo\":3,\"custo\":2.5,\"alerta\":1}")).getString("message"));
        assertTrue(json(page.saveServerConfig("{\"nome\":\"Alpha\",\"tipo\":\"30\",\"saldo\":1,\"custo\":2.5,\"alerta\":1}")).getBoolean("ok"));
        long alpha = new JSONArray(page.getServerConfigs()).getJSONObject(0).getLong("id");
        // Saving under an existing name updates that server in place: same id, balance raised from
        // 1 to 3.
        assertTrue(json(page.saveServerConfig("{\"nome\":\"Alpha\",\"tipo\":\"30\",\"saldo\":3,\"custo\":2.5,\"alerta\":1}")).getBoolean("ok"));
        JSONObject server = new JSONArray(page.getServerConfigs()).getJSONObject(0);
        assertEquals(alpha, server.getLong("id"));
        // The third argument matches the server name Alpha, and the renewal below draws on Alpha's
        // credits.
        long ana = client("Ana Souza", "", "Alpha", -1);
        assertTrue(json(page.renewClient(ana, "DAYS", 30, "", 35, "PIX", "")).getBoolean("ok"));
        // One renewal uses one credit (3 − 1 = 2), and its 2.5 cost is booked as an expense.
        assertEquals(2, new JSONArray(page.getServerConfigs()).getJSONObject(0).getInt("saldo"));
        JSONObject cost = json(page.getFinanceReport(0, 0, 1, 10, "expense")).getJSONArray("entries").getJSONObject(0);
        assertEquals("Custo de créditos", cost.getString("category"));
        assertEquals(2.5, cost.getDouble("amount"), 0.001);

        JSONObject stats = rows("serverStats", month).getJSONObject(0);
        assertEquals("Alpha", stats.getString("servidor"));
        assertEquals("2", stats.getString("saldo"));
        assertEquals("1", stats.getString("ativos"));
        assertEquals("1", stats.getString("consumidos"));
        assertEquals(0, rows("serverStatsLegacy", "").length());
        assertEquals("2", rows("servers", "").getJSONObject(0).getString("creditos_saldo"));
        JSONObject profit = rows("profits", month).getJSONObject(0);
        assertEquals("Alpha", profit.getString("servidor"));
        // Profit is the 35 paid minus the 2.5 credit cost: 32.5.
        assertEquals(32.5, Double.parseDouble(profit.getString("lucro")), 0.001);
        // The profitSearch parameter is the month and a name fragment joined by "|".
        assertEquals("Ana Souza", rows("profitSearch", month + "|ana").getJSONObject(0).getString("cliente"));
        assertEquals(0, rows("profitSearch", month + "|bruno").length());
        JSONArray yearRows = rows("financeRows", month.substring(0, 4));
        assertEquals(2, yearRows.length());
        // The year's two finance rows, the renewal and its credit cost, are both tied to Alpha's
        // id.
        for (int i = 0; i < 2; i++) assertEquals(String.valueOf(alpha), yearRows.getJSONObject(i).getString("serverId"));

        assertTrue(json(page.deleteServerConfig(String.valueOf(alpha))).getString("message").startsWith("Existem clientes associados"));
        page.saveServerConfig("{\"nome\":\"Alpha\",\"tipo\":\"30\",\"saldo\":0,\"custo\":2.5,\"alerta\":1}");
        // With the balance set to 0, a renewal is refused for lack of credits.
        assertTrue(json(page.renewClient(ana, "DAYS", 30, "", 35, "PIX", "")).getString("message").startsWith("Créditos insuficientes no servidor"));
        page.deleteClient(ana);
        // Once its client is gone the server can be deleted, and a second delete finds nothing.
        assertTrue(json(page.deleteServerConfig(String.valueOf(alpha))).getBoolean("ok"));
        assertEquals("Servidor não encontrado", json(page.deleteServerConfig(String.valueOf(alpha))).getString("message"));
    }

    @Test public void plansAreSavedUpdatedUsedAndDeleted() throws Exception {
        assertFalse(json(page.saveGestorPlan("{\"servidor\":\"Beta\",\"nome\":\"\",\"valor\":40}")).getBoolean("ok"));
        // A plan can be saved before its server exists; this one takes 2 credits per renewal.
        assertTrue(json(page.saveGestorPlan("{\"servidor\":\"Beta\",\"nome\":\"Beta Premium\",\"valor\":40,\"custo\":6,\"creditos\":2}")).getBoolean("ok"));
        page.saveServerConfig("{\"nome\":\"Beta\",\"tipo\":\"mensal\",\"saldo\":5,\"custo\":1,\"alerta\":1}");
        JSONObject plan = rows("plans", "").getJSONObject(0);
        assertEquals("Beta", plan.getString("servidor"));
        assertEquals("2", plan.getString("creditos_por_renovacao"));
        String update = new JSONObject().put("id", plan.getInt("id")).put("servidor", "Beta").put("nome", "Beta Plus").put("valor", 45).put("custo", 0).put("creditos", 2).toString();
        assertTrue(json(page.updateGestorPlan(update)).getBoolean("ok"));
        assertEquals("Beta Plus", rows("plans", "").getJSONObject(0).getString("nome"));
        // The client's plan Beta Plus belongs to Beta, so the 31-day renewal takes 2 credits: 5 −
        // 2 = 3.
        page.renewClient(client("Carla Dias", "", "Beta Plus", 0), "DAYS", 31, "", 45, "PIX", "");
        assertEquals(3, new JSONArray(page.getServerConfigs()).getJSONObject(0).getInt("saldo"));
        // The expected expense of 2 matches 2 credits at Beta's custo of 1.
        assertEquals(2, json(page.getFinanceReport(0, 0, 1, 10, "expense")).getDouble("expense"), 0.001);
        long beta = new JSONArray(page.getServerConfigs()).getJSONObject(0).getLong("id");
        // Saving with the server's id renames it instead of adding a server, and the plan follows
        // the new name Gama.
        assertTrue(json(page.saveServerConfig("{\"id\":" + beta + ",\"nome\":\"Gama\",\"tipo\":\"mensal\",\"saldo\":3,\"custo\":1,\"alerta\":1}")).getBoolean("ok"));
        JSONArray servers = new JSONArray(page.getServerConfigs());
        assertEquals(1, servers.length());
        assertEquals(beta, servers.getJSONObject(0).getLong("id"));
        assertEquals("Gama", rows("plans", "").getJSONObject(0).getString("servidor"));
        assertEquals("{\"ok\":true}", page.deleteGestorPlan(plan.getString("id")));
        assertEquals(0, rows("plans", "").length());
        assertEquals("{\"ok\":false}", page.deleteGestorPlan("x"));
    }

    @Test public void settingsAreNormalisedStoredAndReadBack() throws Exception {
        // Each value needs normalising: an upper-case theme, alertDays above the limit, a padded
        // key and CRLF line ends.
        JSONObject in = new JSONObject().put("notifications", false).put("alertDays", 50).put("alertHour", 7).put("theme", "LIGHT")
                .put("pixType", "CPF").put("pixKey", " 123 ").put("pixPayee", "Ana").put("whatsappTemplate", "  Oi {PRIMEIRO_NOME}\r\nPague\r")
                .put("renewalWhatsappTemplate", " Renovado até {VENCIMENTO} ");
        assertTrue(json(page.saveSettings(in.toString())).getBoolean("ok"));
        JSONObject s = json(page.getSettings());
        assertEquals("light", s.getString("theme"));
        // 50 days is capped at 30.
        assertEquals(30, s.getInt("alertDays"));
        assertEquals("123", s.getString("pixKey"));
        // Both templates are trimmed, \r\n becomes \n, and the lone trailing \r is dropped.
        assertEquals("Oi {PRIMEIRO_NOME}\nPague", s.getString("whatsappTemplate"));
        assertEquals("Renovado até {VENCIMENTO}", s.getString("renewalWhatsappTemplate"));
        // The same settings are stored in the database, equal field for field.
        assertEquals(s.toString(), DatabaseManager.getInstance(activity).getBackupSettings().toString());
        WorkInfo daily = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("daily_expiration_check").get().get(0);
        // Turning notifications off cancels the unique daily check work.
        assertEquals(WorkInfo.State.CANCELLED, daily.getState());
        page.saveSettings(in.put("whatsappTemplate", " ").put("theme", "qualquer").toString());
        // A blank template falls back to the default reminder text.
        assertTrue(json(page.getSettings()).getString("whatsappTemplate").startsWith("Olá, *{PRIMEIRO_NOME}*. Tudo bem?"));
        assertEquals("auto", json(page.getSettings()).getString("theme"));
        assertTrue(json(page.setTheme("DARK")).getBoolean("ok"));
        // setTheme writes the lower-cased theme to both the preference and the database copy.
        assertEquals("dark", AppPrefs.theme(activity));
        assertEquals("dark", DatabaseManager.getInstance(activity).getBackupSettings().getString("theme"));
    }

    @Test public void backupGoesToDriveAndRestoreBringsItBack() throws Exception {
        page.backupNow();
        // Without a Drive app the backup fails and says so through the callback.
        assertTrue(awaitCallback("backupResult").contains("backupResult(false,\"Google Drive não está instalado neste aparelho\")"));
        installDrive(Intent.ACTION_SEND, "application/octet-stream");
        // Backup needs an activity to send to, and restore needs one to pick any file.
        installDrive(Intent.ACTION_GET_CONTENT, "*/*");
        // The state the backup should hold: one client, alert days 7 and PIX key "chave".
        client("Ana Souza", "", "", 3);
        page.saveSettings("{\"alertDays\":7,\"pixKey\":\"chave\"}");
        page.backupNow();
        assertTrue(awaitCallback("backupResult").contains("backupResult(true,"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.apps.docs", sent.getPackage());
        Uri backup = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        File copy = new File(activity.getCacheDir(), "check.db");
        try (InputStream in = activity.getContentResolver().openInputStream(backup)) { Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING); }
        // The shared file is read back through its URI and must pass validateDatabase.
        DatabaseManager.validateDatabase(copy);

        // Changes made after the backup, which the restore should undo: the client deleted,
        // another added, alert days 2.
        page.deleteClient(json(page.getClients("", "all", 1, 10)).getJSONArray("items").getJSONObject(0).getLong("id"));
        client("Bruno Lima", "", "", 3);
        page.saveSettings("{\"alertDays\":2}");
        page.restoreBackup();
        shadowOf(Looper.getMainLooper()).idle();
        // restoreBackup opens a content picker, and its result is handed back with the backup's
        // URI.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(backup));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The restore waits for the dialog's positive button, and idling after the click lets it
        // begin.
        shadowOf(Looper.getMainLooper()).idle();
        // The message notes that the Pro licence is not part of the restore.
        assertTrue(awaitCallback("restoreResult").contains("restoreResult(true,\"Banco, mensagem e avisos restaurados com sucesso. Licença Pro não recuperada"));
        JSONArray clients = json(page.getClients("", "all", 1, 10)).getJSONArray("items");
        assertEquals(1, clients.length());
        assertEquals("Ana Souza", clients.getJSONObject(0).getString("name"));
        assertEquals(7, AppPrefs.alertDays(activity));
        assertEquals("chave", AppPrefs.pixKey(activity));
        // After the restore, exactly one file is in safety_backups.
        assertEquals(1, new File(activity.getFilesDir(), "safety_backups").list().length);
    }

    @Test public void imagesArePickedKeptSharedAndDeleted() throws Exception {
        File picked = new File(activity.getCacheDir(), "qr.png");
        // Four known bytes let the shared copy be compared byte for byte.
        Files.write(picked.toPath(), new byte[]{1, 2, 3, 4});
        // The name keeps its space, which safeName allows, and the picked file is stored under it.
        page.addShareImage("QR PIX");
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals("image/*", pick.getType());
        // The result carries a file URI, and the callback below reports the copy as saved.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals("window.NativeCallbacks&&window.NativeCallbacks.shareImageResult(true,\"Imagem QR PIX salva\");", shadowOf(web).getLastEvaluatedJavascript());
        assertEquals("[\"QR PIX\"]", page.listShareImages());
        page.shareSavedImage("QR PIX");
        // share wraps the ACTION_SEND intent in a chooser, so the send intent sits in the
        // chooser's EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The authority is the package name plus ".fileprovider", as share builds it.
        assertEquals("com.solvibex.gestorlocal.fileprovider", shared.getAuthority());
        // Reading through the content URI shows that the FileProvider serves the kept file.
        try (InputStream in = activity.getContentResolver().openInputStream(shared)) { assertArrayEquals(new byte[]{1, 2, 3, 4}, in.readAllBytes()); }
        assertTrue(page.deleteShareImage("QR PIX"));
        // The second delete finds no file and returns false.
        assertFalse(page.deleteShareImage("QR PIX"));
        assertEquals("[]", page.listShareImages());
    }
}
