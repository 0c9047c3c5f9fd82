/*
 * Posts or clears a single summary notification about clients whose due dates need attention.
 * createChannel registers the channel under CHANNEL_ID, which the builder posts to;
 * NotificationChannel needs API 26 or later. showDueNotification sorts clients into overdue, today
 * and upcoming counts using DateUtil.statusCode and lists up to five names. Tapping the
 * notification opens ClientsActivity with the "attention" filter. Because every post uses the same
 * NOTIFICATION_ID, each call replaces the previous alert, and an empty list removes it.
 */
package com.solvibex.gestorlocal.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.solvibex.gestorlocal.R;
import com.solvibex.gestorlocal.model.Client;
import com.solvibex.gestorlocal.ui.ClientsActivity;

import java.util.List;

public final class NotificationHelper {
    public static final String CHANNEL_ID = "client_due_alerts";
    /**
     * A single fixed id lets a new post replace the old one and lets the empty-list case cancel
     * that same alert.
     */
    public static final int NOTIFICATION_ID = 7001;

    private NotificationHelper() {
    }

    public static void createChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription(context.getString(R.string.notification_channel_description));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
    }

    public static void showDueNotification(Context context, List<Client> clients, int days) {
        // With no clients, the earlier alert is cancelled so it does not stay visible with
        // outdated counts.
        if (clients.isEmpty()) {
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
            return;
        }

        int overdue = 0;
        int today = 0;
        int upcoming = 0;
        StringBuilder details = new StringBuilder();

        for (int i = 0; i < clients.size(); i++) {
            Client client = clients.get(i);
            // A negative status counts as overdue and 1 as today; every other value, including 0,
            // is counted as upcoming.
            int status = DateUtil.statusCode(client.dueDate);
            if (status < 0) {
                overdue++;
            } else if (status == 1) {
                today++;
            } else {
                upcoming++;
            }

            // Only the first five clients are listed, but the counts cover all of them: with 8
            // clients, the title says "8 clientes" and the body shows 5 names.
            if (i < 5) {
                details.append(client.name)
                        .append(" — ")
                        .append(DateUtil.formatBr(client.dueDate))
                        .append("\n");
            }
        }

        // Picks the singular phrase for exactly one client and the plural otherwise.
        String title = clients.size() + (clients.size() == 1
                ? " cliente precisa de atenção"
                : " clientes precisam de atenção");
        String summary = overdue + " vencidos, " + today + " hoje, " + upcoming + " próximos";

        Intent intent = new Intent(context, ClientsActivity.class)
                .putExtra(ClientsActivity.EXTRA_FILTER, "attention");
        // The fixed request code 12 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
        // refreshes its extras. Recent Android versions require a mutability flag such as
        // FLAG_IMMUTABLE.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                12,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // When collapsed, the notification shows only the summary; when expanded, it shows the
        // summary and the names. Trimming drops the last newline from the list.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_app)
                .setContentTitle(title)
                .setContentText(summary)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(summary + "\n\n" + details.toString().trim()))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
        } catch (SecurityException ignored) {
            // Sem permissão para notificar: a notificação é ignorada.
        }
    }
}
