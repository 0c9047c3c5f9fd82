/*
 * Tracks a five-day trial and a signed Pro license, storing both in an app-private SQLite
 * database. activateLicense checks a "JG2.payload.signature" code through verify, then stores the
 * parts and a hash of the code in jg_license row 1. On every call, getLicenseStatus reads the
 * trial row and the license row, re-verifies any stored license, and returns a JSON status.
 * enforce turns that status into a SecurityException when it reports expiry. The remaining methods
 * open Telegram or WhatsApp so the user can get support or request a license.
 */
package com.solvibex.gestorlocal.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

public final class LicenseBridge {
  static { System.loadLibrary("jglicense"); }
  /**
   * Both natives come from the jglicense library loaded above. The key is returned as Base64 text,
   * and verify rejects the code whenever nativeGuard returns false.
   */
  private static native String nativeVerifierKey();
  private static native boolean nativeGuard(String fingerprint, String deviceId, long issuedAt, long expiresAt, long now);
  /**
   * Throws when "expired" is true or absent, since optBoolean defaults to true, or when the status
   * is not JSON. getLicenseStatus also reports expired on any internal error, so failures block
   * too.
   */
  public static void enforce(MainActivity.AppBridge bridge) {
    Context ctx = bridge.activity;
    LicenseBridge b = new LicenseBridge(ctx);
    String status = b.getLicenseStatus();
    try { if (new JSONObject(status).optBoolean("expired", true)) throw new SecurityException("Gestor bloqueado: período de teste ou licença vencida."); }
    catch (JSONException e) { throw new SecurityException("Não foi possível validar a licença."); }
  }
  /**
   * SHA-256 of the UTF-8 bytes, encoded as URL-safe Base64 without padding or line breaks. The 32
   * digest bytes become 43 characters.
   */
  private static String hash(String value) { try { byte[] b = MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8")); return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING); } catch (Throwable e) { throw rethrow(e); } }
  private final Context ctx;
  public LicenseBridge(Context context) { this.ctx = context; }
  /**
   * Creates both tables on every open and returns a handle the caller must close. Each table is
   * only ever read or written at id 1.
   */
  private SQLiteDatabase db() {
    SQLiteDatabase d = ctx.openOrCreateDatabase("jg_pro_licensing.db", Context.MODE_PRIVATE, null);
    d.execSQL("CREATE TABLE IF NOT EXISTS jg_trial (id INTEGER PRIMARY KEY, first_ms INTEGER NOT NULL, last_ms INTEGER NOT NULL)");
    d.execSQL("CREATE TABLE IF NOT EXISTS jg_license (id INTEGER PRIMARY KEY, email TEXT NOT NULL, payload TEXT NOT NULL, signature TEXT NOT NULL, code_sha256 TEXT NOT NULL, activated_ms INTEGER NOT NULL)");
    return d;
  }
  /**
   * Each failed check raises the same message, so callers only see that the code was rejected.
   */
  private JSONObject verify(String email, String code) {
    try {
      String [] parts = code.split("\\.");
      // "JG2.abc.def" splits into ["JG2","abc","def"]. Any other part count, or a different
      // prefix, is rejected before decoding.
      if (parts.length != 3 || !"JG2".equals(parts[0])) throw new IllegalArgumentException("Código inválido ou assinatura não reconhecida.");
      byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE);
      byte[] sig = Base64.decode(parts[2], Base64.URL_SAFE);
      // The key bytes are an X.509 SubjectPublicKeyInfo for an EC key. The signature covers the
      // raw payload bytes, not their Base64 text.
      java.security.spec.X509EncodedKeySpec spec = new java.security.spec.X509EncodedKeySpec(Base64.decode(nativeVerifierKey(), Base64.DEFAULT));
      java.security.PublicKey key = java.security.KeyFactory.getInstance("EC").generatePublic(spec);
      java.security.Signature s = java.security.Signature.getInstance("SHA256withECDSA"); s.initVerify(key); s.update(payload);
      if (!s.verify(sig)) throw new IllegalArgumentException("Código inválido ou assinatura não reconhecida.");
      JSONObject p = new JSONObject(new String(payload, "UTF-8"));
      if (p.optInt("v") != 2 || !"GESTOR_PRO".equals(p.optString("p"))) throw new IllegalArgumentException("Código inválido ou assinatura não reconhecida.");
      if (!hash(email.trim().toLowerCase(java.util.Locale.ROOT)).equals(p.optString("e"))) throw new IllegalArgumentException("Código inválido ou assinatura não reconhecida.");
      // "iat" and "exp" are compared as seconds, so the current time is divided by 1000 first.
      if (!nativeGuard(p.optString("d"), getDeviceId(), p.optLong("iat"), p.optLong("exp"), System.currentTimeMillis()/1000)) throw new IllegalArgumentException("Código inválido ou assinatura não reconhecida.");
      return p;
    } catch (Throwable t) { throw rethrow(t); }
  }
  /**
   * Hashes ANDROID_ID with a fixed prefix and keeps the first 22 of the 43 characters. Every
   * device without an ANDROID_ID gets the same fallback ID.
   */
  @JavascriptInterface public String getDeviceId() { String l = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID); if (l == null) l = "id-unavailable"; return hash("JG-GESTOR-2:" + l).substring(0, 22); }
  @JavascriptInterface public String getLicenseStatus() {
    // The outer try is there because the catch block's JSONObject.put declares JSONException;
    // rethrow passes it on unchecked. Any failure in the inner block, including verify, becomes
    // {ok:false, expired:true, error}.
    try {
    try {
      long now = System.currentTimeMillis(); SQLiteDatabase d = db(); Cursor c = d.rawQuery("SELECT first_ms,last_ms FROM jg_trial WHERE id=1", null); long first, last;
      // The first call sets first_ms and last_ms to now. INSERT OR IGNORE keeps a row that a
      // concurrent call has already written.
      if (c.moveToFirst()) { first = c.getLong(0); last = c.getLong(1); c.close(); } else { c.close(); first = now; last = now; d.execSQL("INSERT OR IGNORE INTO jg_trial (id,first_ms,last_ms) VALUES (1,?,?)", new Object[]{now, now}); }
      JSONObject out = new JSONObject(); out.put("ok", true); out.put("deviceId", getDeviceId());
      // A clock more than 5 minutes (300,000 ms) behind the stored last_ms counts as rollback. For
      // example, last=1,000,000 and now=600,000 gives 900,000 < 1,000,000, so the status is
      // expired and last_ms is not advanced.
      if (now + 5*60*1000 < last) { out.put("reason", "CLOCK_ROLLBACK"); out.put("expired", true); out.put("trialActive", false); }
      else { if (now > last) d.execSQL("UPDATE jg_trial SET last_ms=? WHERE id=1", new Object[]{now});
        // With no license row, the trial ends 432,000,000 ms (5 days) after first_ms.
        // remainingDays rounds up and remainingHours rounds down, so 30 hours left reports 2 days
        // and 30 hours.
        Cursor lc = d.rawQuery("SELECT email,payload,signature,code_sha256 FROM jg_license WHERE id=1", null);
        if (lc.moveToFirst()) { String email=lc.getString(0), payload=lc.getString(1), sig=lc.getString(2), expectedHash=lc.getString(3); lc.close();
          // Rebuilds the stored code and checks it against the saved hash before a full verify.
          // Expiry and device checks therefore rerun on every status call.
          String code="JG2."+payload+"."+sig;
          // "exp" is in seconds and is multiplied by 1000 to give milliseconds for the page.
          if (hash(code).equals(expectedHash)) { JSONObject p=verify(email,code); out.put("proActive",true); out.put("trialActive",false); out.put("expired",false); out.put("licensedEmail",email); out.put("licenseExpiresAtMs",p.getLong("exp")*1000L); }
          else { out.put("reason","LICENSE_INVALID"); out.put("expired",true); out.put("trialActive",false); }
        } else { lc.close(); long trialEnds=first+5L*24L*60L*60L*1000L; long remaining=trialEnds-now; if (remaining > 0) { out.put("remainingDays",(remaining+24L*60L*60L*1000L-1L)/(24L*60L*60L*1000L)); out.put("remainingHours",remaining/(60L*60L*1000L)); out.put("trialActive",true); out.put("expired",false);} else { out.put("reason","TRIAL_EXPIRED"); out.put("expired",true); out.put("trialActive",false);} }
      }
      d.close(); return out.toString();
    } catch (Exception e) { JSONObject o = new JSONObject(); o.put("ok", false); o.put("expired", true); o.put("error", e.getMessage()); return o.toString(); }
    } catch (Throwable t) { throw rethrow(t); }
  }
  /**
   * Verifies the code, then writes row 1 with CONFLICT_REPLACE, so a new activation overwrites the
   * previous one. A null argument throws inside the inner try and returns ok:false.
   */
  @JavascriptInterface public String activateLicense(String rawEmail, String rawCode) {
    try {
    try { String email=rawEmail.trim().toLowerCase(java.util.Locale.ROOT), code=rawCode.trim(); JSONObject p=verify(email,code); String [] parts=code.split("\\."); SQLiteDatabase d=db(); ContentValues v=new ContentValues(); v.put("id",1); v.put("email",email); v.put("payload",parts[1]); v.put("signature",parts[2]); v.put("code_sha256",hash(code)); v.put("activated_ms",System.currentTimeMillis()); d.insertWithOnConflict("jg_license",null,v,SQLiteDatabase.CONFLICT_REPLACE); d.close(); JSONObject out=new JSONObject(); out.put("ok",true); out.put("proActive",true); out.put("licensedEmail",email); out.put("licenseExpiresAtMs",p.getLong("exp")*1000L); return out.toString();
    } catch (Exception e) { JSONObject out=new JSONObject(); out.put("ok",false); out.put("error",e.getMessage()); return out.toString(); }
    } catch (Throwable t) { throw rethrow(t); }
  }
  /**
   * Tries the Telegram app scheme first and falls back to the web link. NEW_TASK is needed because
   * ctx may not be an Activity. Returns "OK" or a message the page can show.
   */
  @JavascriptInterface public String openTelegram() { try { Intent i=new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=sample_helpdesk_bot")); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(i); return "OK"; } catch (Exception ignored) {} try { Intent i=new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/sample_helpdesk_bot")); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(i); return "OK"; } catch (Exception e) { return "Não foi possível abrir o Telegram. Instale o aplicativo ou acesse t.me/sample_helpdesk_bot."; } }

/**
 * Opens a WhatsApp chat prefilled with the e-mail as given, untrimmed, and the device ID.
 */
@JavascriptInterface
public String requestPro(String email) {
  Intent i;
  try {
    String phone = "5500000000000";
    String text = "Olá! Quero ativar o J.G Gestor Local Pro.\n\nE-mail: " + email + "\nID do dispositivo: " + getDeviceId() + "\nAplicativo: J.G Gestor Local\nAvaliação gratuita: 5 dias\nDesejo solicitar minha licença Pro vinculada a este aparelho.";
    i = new Intent(Intent.ACTION_VIEW, Uri.parse("whatsapp://send?phone=" + phone + "&text=" + Uri.encode(text)));
    i.setPackage("com.whatsapp");
  } catch (Exception e) { return e.getMessage(); }
  try { ctx.startActivity(i); return "OK"; }
  catch (Exception e) { i.setPackage("com.whatsapp.w4b");
    try { ctx.startActivity(i); return "OK"; }
    catch (Exception e1) { return "Não foi possível abrir o WhatsApp. Instale o WhatsApp ou o WhatsApp Business neste aparelho."; } }
}

  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T { throw (T) thrown; }
}
