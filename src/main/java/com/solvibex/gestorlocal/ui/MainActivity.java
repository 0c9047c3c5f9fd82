/*
 * Hosts the app's bundled web interface in a full-screen WebView and exposes native operations to
 * its JavaScript, mainly through the "Android" bridge, with a second bridge under "JGPro". Page
 * calls arrive on AppBridge, which reads and writes the local SQLite database through
 * DatabaseManager and returns JSON strings; after client and finance changes it calls
 * Scheduler.backupSoon. Backup and restore run on one background executor and go through Google
 * Drive intents, and their outcomes reach the page as NativeCallbacks functions evaluated on the
 * UI thread. A manual WhatsApp sequence walks through today's due clients one conversation at a
 * time, using onPause and onResume to detect the return from WhatsApp and asking for confirmation
 * before advancing. The sequence state survives activity recreation through the saved-instance
 * bundle.
 */
package com.solvibex.gestorlocal.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.solvibex.gestorlocal.R;
import com.solvibex.gestorlocal.data.DatabaseManager;
import com.solvibex.gestorlocal.model.Client;
import com.solvibex.gestorlocal.model.DashboardStats;
import com.solvibex.gestorlocal.util.AppPrefs;
import com.solvibex.gestorlocal.util.BackupManager;
import com.solvibex.gestorlocal.util.DateUtil;
import com.solvibex.gestorlocal.util.LicenseBackup;
import com.solvibex.gestorlocal.util.MessageTemplate;
import com.solvibex.gestorlocal.util.Scheduler;
import com.solvibex.gestorlocal.util.WhatsAppHelper;

import java.io.File;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Package name of the Google Drive app. It is used both to check that Drive is installed and
     * to pin the backup and restore intents to it, so no other app is offered.
     */
    private static final String DRIVE_PACKAGE = "com.google.android.apps.docs";
    /**
     * Request code that ties the Drive file-pick result to the restore branch of onActivityResult.
     */
    private static final int REQ_RESTORE = 102;
    /**
     * Results with this request code are routed to ImageShareManager.finishPick in
     * onActivityResult, and only when the pick returned RESULT_OK.
     */
    static final int REQ_PICK_IMAGE = 8811;

    private WebView webView;
    private ProgressBar loading;
    /**
     * With a single thread, a backup snapshot and a restore queued from the page run one after the
     * other and never overlap. It is shut down in onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // Envio mantido manual: a sequência abre uma conversa por vez e sempre volta para
    // confirmar se a mensagem realmente foi enviada.
    private final ArrayList<Long> whatsappSequenceIds = new ArrayList<>();
    /**
     * Position in whatsappSequenceIds of the client currently opened or awaiting confirmation. It
     * advances when a client is skipped or the user taps Next; Retry leaves it unchanged.
     */
    private int whatsappSequenceIndex = 0;
    /**
     * True from the moment WhatsApp was launched for the current client until the confirmation
     * dialog takes over. It is saved across recreation.
     */
    private boolean whatsappSequenceWaitingReturn = false;
    /**
     * Set only by onPause while waitingReturn is true, so the confirmation appears only after this
     * activity actually went to the background and came back.
     */
    private boolean whatsappSequenceExternalOpened = false;
    /**
     * Stops onResume from stacking a second confirmation dialog while one is already showing. It
     * is not written to the bundle, so it starts false after recreation.
     */
    private boolean whatsappSequenceDialogShowing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before any other setup so that an interrupted sequence continues: if it was
        // waiting and WhatsApp had been opened, the next onResume shows the confirmation again.
        restoreWhatsAppSequenceState(savedInstanceState);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // At this point webView is still null, so only the window decor receives the background
        // colour. The call repeated after setContentView also colours the WebView once it has been
        // found.
        applyChromeTheme(resolveThemeMode(AppPrefs.theme(this)));
        enableImmersiveMode();
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView);
        loading = findViewById(R.id.loading);
        applyChromeTheme(resolveThemeMode(AppPrefs.theme(this)));

        webView.setWebChromeClient(new WebChromeClient());
        // The loading spinner stays up until the page finishes; then the WebView is revealed and
        // the system bars are hidden again.
        webView.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                loading.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                enableImmersiveMode();
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // file: URLs, which are the bundled asset pages, stay inside the WebView. Any
                // other scheme is handed to the system with ACTION_VIEW and true stops the WebView
                // from loading it; if no app can handle it, the exception is swallowed and nothing
                // happens.
                if ("file".equalsIgnoreCase(uri.getScheme())) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (Exception ignored) {}
                return true;
            }
        });
        // JavaScript is required for both bridges, DOM storage keeps the page's local state, and
        // file and content access let the asset page and content URIs load. Text zoom is fixed at
        // 100 so the system font scale does not reflow the layout.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setTextZoom(100);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The page reaches AppBridge as window.Android and LicenseBridge as window.JGPro.
        webView.addJavascriptInterface(new AppBridge(), "Android");
        webView.addJavascriptInterface(new LicenseBridge(this), "JGPro");
        webView.loadUrl("file:///android_asset/web/index.html");
        // Scheduled jobs are registered on every creation. The notification permission is
        // requested only when the user's preference has notifications turned on.
        Scheduler.scheduleAll(this);
        if (AppPrefs.notifications(this)) requestNotificationPermission();
    }

    /**
     * Confirmation shown before a sequence starts; it cannot be dismissed by tapping outside.
     * Cancel discards the ids just collected, and Start opens the first client that can be
     * reached.
     */
    private void showStartTodayWhatsAppDialog(String message) {
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_start_today_whatsapp, null, false);
        TextView messageView = content.findViewById(R.id.dialogMessage);
        MaterialButton cancelButton = content.findViewById(R.id.btnDialogCancel);
        MaterialButton startButton = content.findViewById(R.id.btnDialogStart);
        messageView.setText(message);

        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setView(content)
                .setCancelable(false)
                .create();
        cancelButton.setOnClickListener(v -> {
            clearWhatsAppSequence();
            dialog.dismiss();
        });
        startButton.setOnClickListener(v -> {
            dialog.dismiss();
            openCurrentWhatsAppSequenceClient();
        });
        // Window attributes are adjusted in the show listener because the dialog window is fully
        // set up only once it is shown. The transparent background lets the rounded layout of the
        // custom view show through.
        dialog.setOnShowListener(d -> {
            Window window = dialog.getWindow();
            if (window == null) return;
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(window.getAttributes());
            int margin = getResources().getDimensionPixelSize(R.dimen.dialog_horizontal_margin);
            int maxWidth = getResources().getDimensionPixelSize(R.dimen.dialog_max_width);
            // The width is the screen width minus a margin on each side, floored at 1 px and
            // capped at the maximum dimension. For example, a 1080 px screen with a 24 px margin
            // gives 1032 px, and a 600 px cap then yields 600 px.
            int screenLimitedWidth = Math.max(1, getResources().getDisplayMetrics().widthPixels - (margin * 2));
            params.width = Math.min(screenLimitedWidth, maxWidth);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        });
        dialog.show();
    }

    /**
     * Advances from the current index to the first client that can actually be opened. It then
     * returns and waits for the user to come back from WhatsApp. If it runs past the end, the
     * sequence is finished.
     */
    private void openCurrentWhatsAppSequenceClient() {
        while (whatsappSequenceIndex < whatsappSequenceIds.size()) {
            DatabaseManager dbManager = DatabaseManager.getInstance(this);
            Client client = dbManager.getClient(whatsappSequenceIds.get(whatsappSequenceIndex));
            // A client deleted since the list was built, or one whose phone was cleared, is
            // skipped silently.
            if (client == null || client.phone == null || client.phone.trim().isEmpty()) {
                whatsappSequenceIndex++;
                continue;
            }

            String message = MessageTemplate.build(this, client);
            WhatsAppHelper.OpenResult result = WhatsAppHelper.openPreferred(this, client.phone, message);
            // Once WhatsApp has been launched, control returns and the activity waits.
            // externalOpened stays false until onPause confirms that the activity really left the
            // foreground.
            if (result == WhatsAppHelper.OpenResult.BUSINESS || result == WhatsAppHelper.OpenResult.NORMAL) {
                whatsappSequenceWaitingReturn = true;
                whatsappSequenceExternalOpened = false;
                return;
            }

            // An unusable number is announced with the client's first name and skipped, and the
            // loop tries the next client.
            if (result == WhatsAppHelper.OpenResult.INVALID_PHONE) {
                Toast.makeText(this, "Telefone inválido para " + firstName(client.name), Toast.LENGTH_SHORT).show();
                whatsappSequenceIndex++;
                continue;
            }

            // With neither WhatsApp app present no later client could be opened either, so the
            // whole sequence is abandoned instead of skipping ahead.
            Toast.makeText(this, "Instale o WhatsApp Business ou o WhatsApp normal", Toast.LENGTH_LONG).show();
            clearWhatsAppSequence();
            return;
        }
        finishWhatsAppSequence();
    }

    private void showWhatsAppSequenceConfirmation() {
        // Runs only when WhatsApp was opened and the user has returned, no dialog is already up,
        // and the index still points into the list. A late or duplicate post from onResume
        // therefore does nothing.
        if (!whatsappSequenceWaitingReturn || !whatsappSequenceExternalOpened || whatsappSequenceDialogShowing || whatsappSequenceIndex >= whatsappSequenceIds.size()) return;
        DatabaseManager dbManager = DatabaseManager.getInstance(this);
        Client client = dbManager.getClient(whatsappSequenceIds.get(whatsappSequenceIndex));
        // The client vanished while WhatsApp was open, so it moves straight on to the next one
        // without asking.
        if (client == null) {
            whatsappSequenceWaitingReturn = false;
            whatsappSequenceExternalOpened = false;
            whatsappSequenceIndex++;
            openCurrentWhatsAppSequenceClient();
            return;
        }

        // The flags are cleared before the dialog is built so that another onResume cannot queue a
        // second confirmation for the same client.
        whatsappSequenceWaitingReturn = false;
        whatsappSequenceExternalOpened = false;
        whatsappSequenceDialogShowing = true;
        // The first name is upper-cased with Brazilian Portuguese rules so accented letters
        // convert correctly.
        String displayName = firstName(client.name).toUpperCase(new Locale("pt", "BR"));
        // The label is 1-based: index 1 in a list of 5 reads "Cliente 2 de 5".
        String sequenceLabel = "Cliente " + (whatsappSequenceIndex + 1) + " de " + whatsappSequenceIds.size();
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_whatsapp_sequence_confirmation, null, false);
        TextView titleView = content.findViewById(R.id.dialogConfirmationTitle);
        TextView progressView = content.findViewById(R.id.dialogConfirmationProgress);
        MaterialButton nextButton = content.findViewById(R.id.btnSequenceNext);
        MaterialButton retryButton = content.findViewById(R.id.btnSequenceRetry);
        MaterialButton stopButton = content.findViewById(R.id.btnSequenceStop);
        titleView.setText("Mensagem enviada para " + displayName + "?");
        progressView.setText(sequenceLabel);

        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setView(content)
                .setCancelable(false)
                .create();
        // Next treats the message as sent, moves to the following client and opens it, or finishes
        // when none are left.
        nextButton.setOnClickListener(v -> {
            dialog.dismiss();
            whatsappSequenceDialogShowing = false;
            whatsappSequenceIndex++;
            openCurrentWhatsAppSequenceClient();
        });
        // Retry reopens the same client because the index is left unchanged.
        retryButton.setOnClickListener(v -> {
            dialog.dismiss();
            whatsappSequenceDialogShowing = false;
            openCurrentWhatsAppSequenceClient();
        });
        // Stop drops the remaining clients without showing the completion dialog.
        stopButton.setOnClickListener(v -> {
            dialog.dismiss();
            whatsappSequenceDialogShowing = false;
            clearWhatsAppSequence();
            Toast.makeText(this, "Sequência encerrada", Toast.LENGTH_SHORT).show();
        });
        dialog.setOnShowListener(d -> {
            Window window = dialog.getWindow();
            if (window == null) return;
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(window.getAttributes());
            int margin = getResources().getDimensionPixelSize(R.dimen.dialog_horizontal_margin);
            int maxWidth = getResources().getDimensionPixelSize(R.dimen.dialog_max_width);
            int screenLimitedWidth = Math.max(1, getResources().getDisplayMetrics().widthPixels - (margin * 2));
            params.width = Math.min(screenLimitedWidth, maxWidth);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        });
        // Dismissing a dialog can bring the system bars back, so immersive mode is reapplied.
        dialog.setOnDismissListener(d -> enableImmersiveMode());
        dialog.show();
    }

    private void finishWhatsAppSequence() {
        // The size is read before clearWhatsAppSequence empties the list. A non-empty list,
        // including one whose clients were all skipped, ends with the completion dialog; an empty
        // list ends silently.
        int sentOrSkipped = whatsappSequenceIds.size();
        clearWhatsAppSequence();
        if (sentOrSkipped > 0) {
            new MaterialAlertDialogBuilder(this).setTitle("Avisos concluídos").setMessage("Você chegou ao fim da lista de clientes que vencem hoje.").setPositiveButton("OK", null).show();
        }
    }

    /**
     * Resets every sequence field to idle. It is used by Cancel, Stop, the missing-WhatsApp abort,
     * the end of the list, and before a new sequence is collected.
     */
    private void clearWhatsAppSequence() {
        whatsappSequenceIds.clear();
        whatsappSequenceIndex = 0;
        whatsappSequenceWaitingReturn = false;
        whatsappSequenceExternalOpened = false;
        whatsappSequenceDialogShowing = false;
    }

    /**
     * Returns the text before the first space of the trimmed name, or "CLIENTE" for a null or
     * blank name. For example, "  Ana Maria " gives "Ana". After trimming, the index can never be
     * 0, so any space found splits the name.
     */
    private String firstName(String name) {
        if (name == null) return "CLIENTE";
        String clean = name.trim();
        if (clean.isEmpty()) return "CLIENTE";
        int space = clean.indexOf(' ');
        return space > 0 ? clean.substring(0, space) : clean;
    }

    /**
     * Reads the keys written by onSaveInstanceState. A missing array leaves the list empty, and
     * the index and flags then fall back to 0 and false.
     */
    private void restoreWhatsAppSequenceState(Bundle savedInstanceState) {
        if (savedInstanceState == null) return;
        long[] ids = savedInstanceState.getLongArray("whatsapp_sequence_ids");
        if (ids != null) {
            for (long id : ids) whatsappSequenceIds.add(id);
        }
        whatsappSequenceIndex = savedInstanceState.getInt("whatsapp_sequence_index", 0);
        whatsappSequenceWaitingReturn = savedInstanceState.getBoolean("whatsapp_sequence_waiting", false);
        whatsappSequenceExternalOpened = savedInstanceState.getBoolean("whatsapp_sequence_external", false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list is copied into a primitive long[] because the Bundle stores arrays of
        // primitives. dialogShowing is deliberately not stored, so the confirmation can be shown
        // again after recreation.
        long[] ids = new long[whatsappSequenceIds.size()];
        for (int i = 0; i < whatsappSequenceIds.size(); i++) ids[i] = whatsappSequenceIds.get(i);
        outState.putLongArray("whatsapp_sequence_ids", ids);
        outState.putInt("whatsapp_sequence_index", whatsappSequenceIndex);
        outState.putBoolean("whatsapp_sequence_waiting", whatsappSequenceWaitingReturn);
        outState.putBoolean("whatsapp_sequence_external", whatsappSequenceExternalOpened);
    }

    final class AppBridge {
        /** LicenseBridge.enforce reads the activity from here. */
        final MainActivity activity = MainActivity.this;
        private AppBridge() {}

        /**
         * Copies the six DashboardStats counters into a JSON object. Any failure becomes
         * {ok:false,message} instead of an exception on the JavaScript side.
         */
        @JavascriptInterface public String getDashboard() {
            try {
                DashboardStats s = DatabaseManager.getInstance(MainActivity.this).getDashboardStats(3);
                JSONObject o = new JSONObject();
                o.put("total", s.total); o.put("overdue", s.overdue); o.put("today", s.today);
                o.put("appToday", s.appToday); o.put("upcoming", s.upcoming); o.put("revenue", s.revenue);
                return o.toString();
            } catch (Exception e) { return errorJson(e); }
        }
        /**
         * Loads the whole filtered list and slices one page of it in memory. With 45 clients and a
         * page size of 20 there are 3 pages; a requested page 5 is clamped to 3, which gives
         * indexes 40 to 44 (start 40, end 45).
         */
        @JavascriptInterface public String getClients(String search, String filter, int requestedPage, int requestedPageSize) {
            try {
                int page = Math.max(1, requestedPage);
                // The page size is clamped to the range 1 to 100, so 0 becomes 1 and 500 becomes
                // 100.
                int pageSize = Math.max(1, Math.min(100, requestedPageSize));
                List<Client> all = DatabaseManager.getInstance(MainActivity.this).getClients(search, filter, AppPrefs.alertDays(MainActivity.this));
                int totalItems = all.size();
                // The page count is at least 1, so an empty result reports page 1 of 1 with an
                // empty items array.
                int totalPages = Math.max(1, (int) Math.ceil((double) totalItems / pageSize));
                if (page > totalPages) page = totalPages;
                int start = Math.min(totalItems, (page - 1) * pageSize);
                int end = Math.min(totalItems, start + pageSize);
                JSONArray arr = new JSONArray();
                for (int index = start; index < end; index++) {
                    // List entries are built with full=false, so password, MAC, key, URL and notes
                    // are left out of the list view.
                    arr.put(clientJson(all.get(index), false));
                }

                JSONObject response = new JSONObject();
                response.put("items", arr);
                response.put("total", totalItems);
                response.put("page", page);
                response.put("pages", totalPages);
                return response.toString();
            } catch (Exception e) { return errorJson(e); }
        }
        @JavascriptInterface public String getClient(long id) {
            try {
                Client c = DatabaseManager.getInstance(MainActivity.this).getClient(id);
                // A missing client returns the literal text "null", which JSON.parse on the page
                // reads as null.
                return c == null ? "null" : clientJson(c, true).toString();
            } catch (Exception e) { return errorJson(e); }
        }
        @JavascriptInterface public String saveClient(String json) {
            LicenseBridge.enforce(this);
            try {
                JSONObject in = new JSONObject(json);
                Client c = new Client();
                // Absent fields fall back to empty strings, value falls back to 0 and operator to
                // "PADRÃO". The name is the only field required, and it is checked after trimming.
                c.id = in.optLong("id", 0); c.name = in.optString("name", "").trim();
                if (c.name.isEmpty()) return resultJson(false, "Informe o nome do cliente");
                c.phone = in.optString("phone", ""); c.operator = in.optString("operator", "PADRÃO");
                c.application = in.optString("application", ""); c.username = in.optString("username", "");
                c.password = in.optString("password", ""); c.mac = in.optString("mac", "");
                c.key = in.optString("key", ""); c.url = in.optString("url", "");
                c.plan = in.optString("plan", ""); c.value = in.optDouble("value", 0); c.dueDate = in.optString("dueDate", "");
                c.appDueDate = in.optString("appDueDate", ""); c.notes = in.optString("notes", "");
                // Whether this is an edit is decided from the incoming id before saving; only that
                // choice changes the success message.
                boolean editing = c.id > 0;
                long id = DatabaseManager.getInstance(MainActivity.this).saveClient(c);
                Scheduler.backupSoon(MainActivity.this);
                JSONObject o = new JSONObject();
                o.put("ok", true); o.put("id", id); o.put("message", editing ? "Cadastro atualizado" : "Cliente cadastrado");
                return o.toString();
            } catch (Exception e) { return resultJson(false, readableMessage(e)); }
        }
        @JavascriptInterface public String renewClient(long id, String mode, int days, String manualDate, double amount, String method, String notes) {
            LicenseBridge.enforce(this);
            try {
                // The mode must be DAYS or DATE (case-insensitive). DAYS accepts only 30 or 31,
                // and DATE requires a manual date that DateUtil can parse.
                if (!"DAYS".equalsIgnoreCase(mode) && !"DATE".equalsIgnoreCase(mode)) return resultJson(false, "Forma de renovação inválida");
                if ("DAYS".equalsIgnoreCase(mode) && days != 30 && days != 31) return resultJson(false, "Escolha 30 dias ou 31 dias");
                if ("DATE".equalsIgnoreCase(mode) && DateUtil.parse(manualDate) == null) return resultJson(false, "Escolha uma data manual válida");
                // DatabaseManager returns the new due date as text. It goes back raw in dueDate
                // and in Brazilian format inside the message.
                String newDue = DatabaseManager.getInstance(MainActivity.this).renewClient(id, mode, days, manualDate, amount, method, notes);
                Scheduler.backupSoon(MainActivity.this);
                JSONObject o = new JSONObject(); o.put("ok", true); o.put("dueDate", newDue);
                o.put("message", "Cliente renovado até " + DateUtil.formatBr(newDue));
                return o.toString();
            } catch (Exception e) { return resultJson(false, readableMessage(e)); }
        }
        @JavascriptInterface public String deleteClient(long id) {
            LicenseBridge.enforce(this);
            try { DatabaseManager.getInstance(MainActivity.this).deleteClient(id); Scheduler.backupSoon(MainActivity.this); return resultJson(true, "Cliente excluído"); }
            catch (Exception e) { return resultJson(false, readableMessage(e)); }
        }
        @JavascriptInterface public String getFinanceReport(int year, int month, int page, int pageSize, String typeFilter) {
            // The report JSON built by DatabaseManager is passed through unchanged; paging and the
            // type filter are applied there.
            try { return DatabaseManager.getInstance(MainActivity.this).getFinanceReport(year, month, page, pageSize, typeFilter).toString(); }
            catch (Exception e) { return errorJson(e); }
        }
        @JavascriptInterface public String addFinanceEntry(String json) {
            LicenseBridge.enforce(this);
            try {
                JSONObject in = new JSONObject(json);
                // A missing type defaults to income and a missing date to today's ISO date.
                long id = DatabaseManager.getInstance(MainActivity.this).addManualFinanceEntry(
                        in.optString("type", "income"), in.optString("date", DateUtil.todayIso()),
                        in.optDouble("amount", 0), in.optString("category", ""), in.optString("method", ""), in.optString("notes", ""));
                Scheduler.backupSoon(MainActivity.this);
                JSONObject o = new JSONObject(); o.put("ok", true); o.put("id", id); o.put("message", "Lançamento financeiro salvo");
                return o.toString();
            } catch (Exception e) { return resultJson(false, readableMessage(e)); }
        }
        @JavascriptInterface public String deleteFinanceEntry(long id) {
            LicenseBridge.enforce(this);
            try {
                DatabaseManager.getInstance(MainActivity.this).deleteManualFinanceEntry(id);
                Scheduler.backupSoon(MainActivity.this);
                return resultJson(true, "Lançamento excluído");
            } catch (Exception e) { return resultJson(false, readableMessage(e)); }
        }
        @JavascriptInterface public String getSettings() {
            try { return AppPrefs.toJson(MainActivity.this).toString(); } catch (Exception e) { return errorJson(e); }
        }
        /**
         * The theme is normalised and the template cleaned before writing. The preferences are
         * then copied into the database so backups carry them, and notifications are rescheduled.
         * Theme changes run on the UI thread.
         */
        @JavascriptInterface public String saveSettings(String json) {
            LicenseBridge.enforce(this);
            try {
                JSONObject settings = new JSONObject(json);
                String mode = normalizeThemeMode(settings.optString("theme", AppPrefs.theme(MainActivity.this)));
                settings.put("theme", mode);
                // Normaliza a mensagem antes de gravar.
                settings.put("whatsappTemplate", normalizeMessageTemplate(
                        settings.optString("whatsappTemplate", MessageTemplate.DEFAULT_TEMPLATE)));
                // If the preferences cannot be written, nothing else happens: no database copy, no
                // rescheduling and no theme change.
                if (!AppPrefs.applyJson(MainActivity.this, settings)) {
                    return resultJson(false, "Não foi possível salvar as configurações");
                }
                DatabaseManager.getInstance(MainActivity.this).saveBackupSettings(AppPrefs.toJson(MainActivity.this));
                Scheduler.scheduleNotifications(MainActivity.this);
                MainActivity.this.runOnUiThread(() -> {
                    applyChromeTheme(resolveThemeMode(mode));
                    applyNativeThemeMode(mode);
                });
                return resultJson(true, "Configurações salvas e incluídas no backup");
            } catch (Exception e) { return resultJson(false, readableMessage(e)); }
        }
        /**
         * Only the theme key is written. commit() is synchronous, so a failed write is reported to
         * the page. The database copy keeps the theme in the next backup.
         */
        @JavascriptInterface public String setTheme(String mode) {
            try {
                String value = normalizeThemeMode(mode);
                boolean saved = AppPrefs.get(MainActivity.this).edit().putString(AppPrefs.KEY_THEME, value).commit();
                if (!saved) return resultJson(false, "Não foi possível salvar o tema");
                DatabaseManager.getInstance(MainActivity.this).saveBackupSettings(AppPrefs.toJson(MainActivity.this));
                MainActivity.this.runOnUiThread(() -> {
                    applyChromeTheme(resolveThemeMode(value));
                    applyNativeThemeMode(value);
                });
                return resultJson(true, "Tema alterado");
            } catch (Exception e) { return resultJson(false, readableMessage(e)); }
        }
        /**
         * Changes only the window chrome for the resolved mode the page reports; nothing is saved
         * and the AppCompat night mode is left unchanged. Any value other than "dark" is treated
         * as light.
         */
        @JavascriptInterface public void applyTheme(String resolved) {
            runOnUiThread(() -> applyChromeTheme("dark".equalsIgnoreCase(resolved) ? "dark" : "light"));
        }
        /**
         * The page hears backupStarted at once. The settings copy and snapshot run on the
         * executor, and Drive is opened back on the UI thread. A failure at any step arrives as
         * backupResult(false, message).
         */
        @JavascriptInterface public void backupNow() {
            runOnUiThread(() -> runJs("window.NativeCallbacks&&window.NativeCallbacks.backupStarted();"));
            executor.execute(() -> {
                try {
                    // Grava as preferências no banco antes do snapshot do Drive.
                    DatabaseManager.getInstance(MainActivity.this).saveBackupSettings(AppPrefs.toJson(MainActivity.this));
                    File backup = BackupManager.createShareSnapshot(MainActivity.this);
                    runOnUiThread(() -> openBackupInDrive(backup));
                } catch (Exception e) { callback("backupResult", false, readableMessage(e)); }
            });
        }
        @JavascriptInterface public void exportBackup() { backupNow(); }
        /**
         * Only opens the Drive picker. The restore itself continues in onActivityResult after the
         * user picks a file and confirms.
         */
        @JavascriptInterface public void restoreBackup() { runOnUiThread(MainActivity.this::openRestoreFromDrive); }

        /**
         * The query runs on the bridge thread. The list is rebuilt on the UI thread, so the
         * sequence fields are only ever touched there. Any sequence already in progress is
         * discarded first.
         */
        @JavascriptInterface public void startTodayWhatsAppSequence() {
            DatabaseManager dbManager = DatabaseManager.getInstance(MainActivity.this);
            List<Client> todayClients = dbManager.getClients("", "today", AppPrefs.alertDays(MainActivity.this));
            runOnUiThread(() -> {
                clearWhatsAppSequence();
                int skipped = 0;
                for (Client client : todayClients) {
                    // Clients without a phone are counted for the message instead of being queued.
                    if (client.phone == null || client.phone.trim().isEmpty()) { skipped++; continue; }
                    whatsappSequenceIds.add(client.id);
                }
                if (whatsappSequenceIds.isEmpty()) {
                    // An empty queue separates two cases: nobody is due today, or everyone due
                    // today lacks a phone.
                    String message = todayClients.isEmpty() ? "Nenhum cliente vence hoje" : "Os clientes que vencem hoje estão sem telefone cadastrado";
                    Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                // With 3 queued and 1 skipped, the text reads "3 clientes serão abertos um por vez
                // no WhatsApp." followed by "1 cliente sem telefone será ignorado." and then the
                // reminder that sending stays manual.
                String message = whatsappSequenceIds.size() + (whatsappSequenceIds.size() == 1 ? " cliente será aberto no WhatsApp." : " clientes serão abertos um por vez no WhatsApp.");
                if (skipped > 0) message += "\n\n" + skipped + (skipped == 1 ? " cliente sem telefone será ignorado." : " clientes sem telefone serão ignorados.");
                message += "\n\nO envio continua manual: revise a mensagem e toque em Enviar.";
                showStartTodayWhatsAppDialog(message);
            });
        }

        /**
         * Opens one client outside any sequence: no return tracking and no confirmation. Only the
         * failure results produce a toast.
         */
        @JavascriptInterface public void openWhatsApp(long id) {
            DatabaseManager dbManager = DatabaseManager.getInstance(MainActivity.this);
            Client client = dbManager.getClient(id);
            if (client == null || client.phone == null || client.phone.trim().isEmpty()) {
                runOnUiThread(() -> Toast.makeText(MainActivity.this, "Cliente sem telefone", Toast.LENGTH_SHORT).show());
                return;
            }
            String message = MessageTemplate.build(MainActivity.this, client);
            runOnUiThread(() -> {
                WhatsAppHelper.OpenResult result = WhatsAppHelper.openPreferred(MainActivity.this, client.phone, message);
                if (result == WhatsAppHelper.OpenResult.INVALID_PHONE) {
                    Toast.makeText(MainActivity.this, "Telefone inválido", Toast.LENGTH_SHORT).show();
                } else if (result == WhatsAppHelper.OpenResult.NOT_INSTALLED) {
                    Toast.makeText(MainActivity.this, "Instale o WhatsApp Business ou o WhatsApp normal", Toast.LENGTH_LONG).show();
                }
            });
        }
        /**
         * Puts the text on the clipboard as plain text under a fixed label, on the UI thread.
         */
        @JavascriptInterface public void copyText(String text) {
            runOnUiThread(() -> {
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("Gestor Local", text));
            });
        }
        @JavascriptInterface public void requestNotificationPermission() {
            runOnUiThread(MainActivity.this::requestNotificationPermission);
        }

        /**
         * Runs ImageShareManager.Action on the UI thread. shareSavedImage uses the same action and
         * differs only in its final boolean.
         */
        @JavascriptInterface public void addShareImage(String name) {
            runOnUiThread(new ImageShareManager.Action(MainActivity.this, name, false));
        }

        /**
         * Deletion is soft: setting ativo to 0 hides the plan from the active-only queries while
         * rows that reference its id stay. A non-numeric id or one of 0 or less returns ok:false.
         */
        @JavascriptInterface public String deleteGestorPlan(String idText) {
            LicenseBridge.enforce(this);
            try {
                int planId = Integer.parseInt(idText);
                if (planId > 0) {
                    DatabaseManager.getInstance(MainActivity.this).open()
                            .execSQL("UPDATE servidor_planos SET ativo=0 WHERE id=?", new Object[]{planId});
                    return "{\"ok\":true}";
                }
                return "{\"ok\":false}";
            } catch (Exception e) { return "{\"ok\":false}"; }
        }

        @JavascriptInterface public String deleteServerConfig(String idText) {
            LicenseBridge.enforce(this);
            try {
                if (Long.parseLong(idText) > 0L) {
                    // The server's name is looked up first because clients refer to servers
                    // through the text of their plan field, not by id.
                    SQLiteDatabase db = DatabaseManager.getInstance(MainActivity.this).open();
                    Cursor cursor = db.rawQuery("SELECT nome FROM servidor_config WHERE id=?", new String[]{idText});
                    if (cursor.moveToFirst()) {
                        String serverName = cursor.getString(0);
                        cursor.close();
                        // Bloqueia a exclusão enquanto houver clientes ligados ao servidor ou a um de seus planos.
                        if (DatabaseUtils.longForQuery(db,
                                "SELECT COUNT(*) FROM clients c WHERE lower(trim(c.plan))=lower(trim(?)) OR EXISTS(SELECT 1 FROM servidor_planos p JOIN servidor_config s ON p.servidor_id=s.id WHERE lower(trim(s.nome))=lower(trim(?)) AND lower(trim(p.nome))=lower(trim(c.plan)))",
                                new String[]{serverName, serverName}) > 0L) {
                            return "{\"ok\":false,\"message\":\"Existem clientes associados a este servidor. Altere os clientes antes de excluir.\"}";
                        }
                        // When the delete removes no row, control falls through to the "not found"
                        // reply.
                        if (db.delete("servidor_config", "id=?", new String[]{idText}) > 0) {
                            return "{\"ok\":true}";
                        }
                    } else {
                        cursor.close();
                    }
                }
                // Also reached for ids of 0 or less, and when the id exists but no row was
                // deleted.
                return "{\"ok\":false,\"message\":\"Servidor n\u00e3o encontrado\"}";
            } catch (Exception e) {
                return "{\"ok\":false,\"message\":\"N\u00e3o foi poss\u00edvel excluir o servidor\"}";
            }
        }

        @JavascriptInterface public boolean deleteShareImage(String name) {
            return ImageShareManager.delete(MainActivity.this, name);
        }

        /**
         * Only the listed kinds are accepted, each with fixed SQL, and the page's parameter is
         * always bound as an argument. An unknown kind and any failure both return "[]", so the
         * page cannot tell an error from an empty result.
         */
        @JavascriptInterface public String getGestorRows(String kind, String param) {
            try {
                String sql;
                String[] args;
                if ("profits".equals(kind)) {
                    // param is a month prefix in the form YYYY-MM, compared with the first seven
                    // characters of the renewal date. Rows are grouped under the server name, else
                    // the client's plan, else 'Sem servidor'.
                    sql = "SELECT COALESCE(sc.nome,c.plan,'Sem servidor') AS servidor,ROUND(SUM(r.valor_recebido),2) AS receita,ROUND(SUM(r.custo),2) AS custo,ROUND(SUM(r.valor_recebido-r.custo),2) AS lucro FROM renovacoes_detalhes r LEFT JOIN clients c ON c.id=r.cliente_id LEFT JOIN servidor_config sc ON sc.id=r.servidor_id WHERE substr(r.data,1,7)=? GROUP BY COALESCE(sc.nome,c.plan,'Sem servidor') ORDER BY servidor COLLATE NOCASE";
                    args = new String[]{param};
                } else if ("profitSearch".equals(kind)) {
                    // One parameter carries two values: characters 1 to 7 are the month prefix and
                    // the text from character 9 is a name fragment, with character 8 acting as a
                    // separator. Names are matched by substring, case-insensitively, and at most
                    // 100 groups of client and server are returned.
                    sql = "WITH filter(q) AS (VALUES(?)) SELECT c.name AS cliente,COALESCE(sc.nome,c.plan,'Sem servidor') AS servidor,ROUND(SUM(r.valor_recebido),2) AS receita,ROUND(SUM(r.custo),2) AS custo,ROUND(SUM(r.valor_recebido-r.custo),2) AS lucro FROM renovacoes_detalhes r JOIN clients c ON c.id=r.cliente_id LEFT JOIN servidor_config sc ON sc.id=r.servidor_id CROSS JOIN filter WHERE substr(r.data,1,7)=substr(filter.q,1,7) AND instr(lower(c.name),lower(substr(filter.q,9)))>0 GROUP BY r.cliente_id,r.servidor_id ORDER BY c.name COLLATE NOCASE LIMIT 100";
                    args = new String[]{param};
                } else if ("history".equals(kind)) {
                    // param is the client id as text. The 250 most recent events are returned,
                    // newest first, with the event id breaking ties on the same date.
                    sql = "SELECT e.data AS data,c.name AS cliente,e.tipo AS tipo,e.descricao AS descricao FROM cliente_eventos e LEFT JOIN clients c ON c.id=e.cliente_id WHERE e.cliente_id=? ORDER BY e.data DESC,e.id DESC LIMIT 250";
                    args = new String[]{param};
                } else if ("plans".equals(kind)) {
                    // Only active plans, ordered by server name and then plan name.
                    sql = "SELECT p.id,s.nome AS servidor,p.nome,p.valor,p.custo,p.creditos_por_renovacao FROM servidor_planos p JOIN servidor_config s ON s.id=p.servidor_id WHERE p.ativo=1 ORDER BY s.nome,p.nome";
                    args = null;
                } else if ("financeRows".equals(kind)) {
                    // param is a four-digit year matched against the start of the entry date.
                    // serverId comes from the renewal detail linked to the entry ('finance:'+id
                    // for renewals, or the notes for credit costs); failing that, from a server
                    // matched through the client's plan; otherwise it is 0.
                    sql = "SELECT e.id AS id,e.client_id AS clientId,e.client_name AS clientName,e.client_username AS clientUsername,e.entry_date AS date,e.amount AS amount,e.type AS type,e.category AS category,e.payment_method AS method,e.source AS source,e.notes AS notes,e.period_label AS periodLabel,e.due_date_after AS dueAfter,e.created_at AS createdAt,COALESCE((SELECT r.servidor_id FROM renovacoes_detalhes r WHERE r.servidor_id IS NOT NULL AND ((e.source='renewal' AND r.referencia='finance:'||e.id) OR (e.source='server_credit_cost' AND r.referencia=e.notes)) LIMIT 1),(SELECT sc.id FROM clients c JOIN servidor_config sc ON lower(trim(sc.nome))=lower(trim(c.plan)) OR EXISTS(SELECT 1 FROM servidor_planos sp WHERE sp.servidor_id=sc.id AND sp.ativo=1 AND lower(trim(sp.nome))=lower(trim(c.plan))) WHERE c.id=e.client_id ORDER BY sc.id LIMIT 1),NULL,0) AS serverId FROM finance_entries e WHERE substr(e.entry_date,1,4)=? ORDER BY e.entry_date DESC,e.id DESC LIMIT 20000";
                    args = new String[]{param};
                } else if ("servers".equals(kind)) {
                    sql = "SELECT nome,renovacao_tipo,creditos_saldo,credito_custo,alerta_creditos FROM servidor_config ORDER BY nome";
                    args = null;
                } else if ("serverStats".equals(kind)) {
                    // A client belongs to server s when its plan names s, taking the lowest id
                    // among servers with that name. If no server has that name, it belongs to s
                    // when only s has an active plan with that name. ativos and vencidos split
                    // those clients on whether the due date is today or later, and consumidos sums
                    // the negative credit movements of the month in param: movements of -3 and -2
                    // give 5.
                    sql = "SELECT s.id,s.nome AS servidor,s.creditos_saldo AS saldo,(SELECT COUNT(*) FROM clients c WHERE (s.id=(SELECT MIN(d.id) FROM servidor_config d WHERE lower(trim(d.nome))=lower(trim(c.plan))) OR (NOT EXISTS (SELECT 1 FROM servidor_config d WHERE lower(trim(d.nome))=lower(trim(c.plan))) AND EXISTS (SELECT 1 FROM servidor_planos px WHERE px.servidor_id=s.id AND px.ativo=1 AND lower(trim(px.nome))=lower(trim(c.plan))) AND NOT EXISTS (SELECT 1 FROM servidor_planos py WHERE py.servidor_id<>s.id AND py.ativo=1 AND lower(trim(py.nome))=lower(trim(c.plan))))) AND date(c.due_date)>=date('now','localtime')) AS ativos,(SELECT COUNT(*) FROM clients c WHERE (s.id=(SELECT MIN(d.id) FROM servidor_config d WHERE lower(trim(d.nome))=lower(trim(c.plan))) OR (NOT EXISTS (SELECT 1 FROM servidor_config d WHERE lower(trim(d.nome))=lower(trim(c.plan))) AND EXISTS (SELECT 1 FROM servidor_planos px WHERE px.servidor_id=s.id AND px.ativo=1 AND lower(trim(px.nome))=lower(trim(c.plan))) AND NOT EXISTS (SELECT 1 FROM servidor_planos py WHERE py.servidor_id<>s.id AND py.ativo=1 AND lower(trim(py.nome))=lower(trim(c.plan))))) AND date(c.due_date)<date('now','localtime')) AS vencidos,(SELECT COUNT(*) FROM clients c WHERE (s.id=(SELECT MIN(d.id) FROM servidor_config d WHERE lower(trim(d.nome))=lower(trim(c.plan))) OR (NOT EXISTS (SELECT 1 FROM servidor_config d WHERE lower(trim(d.nome))=lower(trim(c.plan))) AND EXISTS (SELECT 1 FROM servidor_planos px WHERE px.servidor_id=s.id AND px.ativo=1 AND lower(trim(px.nome))=lower(trim(c.plan))) AND NOT EXISTS (SELECT 1 FROM servidor_planos py WHERE py.servidor_id<>s.id AND py.ativo=1 AND lower(trim(py.nome))=lower(trim(c.plan)))))) AS cadastrados,(SELECT COALESCE(SUM(-m.quantidade),0) FROM servidor_creditos_movimentos m WHERE m.servidor_id=s.id AND m.quantidade<0 AND substr(m.data,1,7)=?) AS consumidos FROM servidor_config s ORDER BY s.nome COLLATE NOCASE";
                    args = new String[]{param};
                } else if ("serverStatsLegacy".equals(kind)) {
                    // Same columns read from the older servidores table: clients are matched only
                    // by plan equal to the server name, and balance and consumption are NULL.
                    sql = "SELECT s.id,s.nome AS servidor,NULL AS saldo,(SELECT COUNT(*) FROM clients c WHERE lower(trim(c.plan))=lower(trim(s.nome)) AND date(c.due_date)>=date('now','localtime')) AS ativos,(SELECT COUNT(*) FROM clients c WHERE lower(trim(c.plan))=lower(trim(s.nome)) AND date(c.due_date)<date('now','localtime')) AS vencidos,(SELECT COUNT(*) FROM clients c WHERE lower(trim(c.plan))=lower(trim(s.nome))) AS cadastrados,NULL AS consumidos FROM servidores s ORDER BY s.nome COLLATE NOCASE";
                    args = null;
                } else {
                    return "[]";
                }
                Cursor cursor = DatabaseManager.getInstance(MainActivity.this).open().rawQuery(sql, args);
                JSONArray rows = new JSONArray();
                while (cursor.moveToNext()) {
                    JSONObject row = new JSONObject();
                    int columnCount = cursor.getColumnCount();
                    for (int i = 0; i < columnCount; i++) {
                        // Every column is read as text, so numbers reach the page as strings. A
                        // NULL column puts null, which org.json treats as removing the key, so
                        // that field is absent from the row.
                        row.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                    rows.put(row);
                }
                cursor.close();
                return rows.toString();
            } catch (Exception e) { return "[]"; }
        }

        @JavascriptInterface public String getPhoneContacts() {
            return new ContactsBridge(MainActivity.this).getContacts();
        }

        /**
         * Unlike most other bridge methods, a failure here is rethrown through sneakyThrow to the
         * JavaScript caller instead of being encoded as JSON. The columns are read with their
         * numeric types.
         */
        @JavascriptInterface public String getServerConfigs() {
            try {
                Cursor cursor = DatabaseManager.getInstance(MainActivity.this).open()
                        .rawQuery("SELECT id,nome,renovacao_tipo,creditos_saldo,credito_custo,alerta_creditos FROM servidor_config ORDER BY nome", null);
                JSONArray servers = new JSONArray();
                while (cursor.moveToNext()) {
                    JSONObject server = new JSONObject();
                    server.put("id", cursor.getLong(0));
                    server.put("nome", cursor.getString(1));
                    server.put("tipo", cursor.getString(2));
                    server.put("saldo", cursor.getInt(3));
                    server.put("custo", cursor.getDouble(4));
                    server.put("alerta", cursor.getInt(5));
                    servers.put(server);
                }
                cursor.close();
                return servers.toString();
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        /**
         * Only reports whether READ_CONTACTS is currently granted; requesting it goes through
         * requestPhoneContactsPermission.
         */
        @JavascriptInterface public boolean hasPhoneContactsPermission() {
            return ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        }

        @JavascriptInterface public String listShareImages() {
            return ImageShareManager.list(MainActivity.this);
        }

        @JavascriptInterface public void openRenewalWhatsApp(String phone, String message) {
            // The phone and message come from the page as they are and are handed to
            // RenewalWhatsAppTask on the UI thread.
            runOnUiThread(new RenewalWhatsAppTask(MainActivity.this, phone, message));
        }

        @JavascriptInterface public void requestPhoneContactsPermission() {
            new ContactsBridge(MainActivity.this).requestPermission();
        }

        @JavascriptInterface public String saveGestorPlan(String json) {
            LicenseBridge.enforce(this);
            try {
                JSONObject in = new JSONObject(json);
                // getString throws when servidor or nome is missing, and that ends in the generic
                // ok:false reply. creditos defaults to 1 and must be above zero.
                String serverName = in.getString("servidor").trim();
                String planName = in.getString("nome").trim();
                double value = in.optDouble("valor");
                double cost = in.optDouble("custo");
                int credits = in.optInt("creditos", 1);
                if (!serverName.isEmpty() && !planName.isEmpty() && credits > 0) {
                    SQLiteDatabase db = DatabaseManager.getInstance(MainActivity.this).open();
                    // The server row is created by name when it does not exist yet, so a plan can
                    // name a new server.
                    db.execSQL("INSERT OR IGNORE INTO servidor_config(nome) VALUES(?)", new Object[]{serverName});
                    // The upsert on (servidor_id, nome) means saving an existing plan name under
                    // the same server updates its price, cost and credits and reactivates it
                    // instead of adding a duplicate.
                    db.execSQL("INSERT INTO servidor_planos(servidor_id,nome,valor,custo,creditos_por_renovacao,ativo) SELECT id,?,?,?,?,1 FROM servidor_config WHERE nome=? ON CONFLICT(servidor_id,nome) DO UPDATE SET valor=excluded.valor,custo=excluded.custo,creditos_por_renovacao=excluded.creditos_por_renovacao,ativo=1",
                            new Object[]{planName, value, cost, credits, serverName});
                    return "{\"ok\":true}";
                }
                return "{\"ok\":false}";
            } catch (Exception e) { return "{\"ok\":false}"; }
        }

        @JavascriptInterface public String saveServerConfig(String json) {
            LicenseBridge.enforce(this);
            try {
                JSONObject in = new JSONObject(json);
                String name = in.getString("nome").trim();
                if (name.length() > 0) {
                    // tipo must be exactly "30", "31" or "mensal". Balance and alert must be zero
                    // or more and the cost not negative; anything else returns "Dados inválidos".
                    String renewalType = in.getString("tipo");
                    if ("30".equals(renewalType) || "31".equals(renewalType) || "mensal".equals(renewalType)) {
                        int balance = in.getInt("saldo");
                        double cost = in.getDouble("custo");
                        int alert = in.getInt("alerta");
                        if (balance >= 0 && alert >= 0 && !(cost < 0.0)) {
                            SQLiteDatabase db = DatabaseManager.getInstance(MainActivity.this).open();
                            ContentValues values = new ContentValues();
                            values.put("nome", name);
                            values.put("renovacao_tipo", renewalType);
                            values.put("creditos_saldo", balance);
                            values.put("credito_custo", cost);
                            values.put("alerta_creditos", alert);
                            // The server being edited (its id, or else its name) is updated in place, so
                            // its id, which its plans, credit movements and renewals point at, stays,
                            // and a rename does not add a second server.
                            long id = in.optLong("id");
                            if (db.update("servidor_config", values, id > 0 ? "id=?" : "nome=?", new String[]{id > 0 ? String.valueOf(id) : name}) == 0) db.insertOrThrow("servidor_config", null, values);
                            return "{\"ok\":true}";
                        }
                    }
                }
                return "{\"ok\":false,\"message\":\"Dados inv\u00e1lidos\"}";
            } catch (Exception e) {
                return "{\"ok\":false,\"message\":\"Erro ao salvar servidor\"}";
            }
        }

        @JavascriptInterface public void shareSavedImage(String name) {
            runOnUiThread(new ImageShareManager.Action(MainActivity.this, name, true));
        }

        @JavascriptInterface public String updateGestorPlan(String json) {
            LicenseBridge.enforce(this);
            try {
                JSONObject in = new JSONObject(json);
                // All fields are required through getInt, getString and getDouble. A missing or
                // malformed one, or a constraint error such as a name clash, ends in the catch
                // message.
                int planId = in.getInt("id");
                if (planId > 0) {
                    String serverName = in.getString("servidor").trim();
                    String planName = in.getString("nome").trim();
                    if (!serverName.isEmpty() && !planName.isEmpty()) {
                        double value = in.getDouble("valor");
                        double cost = in.getDouble("custo");
                        int credits = in.getInt("creditos");
                        if (credits > 0 && !(value < 0.0) && !(cost < 0.0)) {
                            SQLiteDatabase db = DatabaseManager.getInstance(MainActivity.this).open();
                            // A server named in the request is created if it is missing, then the
                            // plan is moved to it by name, overwritten, and reactivated.
                            db.execSQL("INSERT OR IGNORE INTO servidor_config(nome) VALUES(?)", new Object[]{serverName});
                            db.execSQL("UPDATE servidor_planos SET servidor_id=(SELECT id FROM servidor_config WHERE nome=?),nome=?,valor=?,custo=?,creditos_por_renovacao=?,ativo=1 WHERE id=?",
                                    new Object[]{serverName, planName, value, cost, credits, planId});
                            return "{\"ok\":true}";
                        }
                    }
                }
                return "{\"ok\":false,\"message\":\"Dados invalidos\"}";
            } catch (Exception e) {
                return "{\"ok\":false,\"message\":\"Erro ao atualizar plano ou nome ja existente\"}";
            }
        }

        // Relança exceções verificadas sem precisar declará-las.
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // T is inferred as an unchecked type at the call site, so the compiler asks for no
            // throws clause. The RuntimeException return type only lets callers write throw
            // sneakyThrow(...) so their method still compiles.
            throw (T) thrown;
        }
    }

    /**
     * Builds the client JSON for the page. Status code and text are derived here from the due date
     * instead of being stored, and full adds the credential and notes fields used only when a
     * single client is fetched.
     */
    private JSONObject clientJson(Client c, boolean full) throws Exception {
        JSONObject o = new JSONObject();
        o.put("id", c.id); o.put("name", c.name); o.put("phone", c.phone); o.put("application", c.application);
        o.put("plan", c.plan); o.put("value", c.value); o.put("dueDate", c.dueDate); o.put("appDueDate", c.appDueDate);
        o.put("username", c.username); o.put("operator", c.operator); o.put("totalPaid", c.totalPaid);
        long days = daysUntil(c.dueDate);
        o.put("statusCode", statusCode(days, c.dueDate)); o.put("status", statusText(days, c.dueDate));
        if (full) {
            o.put("password", c.password); o.put("mac", c.mac); o.put("key", c.key); o.put("url", c.url); o.put("notes", c.notes);
        }
        return o;
    }
    /**
     * Counts calendar days from today to the due date: due tomorrow gives 1 and due three days ago
     * gives -3. An unparseable date yields Long.MAX_VALUE, which is why both status methods check
     * the date again themselves.
     */
    private long daysUntil(String iso) {
        LocalDate due = DateUtil.parse(iso);
        return due == null ? Long.MAX_VALUE : ChronoUnit.DAYS.between(LocalDate.now(), due);
    }
    /**
     * 0 means no valid date, -1 overdue, 1 due today, 2 due within 1 to 3 days and 4 further out.
     * For example, 5 days ahead gives 4.
     */
    private int statusCode(long days, String iso) {
        if (DateUtil.parse(iso) == null) return 0;
        if (days < 0) return -1;
        if (days == 0) return 1;
        if (days <= 3) return 2;
        return 4;
    }
    /**
     * Overdue text counts the days back: -1 gives "Vencido há 1 dia" and -4 gives "Vencido há 4
     * dias". Two days ahead gives "Em 2 dias", and beyond three days the client is "Ativo".
     */
    private String statusText(long days, String iso) {
        if (DateUtil.parse(iso) == null) return "Sem data";
        if (days < 0) return Math.abs(days) == 1 ? "Vencido há 1 dia" : "Vencido há " + Math.abs(days) + " dias";
        if (days == 0) return "Vence hoje"; if (days == 1) return "Vence amanhã"; if (days <= 3) return "Em " + days + " dias";
        return "Ativo";
    }

    /**
     * Any value other than light or dark, including null, becomes "auto".
     */
    private String normalizeThemeMode(String mode) { if ("light".equalsIgnoreCase(mode)) return "light"; if ("dark".equalsIgnoreCase(mode)) return "dark"; return "auto"; }

    private String normalizeMessageTemplate(String template) {
        if (template == null || template.trim().isEmpty()) return MessageTemplate.DEFAULT_TEMPLATE;
        // CRLF is replaced before lone CR so that a Windows line break becomes a single newline.
        // For example, "Oi\r\nTudo\r" becomes "Oi\nTudo\n", and after trimming "Oi\nTudo". A null
        // or blank template falls back to the default.
        return template.replace("\r\n", "\n").replace('\r', '\n').trim();
    }

    /**
     * "auto" is resolved against the current configuration's night flag; light and dark pass
     * through unchanged.
     */
    private String resolveThemeMode(String mode) { String value = normalizeThemeMode(mode); if (!"auto".equals(value)) return value; return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES ? "dark" : "light"; }

    // Sincroniza os diálogos nativos com a configuração Claro/Escuro.
    private void applyNativeThemeMode(String mode) {
        String value = normalizeThemeMode(mode);
        // Changing the default night mode can make AppCompat recreate the running activities. The
        // sequence state then comes back through the saved-instance bundle.
        int night = "dark".equals(value) ? AppCompatDelegate.MODE_NIGHT_YES
                : "light".equals(value) ? AppCompatDelegate.MODE_NIGHT_NO
                : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        AppCompatDelegate.setDefaultNightMode(night);
    }
    private void applyChromeTheme(String resolved) {
        // Both system bars are made transparent and, from Android 10, contrast scrims are turned
        // off, so the app background colour shows behind them.
        boolean dark = "dark".equalsIgnoreCase(resolved);
        int appBackground = Color.parseColor(dark ? "#08131F" : "#F4F7FB");
        getWindow().setStatusBarColor(Color.TRANSPARENT); getWindow().setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { getWindow().setStatusBarContrastEnforced(false); getWindow().setNavigationBarContrastEnforced(false); }
        getWindow().getDecorView().setBackgroundColor(appBackground);
        if (webView != null) webView.setBackgroundColor(appBackground);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // The status bar always uses light icons. The navigation bar uses dark icons only in the
        // light theme.
        controller.setAppearanceLightStatusBars(false); controller.setAppearanceLightNavigationBars(!dark);
        enableImmersiveMode();
    }
    /**
     * The bars are hidden and reappear only briefly on a swipe. It is called on page load, resume,
     * focus gain, dialog dismissal and theme changes because each of these can bring the bars
     * back. Before Android 11 the legacy visibility flags are also set.
     */
    private void enableImmersiveMode() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        View decor = getWindow().getDecorView();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), decor);
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
    private void requestNotificationPermission() {
        // Requested only on Android 13 and later, and only while the permission is not yet
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 500);
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Image-pick results go to ImageShareManager only when the pick succeeded. Any other
        // outcome is dropped.
        if (requestCode == REQ_PICK_IMAGE) {
            if (resultCode == RESULT_OK) ImageShareManager.finishPick(this, data);
            return;
        }
        if (requestCode != REQ_RESTORE) return;
        // A cancelled picker, or a result without a URI, tells the page the restore was cancelled.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            runJs("window.NativeCallbacks&&window.NativeCallbacks.restoreCancelled();");
            return;
        }
        final Uri uri = data.getData();
        // The current database is replaced only after explicit confirmation. The restore then runs
        // on the executor, so it also waits behind any backup in progress.
        AlertDialog confirmRestore = new MaterialAlertDialogBuilder(this)
                .setTitle("Restaurar este backup?")
                .setMessage("O banco atual será substituído. Uma cópia interna será criada antes da restauração.")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Restaurar", (dialog, which) -> {
                    runJs("window.NativeCallbacks&&window.NativeCallbacks.restoreStarted();");
                    executor.execute(() -> restoreFromUri(uri));
                }).show();
        // The buttons exist only once the dialog is shown, so styling and the rounded dark
        // background are applied after show().
        styleRestoreDialogButtons(confirmRestore);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFF0E281B);
        background.setCornerRadius(20f);
        Window dialogWindow = confirmRestore.getWindow();
        if (dialogWindow != null) dialogWindow.setBackgroundDrawable(background);
    }

    private boolean isDriveInstalled() {
        try {
            // The lookup throws NameNotFoundException when the package is absent; that exception
            // is the "not installed" answer.
            getPackageManager().getApplicationInfo(DRIVE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    private void openBackupInDrive(File backup) {
        if (!isDriveInstalled()) {
            callback("backupResult", false, "Google Drive não está instalado neste aparelho");
            return;
        }
        try {
            // The file is exposed through the app's FileProvider authority, the package name plus
            // ".fileprovider", instead of a raw file path.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", backup);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage(DRIVE_PACKAGE);
            intent.setType("application/octet-stream");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_TITLE, backup.getName());
            // The URI is set both as the stream extra and as ClipData, so the read-permission flag
            // is granted to Drive along with it.
            intent.setClipData(ClipData.newUri(getContentResolver(), backup.getName(), uri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (intent.resolveActivity(getPackageManager()) == null) {
                callback("backupResult", false, "O Google Drive instalado não aceitou abrir o backup");
                return;
            }
            startActivity(intent);
            // Success is reported once Drive opens. Choosing the folder and saving are left to the
            // user inside Drive.
            callback("backupResult", true, "Backup com clientes e configurações criado. Escolha a pasta no Google Drive e toque em Salvar.");
        } catch (Exception e) {
            callback("backupResult", false, readableMessage(e));
        }
    }

    private void openRestoreFromDrive() {
        if (!isDriveInstalled()) {
            callback("restoreResult", false, "Google Drive não está instalado neste aparelho");
            return;
        }
        try {
            // The content picker is limited to Drive and to the SQLite and generic binary MIME
            // types. Its result returns to onActivityResult under REQ_RESTORE.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setPackage(DRIVE_PACKAGE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                    "application/x-sqlite3", "application/vnd.sqlite3", "application/octet-stream"
            });
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (intent.resolveActivity(getPackageManager()) == null) {
                callback("restoreResult", false, "O Google Drive instalado não permite selecionar este tipo de arquivo");
                return;
            }
            startActivityForResult(intent, REQ_RESTORE);
        } catch (Exception e) {
            callback("restoreResult", false, readableMessage(e));
        }
    }

    private void restoreFromUri(Uri uri) {
        try {
            // The current preferences are captured first, while they still match the database that
            // is about to be replaced.
            JSONObject currentSettings = AppPrefs.toJson(MainActivity.this);
            // The picked file is copied to a temporary file. Both the database replacement and the
            // license restore read that copy.
            File temp = BackupManager.importToTemp(MainActivity.this, uri);
            DatabaseManager dbManager = DatabaseManager.getInstance(MainActivity.this);
            // Mantém as preferências atuais no snapshot de segurança.
            dbManager.saveBackupSettings(currentSettings);
            // The safety snapshot is taken after the current settings are written, so it can bring
            // back both data and preferences.
            BackupManager.safetySnapshot(MainActivity.this);
            dbManager.replaceDatabase(temp);
            boolean licenseRestored = LicenseBackup.restore(MainActivity.this, temp);
            JSONObject restoredSettings = dbManager.getBackupSettings();
            if (restoredSettings != null) {
                // If the settings cannot be applied, the database has already been replaced; the
                // error reaches the page as a failed restore with this message.
                if (!AppPrefs.applyJson(MainActivity.this, restoredSettings)) {
                    throw new IllegalStateException("O banco foi restaurado, mas as configurações não puderam ser aplicadas");
                }
            } else {
                // Backup antigo sem configurações: mantém as atuais.
                AppPrefs.applyJson(MainActivity.this, currentSettings);
                // For an old backup, the kept settings are also written into the restored database
                // so the next backup carries them.
                dbManager.saveBackupSettings(currentSettings);
            }
            // Notifications are rescheduled from the preferences now in effect. Theme and
            // permission work go to the UI thread because this runs on the executor.
            Scheduler.scheduleNotifications(MainActivity.this);
            String restoredTheme = AppPrefs.theme(MainActivity.this);
            runOnUiThread(() -> {
                applyChromeTheme(resolveThemeMode(restoredTheme));
                applyNativeThemeMode(restoredTheme);
                if (AppPrefs.notifications(MainActivity.this)) requestNotificationPermission();
            });
            String message = restoredSettings != null
                    ? "Banco, mensagem e avisos restaurados com sucesso"
                    : "Banco restaurado. Este backup antigo não continha configurações; as atuais foram mantidas";
            // The message always ends with the license outcome: verified on this device, or not
            // recovered.
            message += licenseRestored
                    ? ". Licença Pro verificada neste aparelho."
                    : ". Licença Pro não recuperada (backup antigo, vencido ou de outro aparelho).";
            callback("restoreResult", true, message);
        } catch (Exception e) {
            callback("restoreResult", false, readableMessage(e));
        }
    }

    void callback(String function, boolean ok, String message) {
        // JSONObject.quote turns the message into an escaped JavaScript string literal. The
        // window.NativeCallbacks guard keeps the script from failing when the page has not defined
        // its callbacks.
        runJs("window.NativeCallbacks&&window.NativeCallbacks." + function + "(" + ok + "," + JSONObject.quote(message) + ");");
    }
    private void rawCallback(String function, String value) {
        runJs("window.NativeCallbacks&&window.NativeCallbacks." + function + "(" + JSONObject.quote(value) + ");");
    }
    /**
     * WebView methods must run on the UI thread, so scripts coming from the executor or bridge
     * threads are posted there.
     */
    final void runJs(String script) { runOnUiThread(() -> webView.evaluateJavascript(script, null)); }
    private String resultJson(boolean ok, String message) {
        // If building the JSON fails, a fixed internal-error object is returned instead.
        try { JSONObject o = new JSONObject(); o.put("ok", ok); o.put("message", message); return o.toString(); }
        catch (Exception e) { return "{\"ok\":false,\"message\":\"Erro interno\"}"; }
    }
    private String errorJson(Exception e) {
        try { JSONObject o = new JSONObject(); o.put("ok", false); o.put("message", readableMessage(e)); return o.toString(); }
        catch (Exception ignored) { return "{}"; }
    }
    private String readableMessage(Exception e) {
        // Exceptions with a null or blank message get a generic Portuguese text, so the page
        // always has something to show.
        String m = e.getMessage(); return m == null || m.trim().isEmpty() ? "Ocorreu um erro inesperado" : m;
    }

    @Override public void onBackPressed() {
        if (webView == null) { super.onBackPressed(); return; }
        // The page decides first. evaluateJavascript returns the result JSON-encoded, so only a
        // literal true keeps the activity open; false, null or a missing handler closes it.
        webView.evaluateJavascript("window.handleAndroidBack?window.handleAndroidBack():false", result -> {
            if (!"true".equals(result)) finish();
        });
    }
    @Override protected void onPause() {
        // Going to the background while waiting is the signal that WhatsApp actually came to the
        // front.
        if (whatsappSequenceWaitingReturn) whatsappSequenceExternalOpened = true;
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        // Posting to the decor view runs the immersive call after the window is ready again.
        getWindow().getDecorView().post(this::enableImmersiveMode);
        if (!whatsappSequenceWaitingReturn || !whatsappSequenceExternalOpened) return;
        // The confirmation waits 350 ms after resume and re-checks its own guards when it runs.
        getWindow().getDecorView().postDelayed(this::showWhatsAppSequenceConfirmation, 350);
    }
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) enableImmersiveMode();
    }

    /**
     * The bridge is detached and the WebView destroyed before the executor is shut down. shutdown
     * does not interrupt a task that is already running.
     */
    @Override protected void onDestroy() { if (webView != null) { webView.removeJavascriptInterface("Android"); webView.destroy(); } executor.shutdown(); super.onDestroy(); }

    /**
     * Gives a dialog button a green rounded background with white, mixed-case text; a missing
     * button is ignored.
     */
    private static void styleRestoreButton(Button button) {
        if (button == null) return;
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0xFF198754);
        drawable.setCornerRadius(14f);
        button.setBackground(drawable);
        button.setTextColor(0xFFFFFFFF);
        button.setAllCaps(false);
    }
    private static void styleRestoreDialogButtons(AlertDialog dialog) {
        styleRestoreButton(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        styleRestoreButton(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1105) {
            // An empty results array, for example from an interrupted request, counts as denied.
            // Only request code 1105 is forwarded to the page as
            // JGContactsImport.permissionResult.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            runJs(granted
                    ? "window.JGContactsImport&&window.JGContactsImport.permissionResult(true);"
                    : "window.JGContactsImport&&window.JGContactsImport.permissionResult(false);");
        }
    }

}
