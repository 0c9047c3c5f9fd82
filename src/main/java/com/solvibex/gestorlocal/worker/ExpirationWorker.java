package com.solvibex.gestorlocal.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.solvibex.gestorlocal.data.DatabaseManager;
import com.solvibex.gestorlocal.model.Client;
import com.solvibex.gestorlocal.util.AppPrefs;
import com.solvibex.gestorlocal.util.NotificationHelper;

import java.util.List;

/**
 * Consulta os vencimentos e dispara a notificacao dos clientes
 * que vencem dentro do periodo configurado pelo usuario.
 */
public class ExpirationWorker extends Worker {

    public ExpirationWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            // Disabled notifications still count as success, so no retry is scheduled.
            if (!AppPrefs.notifications(getApplicationContext())) {
                return Result.success(); // usuario desativou notificacoes
            }
            int alertDays = AppPrefs.alertDays(getApplicationContext());
            DatabaseManager db = DatabaseManager.getInstance(getApplicationContext());
            // Busca ate 2000 clientes vencendo dentro do periodo de alerta
            List<Client> due = db.getDueClients(alertDays, 2000);
            // The list is passed even when empty, with the same alertDays used in the query.
            NotificationHelper.showDueNotification(getApplicationContext(), due, alertDays);
            return Result.success();
        } catch (Exception e) {
            // Any failure, including a database error, asks WorkManager to run this again later
            // with its backoff, so the check is not lost.
            return Result.retry();
        }
    }
}
