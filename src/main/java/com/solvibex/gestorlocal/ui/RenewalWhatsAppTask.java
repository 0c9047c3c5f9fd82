/*
 * Runnable that opens a WhatsApp chat with a phone number and a prefilled message through
 * WhatsAppHelper.openPreferred. It shows a short toast only when the helper reports an invalid
 * phone or that WhatsApp is not installed. Any other result shows nothing.
 */
package com.solvibex.gestorlocal.ui;

import android.content.Context;
import android.widget.Toast;

import com.solvibex.gestorlocal.util.WhatsAppHelper;

public final class RenewalWhatsAppTask implements Runnable {
  private final Context context;
  private final String phone;
  private final String message;

  public RenewalWhatsAppTask(Context context, String phone, String message) {
    this.context = context;
    this.phone = phone;
    this.message = message;
  }

  @Override
  public void run() {
    WhatsAppHelper.OpenResult result = WhatsAppHelper.openPreferred(context, phone, message);
    String notice = null;
    if (result == WhatsAppHelper.OpenResult.INVALID_PHONE) notice = "Telefone do cliente inválido";
    else if (result == WhatsAppHelper.OpenResult.NOT_INSTALLED) notice = "WhatsApp não instalado";
    // Toast needs a thread with a Looper, such as the UI thread.
    if (notice != null) Toast.makeText(context, notice, Toast.LENGTH_SHORT).show();
  }
}
