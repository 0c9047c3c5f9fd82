/*
 * Produces and receives database backup files. createShareSnapshot and safetySnapshot both ask
 * DatabaseManager for a snapshot and then embed the license record into it. They differ in where
 * the file is kept and in whether older files are cleared first. importToTemp copies a chosen
 * document into the cache and validates it as a database before returning it.
 */
package com.solvibex.gestorlocal.util;

import android.content.Context;
import android.net.Uri;

import com.solvibex.gestorlocal.data.DatabaseManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class BackupManager {
    private static final DateTimeFormatter NAME_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    private BackupManager() {
    }

    /**
     * The timestamp has one-second resolution, so two calls in the same second produce the same
     * name.
     */
    public static String backupFileName() {
        return "backup_" + LocalDateTime.now().format(NAME_DATE) + ".db";
    }

    public static File createShareSnapshot(Context context) throws Exception {
        File dir = new File(context.getCacheDir(), "drive_backups");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("Não foi possível preparar o backup");
        }
        // Clears the cache folder first, so only the newest share snapshot is left.
        File[] old = dir.listFiles();
        if (old != null) {
            for (File item : old) {
                //noinspection ResultOfMethodCallIgnored
                item.delete();
            }
        }
        File output = new File(dir, backupFileName());
        // From here on the file returned by createSnapshot is used, not the one passed in.
        output = DatabaseManager.getInstance(context).createSnapshot(output);
        LicenseBackup.embed(context, output);
        return output;
    }

    /**
     * Always writes the same cache path, overwriting any earlier candidate. Validation runs after
     * the try block has closed both streams, so it checks the complete copy.
     */
    public static File importToTemp(Context context, Uri source) throws Exception {
        File temp = new File(context.getCacheDir(), "restore_candidate.db");
        try (InputStream in = context.getContentResolver().openInputStream(source);
             OutputStream out = new FileOutputStream(temp)) {
            if (in == null) {
                throw new IllegalStateException("Não foi possível abrir o backup");
            }
            copy(in, out);
        }
        DatabaseManager.validateDatabase(temp);
        return temp;
    }

    public static File safetySnapshot(Context context) throws Exception {
        // Kept in internal files rather than cache, and nothing here prunes it, so each restore
        // leaves its own pre-restore copy.
        File dir = new File(context.getFilesDir(), "safety_backups");
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        File output = new File(dir, "before_restore_" + LocalDateTime.now().format(NAME_DATE) + ".db");
        output = DatabaseManager.getInstance(context).createSnapshot(output);
        LicenseBackup.embed(context, output);
        return output;
    }

    public static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[65536];
        int read;
        // The loop ends when read returns -1 at end of stream.
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        out.flush();
    }
}
