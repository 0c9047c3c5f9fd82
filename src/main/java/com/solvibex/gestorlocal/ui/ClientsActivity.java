/*
 * Lists the clients that match both a filter key from the intent and the text in the search box.
 * Each keystroke and each return to the screen calls DatabaseManager.getClients again with the
 * search text, the filter and the alert-days preference. The result then replaces the adapter
 * contents and the count label. Tapping a row opens the detail screen for that client's id, and
 * the add button opens an empty form.
 */
package com.solvibex.gestorlocal.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputEditText;
import com.solvibex.gestorlocal.R;
import com.solvibex.gestorlocal.data.DatabaseManager;
import com.solvibex.gestorlocal.model.Client;
import com.solvibex.gestorlocal.util.AppPrefs;

import java.util.List;

public class ClientsActivity extends AppCompatActivity {
    public static final String EXTRA_FILTER = "filter";

    private String filter;
    private ClientAdapter adapter;
    private TextView count;
    private TextInputEditText search;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clients);
        filter = getIntent().getStringExtra(EXTRA_FILTER);
        // A missing extra means "all". titleFor has no case for it, so the title falls back to
        // "Clientes", as it does for any unknown key.
        if (filter == null) filter = "all";
        MaterialToolbar tb = findViewById(R.id.toolbar);
        tb.setNavigationOnClickListener(v -> finish());
        tb.setTitle(titleFor(filter));
        RecyclerView rv = findViewById(R.id.recyclerClients);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ClientAdapter(c -> startActivity(new Intent(this, ClientDetailActivity.class).putExtra(ClientDetailActivity.EXTRA_ID, c.id)));
        rv.setAdapter(adapter);
        count = findViewById(R.id.txtCount);
        search = findViewById(R.id.editSearch);
        // Registered after adapter and count are assigned, since every text change calls load, and
        // load uses both.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { load(); }
            @Override public void afterTextChanged(Editable s) { }
        });
        findViewById(R.id.btnAdd).setOnClickListener(v -> startActivity(new Intent(this, ClientFormActivity.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        load();
    }

    private void load() {
        // The list is fetched fresh on every call, with no caching or debouncing, so each typed
        // character runs one query.
        List<Client> list = DatabaseManager.getInstance(this).getClients(search == null ? "" : String.valueOf(search.getText()), filter, AppPrefs.alertDays(this));
        adapter.setItems(list);
        // Exactly 1 gives the singular "1 cliente"; 0 and every larger count use "clientes".
        count.setText(list.size() + (list.size() == 1 ? " cliente" : " clientes"));
    }

    private String titleFor(String filterKey) {
        if ("overdue".equals(filterKey)) return "Clientes vencidos";
        if ("today".equals(filterKey)) return "Vencem hoje";
        if ("upcoming".equals(filterKey)) return "Próximos vencimentos";
        if ("attention".equals(filterKey)) return "Precisam de atenção";
        return "Clientes";
    }
}
