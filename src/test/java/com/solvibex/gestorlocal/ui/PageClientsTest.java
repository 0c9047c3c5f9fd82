/*
 * Calls the page bridge the way the web page does, with JSON strings in and out, and checks the
 * client side of the app. That covers dashboard counts, the paged and filtered list, saving,
 * renewing and deleting, WhatsApp reminders, the contacts import and the back button. Due dates
 * are given as offsets in days from today. Intents the bridge starts are read back from the
 * activity's shadow instead of being launched.
 */
package com.solvibex.gestorlocal.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.webkit.ValueCallback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 to 8 and 19: the dashboard, clients, renewals, WhatsApp, contacts and the back button. */
public class PageClientsTest extends PageTest {
    @Test public void dashboardCountsEachGroupAndTheMonthsRevenue() throws Exception {
        client("Ana", "11911112222", "Mensal", -1);
        long today = client("Bruno", "", "", 0);
        client("Carla", "", "", 2);
        client("Davi", "", "", 10);
        // The client due today also gets an app due date of today and is then renewed for 30 days,
        // so it leaves the today group but still counts in appToday.
        page.saveClient(json(page.getClient(today)).put("appDueDate", day(0)).toString());
        page.renewClient(today, "DAYS", 30, "", 40, "PIX", "");
        JSONObject d = json(page.getDashboard());
        // Worked through the offsets -1, 0 (renewed to +30), 2 and 10: one client is overdue, none
        // is due today, one is upcoming (at 2 days), and the renewal's 40 is the month's revenue.
        assertEquals(4, d.getInt("total"));
        assertEquals(1, d.getInt("overdue"));
        assertEquals(0, d.getInt("today"));
        assertEquals(1, d.getInt("appToday"));
        assertEquals(1, d.getInt("upcoming"));
        assertEquals(40, d.getDouble("revenue"), 0.001);
    }

    @Test public void clientListFiltersSearchesAndPages() throws Exception {
        client("Ana Souza", "11911112222", "Mensal", -2);
        client("Bruno Lima", "11933334444", "Mensal", 0);
        client("Carla Dias", "21955556666", "Mensal", 3);
        client("Davi Rocha", "21977778888", "Mensal", 4);
        client("Eva Nunes", "", "", 40);
        // With 5 clients at 2 per page there are 3 pages. Asking for page 9 returns page 3, which
        // holds the one client left over.
        JSONObject all = json(page.getClients("", "all", 9, 2));
        assertEquals(5, all.getInt("total"));
        assertEquals(3, all.getInt("pages"));
        assertEquals(3, all.getInt("page"));
        assertEquals("Eva Nunes", all.getJSONArray("items").getJSONObject(0).getString("name"));
        JSONArray overdue = json(page.getClients("", "overdue", 1, 20)).getJSONArray("items");
        assertEquals(1, overdue.length());
        // The text counts the days late, and statusCode is -1 for overdue and 2 for upcoming.
        assertEquals("Vencido há 2 dias", overdue.getJSONObject(0).getString("status"));
        assertEquals(-1, overdue.getJSONObject(0).getInt("statusCode"));
        // List items leave out the password, though getClient returns it, as the next test shows.
        assertFalse(overdue.getJSONObject(0).has("password"));
        // With these offsets, attention takes the clients at -2, 0 and 3 days but not the one at
        // 4.
        assertEquals(3, json(page.getClients("", "attention", 1, 20)).getInt("total"));
        assertEquals(1, json(page.getClients("", "today", 1, 20)).getInt("total"));
        JSONArray upcoming = json(page.getClients("", "upcoming", 1, 20)).getJSONArray("items");
        assertEquals("Em 3 dias", upcoming.getJSONObject(0).getString("status"));
        assertEquals(2, upcoming.getJSONObject(0).getInt("statusCode"));
        // The search matches part of a phone number (the two starting with 21) and part of a name
        // regardless of case.
        assertEquals(2, json(page.getClients("219", "all", 1, 20)).getInt("total"));
        assertEquals("Bruno Lima", json(page.getClients("brun", "all", 1, 20)).getJSONArray("items").getJSONObject(0).getString("name"));
    }

    @Test public void saveClientCreatesEditsAndNeedsAName() throws Exception {
        JSONObject answer = json(page.saveClient("{\"name\":\"  Ana Souza \",\"phone\":\"11911112222\",\"password\":\"s3nha\",\"value\":35.5,\"dueDate\":\"2027-02-01\",\"notes\":\"sala\"}"));
        assertEquals("Cliente cadastrado", answer.getString("message"));
        long id = answer.getLong("id");
        // The renewal adds the 35.5 paid and a RENOVACAO history entry, both checked after the
        // edit.
        page.renewClient(id, "DATE", 0, "2027-03-01", 35.5, "PIX", "");
        JSONObject saved = json(page.getClient(id));
        // Names are trimmed, and a client saved without an operator gets "PADRÃO".
        assertEquals("Ana Souza", saved.getString("name"));
        assertEquals("s3nha", saved.getString("password"));
        assertEquals("sala", saved.getString("notes"));
        assertEquals("PADRÃO", saved.getString("operator"));
        saved.put("name", "Ana S. Souza").put("plan", "Premium");
        // Saving the object that was read back, with its id, updates the client instead of
        // creating one.
        assertEquals("Cadastro atualizado", json(page.saveClient(saved.toString())).getString("message"));
        JSONObject edited = json(page.getClient(id));
        assertEquals("Ana S. Souza", edited.getString("name"));
        assertEquals(35.5, edited.getDouble("totalPaid"), 0.001);
        JSONArray history = new JSONArray(page.getGestorRows("history", String.valueOf(id)));
        // History comes newest first: the edit, then the renewal.
        assertEquals("ALTERACAO", history.getJSONObject(0).getString("tipo"));
        assertEquals("RENOVACAO", history.getJSONObject(1).getString("tipo"));
        JSONObject refused = json(page.saveClient("{\"name\":\"  \"}"));
        assertFalse(refused.getBoolean("ok"));
        assertEquals("Informe o nome do cliente", refused.getString("message"));
        // An unknown id gives the string "null", not an error object.
        assertEquals("null", page.getClient(999));
    }

    @Test public void renewalMovesTheDueDateWritesFinanceAndSendsTheMessage() throws Exception {
        long late = client("Ana Souza", "11911112222", "Mensal", -10);
        long ahead = client("Bruno Lima", "", "", 5);
        JSONObject answer = json(page.renewClient(late, "DAYS", 30, "", 35, "PIX", "em dia"));
        // A late client is renewed from today, so 10 days overdue plus 30 days gives day(30).
        assertEquals(day(30), answer.getString("dueDate"));
        // A client not yet due is renewed from its due date: 5 + 31 = 36. The kind "days" is also
        // accepted in lower case.
        assertEquals(day(36), json(page.renewClient(ahead, "days", 31, "", 20, "Dinheiro", "")).getString("dueDate"));
        // Entries come newest first, so index 1 is the first renewal, and dueBefore keeps the due
        // date it replaced.
        JSONObject entry = json(page.getFinanceReport(0, 0, 1, 20, "income")).getJSONArray("entries").getJSONObject(1);
        assertEquals("Ana Souza", entry.getString("clientName"));
        assertEquals(35, entry.getDouble("amount"), 0.001);
        assertEquals("30 dias", entry.getString("periodLabel"));
        assertEquals(day(-10), entry.getString("dueBefore"));
        // Each refused renewal only returns a message; the last check shows the due date
        // unchanged.
        assertEquals("Forma de renovação inválida", json(page.renewClient(late, "WEEK", 30, "", 35, "PIX", "")).getString("message"));
        assertEquals("Escolha 30 dias ou 31 dias", json(page.renewClient(late, "DAYS", 15, "", 35, "PIX", "")).getString("message"));
        // DATE expects an ISO date, so a day/month/year string is refused.
        assertEquals("Escolha uma data manual válida", json(page.renewClient(late, "DATE", 0, "31/12/2027", 35, "PIX", "")).getString("message"));
        assertEquals("Cliente não encontrado", json(page.renewClient(999, "DAYS", 30, "", 35, "PIX", "")).getString("message"));
        assertEquals(day(30), json(page.getClient(late)).getString("dueDate"));

        install("com.whatsapp");
        // The phone is cut to digits and given the 55 prefix, and the text is percent-encoded with
        // %20 for spaces, as the expected URL shows.
        page.openRenewalWhatsApp("(11) 91111-2222", "Olá, ANA! Renovado até 01/02.");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("https://wa.me/5511911112222?text=Ol%C3%A1%2C%20ANA!%20Renovado%20at%C3%A9%2001%2F02.", sent.getDataString());
    }

    @Test public void deleteClientRemovesItOnce() throws Exception {
        long id = client("Ana Souza", "", "", 3);
        assertEquals("Cliente excluído", json(page.deleteClient(id)).getString("message"));
        assertEquals("null", page.getClient(id));
        // A second delete reports not found instead of succeeding.
        JSONObject again = json(page.deleteClient(id));
        assertFalse(again.getBoolean("ok"));
        assertEquals("Cliente não encontrado", again.getString("message"));
    }

    @Test public void whatsAppReminderOpensTheFilledMessageOrSaysWhatIsWrong() throws Exception {
        long ana = client("ana souza", "(11) 91111-2222", "Mensal", 0);
        long bad = client("Bruno", "sem número", "", 0);
        page.openWhatsApp(ana);
        // With neither WhatsApp app installed, only a toast is shown.
        assertEquals("Instale o WhatsApp Business ou o WhatsApp normal", ShadowToast.getTextOfLatestToast());
        install("com.whatsapp.w4b");
        page.openWhatsApp(ana);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp.w4b", sent.getPackage());
        String text = Uri.parse(sent.getDataString()).getQueryParameter("text");
        // The first name is upper-cased inside bold marks, and a due date of today reads HOJE.
        assertTrue(text.startsWith("Olá, *ANA*. Tudo bem?\n\nEste é um lembrete de que a sua mensalidade vence *HOJE*."));
        // The value 35 is written in Brazilian form, with a comma.
        assertTrue(text.contains("Valor: R$ 35,00"));
        page.openWhatsApp(bad);
        assertEquals("Telefone inválido", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        page.copyText("11911112222");
        assertEquals("11911112222", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** The phone's contacts app, as far as the query for phone numbers goes. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection as its columns, so these rows line up only
            // if the name column is asked for before the number.
            MatrixCursor rows = new MatrixCursor(projection);
            // One padded name with a real number and one blank number: the import is expected to
            // trim the first and drop the second.
            rows.addRow(new Object[]{" Ana Souza ", "+55 11 91111-2222"});
            rows.addRow(new Object[]{"Sem número", " "});
            return rows;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test public void contactsImportAsksForPermissionThenReadsThePhonesContacts() throws Exception {
        assertFalse(page.hasPhoneContactsPermission());
        assertEquals("Permissão de contatos não concedida", json(page.getPhoneContacts()).getString("error"));
        page.requestPhoneContactsPermission();
        assertEquals(1105, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The shadow only records the request, so the test grants the permission and calls
        // onRequestPermissionsResult itself with the same code, 1105.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(1105, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The page learns the result through JGContactsImport, and the guard makes a page without
        // it do nothing.
        assertEquals("window.JGContactsImport&&window.JGContactsImport.permissionResult(true);", shadowOf(web).getLastEvaluatedJavascript());
        // Registering the provider under the contacts authority makes the bridge's query reach
        // Contacts.
        Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
        JSONArray contacts = new JSONArray(page.getPhoneContacts());
        assertEquals(1, contacts.length());
        assertEquals("Ana Souza", contacts.getJSONObject(0).getString("name"));
        assertEquals("+55 11 91111-2222", contacts.getJSONObject(0).getString("phone"));
    }

    @Test public void backButtonAsksThePageAndClosesOnlyWhenItDoesNotGoBack() {
        activity.onBackPressed();
        // The script calls handleAndroidBack when the page defines it and yields false otherwise.
        assertEquals("window.handleAndroidBack?window.handleAndroidBack():false", shadowOf(web).getLastEvaluatedJavascript());
        ValueCallback<String> answer = shadowOf(web).getLastEvaluatedJavascriptCallback();
        // "true" means the page went back within itself, so the activity stays open; "false"
        // finishes it.
        answer.onReceiveValue("true");
        assertFalse(activity.isFinishing());
        answer.onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }
}
