/*
 * Reads and writes the app's settings in one private SharedPreferences file, through typed getters
 * whose defaults match those used in the rest of the class. toJson exports the stored values under
 * camelCase JSON names. applyJson reads those names back, clamps or trims each value and writes
 * them all in one synchronous commit. Both paths pass the theme through normalizeTheme, so export
 * and import only carry "light", "dark" or "auto". Apart from notifications, the JSON names differ
 * from the preference keys, so the two mappings must be changed together.
 */
package com.solvibex.gestorlocal.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public final class AppPrefs {
    private static final String NAME = "gestor_settings";
    public static final String KEY_NOTIFICATIONS = "notifications";
    public static final String KEY_ALERT_DAYS = "alert_days";
    public static final String KEY_ALERT_HOUR = "alert_hour";
    public static final String KEY_THEME = "theme_mode";
    public static final String KEY_PIX_TYPE = "pix_type";
    public static final String KEY_PIX_KEY = "pix_key";
    public static final String KEY_PIX_PAYEE = "pix_payee";
    public static final String KEY_WHATSAPP_TEMPLATE = "whatsapp_template";
    public static final String KEY_BUNDLED_DB_IMPORT_VERSION = "bundled_db_import_version";

    private AppPrefs() {
    }

    public static SharedPreferences get(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean notifications(Context context) {
        return get(context).getBoolean(KEY_NOTIFICATIONS, true);
    }

    public static int alertDays(Context context) {
        // Defaults to 3 days; applyJson stores only values from 1 to 30, but this getter does not
        // clamp what it reads.
        return get(context).getInt(KEY_ALERT_DAYS, 3);
    }

    public static int alertHour(Context context) {
        // Defaults to hour 8; applyJson clamps imported hours to 0..23.
        return get(context).getInt(KEY_ALERT_HOUR, 8);
    }

    public static String theme(Context context) {
        // Unlike toJson, this getter returns the stored string without passing it through
        // normalizeTheme.
        return get(context).getString(KEY_THEME, "dark");
    }


    public static String pixType(Context context) {
        // Each of the Pix getters defaults to an empty string, the same value applyJson stores
        // when the field is missing.
        return get(context).getString(KEY_PIX_TYPE, "");
    }

    public static String pixKey(Context context) {
        return get(context).getString(KEY_PIX_KEY, "");
    }

    public static String pixPayee(Context context) {
        return get(context).getString(KEY_PIX_PAYEE, "");
    }

    /**
     * toJson and applyJson fall back to the same MessageTemplate.DEFAULT_TEMPLATE, so reads,
     * exports and imports agree on an unset template.
     */
    public static String whatsappTemplate(Context context) {
        return get(context).getString(KEY_WHATSAPP_TEMPLATE, MessageTemplate.DEFAULT_TEMPLATE);
    }

    /**
     * Reads with the same defaults as the getters, so an export from a fresh install still carries
     * every key. JSONObject.put declares a checked JSONException, so any failure is wrapped in
     * IllegalStateException.
     */
    public static JSONObject toJson(Context context) {
        try {
            SharedPreferences p = get(context);
            JSONObject j = new JSONObject();
            j.put(KEY_NOTIFICATIONS, p.getBoolean(KEY_NOTIFICATIONS, true));
            j.put("alertDays", p.getInt(KEY_ALERT_DAYS, 3));
            j.put("alertHour", p.getInt(KEY_ALERT_HOUR, 8));
            // An unrecognised stored theme is exported as "auto".
            j.put("theme", normalizeTheme(p.getString(KEY_THEME, "dark")));
            j.put("pixType", p.getString(KEY_PIX_TYPE, ""));
            j.put("pixKey", p.getString(KEY_PIX_KEY, ""));
            j.put("pixPayee", p.getString(KEY_PIX_PAYEE, ""));
            j.put("whatsappTemplate", p.getString(KEY_WHATSAPP_TEMPLATE, MessageTemplate.DEFAULT_TEMPLATE));
            // This key has no constant or getter in this class; it defaults to an empty string.
            j.put("renewalWhatsappTemplate", p.getString("renewal_whatsapp_template", ""));
            return j;
        } catch (Exception e) {
            throw new IllegalStateException("Não foi possível ler as configurações", e);
        }
    }

    /**
     * Returns false for null input and otherwise returns commit's result. Missing fields fall back
     * to the getters' defaults, so importing {} resets every setting. For example, alertDays 45 is
     * stored as 30 and alertHour -2 is stored as 0.
     */
    public static boolean applyJson(Context context, JSONObject j) {
        if (j == null) {
            return false;
        }
        String template = j.optString("whatsappTemplate", MessageTemplate.DEFAULT_TEMPLATE);
        // A blank template is replaced by the default, so the stored template is never empty.
        if (template == null || template.trim().isEmpty()) {
            template = MessageTemplate.DEFAULT_TEMPLATE;
        }
        // Turns CRLF and lone CR line endings into LF before trimming, so "Olá\r\n" is stored as
        // "Olá".
        template = template.replace("\r\n", "\n").replace('\r', '\n').trim();
        return get(context).edit()
                .putBoolean(KEY_NOTIFICATIONS, j.optBoolean(KEY_NOTIFICATIONS, true))
                .putInt(KEY_ALERT_DAYS, Math.max(1, Math.min(30, j.optInt("alertDays", 3))))
                .putInt(KEY_ALERT_HOUR, Math.max(0, Math.min(23, j.optInt("alertHour", 8))))
                .putString(KEY_THEME, normalizeTheme(j.optString("theme", "dark")))
                .putString(KEY_PIX_TYPE, j.optString("pixType", "").trim())
                .putString(KEY_PIX_KEY, j.optString("pixKey", "").trim())
                .putString(KEY_PIX_PAYEE, j.optString("pixPayee", "").trim())
                .putString(KEY_WHATSAPP_TEMPLATE, template)
                .putString("renewal_whatsapp_template", j.optString("renewalWhatsappTemplate", "").trim())
                .commit();
    }

    /**
     * Matches without regard to case, and any other value, including null, becomes "auto": "DARK"
     * gives "dark" and "system" gives "auto".
     */
    private static String normalizeTheme(String theme) {
        if ("light".equalsIgnoreCase(theme)) {
            return "light";
        }
        if ("dark".equalsIgnoreCase(theme)) {
            return "dark";
        }
        return "auto";
    }
}
