/*
 * Shows one client's full record and offers edit, renewal, deletion and a WhatsApp message. The
 * client id comes from the intent at creation. onResume reloads the record every time, so edits
 * made in the form screen appear on return, and the screen closes itself once the record can no
 * longer be loaded. Renewal and deletion write through the shared DatabaseManager and then call
 * Scheduler.backupSoon.
 */
package com.solvibex.gestorlocal.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.solvibex.gestorlocal.R;
import com.solvibex.gestorlocal.data.DatabaseManager;
import com.solvibex.gestorlocal.model.Client;
import com.solvibex.gestorlocal.util.DateUtil;
import com.solvibex.gestorlocal.util.MessageTemplate;
import com.solvibex.gestorlocal.util.Scheduler;
import com.solvibex.gestorlocal.util.WhatsAppHelper;

import java.text.NumberFormat;
import java.util.Locale;

public class ClientDetailActivity extends AppCompatActivity {
    public static final String EXTRA_ID = "client_id";

    private long clientId;
    private Client client;
    private TextView name;
    private TextView status;
    private TextView details;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_detail);
        // Becomes -1 when the extra is missing. load then gets whatever getClient returns for that
        // id and finishes on null.
        clientId = getIntent().getLongExtra(EXTRA_ID, -1);
        MaterialToolbar tb = findViewById(R.id.toolbar);
        tb.setNavigationOnClickListener(v -> finish());
        name = findViewById(R.id.txtName);
        status = findViewById(R.id.txtStatus);
        details = findViewById(R.id.txtDetails);
        // Passes the same id to the form, which treats any id above zero as an existing client to
        // edit.
        findViewById(R.id.btnEdit).setOnClickListener(v -> startActivity(new Intent(this, ClientFormActivity.class).putExtra(ClientFormActivity.EXTRA_ID, clientId)));
        findViewById(R.id.btnRenew).setOnClickListener(v -> showRenew());
        findViewById(R.id.btnDelete).setOnClickListener(v -> confirmDelete());
        findViewById(R.id.btnWhatsApp).setOnClickListener(v -> openWhatsApp());
    }

    @Override
    protected void onResume() {
        super.onResume();
        load();
    }

    private void load() {
        // Re-read from the database on each resume rather than cached, so this field always
        // reflects the last save.
        client = DatabaseManager.getInstance(this).getClient(clientId);
        if (client == null) {
            finish();
            return;
        }
        name.setText(client.name);
        status.setText(DateUtil.status(client.dueDate));
        int code = DateUtil.statusCode(client.dueDate);
        // Uses the same code mapping as the list rows: negative is overdue, 1 is today, anything
        // else is ok.
        status.setBackgroundResource(code < 0 ? R.drawable.bg_status_overdue : code == 1 ? R.drawable.bg_status_today : R.drawable.bg_status_ok);
        status.setTextColor(ContextCompat.getColor(this, code < 0 ? R.color.danger : code == 1 ? R.color.warning : R.color.success));
        // Brazilian currency format with comma decimals; for example, 35.0 is shown as R$ 35,00.
        NumberFormat nf = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
        String d = "Aplicativo: " + nz(client.application)
                + "\nPlano: " + nz(client.plan)
                + "\nValor: " + nf.format(client.value)
                + "\nVencimento: " + DateUtil.formatBr(client.dueDate)
                + "\nVencimento do app: " + DateUtil.formatBr(client.appDueDate)
                + "\nTelefone: " + nz(client.phone)
                + "\nUsuário: " + nz(client.username)
                + "\nSenha: " + nz(client.password)
                + "\nMAC: " + nz(client.mac)
                + "\nChave: " + nz(client.key)
                + "\nURL: " + nz(client.url)
                + "\nOperadora: " + nz(client.operator)
                + "\nObservações: " + nz(client.notes);
        details.setText(d);
    }

    /**
     * Shows a dash only for null or empty text. Whitespace-only text is shown as it is.
     */
    private String nz(String v) {
        return v == null || v.isEmpty() ? "—" : v;
    }

    private void showRenew() {
        if (client == null) return;
        // Converts 16 dp to pixels. At density 2.0 this gives 32 px on the sides and 16 px at top
        // and bottom.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(this);
        box.setPadding(pad, pad / 2, pad, pad / 2);
        box.setOrientation(LinearLayout.VERTICAL);
        Spinner months = new Spinner(this);
        // The order here must match the mm array in the click handler, because the selected
        // position indexes that array.
        String[] opts = {"1 mês", "2 meses", "3 meses", "6 meses", "12 meses"};
        months.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, opts));
        box.addView(months, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        EditText amount = new EditText(this);
        amount.setHint("Valor recebido");
        // The listener lets a decimal comma through; the raw type keeps the numeric keyboard.
        amount.setKeyListener(DigitsKeyListener.getInstance("0123456789,."));
        amount.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Pre-filled with the client's usual amount in Java's double form; for example, 35.0 shows
        // as "35.0".
        amount.setText(String.valueOf(client.value));
        box.addView(amount);
        Spinner method = new Spinner(this);
        method.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"PIX", "Dinheiro", "Cartão", "Outro"}));
        box.addView(method);
        EditText notes = new EditText(this);
        notes.setHint("Observação (opcional)");
        box.addView(notes);
        new MaterialAlertDialogBuilder(this)
                .setTitle("Renovar " + client.name)
                .setView(box)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Renovar", (dialog, which) -> {
                    // Maps spinner position to months; for example, "6 meses" at position 3
                    // becomes 6.
                    int[] mm = {1, 2, 3, 6, 12};
                    double val;
                    // Commas become dots, so "35,50" parses as 35.5, but "1.234,5" becomes
                    // "1.234.5" and fails. On failure only a toast appears and nothing is renewed.
                    try { val = Double.parseDouble(String.valueOf(amount.getText()).replace(',', '.')); } catch (Exception e) { Toast.makeText(this, "Valor inválido", Toast.LENGTH_SHORT).show(); return; }
                    // renewClient returns the new due date, which the toast then formats. The
                    // payment method is passed as the spinner's display text.
                    String newDue = DatabaseManager.getInstance(this).renewClient(clientId, mm[months.getSelectedItemPosition()], val, String.valueOf(method.getSelectedItem()), String.valueOf(notes.getText()));
                    Scheduler.backupSoon(this);
                    Toast.makeText(this, "Renovado até " + DateUtil.formatBr(newDue), Toast.LENGTH_LONG).show();
                    // Reloads so the status badge and due dates reflect the renewal right away.
                    load();
                })
                .show();
    }

    private void confirmDelete() {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Excluir cliente?")
                .setMessage("Esta ação remove o cadastro de " + client.name + " do banco local.")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Excluir", (dialog, which) -> {
                    // Deletes, requests a backup, then closes. The list screen reloads on resume,
                    // so the removed client drops out.
                    DatabaseManager.getInstance(this).deleteClient(clientId);
                    Scheduler.backupSoon(this);
                    finish();
                })
                .show();
    }

    private void openWhatsApp() {
        // Checks for a missing or blank phone before building the message, so WhatsAppHelper
        // always gets non-blank text.
        if (client == null || client.phone == null || client.phone.trim().isEmpty()) {
            Toast.makeText(this, "Cliente sem telefone", Toast.LENGTH_SHORT).show();
            return;
        }
        String msg = MessageTemplate.build(this, client);
        WhatsAppHelper.OpenResult result = WhatsAppHelper.openPreferred(this, client.phone, msg);
        // Only the two failure results produce a toast. Any other result leaves the screen silent.
        if (result == WhatsAppHelper.OpenResult.INVALID_PHONE) {
            Toast.makeText(this, "Telefone inválido", Toast.LENGTH_SHORT).show();
        } else if (result == WhatsAppHelper.OpenResult.NOT_INSTALLED) {
            Toast.makeText(this, "Instale o WhatsApp Business ou o WhatsApp normal", Toast.LENGTH_LONG).show();
        }
    }
}
