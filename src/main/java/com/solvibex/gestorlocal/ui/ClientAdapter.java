/*
 * Feeds a RecyclerView with one row per client. The list screen hands it a list through setItems.
 * Each row shows the name, a joined summary line, the due date and a colored status badge. A tap
 * passes the bound Client to the Listener given at construction. The adapter keeps its own
 * ArrayList, so later changes to the caller's list do not show until setItems is called again.
 */
package com.solvibex.gestorlocal.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.solvibex.gestorlocal.R;
import com.solvibex.gestorlocal.model.Client;
import com.solvibex.gestorlocal.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class ClientAdapter extends RecyclerView.Adapter<ClientAdapter.Holder> {

    public interface Listener {
        void onClick(Client client);
    }

    private final List<Client> items = new ArrayList<>();
    private final Listener listener;

    public ClientAdapter(Listener listener) {
        this.listener = listener;
    }

    /**
     * Replaces all rows at once and redraws the whole list. The argument must not be null, since
     * addAll would throw.
     */
    public void setItems(List<Client> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_client, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        Client c = items.get(position);
        Context ctx = holder.itemView.getContext();
        holder.name.setText(c.name);
        holder.info.setText(join(c.application, c.plan, c.phone));
        holder.due.setText("Vencimento: " + DateUtil.formatBr(c.dueDate));
        // Negative codes get the overdue background and danger color, and 1 gets the today style.
        // Every other code, including 0 and values above 1, gets the ok style.
        int code = DateUtil.statusCode(c.dueDate);
        holder.status.setText(DateUtil.status(c.dueDate));
        if (code < 0) {
            holder.status.setBackgroundResource(R.drawable.bg_status_overdue);
            holder.status.setTextColor(ContextCompat.getColor(ctx, R.color.danger));
        } else if (code == 1) {
            holder.status.setBackgroundResource(R.drawable.bg_status_today);
            holder.status.setTextColor(ContextCompat.getColor(ctx, R.color.warning));
        } else {
            holder.status.setBackgroundResource(R.drawable.bg_status_ok);
            holder.status.setTextColor(ContextCompat.getColor(ctx, R.color.success));
        }
        // Set again on every bind so that a recycled row reports the client now at its position,
        // not the one it showed before.
        holder.itemView.setOnClickListener(v -> listener.onClick(c));
    }

    /**
     * Skips null or blank values, trims the rest, and puts " • " only between kept values. For
     * example, (" App ", "", "9999") gives "App • 9999".
     */
    private String join(String... vals) {
        StringBuilder b = new StringBuilder();
        for (String v : vals) {
            if (v != null && !v.trim().isEmpty()) {
                if (b.length() > 0) b.append(" • ");
                b.append(v.trim());
            }
        }
        return b.toString();
    }

    @Override
    public int getItemCount() { return items.size(); }

    /**
     * Looks up the four text views once per inflated row so binding does not search the view tree
     * again.
     */
    static class Holder extends RecyclerView.ViewHolder {
        TextView name;
        TextView info;
        TextView due;
        TextView status;

        Holder(View v) {
            super(v);
            name = v.findViewById(R.id.txtName);
            info = v.findViewById(R.id.txtInfo);
            due = v.findViewById(R.id.txtDue);
            status = v.findViewById(R.id.txtStatus);
        }
    }
}
