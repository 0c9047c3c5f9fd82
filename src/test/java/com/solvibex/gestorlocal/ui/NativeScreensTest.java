/*
 * Drives the three native client screens through Robolectric: the filtered list, the detail screen
 * with its renew and delete dialogs, and the new-client form. Clients are written straight into
 * DatabaseManager, and each check reads back the screen's views or the database. Dialogs are
 * answered with confirm. Money is typed key by key, so the fields handle input as they would on a
 * device.
 */
package com.solvibex.gestorlocal.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.solvibex.gestorlocal.AppTestRunner;
import com.solvibex.gestorlocal.R;
import com.solvibex.gestorlocal.data.DatabaseManager;
import com.solvibex.gestorlocal.model.Client;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.ArrayList;

@RunWith(AppTestRunner.class)
public class NativeScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test gets a new instance and, through AppTestRunner, a new database, so this handle
     * starts empty.
     */
    private final DatabaseManager db = DatabaseManager.getInstance(app);

    /**
     * Every client costs 35 and falls due the given number of days from today, negative for
     * overdue. The returned id is what the detail screen is opened with.
     */
    private long add(String name, String phone, int days) {
        Client c = new Client();
        c.name = name; c.phone = phone; c.value = 35;
        c.dueDate = LocalDate.now().plusDays(days).toString();
        return db.saveClient(c);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs anything the click posted before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types as a hardware or virtual keyboard does, so the field's key listener sees each key. */
    private static void type(EditText field, String keys) {
        field.setText("");
        field.requestFocus();
        // The virtual keyboard map turns each character, the comma included, into the down and up
        // events a keyboard would send.
        for (KeyEvent e : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(keys.toCharArray())) field.dispatchKeyEvent(e);
    }

    @Test public void clientsScreenListsTheFilterAndNarrowsAsYouType() {
        add("Ana Souza", "11911112222", -1);
        add("Bruno Lima", "11933334444", -5);
        add("Carla Dias", "11955556666", 10);
        ClientsActivity screen = Robolectric.buildActivity(ClientsActivity.class,
                new Intent(app, ClientsActivity.class).putExtra(ClientsActivity.EXTRA_FILTER, "overdue")).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerClients);
        TextView count = screen.findViewById(R.id.txtCount);
        // Of the three clients, those due at -1 and -5 days are overdue; the one due in 10 days is
        // filtered out.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("2 clientes", count.getText().toString());
        ((EditText) screen.findViewById(R.id.editSearch)).setText("bruno");
        // The search box refilters at once, and the count switches to the singular form.
        assertEquals("1 cliente", count.getText().toString());
        // The RecyclerView creates no child views until it is measured and laid out, so
        // getChildAt(0) would be null without this.
        list.measure(1080, 1920); list.layout(0, 0, 1080, 1920);
        assertEquals("Bruno Lima", ((TextView) list.getChildAt(0).findViewById(R.id.txtName)).getText().toString());
        assertEquals("VENCIDO", ((TextView) list.getChildAt(0).findViewById(R.id.txtStatus)).getText().toString());
    }

    @Test public void detailScreenRenewsByMonthsAndDeletes() throws Exception {
        long id = add("Ana Souza", "11911112222", -3);
        ClientDetailActivity screen = Robolectric.buildActivity(ClientDetailActivity.class,
                new Intent(app, ClientDetailActivity.class).putExtra(ClientDetailActivity.EXTRA_ID, id)).setup().get();
        assertEquals("VENCIDO", ((TextView) screen.findViewById(R.id.txtStatus)).getText().toString());
        screen.findViewById(R.id.btnRenew).performClick();
        ArrayList<View> amount = new ArrayList<>();
        // The amount field is found by its prefilled text, which is the client's value 35 shown as
        // a double.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(amount, "35.0", View.FIND_VIEWS_WITH_TEXT);
        // "105,00" with a comma is stored as 105, which becomes both the payment and the month's
        // income below.
        type((EditText) amount.get(0), "105,00");
        confirm();
        Client renewed = db.getClient(id);
        // Although the client was 3 days overdue, the month is counted from today, not from the
        // old due date.
        assertEquals(LocalDate.now().plusMonths(1).toString(), renewed.dueDate);
        assertEquals(105, renewed.totalPaid, 0.001);
        JSONObject report = db.getFinanceReport(LocalDate.now().getYear(), LocalDate.now().getMonthValue(), 1, 20, "all");
        assertEquals(105, report.getDouble("income"), 0.001);
        assertEquals("PIX", report.getJSONArray("entries").getJSONObject(0).getString("method"));
        assertEquals("ATIVO", ((TextView) screen.findViewById(R.id.txtStatus)).getText().toString());

        screen.findViewById(R.id.btnDelete).performClick();
        confirm();
        assertNull(db.getClient(id));
        assertTrue(screen.isFinishing());
    }

    @Test public void formScreenSavesANewClientAndRefusesBadInput() {
        ClientFormActivity form = Robolectric.buildActivity(ClientFormActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.editValue)).setText("35,5");
        form.findViewById(R.id.btnSave).performClick();
        assertEquals("Informe o nome", ((EditText) form.findViewById(R.id.editName)).getError().toString());
        ((EditText) form.findViewById(R.id.editName)).setText("Ana Souza");
        ((EditText) form.findViewById(R.id.editValue)).setText("abc");
        form.findViewById(R.id.btnSave).performClick();
        // "abc" is not a number, so nothing is saved and the form stays open.
        assertEquals(0, db.getClients("", "all", 3).size());
        assertFalse(form.isFinishing());

        // Typed rather than set, so "45,50" goes through the field's key handling and is read as
        // 45.5.
        type(form.findViewById(R.id.editValue), "45,50");
        ((EditText) form.findViewById(R.id.editDueDate)).setText("2027-01-10");
        form.findViewById(R.id.btnSave).performClick();
        Client saved = db.getClients("", "all", 3).get(0);
        assertEquals("Ana Souza", saved.name);
        assertEquals(45.5, saved.value, 0.001);
        assertEquals("2027-01-10", saved.dueDate);
        assertTrue(form.isFinishing());
    }
}
