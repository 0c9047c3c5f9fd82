/*
 * One form serves both creating and editing a client. An intent id above zero loads that client
 * and fills the fields; otherwise a blank Client is used. Save copies every trimmed field back
 * into the Client and writes it with DatabaseManager.saveClient, using id 0 for new records. It
 * then requests a backup and closes. Both date fields are filled through a date picker in
 * yyyy-MM-dd form.
 */
package com.solvibex.gestorlocal.ui;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.solvibex.gestorlocal.R;
import com.solvibex.gestorlocal.data.DatabaseManager;
import com.solvibex.gestorlocal.model.Client;
import com.solvibex.gestorlocal.util.DateUtil;
import com.solvibex.gestorlocal.util.Scheduler;

import java.time.LocalDate;
import java.util.Locale;

public class ClientFormActivity extends AppCompatActivity {
    public static final String EXTRA_ID = "client_id";

    private long clientId;
    private Client client;
    private EditText name, phone, application, plan, value, due, appDue, username, password, mac, key, url, operator, notes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_form);
        MaterialToolbar tb = findViewById(R.id.toolbar);
        tb.setNavigationOnClickListener(v -> finish());
        bind();
        clientId = getIntent().getLongExtra(EXTRA_ID, -1);
        // When the lookup returns null, the fields stay empty. save then builds a new Client that
        // still carries this id.
        client = clientId > 0 ? DatabaseManager.getInstance(this).getClient(clientId) : new Client();
        tb.setTitle(clientId > 0 ? "Editar cliente" : "Cadastrar cliente");
        if (client != null) fill(client);
        due.setOnClickListener(v -> pickDate(due));
        appDue.setOnClickListener(v -> pickDate(appDue));
        findViewById(R.id.btnSave).setOnClickListener(v -> save());
    }

    private void bind() {
        name = findViewById(R.id.editName);
        phone = findViewById(R.id.editPhone);
        application = findViewById(R.id.editApplication);
        plan = findViewById(R.id.editPlan);
        value = findViewById(R.id.editValue);
        due = findViewById(R.id.editDueDate);
        appDue = findViewById(R.id.editAppDueDate);
        username = findViewById(R.id.editUsername);
        password = findViewById(R.id.editPassword);
        mac = findViewById(R.id.editMac);
        key = findViewById(R.id.editKey);
        url = findViewById(R.id.editUrl);
        operator = findViewById(R.id.editOperator);
        notes = findViewById(R.id.editNotes);
    }

    private void fill(Client c) {
        name.setText(c.name);
        phone.setText(c.phone);
        application.setText(c.application);
        plan.setText(c.plan);
        // A zero value shows as an empty field, and save turns an empty field back into 0.
        value.setText(c.value == 0 ? "" : String.valueOf(c.value));
        due.setText(c.dueDate);
        appDue.setText(c.appDueDate);
        username.setText(c.username);
        password.setText(c.password);
        mac.setText(c.mac);
        key.setText(c.key);
        url.setText(c.url);
        operator.setText(c.operator);
        notes.setText(c.notes);
    }

    /**
     * Every read goes through here, so all stored text is trimmed.
     */
    private String t(EditText e) { return String.valueOf(e.getText()).trim(); }

    private void save() {
        // Name is the only required field. A blank name marks the field and stops before anything
        // is written.
        if (t(name).isEmpty()) { name.setError("Informe o nome"); return; }
        Client c = client == null ? new Client() : client;
        // New clients get id 0. Existing ones keep the id from the intent.
        c.id = clientId > 0 ? clientId : 0;
        c.name = t(name); c.phone = t(phone); c.application = t(application); c.plan = t(plan);
        // Commas are accepted as decimal marks, so "49,90" becomes 49.9. An unparsable value marks
        // the field and returns before the database is touched.
        try { c.value = t(value).isEmpty() ? 0 : Double.parseDouble(t(value).replace(',', '.')); } catch (Exception e) { value.setError("Valor inválido"); return; }
        c.dueDate = t(due); c.appDueDate = t(appDue); c.username = t(username); c.password = t(password);
        c.mac = t(mac); c.key = t(key); c.url = t(url); c.operator = t(operator); c.notes = t(notes);
        DatabaseManager.getInstance(this).saveClient(c);
        Scheduler.backupSoon(this);
        Toast.makeText(this, "Cadastro salvo", Toast.LENGTH_SHORT).show();
        finish();
    }

    private void pickDate(EditText target) {
        // Opens on the field's current date, or on today when the text is empty or cannot be
        // parsed.
        LocalDate d = DateUtil.parse(t(target));
        if (d == null) d = LocalDate.now();
        // DatePickerDialog months are zero-based, hence -1 going in and +1 coming out. For
        // example, month index 2 and day 5 are written as "-03-05".
        new DatePickerDialog(this, (view, year, month, day) -> target.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day)), d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth()).show();
    }
}
