/*
 * Drives the WhatsApp reminder sequence through the page bridge. Each step is checked by the
 * dialogs shown and the intents fired, with an activity lifecycle round trip between clients. A
 * second case has no client due today.
 */
package com.solvibex.gestorlocal.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.solvibex.gestorlocal.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class WhatsAppSequenceTest extends PageTest {
    /** Leaves for WhatsApp and comes back, then waits for the confirmation. */
    private Dialog returnFromWhatsApp() {
        // Delivers the callbacks an activity gets when another app covers it and it then comes
        // back, in Android's order.
        controller.pause().stop().restart().start().resume();
        // idleFor advances the paused main looper's clock by 400 ms and runs tasks posted with
        // delays up to that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) { return ((TextView) dialog.findViewById(id)).getText().toString(); }

    @Test public void sequenceOpensTodaysClientsOneAtATimeWithConfirmation() throws Exception {
        // Marks WhatsApp as installed before the sequence starts; the first intent is expected to
        // target this package.
        install("com.whatsapp");
        client("Ana Souza", "11911112222", "Mensal", 0);
        client("Bruno Lima", "11933334444", "Mensal", 0);
        // Three clients are due today and one in four days. Carla has no phone, so the sequence
        // holds 2 clients and reports 1 ignored. Davi is not counted.
        client("Carla Dias", "", "Mensal", 0);
        client("Davi Rocha", "11955556666", "Mensal", 4);

        page.startTodayWhatsAppSequence();
        Dialog start = ShadowDialog.getLatestDialog();
        assertTrue(text(start, R.id.dialogMessage).startsWith("2 clientes serão abertos um por vez no WhatsApp.\n\n1 cliente sem telefone será ignorado."));
        start.findViewById(R.id.btnDialogStart).performClick();
        Intent first = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", first.getPackage());
        // The stored phone 11911112222 appears with a 55 prefix. The text starts with the
        // URL-encoded greeting "Olá, *ANA*", with the first name in capitals.
        assertTrue(first.getData().toString().startsWith("https://wa.me/5511911112222?text=Ol%C3%A1%2C%20*ANA*"));

        Dialog confirmation = returnFromWhatsApp();
        assertEquals("Mensagem enviada para ANA?", text(confirmation, R.id.dialogConfirmationTitle));
        assertEquals("Cliente 1 de 2", text(confirmation, R.id.dialogConfirmationProgress));
        confirmation.findViewById(R.id.btnSequenceNext).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().startsWith("https://wa.me/5511933334444"));

        confirmation = returnFromWhatsApp();
        assertEquals("Cliente 2 de 2", text(confirmation, R.id.dialogConfirmationProgress));
        confirmation.findViewById(R.id.btnSequenceNext).performClick();
        // After the last client, Next starts no activity and shows a closing AppCompat alert
        // instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Avisos concluídos", text(ShadowDialog.getLatestDialog(), androidx.appcompat.R.id.alertTitle));
    }

    @Test public void nothingOpensWhenNoClientIsDueToday() throws Exception {
        client("Davi Rocha", "11955556666", "Mensal", 4);
        page.startTodayWhatsAppSequence();
        assertEquals("Nenhum cliente vence hoje", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
