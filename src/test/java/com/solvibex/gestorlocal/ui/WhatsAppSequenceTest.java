package com.solvibex.gestorlocal.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import com.solvibex.gestorlocal.AppTestRunner;
import com.solvibex.gestorlocal.R;
import com.solvibex.gestorlocal.data.DatabaseManager;
import com.solvibex.gestorlocal.model.Client;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;

@RunWith(AppTestRunner.class)
public class WhatsAppSequenceTest {
    { shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS); }
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final MainActivity.AppBridge bridge = (MainActivity.AppBridge) shadowOf((android.webkit.WebView) activity.findViewById(R.id.webView)).getJavascriptInterface("Android");

    private void add(String name, String phone, int days) {
        Client c = new Client();
        c.name = name; c.phone = phone; c.plan = "Mensal";
        c.dueDate = LocalDate.now().plusDays(days).toString();
        DatabaseManager.getInstance(activity).saveClient(c);
    }

    /** Leaves for WhatsApp and comes back, then waits for the confirmation. */
    private Dialog returnFromWhatsApp() {
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) { return ((TextView) dialog.findViewById(id)).getText().toString(); }

    @Test public void sequenceOpensTodaysClientsOneAtATimeWithConfirmation() {
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(activity.getPackageManager()).installPackage(whatsapp);
        add("Ana Souza", "11911112222", 0);
        add("Bruno Lima", "11933334444", 0);
        add("Carla Dias", "", 0);
        add("Davi Rocha", "11955556666", 4);

        bridge.startTodayWhatsAppSequence();
        Dialog start = ShadowDialog.getLatestDialog();
        assertTrue(text(start, R.id.dialogMessage).startsWith("2 clientes serão abertos um por vez no WhatsApp.\n\n1 cliente sem telefone será ignorado."));
        start.findViewById(R.id.btnDialogStart).performClick();
        Intent first = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", first.getPackage());
        assertTrue(first.getData().toString().startsWith("https://wa.me/5511911112222?text=Ol%C3%A1%2C%20*ANA*"));

        Dialog confirmation = returnFromWhatsApp();
        assertEquals("Mensagem enviada para ANA?", text(confirmation, R.id.dialogConfirmationTitle));
        assertEquals("Cliente 1 de 2", text(confirmation, R.id.dialogConfirmationProgress));
        confirmation.findViewById(R.id.btnSequenceNext).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().startsWith("https://wa.me/5511933334444"));

        confirmation = returnFromWhatsApp();
        assertEquals("Cliente 2 de 2", text(confirmation, R.id.dialogConfirmationProgress));
        confirmation.findViewById(R.id.btnSequenceNext).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Avisos concluídos", text(ShadowDialog.getLatestDialog(), androidx.appcompat.R.id.alertTitle));
    }

    @Test public void nothingOpensWhenNoClientIsDueToday() {
        add("Davi Rocha", "11955556666", 4);
        bridge.startTodayWhatsAppSequence();
        assertEquals("Nenhum cliente vence hoje", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
