/*
 * Gives a WebView page the device's phone contacts as JSON once READ_CONTACTS is granted. The page
 * can check the grant with hasPermission and ask for it with requestPermission, which posts a
 * PermissionTask to the activity's UI thread. It then calls getContacts, which returns a JSON
 * array of name/phone objects, or an object with an "error" key.
 */
package com.solvibex.gestorlocal.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.webkit.JavascriptInterface;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ContactsBridge {
  private final MainActivity activity;

  public ContactsBridge(MainActivity activity) {
    this.activity = activity;
  }

  @JavascriptInterface
  public boolean hasPermission() {
    return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
  }

  @JavascriptInterface
  public void requestPermission() {
    // JavascriptInterface calls arrive on a WebView background thread, but the permission request
    // must run on the UI thread. The grant is not reported back here, so the page has to poll
    // hasPermission.
    activity.runOnUiThread(new PermissionTask(activity));
  }

  @JavascriptInterface
  public String getContacts() {
    JSONArray out = new JSONArray();
    // Returns before any query when the permission is missing, so the page always gets JSON and
    // never a SecurityException.
    if (!hasPermission()) return "{\"error\":\"Permissão de contatos não concedida\"}";
    Cursor cursor = null;
    try {
      Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
      // The projection order fixes the indexes read below: 0 is the name and 1 is the number.
      String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
      cursor = activity.getContentResolver().query(uri, projection, null, null, null);
      if (cursor != null) {
        while (cursor.moveToNext()) {
          String name = cursor.getString(0);
          String phone = cursor.getString(1);
          // Rows with a null or blank name or number are skipped. The Phone table holds one row
          // per number, so a contact with two numbers gives two entries.
          if (name != null && phone != null && !name.trim().isEmpty() && !phone.trim().isEmpty()) {
            JSONObject row = new JSONObject();
            row.put("name", name.trim());
            row.put("phone", phone.trim());
            out.put(row);
          }
        }
      }
      if (cursor != null) cursor.close();
      return out.toString();
    } catch (Exception e) {
      // On any failure the cursor is closed and the exception message goes back under "error".
      if (cursor != null) try { cursor.close(); } catch (Exception ignored) {}
      JSONObject error = new JSONObject();
      try { error.put("error", e.getMessage()); } catch (Exception ignored) {}
      return error.toString();
    }
  }
}
