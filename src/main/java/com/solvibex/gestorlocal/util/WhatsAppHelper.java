/*
 * Opens a WhatsApp chat with a prefilled message through a wa.me link, trying the Business app
 * first and then the regular app. It reports what happened through OpenResult. The phone number is
 * reduced to digits with the Brazilian country code added; if nothing usable remains,
 * INVALID_PHONE is returned before any launch is attempted.
 */
package com.solvibex.gestorlocal.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

public final class WhatsAppHelper {

    private static final String NORMAL_PACKAGE = "com.whatsapp";
    private static final String BUSINESS_PACKAGE = "com.whatsapp.w4b";

    private WhatsAppHelper() {
    }

    /**
     * NOT_INSTALLED is also returned when an app is installed but launching it failed.
     */
    public enum OpenResult {
        BUSINESS,
        NORMAL,
        INVALID_PHONE,
        NOT_INSTALLED
    }

    public static OpenResult openPreferred(Context context, String rawPhone, String message) {
        String phone = normalizeBrazilPhone(rawPhone);
        if (phone.isEmpty()) return OpenResult.INVALID_PHONE;

        // Uri.encode percent-encodes the message so that newlines and asterisks survive in the
        // query; a null message becomes empty text.
        Uri uri = Uri.parse("https://wa.me/" + phone + "?text=" + Uri.encode(message == null ? "" : message));

        if (isInstalled(context, BUSINESS_PACKAGE)) {
            if (launch(context, uri, BUSINESS_PACKAGE)) return OpenResult.BUSINESS;
        }

        if (isInstalled(context, NORMAL_PACKAGE)) {
            if (launch(context, uri, NORMAL_PACKAGE)) return OpenResult.NORMAL;
        }

        return OpenResult.NOT_INSTALLED;
    }

    /**
     * setPackage sends the link to that app only. NEW_TASK allows starting from a non-Activity
     * context. Any exception returns false, so the caller falls through to the next app.
     */
    private static boolean launch(Context context, Uri uri, String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean isInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            // From API 33, the PackageInfoFlags overload is used; older versions take the int
            // flags overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0));
            } else {
                pm.getPackageInfo(packageName, 0);
            }
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    private static String normalizeBrazilPhone(String rawPhone) {
        if (rawPhone == null) return "";
        // "(011) 98765-4321" becomes "011987654321"; the leading zero is stripped, leaving
        // "11987654321", and then "55" is prepended.
        String digits = rawPhone.replaceAll("\\D", "");
        while (digits.startsWith("0")) {
            digits = digits.substring(1);
        }
        if (digits.isEmpty()) return "";
        // Até 11 dígitos (DDD + número) ainda não tem o código do país.
        if (digits.length() <= 11) {
            return "55" + digits;
        }
        // More than 11 digits are taken to already include a country code.
        return digits;
    }
}
