/*
 * Keeps the app's data in one on-device SQLite file, serving client lists, renewals, dashboard
 * counts and finance reports, and handling snapshot and restore of the whole file. A process-wide
 * singleton holds one connection that open() creates lazily. ensureReady seeds the file from a
 * bundled asset when needed, then adds indexes plus the finance, backup-settings and
 * server-extension tables and triggers. checkpointAndClose, createSnapshot and replaceDatabase
 * close that shared connection around raw file copies, and later calls reopen it through open().
 * Renewals write several tables in one transaction, and triggers spread each renewal income entry
 * into renewal details, credit movements, client events and cost expenses.
 */
package com.solvibex.gestorlocal.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.solvibex.gestorlocal.model.Client;
import com.solvibex.gestorlocal.model.DashboardStats;
import com.solvibex.gestorlocal.util.AppPrefs;
import com.solvibex.gestorlocal.util.DateUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every query method goes through open(), so all callers share the single connection held in db.
 */
public class DatabaseManager {
    public static final String DB_NAME = "gestor.db";
    /**
     * Compared with the value stored in preferences. Raising this constant makes the next
     * ensureReady copy the bundled asset over an existing database file.
     */
    private static final long BUNDLED_DB_IMPORT_VERSION = 20260805180640L;
    /**
     * Volatile so the unlocked first check in getInstance sees a fully constructed instance.
     */
    private static volatile DatabaseManager instance;
    /**
     * Only the application context is kept, so the singleton does not hold on to whichever caller
     * context created it.
     */
    private final Context context;
    /**
     * A null or closed value means the next open() call opens the file again.
     */
    private SQLiteDatabase db;

    /**
     * Private so that instances come only from getInstance.
     */
    private DatabaseManager(Context context) { this.context = context.getApplicationContext(); }

    public static DatabaseManager getInstance(Context context) {
        // Double-checked locking: only the first call builds the instance, and the context passed
        // on later calls is ignored.
        if (instance == null) synchronized (DatabaseManager.class) {
            if (instance == null) instance = new DatabaseManager(context);
        }
        return instance;
    }

    /**
     * Synchronized so two callers cannot import or open at the same time. It must run before the
     * query methods, because open() alone creates an empty file without the clients table.
     */
    public synchronized void ensureReady() {
        try {
            File target = context.getDatabasePath(DB_NAME);
            // A stored value of 0, which is the value when nothing has been written yet, means no
            // import has been recorded.
            long imported = AppPrefs.get(context).getLong(AppPrefs.KEY_BUNDLED_DB_IMPORT_VERSION, 0);
            // The import runs when the file is missing or the stored marker is below the constant.
            // For example, a missing marker reads as 0 and forces an import even when a database
            // file already exists.
            boolean shouldImportBundled = !target.exists() || imported < BUNDLED_DB_IMPORT_VERSION;
            if (shouldImportBundled) {
                // The databases directory may not exist on a fresh install, and the copy below
                // needs it.
                File parent = target.getParentFile();
                if (parent != null && !parent.exists()) parent.mkdirs();
                // The asset is staged in the cache directory, so the live file is touched only
                // after the staged copy passes validation.
                File tmp = new File(context.getCacheDir(), "initial_database_import.db");
                try (InputStream in = context.getAssets().open("initial_database.db");
                     FileOutputStream out = new FileOutputStream(tmp)) {
                    // Copies in 64 KiB blocks until read reports no more bytes.
                    byte[] b = new byte[65536]; int r;
                    while ((r = in.read(b)) > 0) out.write(b, 0, r);
                    // Forces the bytes to disk before validateDatabase opens the staged file.
                    out.getFD().sync();
                }
                // A failed check throws before the live file or the marker is touched. The catch
                // below then wraps the error.
                validateDatabase(tmp);
                // Merges pending WAL content and releases the handle, so the copy does not
                // overwrite a file that is still open.
                checkpointAndClose();
                // Overwrites the live database file with the validated copy.
                Files.copy(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // The journal sidecars belong to the replaced file and are removed so SQLite does
                // not apply them to the new content.
                new File(target.getAbsolutePath() + "-wal").delete();
                new File(target.getAbsolutePath() + "-shm").delete();
                tmp.delete();
                // Marcador gravado apenas após cópia, verificação, fechamento e substituição completa
                AppPrefs.get(context).edit().putLong(AppPrefs.KEY_BUNDLED_DB_IMPORT_VERSION, BUNDLED_DB_IMPORT_VERSION).commit();
            }
            // Runs on both paths, and reopens after the import closed the connection.
            open();
            // IF NOT EXISTS makes these index statements no-ops on later runs. The NOCASE name
            // index matches the ORDER BY used in getClients.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_clients_name ON clients(name COLLATE NOCASE)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_clients_due ON clients(due_date)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_clients_app_due ON clients(app_due_date)");
            // The finance table must exist before the server-extension schema, because that schema
            // creates triggers on finance_entries.
            ensureFinanceSchema(db); ensureBackupSettingsSchema(db); ensureServerExtensionSchema(db);
        } catch (Exception e) {
            // Any failure, including a failed validation, reaches callers as an unchecked
            // IllegalStateException.
            throw new IllegalStateException("Não foi possível preparar o banco local", e);
        }
    }

    /**
     * Reuses the current connection while it is open. CREATE_IF_NECESSARY creates an empty file if
     * none exists.
     */
    public synchronized SQLiteDatabase open() {
        if (db == null || !db.isOpen()) db = SQLiteDatabase.openDatabase(context.getDatabasePath(DB_NAME).getAbsolutePath(), null, SQLiteDatabase.CREATE_IF_NECESSARY);
        return db;
    }

    /**
     * A FULL checkpoint writes WAL content into the main file, so the .db file alone holds the
     * data when it is copied. Failures are ignored so the close still happens.
     */
    public synchronized void checkpointAndClose() {
        if (db != null && db.isOpen()) {
            try (Cursor c = db.rawQuery("PRAGMA wal_checkpoint(FULL)", null)) {}
            catch (Exception ignored) {}
            db.close();
        }
        // Cleared so open() builds a new connection instead of reusing the closed one.
        db = null;
    }

    /**
     * Closes the connection so the snapshot file is complete on its own. The finally block reopens
     * it even if the copy fails.
     */
    public synchronized File createSnapshot(File output) throws Exception {
        checkpointAndClose();
        try { Files.copy(context.getDatabasePath(DB_NAME).toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING); }
        finally { open(); }
        return output;
    }

    /**
     * Validation runs before the connection is closed, so a rejected file leaves the current
     * database open and unchanged. The import marker is not changed here.
     */
    public synchronized void replaceDatabase(File newDb) throws Exception {
        validateDatabase(newDb);
        checkpointAndClose();
        File target = context.getDatabasePath(DB_NAME);
        Files.copy(newDb.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Removes journal files left over from the previous database so they do not apply to the
        // restored file.
        new File(target.getAbsolutePath() + "-wal").delete();
        new File(target.getAbsolutePath() + "-shm").delete();
        // A restored file may lack the tables, indexes or triggers added since it was made, so the
        // schema methods run again.
        open(); ensureFinanceSchema(db); ensureBackupSettingsSchema(db); ensureServerExtensionSchema(db);
    }

    /**
     * Opens the file read-only and throws SQLiteException unless the integrity check passes and a
     * clients table exists. The test handle is always closed.
     */
    public static void validateDatabase(File file) throws Exception {
        SQLiteDatabase test = null;
        try {
            test = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            try (Cursor c = test.rawQuery("PRAGMA integrity_check", null)) {
                // The integrity check returns a single row "ok" when it finds no problems, and
                // other rows describe damage otherwise.
                if (!c.moveToFirst() || !"ok".equalsIgnoreCase(c.getString(0))) throw new SQLiteException("O arquivo não passou na verificação de integridade");
            }
            try (Cursor c = test.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='clients'", null)) {
                if (!c.moveToFirst()) throw new SQLiteException("O arquivo não contém a tabela clients");
            }
        } finally { if (test != null) test.close(); }
    }

    /**
     * The counts compare due-date text against today's value and a limit of today plus the given
     * number of days. Text comparison orders yyyy-MM-dd values by date. For example, with days=7,
     * upcoming counts due dates after today up to seven days later, inclusive.
     */
    public DashboardStats getDashboardStats(int days) {
        DashboardStats s = new DashboardStats();
        String today = DateUtil.todayIso(); String end = LocalDate.now().plusDays(days).toString();
        // Making sure the finance schema exists keeps the revenue query from failing on a file
        // where finance_entries has not been created yet.
        SQLiteDatabase d = open(); ensureFinanceSchema(d);
        s.total = intQuery(d, "SELECT COUNT(*) FROM clients", null);
        // Empty due dates are excluded because an empty string sorts before every date and would
        // otherwise count as overdue.
        s.overdue = intQuery(d, "SELECT COUNT(*) FROM clients WHERE due_date <> '' AND due_date < ?", new String[]{today});
        s.today = intQuery(d, "SELECT COUNT(*) FROM clients WHERE due_date = ?", new String[]{today});
        s.appToday = intQuery(d, "SELECT COUNT(*) FROM clients WHERE app_due_date = ?", new String[]{today});
        // The lower bound excludes today, which the today count already covers.
        s.upcoming = intQuery(d, "SELECT COUNT(*) FROM clients WHERE due_date > ? AND due_date <= ?", new String[]{today, end});
        // Sums income entries whose first seven characters of entry_date equal the month key from
        // DateUtil.monthIso. COALESCE yields 0 when there are none.
        try (Cursor c = d.rawQuery("SELECT COALESCE(SUM(amount),0) FROM finance_entries WHERE type='income' AND substr(entry_date,1,7)=?", new String[]{DateUtil.monthIso()})) {
            if (c.moveToFirst()) s.revenue = c.getDouble(0);
        }
        return s;
    }

    /**
     * Returns 0 when the query yields no row.
     */
    private int intQuery(SQLiteDatabase d, String sql, String[] args) { try (Cursor c = d.rawQuery(sql, args)) { return c.moveToFirst() ? c.getInt(0) : 0; } }

    /**
     * Filters by an optional text search and one named filter, and treats any unknown or null
     * filter as no filter. "upcoming" always looks three days ahead. "attention" uses the days
     * argument and also includes overdue clients: with days=7 it returns every non-empty due date
     * up to a week ahead.
     */
    public List<Client> getClients(String q, String filter, int days) {
        List<Client> list = new ArrayList<>(); String today = DateUtil.todayIso(); String end = LocalDate.now().plusDays(days).toString();
        // Starting with "1=1" lets every condition that follows begin with AND.
        StringBuilder sql = new StringBuilder("1=1"); List<String> args = new ArrayList<>();
        if (q != null && !q.trim().isEmpty()) {
            sql.append(" AND (name LIKE ? OR phone LIKE ? OR username LIKE ? OR mac LIKE ? OR application LIKE ?)");
            // The same pattern is bound five times, once per placeholder. Percent or underscore
            // signs typed in q act as LIKE wildcards because they are not escaped.
            String like = "%" + q.trim() + "%"; for (int i=0;i<5;i++) args.add(like);
        }
        if ("overdue".equals(filter)) { sql.append(" AND due_date <> '' AND due_date < ?"); args.add(today); }
        else if ("today".equals(filter)) { sql.append(" AND due_date = ?"); args.add(today); }
        else if ("upcoming".equals(filter)) { sql.append(" AND due_date > ? AND due_date <= ?"); args.add(today); args.add(LocalDate.now().plusDays(3).toString()); }
        else if ("attention".equals(filter)) { sql.append(" AND due_date <> '' AND due_date <= ?"); args.add(end); }
        else if ("app_today".equals(filter)) { sql.append(" AND app_due_date = ?"); args.add(today); }
        // In ascending order, empty due dates sort first because an empty string is the smallest
        // text.
        sql.append(" ORDER BY ").append("app_today".equals(filter) ? "app_due_date ASC, name COLLATE NOCASE ASC" : "due_date ASC, name COLLATE NOCASE ASC");
        // The column order must match the indexes read in fromCursor. key is quoted because it is
        // an SQL keyword.
        try (Cursor c = open().rawQuery("SELECT id,name,application,`key`,mac,username,password,phone,plan,value,due_date,app_due_date,url,total_paid,operator,observacoes FROM clients WHERE " + sql, args.toArray(new String[0]))) {
            while (c.moveToNext()) list.add(fromCursor(c));
        }
        return list;
    }

    /**
     * Includes overdue clients, since there is no lower date bound. The limit is placed directly
     * in the SQL after Math.max forces it to at least 1.
     */
    public List<Client> getDueClients(int days, int limit) { String end = LocalDate.now().plusDays(days).toString(); List<Client> list = new ArrayList<>(); try (Cursor c = open().rawQuery("SELECT id,name,application,`key`,mac,username,password,phone,plan,value,due_date,app_due_date,url,total_paid,operator,observacoes FROM clients WHERE due_date <> '' AND due_date <= ? ORDER BY due_date ASC LIMIT " + Math.max(1, limit), new String[]{end})) { while (c.moveToNext()) list.add(fromCursor(c)); } return list; }
    /**
     * Returns null when no row has this id.
     */
    public Client getClient(long id) { try (Cursor c = open().rawQuery("SELECT id,name,application,`key`,mac,username,password,phone,plan,value,due_date,app_due_date,url,total_paid,operator,observacoes FROM clients WHERE id=?", new String[]{String.valueOf(id)})) { return c.moveToFirst() ? fromCursor(c) : null; } }

    /**
     * Reads columns by position in the order the select lists use. NULL text becomes "" through
     * val, and a NULL value or total_paid becomes 0.
     */
    private Client fromCursor(Cursor c) {
        Client x = new Client(); x.id=c.getLong(0); x.name=val(c,1); x.application=val(c,2); x.key=val(c,3); x.mac=val(c,4);
        x.username=val(c,5); x.password=val(c,6); x.phone=val(c,7); x.plan=val(c,8); x.value=c.isNull(9)?0:c.getDouble(9);
        x.dueDate=val(c,10); x.appDueDate=val(c,11); x.url=val(c,12); x.totalPaid=!c.isNull(13)?c.getDouble(13):0; x.operator=val(c,14); x.notes=val(c,15); return x;
    }
    private String val(Cursor c, int i) { return c.isNull(i) ? "" : c.getString(i); }

    /**
     * A positive id means update and anything else means insert. Updates leave total_paid
     * unchanged because toValues does not include it, and new clients start at 0. insertOrThrow
     * raises an exception when the row is rejected.
     */
    public long saveClient(Client c) {
        ContentValues v = toValues(c);
        if (c.id > 0) { open().update("clients", v, "id=?", new String[]{String.valueOf(c.id)}); addHistory("EDITAR", c.username, "Cadastro de " + c.name); return c.id; }
        v.put("total_paid", 0.0); long id = open().insertOrThrow("clients", null, v); addHistory("CADASTRAR", c.username, "Cliente " + c.name); return id;
    }
    /**
     * Every text field except password is trimmed, so all of them must be non-null or this throws
     * NullPointerException. An empty operator is stored as "PADRÃO".
     */
    private ContentValues toValues(Client x) {
        ContentValues v = new ContentValues(); v.put("name", x.name.trim()); v.put("application", x.application.trim()); v.put("key", x.key.trim()); v.put("mac", x.mac.trim());
        v.put("username", x.username.trim()); v.put("password", x.password); v.put("phone", x.phone.trim()); v.put("plan", x.plan.trim()); v.put("value", x.value);
        v.put("due_date", x.dueDate.trim()); v.put("app_due_date", x.appDueDate.trim()); v.put("url", x.url.trim()); v.put("operator", x.operator.trim().isEmpty()?"PADRÃO":x.operator.trim()); v.put("observacoes", x.notes.trim()); return v;
    }

    /**
     * The client is loaded first to fail fast when it is missing and to supply the name for the
     * history row. All deletions and the history insert share one transaction, so any exception
     * rolls all of them back.
     */
    public void deleteClient(long id) {
        Client client = getClient(id);
        if (client == null) throw new IllegalArgumentException("Cliente não encontrado");
        SQLiteDatabase d = open(); String[] args = {String.valueOf(id)};
        d.beginTransaction();
        try {
            deleteIfTableExists(d, "client_telas", args);
            deleteIfTableExists(d, "financial_records", args);
            deleteIfTableExists(d, "payment_history", args);
            deleteIfTableExists(d, "payments", args);
            deleteIfTableExists(d, "pix_payments", args);
            int deleted = d.delete("clients", "id=?", args);
            // Throwing here inside the transaction also undoes the child-row deletions made above.
            if (deleted != 1) throw new IllegalStateException("Não foi possível excluir o cliente");
            ContentValues h=new ContentValues(); h.put("acao","EXCLUIR");
            // A blank or null username is logged as "LOCAL", as addHistory does.
            h.put("username", client.username == null || client.username.isEmpty() ? "LOCAL" : client.username);
            h.put("detalhes","Cliente "+client.name+" e registros vinculados");
            h.put("data",LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            d.insert("historico",null,h); d.setTransactionSuccessful();
        } finally { d.endTransaction(); }
    }

    /**
     * Checks sqlite_master first, so a database without one of these tables is skipped instead of
     * failing. Each table is expected to have a client_id column.
     */
    private void deleteIfTableExists(SQLiteDatabase d, String table, String[] args) {
        try (Cursor c = d.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=? LIMIT 1", new String[]{table})) {
            if (c.moveToFirst()) d.delete(table, "client_id=?", args);
        }
    }

    /**
     * Pushes the current due date forward by the given months with DateUtil.addMonths and labels
     * the period "N mês(es)".
     */
    public String renewClient(long clientId, int months, double paid, String method, String notes) {
        Client x = getClient(clientId);
        if (x == null) throw new IllegalArgumentException("Cliente não encontrado");
        String newDue = DateUtil.addMonths(x.dueDate, months);
        return saveRenewal(x, newDue, months + " mês(es)", paid, method, notes);
    }

    /**
     * Mode "DATE", in any case, uses the manual date after DateUtil.requireIsoDate checks it.
     * Every other mode accepts only 30 or 31 days.
     */
    public String renewClient(long clientId, String mode, int dayCount, String manualDate, double paid, String method, String notes) {
        Client x = getClient(clientId);
        if (x == null) throw new IllegalArgumentException("Cliente não encontrado");
        String newDue; String period;
        if ("DATE".equalsIgnoreCase(mode)) {
            newDue = DateUtil.requireIsoDate(manualDate);
            period = "data manual " + DateUtil.formatBr(newDue);
        } else {
            if (dayCount != 30 && dayCount != 31) throw new IllegalArgumentException("Escolha 30 dias, 31 dias ou uma data manual");
            String baseDate = x.dueDate;
            String today = DateUtil.todayIso();
            // Counting starts from the later of the current due date and today. For example, a due
            // date ten days in the past plus 30 days gives today plus 30, while an empty due date
            // also counts from today because it sorts below today's text.
            if (baseDate == null || baseDate.compareTo(today) < 0) baseDate = today;
            newDue = DateUtil.addDays(baseDate, dayCount);
            period = dayCount + " dias";
        }
        return saveRenewal(x, newDue, period, paid, method, notes);
    }

    /**
     * Writes the new due date and running total, a financial_records row, a finance entry, a
     * payment_history row and a history row in one transaction. An exception before
     * setTransactionSuccessful rolls back every write.
     */
    private String saveRenewal(Client x, String newDue, String period, double paid, String method, String notes) {
        String today = DateUtil.todayIso(); String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        SQLiteDatabase d = open(); d.beginTransaction();
        try {
            // The new total comes from the value read before the transaction began, plus this
            // payment.
            ContentValues cv = new ContentValues(); cv.put("due_date", newDue); cv.put("total_paid", x.totalPaid + paid);
            d.update("clients", cv, "id=?", new String[]{String.valueOf(x.id)});
            ContentValues fr = new ContentValues(); fr.put("client_id", x.id); fr.put("payment_date", today); fr.put("payment_value", paid);
            // insert returns -1 on failure instead of throwing. In that case the finance entry
            // below is saved without a legacy link.
            long legacyId = d.insert("financial_records", null, fr);
            ContentValues finance = new ContentValues(); finance.put("client_id", x.id); finance.put("client_name", x.name);
            finance.put("client_username", x.username); finance.put("entry_date", today); finance.put("amount", paid);
            finance.put("type", "income"); finance.put("category", "Renovação"); finance.put("payment_method", method == null?"":method.trim());
            finance.put("source", "renewal"); finance.put("notes", notes == null?"":notes.trim()); finance.put("period_label", period);
            finance.put("due_date_before", x.dueDate); finance.put("due_date_after", newDue); finance.put("created_at", now);
            // Linking the legacy id makes the legacy import in ensureFinanceSchema skip this
            // record, because legacy_financial_id is UNIQUE and that import uses INSERT OR IGNORE.
            if (legacyId > 0) finance.put("legacy_financial_id", legacyId);
            // insertOrThrow makes trigger aborts fatal. The credit guard can reject this insert
            // with "Créditos insuficientes no servidor", which rolls back the whole renewal.
            // Otherwise the renewal-detail, event, credit and cost triggers fire here.
            d.insertOrThrow("finance_entries", null, finance);
            ContentValues ph = new ContentValues(); ph.put("client_id", x.id); ph.put("client_name", x.name); ph.put("payment_date", now);
            ph.put("due_date", newDue); ph.put("amount", paid); ph.put("payment_method", method == null ? "" : method); ph.put("status", "confirmed"); ph.put("notes", notes == null ? "" : notes); d.insert("payment_history", null, ph);
            ContentValues h=new ContentValues(); h.put("acao","RENOVAR"); h.put("username", x.username.isEmpty()?"LOCAL":x.username);
            // Locale.US keeps a decimal point in the amount, so 35.5 is written as "35.50".
            h.put("detalhes", period+", novo vencimento "+DateUtil.formatBr(newDue)+", R$ "+String.format(Locale.US,"%.2f",paid)); h.put("data",now); d.insert("historico",null,h);
            d.setTransactionSuccessful();
        } finally { d.endTransaction(); }
        // The new due date is returned only after the transaction has committed.
        return newDue;
    }

    /**
     * The CHECK on id keeps this table to at most one settings row.
     */
    private void ensureBackupSettingsSchema(SQLiteDatabase d) {
        d.execSQL("CREATE TABLE IF NOT EXISTS app_backup_settings (id INTEGER PRIMARY KEY CHECK(id=1),settings_json TEXT NOT NULL DEFAULT '{}',updated_at TEXT NOT NULL DEFAULT '')");
    }

    /**
     * CONFLICT_REPLACE overwrites the row with id 1 when it already exists, so every save replaces
     * the previous settings.
     */
    public synchronized void saveBackupSettings(JSONObject settings) {
        if (settings == null) throw new IllegalArgumentException("Configurações inválidas");
        SQLiteDatabase d = open(); ensureBackupSettingsSchema(d);
        ContentValues values = new ContentValues(); values.put("id", 1); values.put("settings_json", settings.toString());
        values.put("updated_at", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        d.insertWithOnConflict("app_backup_settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns null when there is no row, when the stored text is blank, or when any exception
     * occurs, including invalid JSON.
     */
    public synchronized JSONObject getBackupSettings() {
        SQLiteDatabase d = open(); ensureBackupSettingsSchema(d);
        try (Cursor c = d.rawQuery("SELECT settings_json FROM app_backup_settings WHERE id=1", null)) {
            if (!c.moveToFirst()) return null;
            String raw = c.getString(0); return raw==null||raw.trim().isEmpty()?null:new JSONObject(raw);
        } catch (Exception e) { return null; }
    }

    /**
     * Creates the finance table and its indexes if they are missing, then copies financial_records
     * rows into it. The clients and financial_records tables must already exist.
     */
    private void ensureFinanceSchema(SQLiteDatabase d) {
        d.execSQL("CREATE TABLE IF NOT EXISTS finance_entries (id INTEGER PRIMARY KEY AUTOINCREMENT,client_id INTEGER,client_name TEXT NOT NULL DEFAULT '',client_username TEXT NOT NULL DEFAULT '',entry_date TEXT NOT NULL,amount REAL NOT NULL,type TEXT NOT NULL DEFAULT 'income',category TEXT NOT NULL DEFAULT 'Renovação',payment_method TEXT NOT NULL DEFAULT '',source TEXT NOT NULL DEFAULT 'manual',notes TEXT NOT NULL DEFAULT '',period_label TEXT NOT NULL DEFAULT '',due_date_before TEXT NOT NULL DEFAULT '',due_date_after TEXT NOT NULL DEFAULT '',created_at TEXT NOT NULL,legacy_financial_id INTEGER UNIQUE)");
        d.execSQL("CREATE INDEX IF NOT EXISTS idx_finance_entries_date ON finance_entries(entry_date)");
        d.execSQL("CREATE INDEX IF NOT EXISTS idx_finance_entries_type ON finance_entries(type)");
        d.execSQL("CREATE INDEX IF NOT EXISTS idx_finance_entries_client ON finance_entries(client_id)");
        // The LEFT JOIN keeps records whose client no longer exists, labelled "Cliente removido".
        // A missing or empty payment date falls back to today, and created_at is set to noon of
        // the entry date. Storing fr.id in the UNIQUE legacy_financial_id column with OR IGNORE
        // lets this statement run on every call without creating duplicates.
        d.execSQL("INSERT OR IGNORE INTO finance_entries (client_id,client_name,client_username,entry_date,amount,type,category,payment_method,source,notes,period_label,due_date_before,due_date_after,created_at,legacy_financial_id) SELECT fr.client_id,COALESCE(c.name,'Cliente removido'),COALESCE(c.username,''),COALESCE(NULLIF(substr(fr.payment_date,1,10),''),date('now')),fr.payment_value,'income','Renovação','','legacy','Registro financeiro importado','Registro anterior','','',COALESCE(NULLIF(substr(fr.payment_date,1,10),''),date('now')) || ' 12:00:00',fr.id FROM financial_records fr LEFT JOIN clients c ON c.id=fr.client_id");
    }

    /**
     * Builds one JSON object holding the period totals, a comparison with the previous period, the
     * monthly and daily series, payment-method totals, the top five clients, one page of entries,
     * and the years that have data.
     */
    public JSONObject getFinanceReport(int requestedYear, int requestedMonth, int requestedPage,
                                       int requestedPageSize, String requestedFilter) throws Exception {
        SQLiteDatabase d = open();
        ensureFinanceSchema(d);
        int currentYear = LocalDate.now().getYear();
        // Years outside 2000–2100 fall back to the current year. Month 0 means the whole year, and
        // values outside 0–12 fall back to the current month. Page size is clamped, so 5 becomes
        // 10 and 500 becomes 100.
        int year = requestedYear >= 2000 && requestedYear <= 2100 ? requestedYear : currentYear;
        int month = requestedMonth >= 0 && requestedMonth <= 12 ? requestedMonth : LocalDate.now().getMonthValue();
        int page = Math.max(1, requestedPage);
        int pageSize = Math.max(10, Math.min(100, requestedPageSize));
        String filter = normalizeFinanceFilter(requestedFilter);
        // The period is matched on text slices of entry_date in yyyy-MM-dd form. args is shared by
        // several of the queries below.
        String period = "substr(entry_date,1,4)=?"; List<String> args = new ArrayList<>(); args.add(String.valueOf(year));
        if (month > 0) { period += " AND substr(entry_date,6,2)=?"; args.add(String.format(Locale.US, "%02d", month)); }
        JSONObject root = new JSONObject(); root.put("year", year); root.put("month", month);
        // Renewals count only income rows with source renewal or legacy. AVG skips the NULLs its
        // CASE yields for other rows, so the average ticket covers only those renewals, and
        // COALESCE gives 0 when there are none.
        try (Cursor c = d.rawQuery("SELECT COALESCE(SUM(CASE WHEN type='income' THEN amount ELSE 0 END),0),COALESCE(SUM(CASE WHEN type='expense' THEN amount ELSE 0 END),0),COALESCE(SUM(CASE WHEN type='income' AND source IN ('renewal','legacy') THEN 1 ELSE 0 END),0),COALESCE(AVG(CASE WHEN type='income' AND source IN ('renewal','legacy') THEN amount END),0) FROM finance_entries WHERE " + period, args.toArray(new String[0]))) {
            if (c.moveToFirst()) { double income=c.getDouble(0), expense=c.getDouble(1); root.put("income", income); root.put("expense", expense); root.put("balance", income-expense); root.put("renewals", c.getInt(2)); root.put("averageTicket", c.getDouble(3)); }
        }
        // For January the previous period is December of the prior year. For month 0 it is the
        // whole prior year, and previousMonth is then never used because the month clause below is
        // skipped. Month 3 compares with month 2 of the same year.
        int previousYear = month == 0 ? year - 1 : (month == 1 ? year - 1 : year);
        int previousMonth = month == 0 ? month : (month == 1 ? 12 : month - 1);
        String previousPeriod = "substr(entry_date,1,4)=?"; List<String> previousArgs = new ArrayList<>(); previousArgs.add(String.valueOf(previousYear));
        if (month > 0) { previousPeriod += " AND substr(entry_date,6,2)=?"; previousArgs.add(String.format(Locale.US, "%02d", previousMonth)); }
        double previousIncome = amountQuery(d, "SELECT COALESCE(SUM(amount),0) FROM finance_entries WHERE type='income' AND " + previousPeriod, previousArgs.toArray(new String[0]));
        double currentIncome = root.optDouble("income", 0);
        root.put("previousIncome", previousIncome);
        root.put("comparisonLabel", month == 0 ? "ano anterior" : "mês anterior");
        // For example, previous income 200 and current income 250 give 25.0. A previous income of
        // zero yields JSON null instead of dividing by zero.
        if (previousIncome > 0) root.put("changePercent", ((currentIncome - previousIncome) / previousIncome) * 100.0); else root.put("changePercent", JSONObject.NULL);

        JSONArray monthly = new JSONArray();
        // Arrays of 13 slots are indexed by month number, leaving slot 0 unused. Months without
        // entries stay 0, so all twelve months are always output.
        double[] monthIncome = new double[13], monthExpense = new double[13]; int[] monthRenewals = new int[13];
        try (Cursor c = d.rawQuery("SELECT CAST(substr(entry_date,6,2) AS INTEGER),COALESCE(SUM(CASE WHEN type='income' THEN amount ELSE 0 END),0),COALESCE(SUM(CASE WHEN type='expense' THEN amount ELSE 0 END),0),COALESCE(SUM(CASE WHEN type='income' AND source IN ('renewal','legacy') THEN 1 ELSE 0 END),0) FROM finance_entries WHERE substr(entry_date,1,4)=? GROUP BY substr(entry_date,6,2)", new String[]{String.valueOf(year)})) {
            // Skips month numbers outside 1–12, which come from malformed entry_date text.
            while (c.moveToNext()) { int m=c.getInt(0); if (m>=1&&m<=12) { monthIncome[m]=c.getDouble(1); monthExpense[m]=c.getDouble(2); monthRenewals[m]=c.getInt(3); } }
        }
        for (int m=1;m<=12;m++) { JSONObject o = new JSONObject(); o.put("month",m); o.put("income",monthIncome[m]); o.put("expense",monthExpense[m]); o.put("balance",monthIncome[m]-monthExpense[m]); o.put("renewals",monthRenewals[m]); monthly.put(o); }
        root.put("monthly", monthly);

        JSONArray daily = new JSONArray();
        if (month > 0) {
            // YearMonth gives the real month length, for example 29 for February in a leap year.
            // The arrays are indexed by day number.
            int days = YearMonth.of(year, month).lengthOfMonth(); double[] dayIncome = new double[days+1], dayExpense = new double[days+1];
            String monthKey = String.format(Locale.US, "%04d-%02d", year, month);
            try (Cursor c = d.rawQuery("SELECT CAST(substr(entry_date,9,2) AS INTEGER),COALESCE(SUM(CASE WHEN type='income' THEN amount ELSE 0 END),0),COALESCE(SUM(CASE WHEN type='expense' THEN amount ELSE 0 END),0) FROM finance_entries WHERE substr(entry_date,1,7)=? GROUP BY substr(entry_date,9,2)", new String[]{monthKey})) { while (c.moveToNext()) { int day=c.getInt(0); if (day>=1&&day<=days) { dayIncome[day]=c.getDouble(1); dayExpense[day]=c.getDouble(2); } } }
            for (int day=1; day<=days; day++) { JSONObject o=new JSONObject(); o.put("day",day); o.put("income",dayIncome[day]); o.put("expense",dayExpense[day]); daily.put(o); }
        }
        root.put("daily", daily);

        // Blank payment methods are grouped under "Não informado", and the groups are sorted by
        // total in descending order.
        JSONArray methods = new JSONArray(); List<String> methodArgs = new ArrayList<>(args);
        try (Cursor c = d.rawQuery("SELECT CASE WHEN trim(payment_method)='' THEN 'Não informado' ELSE payment_method END AS method,COALESCE(SUM(amount),0) total,COUNT(*) qty FROM finance_entries WHERE type='income' AND " + period + " GROUP BY method ORDER BY total DESC", methodArgs.toArray(new String[0]))) { while (c.moveToNext()) { JSONObject o=new JSONObject(); o.put("method",c.getString(0)); o.put("total",c.getDouble(1)); o.put("count",c.getInt(2)); methods.put(o); } }
        root.put("methods", methods);

        JSONArray top = new JSONArray();
        // Ranks renewal and legacy income by client name and username together. Blank names appear
        // as "Lançamento avulso".
        try (Cursor c = d.rawQuery("SELECT CASE WHEN trim(client_name)='' THEN 'Lançamento avulso' ELSE client_name END,client_username,COALESCE(SUM(amount),0),COUNT(*) FROM finance_entries WHERE type='income' AND source IN ('renewal','legacy') AND " + period + " GROUP BY client_name,client_username ORDER BY SUM(amount) DESC LIMIT 5", args.toArray(new String[0]))) { while (c.moveToNext()) { JSONObject o=new JSONObject(); o.put("name",c.getString(0)); o.put("username",c.getString(1)); o.put("total",c.getDouble(2)); o.put("count",c.getInt(3)); top.put(o); } }
        root.put("topClients", top);

        String entrySql = period; List<String> entryArgs = new ArrayList<>(args);
        // The "all" filter adds no type condition, and the normalized filter can only be income,
        // expense or all.
        if (!"all".equals(filter)) { entrySql += " AND type=?"; entryArgs.add(filter); }
        int total = intQuery(d, "SELECT COUNT(*) FROM finance_entries WHERE " + entrySql, entryArgs.toArray(new String[0]));
        // For example, 45 entries with a page size of 20 give 3 pages. Zero entries still give 1
        // page.
        int pages = Math.max(1, (int) Math.ceil(total / (double) pageSize));
        if (page > pages) page = pages;
        // A requested page above the last page is pulled back to it, so page 3 of size 20 starts
        // at offset 40.
        int offset = (page - 1) * pageSize;
        // LIMIT and OFFSET values come after the filter arguments, matching the order of the
        // placeholders.
        JSONArray entries = new JSONArray(); List<String> finalArgs = new ArrayList<>(entryArgs); finalArgs.add(String.valueOf(pageSize)); finalArgs.add(String.valueOf(offset));
        try (Cursor c = d.rawQuery("SELECT id,client_id,client_name,client_username,entry_date,amount,type,category,payment_method,source,notes,period_label,due_date_before,due_date_after,created_at FROM finance_entries WHERE " + entrySql + " ORDER BY entry_date DESC,id DESC LIMIT ? OFFSET ?", finalArgs.toArray(new String[0]))) {
            // deletable is true only for manual entries, the same rule deleteManualFinanceEntry
            // enforces.
            while (c.moveToNext()) { JSONObject o = new JSONObject(); o.put("id",c.getLong(0)); o.put("clientId",c.isNull(1)?0:c.getLong(1)); o.put("clientName",c.getString(2)); o.put("clientUsername",c.getString(3)); o.put("date",c.getString(4)); o.put("amount",c.getDouble(5)); o.put("type",c.getString(6)); o.put("category",c.getString(7)); o.put("method",c.getString(8)); o.put("source",c.getString(9)); o.put("notes",c.getString(10)); o.put("periodLabel",c.getString(11)); o.put("dueBefore",c.getString(12)); o.put("dueAfter",c.getString(13)); o.put("createdAt",c.getString(14)); o.put("deletable", "manual".equalsIgnoreCase(c.getString(9))); entries.put(o); }
        }
        root.put("entries", entries); root.put("entryTotal", total); root.put("page", page); root.put("pages", pages);

        JSONArray years = new JSONArray();
        try (Cursor c = d.rawQuery("SELECT DISTINCT CAST(substr(entry_date,1,4) AS INTEGER) y FROM finance_entries WHERE length(entry_date)>=4 ORDER BY y DESC", null)) {
            // Keeps only years from 2000 to 2100 in descending order. The current year is added at
            // the end when it has no entries, so the list may end out of order.
            boolean hasCurrent = false; while (c.moveToNext()) { int y=c.getInt(0); if (y==currentYear) hasCurrent=true; if (y>=2000&&y<=2100) years.put(y); }
            if (!hasCurrent) years.put(currentYear);
        }
        root.put("years", years);
        return root;
    }

    /**
     * Any type other than "expense", in any case, is stored as income. The amount must be
     * positive. A blank category becomes "Despesa" or "Receita avulsa". No client id is set, so
     * the payment-event trigger, which needs a client id, does not fire.
     */
    public long addManualFinanceEntry(String type, String date, double amount, String category, String method, String notes) {
        SQLiteDatabase d = open(); ensureFinanceSchema(d);
        String safeType = "expense".equalsIgnoreCase(type) ? "expense" : "income";
        String safeDate = DateUtil.requireIsoDate(date);
        if (amount <= 0) throw new IllegalArgumentException("Informe um valor maior que zero");
        String safeCategory = category == null ? "" : category.trim(); if (safeCategory.isEmpty()) safeCategory = "expense".equals(safeType) ? "Despesa" : "Receita avulsa";
        ContentValues v = new ContentValues(); v.put("client_name",""); v.put("client_username",""); v.put("entry_date",safeDate); v.put("amount",amount); v.put("type",safeType); v.put("category",safeCategory); v.put("payment_method", method == null ? "" : method.trim()); v.put("source","manual"); v.put("notes", notes == null ? "" : notes.trim()); v.put("created_at", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        long id = d.insertOrThrow("finance_entries", null, v); addHistory("FINANCEIRO", "LOCAL", ("expense".equals(safeType) ? "Despesa " : "Receita ") + safeCategory + ", R$ " + String.format(Locale.US, "%.2f", amount)); return id;
    }

    /**
     * Only manual entries can be removed. Renewal, legacy and credit-cost rows are rejected with
     * an exception, and the history row records the category and amount that were deleted.
     */
    public void deleteManualFinanceEntry(long id) {
        SQLiteDatabase d = open(); ensureFinanceSchema(d);
        try (Cursor c = d.rawQuery("SELECT source,category,amount FROM finance_entries WHERE id=?", new String[]{String.valueOf(id)})) {
            if (!c.moveToFirst()) throw new IllegalArgumentException("Lançamento não encontrado");
            if (!"manual".equalsIgnoreCase(c.getString(0))) throw new IllegalArgumentException("Renovações não podem ser apagadas pelo financeiro");
            String category = c.getString(1); double amount = c.getDouble(2);
            int deleted = d.delete("finance_entries", "id=?", new String[]{String.valueOf(id)});
            if (deleted != 1) throw new IllegalStateException("Não foi possível excluir o lançamento");
            addHistory("FINANCEIRO_EXCLUIR", "LOCAL", category + ", R$ " + String.format(Locale.US, "%.2f", amount));
        }
    }

    /**
     * Matches case-insensitively, and anything that is not income or expense, including null,
     * becomes "all".
     */
    private String normalizeFinanceFilter(String value) { return "income".equalsIgnoreCase(value) ? "income" : "expense".equalsIgnoreCase(value) ? "expense" : "all"; }
    /**
     * Returns 0 when the query yields no row.
     */
    private double amountQuery(SQLiteDatabase d, String sql, String[] args) { try (Cursor c = d.rawQuery(sql, args)) { return c.moveToFirst() ? c.getDouble(0) : 0; } }
    /**
     * A null or blank username is logged as "LOCAL". insert reports failure by returning -1
     * instead of throwing, so a failed history row does not undo the caller's change.
     */
    private void addHistory(String action, String username, String details) { ContentValues h=new ContentValues(); h.put("acao",action); h.put("username",username==null||username.isEmpty()?"LOCAL":username); h.put("detalhes",details); h.put("data",LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))); open().insert("historico",null,h); }

    /**
     * Creates server, plan, credit-movement, client-event and renewal-detail tables, seeds servers
     * and plans from client plan names, installs triggers on finance_entries, renovacoes_detalhes
     * and clients, and backfills credit-cost expenses. Every statement is safe to run again, so it
     * runs on each ensureReady and replaceDatabase.
     */
    private void ensureServerExtensionSchema(SQLiteDatabase d) {
        d.execSQL("CREATE TABLE IF NOT EXISTS servidor_config (id INTEGER PRIMARY KEY AUTOINCREMENT, nome TEXT NOT NULL UNIQUE, renovacao_tipo TEXT NOT NULL DEFAULT 'mensal', creditos_saldo INTEGER NOT NULL DEFAULT 0, credito_custo REAL NOT NULL DEFAULT 0, alerta_creditos INTEGER NOT NULL DEFAULT 5, updated_at TEXT DEFAULT CURRENT_TIMESTAMP)");
        d.execSQL("CREATE TABLE IF NOT EXISTS servidor_planos (id INTEGER PRIMARY KEY AUTOINCREMENT, servidor_id INTEGER NOT NULL, nome TEXT NOT NULL, valor REAL NOT NULL DEFAULT 0, custo REAL NOT NULL DEFAULT 0, creditos_por_renovacao INTEGER NOT NULL DEFAULT 1, ativo INTEGER NOT NULL DEFAULT 1, UNIQUE(servidor_id,nome))");
        d.execSQL("CREATE TABLE IF NOT EXISTS servidor_creditos_movimentos (id INTEGER PRIMARY KEY AUTOINCREMENT, servidor_id INTEGER NOT NULL, cliente_id INTEGER, quantidade INTEGER NOT NULL, custo_unitario REAL NOT NULL DEFAULT 0, motivo TEXT NOT NULL, data TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP, referencia TEXT UNIQUE)");
        d.execSQL("CREATE TABLE IF NOT EXISTS cliente_eventos (id INTEGER PRIMARY KEY AUTOINCREMENT, cliente_id INTEGER NOT NULL, tipo TEXT NOT NULL, descricao TEXT, data TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP, dados_json TEXT)");
        d.execSQL("CREATE TABLE IF NOT EXISTS renovacoes_detalhes (id INTEGER PRIMARY KEY AUTOINCREMENT, cliente_id INTEGER NOT NULL, servidor_id INTEGER, plano_id INTEGER, vencimento_anterior TEXT, vencimento_novo TEXT NOT NULL, valor_recebido REAL NOT NULL DEFAULT 0, custo REAL NOT NULL DEFAULT 0, metodo_pagamento TEXT, data TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP, creditos_consumidos INTEGER NOT NULL DEFAULT 0, referencia TEXT UNIQUE)");
        // Creates one server per distinct trimmed plan name that is not in the list of generic
        // plan words. NOT EXISTS compares names without regard to case and spacing, so names
        // already present are skipped.
        d.execSQL("INSERT INTO servidor_config(nome) SELECT DISTINCT trim(c.plan) FROM clients c WHERE c.plan IS NOT NULL AND trim(c.plan)<>'' AND upper(trim(c.plan)) NOT IN ('MENSAL','BIMESTRAL','TRIMESTRAL','SEMESTRAL','ANUAL','PADRAO','PADRÃO','DEMONSTRAÇÃO','DEMO','TESTE') AND NOT EXISTS(SELECT 1 FROM servidor_config s WHERE lower(trim(s.nome))=lower(trim(c.plan)))");
        // Creates one active plan per server and plan name, priced at the highest value among its
        // clients. UNIQUE(servidor_id,nome) with OR IGNORE makes repeated runs leave existing
        // plans alone.
        d.execSQL("INSERT OR IGNORE INTO servidor_planos(servidor_id,nome,valor,custo,creditos_por_renovacao,ativo) SELECT s.id,trim(c.plan),MAX(COALESCE(c.value,0)),0,1,1 FROM clients c JOIN servidor_config s ON lower(trim(s.nome))=lower(trim(c.plan)) WHERE c.plan IS NOT NULL GROUP BY s.id,trim(c.plan)");
        d.execSQL("CREATE INDEX IF NOT EXISTS idx_cliente_eventos_cliente ON cliente_eventos(cliente_id,data)");
        d.execSQL("CREATE INDEX IF NOT EXISTS idx_renovacoes_cliente ON renovacoes_detalhes(cliente_id,data)");
        // Dropping first means the trigger is always recreated with the body below, which CREATE
        // IF NOT EXISTS alone would not do for an existing trigger.
        d.execSQL("DROP TRIGGER IF EXISTS gestor_renovacao_detalhe");
        // For each renewal income row, a server matches when its name or one of its active plans
        // equals the client's plan, ignoring case and spaces, and it is used only when exactly one
        // server matches. Cost is 0 with no server and the server credit cost with no plan.
        // Otherwise it is the plan cost when positive, else credit cost times credits per renewal:
        // 2.5 × 2 gives 5.0. The UNIQUE 'finance:id' reference keeps one detail row per entry, and
        // a RENOVACAO event is recorded.
        d.execSQL("CREATE TRIGGER IF NOT EXISTS gestor_renovacao_detalhe AFTER INSERT ON finance_entries WHEN NEW.source='renewal' BEGIN INSERT OR IGNORE INTO renovacoes_detalhes(cliente_id,servidor_id,plano_id,vencimento_anterior,vencimento_novo,valor_recebido,custo,metodo_pagamento,data,creditos_consumidos,referencia) SELECT NEW.client_id,sc.id,sp.id,NEW.due_date_before,NEW.due_date_after,NEW.amount,CASE WHEN sc.id IS NULL THEN 0 WHEN sp.id IS NULL THEN sc.credito_custo ELSE CASE WHEN sp.custo>0 THEN sp.custo ELSE sc.credito_custo*sp.creditos_por_renovacao END END,NEW.payment_method,NEW.created_at,CASE WHEN sc.id IS NULL THEN 0 WHEN sp.id IS NULL THEN 1 ELSE sp.creditos_por_renovacao END,'finance:'||NEW.id FROM clients c LEFT JOIN servidor_config sc ON ( (lower(trim(sc.nome))=lower(trim(c.plan)) OR EXISTS (SELECT 1 FROM servidor_planos px WHERE px.servidor_id=sc.id AND px.ativo=1 AND lower(trim(px.nome))=lower(trim(c.plan)))) AND (SELECT COUNT(*) FROM servidor_config sy WHERE lower(trim(sy.nome))=lower(trim(c.plan)) OR EXISTS (SELECT 1 FROM servidor_planos py WHERE py.servidor_id=sy.id AND py.ativo=1 AND lower(trim(py.nome))=lower(trim(c.plan))))=1 ) LEFT JOIN servidor_planos sp ON sp.servidor_id=sc.id AND lower(trim(sp.nome))=lower(trim(c.plan)) AND sp.ativo=1 WHERE c.id=NEW.client_id; INSERT INTO cliente_eventos(cliente_id,tipo,descricao,data,dados_json) VALUES(NEW.client_id,'RENOVACAO','Renovação registrada: '||coalesce(NEW.due_date_before,'')||' → '||coalesce(NEW.due_date_after,''),NEW.created_at,'finance:'||NEW.id); END");
        // Deducts credits only when the balance covers them. The movement row is written only when
        // changes() reports that this update altered a row, with the unit cost as cost divided by
        // credits, for example 5.0 / 2 = 2.5.
        d.execSQL("CREATE TRIGGER IF NOT EXISTS gestor_creditos_renovacao AFTER INSERT ON renovacoes_detalhes WHEN NEW.referencia LIKE 'finance:%' AND NEW.servidor_id IS NOT NULL AND NEW.creditos_consumidos>0 BEGIN UPDATE servidor_config SET creditos_saldo=creditos_saldo-NEW.creditos_consumidos,updated_at=CURRENT_TIMESTAMP WHERE id=NEW.servidor_id AND creditos_saldo>=NEW.creditos_consumidos; INSERT OR IGNORE INTO servidor_creditos_movimentos(servidor_id,cliente_id,quantidade,custo_unitario,motivo,referencia) SELECT NEW.servidor_id,NEW.cliente_id,-NEW.creditos_consumidos,CASE WHEN NEW.creditos_consumidos>0 THEN NEW.custo/NEW.creditos_consumidos ELSE 0 END,'RENOVACAO',NEW.referencia WHERE (SELECT changes())>0; END");
        // due_date is listed in the OF clause, but the WHEN condition fires only for plan or
        // operator changes. IS NOT treats NULL as a comparable value, so a change from NULL to a
        // value is logged.
        d.execSQL("CREATE TRIGGER IF NOT EXISTS gestor_cliente_alterado AFTER UPDATE OF plan,operator,due_date ON clients WHEN OLD.plan IS NOT NEW.plan OR OLD.operator IS NOT NEW.operator BEGIN INSERT INTO cliente_eventos(cliente_id,tipo,descricao,data,dados_json) VALUES(NEW.id,'ALTERACAO','Plano/operadora alterados: '||COALESCE(OLD.plan,'')||' / '||COALESCE(OLD.operator,'')||' → '||COALESCE(NEW.plan,'')||' / '||COALESCE(NEW.operator,''),CURRENT_TIMESTAMP,NULL); END");
        d.execSQL("DROP TRIGGER IF EXISTS gestor_creditos_guard");
        // Runs before the insert and aborts it when the single matching server's balance is below
        // the credits needed, which are the plan's credits or 1 without a plan. For example, a
        // balance of 1 against a plan needing 2 aborts the insert. In saveRenewal this abort rolls
        // back the whole renewal.
        d.execSQL("CREATE TRIGGER IF NOT EXISTS gestor_creditos_guard BEFORE INSERT ON finance_entries WHEN NEW.source='renewal' AND EXISTS(SELECT 1 FROM clients c JOIN servidor_config sc ON ( (lower(trim(sc.nome))=lower(trim(c.plan)) OR EXISTS (SELECT 1 FROM servidor_planos px WHERE px.servidor_id=sc.id AND px.ativo=1 AND lower(trim(px.nome))=lower(trim(c.plan)))) AND (SELECT COUNT(*) FROM servidor_config sy WHERE lower(trim(sy.nome))=lower(trim(c.plan)) OR EXISTS (SELECT 1 FROM servidor_planos py WHERE py.servidor_id=sy.id AND py.ativo=1 AND lower(trim(py.nome))=lower(trim(c.plan))))=1 ) LEFT JOIN servidor_planos sp ON sp.servidor_id=sc.id AND lower(trim(sp.nome))=lower(trim(c.plan)) AND sp.ativo=1 WHERE c.id=NEW.client_id AND sc.creditos_saldo < COALESCE(sp.creditos_por_renovacao,1)) BEGIN SELECT RAISE(ABORT,'Créditos insuficientes no servidor'); END");
        // Fires for every client-linked entry that is not a renewal or legacy row, including the
        // credit-cost expenses added by the cost trigger below.
        d.execSQL("CREATE TRIGGER IF NOT EXISTS gestor_pagamento_evento AFTER INSERT ON finance_entries WHEN NEW.source NOT IN ('renewal','legacy') AND NEW.client_id IS NOT NULL BEGIN INSERT INTO cliente_eventos(cliente_id,tipo,descricao,data,dados_json) VALUES(NEW.client_id,'PAGAMENTO','Lançamento financeiro: '||COALESCE(NEW.category,'')||' R$ '||NEW.amount,NEW.created_at,'finance:'||NEW.id); END");
        // This partial unique index allows one credit-cost expense per reference stored in notes,
        // which makes the OR IGNORE inserts below idempotent.
        d.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_credit_expense_reference ON finance_entries(source,notes) WHERE source='server_credit_cost'");
        d.execSQL("DROP TRIGGER IF EXISTS gestor_custo_credito_financeiro");
        // When a renewal detail carries a positive cost, an expense entry is written with the
        // detail's reference in notes and the detail's date as entry_date. The FROM clients join
        // means no expense is written when the client row is missing.
        d.execSQL("CREATE TRIGGER gestor_custo_credito_financeiro AFTER INSERT ON renovacoes_detalhes WHEN NEW.custo>0 AND NEW.referencia LIKE 'finance:%' BEGIN INSERT OR IGNORE INTO finance_entries(client_id,client_name,client_username,entry_date,amount,type,category,payment_method,source,notes,period_label,due_date_before,due_date_after,created_at) SELECT NEW.cliente_id,COALESCE(c.name,'Cliente removido'),COALESCE(c.username,''),COALESCE(NULLIF(substr(NEW.data,1,10),''),date('now')),NEW.custo,'expense','Custo de créditos','','server_credit_cost',NEW.referencia,'Custo da renovação',COALESCE(NEW.vencimento_anterior,''),NEW.vencimento_novo,COALESCE(NEW.data,CURRENT_TIMESTAMP) FROM clients c WHERE c.id=NEW.cliente_id; END");
        // Backfills expenses for existing renewal details. The unique reference index makes rows
        // that already have an expense get skipped on every run.
        d.execSQL("INSERT OR IGNORE INTO finance_entries(client_id,client_name,client_username,entry_date,amount,type,category,payment_method,source,notes,period_label,due_date_before,due_date_after,created_at) SELECT r.cliente_id,COALESCE(c.name,'Cliente removido'),COALESCE(c.username,''),COALESCE(NULLIF(substr(r.data,1,10),''),date('now')),r.custo,'expense','Custo de créditos','','server_credit_cost',r.referencia,'Custo da renovação',COALESCE(r.vencimento_anterior,''),r.vencimento_novo,COALESCE(r.data,CURRENT_TIMESTAMP) FROM renovacoes_detalhes r JOIN clients c ON c.id=r.cliente_id WHERE r.custo>0 AND r.referencia LIKE 'finance:%'");
    }

}
