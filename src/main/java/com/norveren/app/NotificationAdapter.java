/*
 * RecyclerView adapter that shows notification entries as rows with a title, message, time and a
 * colored category badge. The list is either replaced as a whole through setItems or grown at the
 * top through addFirst, and each change is reported to RecyclerView with the matching notify call.
 * Badge text and color come from keyword matching on the lower-cased category during binding.
 */
package com.norveren.app;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {

    /**
     * Starts empty so getItemCount works before setItems; setItems stores the caller's list
     * reference, so addFirst inserts into that same list.
     */
    private List<NotificationModel> list = new ArrayList<>();

    public void setItems(List<NotificationModel> items) {
        // A null argument becomes an empty list, so size and get never see null.
        this.list = items != null ? items : new ArrayList<>();
        notifyDataSetChanged();
    }

    public void addFirst(NotificationModel item) {
        list.add(0, item);
        // Only position 0 is announced, so existing rows shift down without a full rebind.
        notifyItemInserted(0);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_notification, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        NotificationModel item = list.get(position);
        
        holder.tvTitle.setText(item.getTitle() != null ? item.getTitle() : "Bildirim");
        holder.tvMessage.setText(item.getMessage() != null ? item.getMessage() : "");
        holder.tvTime.setText(item.getTimestamp() != null ? item.getTimestamp() : "");

        // Kategori etiketlerini dinamik olarak belirle ("ev" yalnızca ayrı bir kelimeyse: ev_sarj,
        // event değil)
        String cat = item.getCategory() != null ? item.getCategory().toLowerCase(Locale.ROOT) : "general";
        // The checks run in order camera, vehicle, then solar/charge, so a category such as
        // camera_charge gets the KAMERA badge.
        if (cat.contains("camera") || cat.contains("kamera") || cat.contains("dmss")) {
            holder.tvBadge.setText("KAMERA");
            holder.tvBadge.setTextColor(Color.parseColor("#C084FC")); // Mor
        } else if (cat.contains("vehicle") || cat.contains("arac") || cat.contains("plaka")) {
            holder.tvBadge.setText("ARAÇ / PLAKA");
            holder.tvBadge.setTextColor(Color.parseColor("#38BDF8")); // Açık Mavi
        } else if (cat.matches("(.*[^a-z])?ev([^a-z].*)?") || cat.contains("solar") || cat.contains("charge") || cat.contains("sarj")) {
            holder.tvBadge.setText("GÜNEŞ & ŞARJ");
            holder.tvBadge.setTextColor(Color.parseColor("#34D399")); // Açık Yeşil
        } else {
            holder.tvBadge.setText("BİLDİRİM");
            holder.tvBadge.setTextColor(Color.parseColor("#FBBF24")); // Sarı
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Holds the four row views found once at creation, so binding does no view lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvBadge, tvTime, tvTitle, tvMessage;

        ViewHolder(View itemView) {
            super(itemView);
            tvBadge = itemView.findViewById(R.id.tvCategoryBadge);
            tvTime = itemView.findViewById(R.id.tvItemTime);
            tvTitle = itemView.findViewById(R.id.tvItemTitle);
            tvMessage = itemView.findViewById(R.id.tvItemMessage);
        }
    }
}
