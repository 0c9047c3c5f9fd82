package com.solvibex.gestorlocal.ui;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.solvibex.gestorlocal.util.BackupManager;

import org.json.JSONArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Images the user keeps under a name to share them later, such as a PIX QR code. They live in
 * files/share_images, which the FileProvider serves.
 */
public final class ImageShareManager {
  /** Name that the image being picked will be kept under; set when the picker opens. */
  private static String pendingName;

  private ImageShareManager() {}

  /** Picks an image to keep under name (share false) or shares the kept one (share true). */
  public static final class Action implements Runnable {
    private final MainActivity activity;
    private final String name;
    private final boolean share;

    public Action(MainActivity activity, String name, boolean share) {
      this.activity = activity;
      this.name = name;
      this.share = share;
    }

    @Override public void run() {
      String safe = safeName(name);
      if (safe.isEmpty()) { Toast.makeText(activity, "Informe um nome para a imagem", Toast.LENGTH_SHORT).show(); return; }
      try {
        if (share) share(activity, safe);
        else {
          pendingName = safe;
          Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
          activity.startActivityForResult(pick, MainActivity.REQ_PICK_IMAGE);
        }
      } catch (Exception e) {
        Toast.makeText(activity, share ? "Não foi possível compartilhar a imagem" : "Nenhum aplicativo para escolher imagens", Toast.LENGTH_SHORT).show();
      }
    }
  }

  private static void share(MainActivity activity, String name) {
    File file = new File(dir(activity), name);
    if (!file.isFile()) { Toast.makeText(activity, "Imagem não encontrada", Toast.LENGTH_SHORT).show(); return; }
    Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
    Intent send = new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, uri);
    send.setClipData(ClipData.newUri(activity.getContentResolver(), name, uri));
    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    activity.startActivity(Intent.createChooser(send, "Compartilhar " + name));
  }

  /** Copies the picked image under the pending name and tells the page how it went. */
  static void finishPick(MainActivity activity, Intent data) {
    String name = pendingName;
    pendingName = null;
    boolean ok = false;
    String message;
    try {
      if (name == null || data == null || data.getData() == null) throw new IllegalStateException("Nenhuma imagem escolhida");
      File dir = dir(activity);
      if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException("Não foi possível guardar a imagem");
      try (InputStream in = activity.getContentResolver().openInputStream(data.getData());
           OutputStream out = new FileOutputStream(new File(dir, name))) {
        if (in == null) throw new IllegalStateException("Não foi possível abrir a imagem");
        BackupManager.copy(in, out);
      }
      ok = true;
      message = "Imagem " + name + " salva";
    } catch (Exception e) {
      message = e.getMessage() == null ? "Não foi possível guardar a imagem" : e.getMessage();
    }
    activity.callback("shareImageResult", ok, message);
  }

  /** The kept names, sorted, as a JSON array string. */
  static String list(Context context) {
    String[] names = dir(context).list();
    if (names == null) return "[]";
    Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
    return new JSONArray(Arrays.asList(names)).toString();
  }

  static boolean delete(Context context, String name) {
    String safe = safeName(name);
    return !safe.isEmpty() && new File(dir(context), safe).delete();
  }

  private static File dir(Context context) { return new File(context.getFilesDir(), "share_images"); }

  /** Keeps letters, digits, spaces, '-' and '_', so a name can't leave the folder. */
  private static String safeName(String name) {
    return name == null ? "" : name.trim().replaceAll("[^\\p{L}\\p{N} _-]", "_");
  }
}
