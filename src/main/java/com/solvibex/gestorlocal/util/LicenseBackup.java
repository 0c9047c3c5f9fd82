/*
 * Carries an active license across backup and restore by sealing its stored record inside the
 * backup database. embed reads the single row of the licensing database and encrypts it as JSON
 * with AES-GCM under a key derived from the device id. It then stores the result in a one-row
 * table in the backup file. restore reverses this only when no license is active, checks the
 * record's digest and re-activates through LicenseBridge. Because the key depends on getDeviceId,
 * a sealed record opens only where that id is the same.
 */
package com.solvibex.gestorlocal.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import com.solvibex.gestorlocal.ui.LicenseBridge;

import java.io.File;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class LicenseBackup {

    /**
     * Returns the SHA-256 of the UTF-8 token as URL-safe, unpadded Base64, the form compared
     * against the stored sha in restore.
     */
    private static String hash(String token) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        return Base64.encodeToString(md.digest(token.getBytes("UTF-8")), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Does nothing when proActive is false, so backups made without a license simply lack the
     * table. Any failure, including a missing license row, is rethrown unchanged, so the caller's
     * backup fails rather than silently leaving the license out.
     */
    public static void embed(Context context, File backupFile) {
        try {
            LicenseBridge bridge=new LicenseBridge(context);
            JSONObject status=new JSONObject(bridge.getLicenseStatus());
            if (!status.optBoolean("proActive", false)) return;
            SQLiteDatabase db = SQLiteDatabase.openDatabase(
                    context.getDatabasePath("jg_pro_licensing.db").getAbsolutePath(),
                    null,
                    SQLiteDatabase.OPEN_READONLY
            );
            // Only row id 1 is read, and its four columns become the JSON that is sealed.
            Cursor c = db.rawQuery("SELECT email,payload,signature,code_sha256 FROM jg_license WHERE id=1", null);
            if (!c.moveToFirst()) {
                c.close();
                db.close();
                throw new IllegalStateException("Licenca Pro ativa sem registro para backup");
            }
            JSONObject item = new JSONObject();
            item.put("email", c.getString(0));
            item.put("payload", c.getString(1));
            item.put("signature", c.getString(2));
            item.put("sha", c.getString(3));
            c.close();
            db.close();
            String sealed = seal(context, item.toString());
            SQLiteDatabase out = SQLiteDatabase.openDatabase(
                    backupFile.getAbsolutePath(),
                    null,
                    SQLiteDatabase.OPEN_READWRITE
            );
            // With write-ahead logging off, the insert is written into the main database file
            // itself.
            out.disableWriteAheadLogging();
            // The CHECK on id together with CONFLICT_REPLACE keeps at most one sealed row, so
            // embedding again overwrites it.
            out.execSQL("CREATE TABLE IF NOT EXISTS jg_pro_backup_v1(id INTEGER PRIMARY KEY CHECK(id=1),sealed TEXT NOT NULL)");
            ContentValues row = new ContentValues();
            row.put("id", 1);
            row.put("sealed", sealed);
            long inserted = out.insertWithOnConflict(
                    "jg_pro_backup_v1",
                    null,
                    row,
                    SQLiteDatabase.CONFLICT_REPLACE
            );
            out.close();
            // insertWithOnConflict returns -1 when the row could not be written.
            if (inserted < 0) {
                throw new IllegalStateException("Licenca nao incluida no backup");
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Returns true at once when a license is already active. Otherwise it returns true only if
     * activation succeeds and the status then reports proActive. A backup without the table throws
     * on the query and ends in the catch, returning false.
     */
    public static boolean restore(Context context, File backupFile) {
        try {
            LicenseBridge bridge=new LicenseBridge(context);
            JSONObject status=new JSONObject(bridge.getLicenseStatus());
            if (status.optBoolean("proActive", false)) {
                return true;
            }
            SQLiteDatabase db;
            Cursor cursor;
            String sealed;
            db = SQLiteDatabase.openDatabase(backupFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            cursor = db.rawQuery("SELECT sealed FROM jg_pro_backup_v1 WHERE id=1", null);
            if (!cursor.moveToFirst()) { cursor.close(); db.close(); return false; }
            sealed = cursor.getString(0);
            cursor.close(); db.close();
            JSONObject item = unseal(context, sealed);
            String email = item.getString("email");
            // Rebuilds the token from payload and signature with the JG2 prefix; activation is
            // attempted only if its hash equals the stored sha.
            String token = "JG2." + item.getString("payload") + "." + item.getString("signature");
            if (!hash(token).equals(item.getString("sha"))) return false;
            JSONObject result = new JSONObject(bridge.activateLicense(email, token));
            if (!result.optBoolean("ok", false)) return false;
            JSONObject loadedStatus=new JSONObject(bridge.getLicenseStatus());
            return loadedStatus.optBoolean("proActive", false);
        } catch (Exception exception) {
            // Backups sem licenca, criados por versoes antigas, de outro aparelho
            // ou com licenca expirada apenas nao recuperam a licenca.
            Log.w("JGLicenseBackup", "Nao foi possivel recuperar licenca do backup (antigo, invalido, outro dispositivo ou expirado)", exception);
            return false;
        }
    }

    /**
     * The key is the SHA-256 of a fixed prefix plus the device id, giving 32 bytes and therefore
     * AES-256.
     */
    private static SecretKeySpec key(Context context) throws Exception {
        LicenseBridge bridge=new LicenseBridge(context);
        String material = "JG-MANAGER-PRO-DEVICE-SEALED-BACKUP-V1:" + bridge.getDeviceId();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(material.getBytes("UTF-8"));
        return new SecretKeySpec(hash, "AES");
    }

    private static String seal(Context context, String plain) throws Exception {
        // A fresh random 12-byte nonce is made on each call and stored in the container so unseal
        // can reuse it.
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit authentication tag is appended to the ciphertext by doFinal.
        cipher.init(Cipher.ENCRYPT_MODE, key(context), new GCMParameterSpec(128, nonce));
        byte[] cipherText = cipher.doFinal(plain.getBytes("UTF-8"));
        JSONObject container = new JSONObject();
        container.put("v", 1);
        container.put("iv", Base64.encodeToString(nonce, Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING));
        container.put("data", Base64.encodeToString(cipherText, Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING));
        return container.toString();
    }

    /**
     * Rejects any version other than 1 and any nonce that is not 12 bytes. doFinal throws
     * AEADBadTagException when the key or the data do not match, for example on a device with a
     * different id.
     */
    private static JSONObject unseal(Context context, String value) throws Exception {
        JSONObject container = new JSONObject(value);
        if (container.getInt("v") != 1) throw new SecurityException("Backup da licenca invalido");
        byte[] nonce = Base64.decode(container.getString("iv"), Base64.URL_SAFE);
        if (nonce.length != 12) throw new SecurityException("Backup da licenca invalido");
        byte[] cipherText = Base64.decode(container.getString("data"), Base64.URL_SAFE);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(context), new GCMParameterSpec(128, nonce));
        byte[] plain = cipher.doFinal(cipherText);
        return new JSONObject(new String(plain, "UTF-8"));
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked, so checked exceptions leave embed without a throws clause; the
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
