/*
 * Lists pharmacies in RecyclerView rows with name, address and an optional distance line. The
 * distance text is rebuilt on each bind with unit strings taken from the stored context.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.List;

import models.Pharmacy;
import tr.gov.dalrolix.manisasehirhastanesi.R;

public class DistanceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Pharmacy> items;
    private Context context;

    /**
     * The pattern keeps one decimal place and drops the integer digit only for values under one,
     * which never occur here because only distances over 1000 are divided.
     */
    private DecimalFormat formatter = new DecimalFormat("#.0");

    public DistanceAdapter(Context context, List<Pharmacy> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_detailed, viewGroup, false);

        return new DetailedViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        DetailedViewHolder holder = (DetailedViewHolder) viewHolder;
        Pharmacy current = items.get(position);
        if (current != null) {
            holder.nameView.setText(current.getName());
            holder.addressView.setText(current.getAddress());

            // Distances are in meters; above 1000 they are shown in kilometers
            if (current.getDistance() != 0) {
                holder.distanceView.setVisibility(View.VISIBLE);
                if (current.getDistance() > 1000) {
                    // The double cast keeps the fraction: 12340 becomes 12.34 and is shown as 12.3
                    // followed by the km string, while exactly 1000 is not above the limit and is
                    // shown in meters.
                    double distance = (double) current.getDistance() / 1000;
                    holder.distanceView.setText(formatter.format(distance) + " " + context.getString(R.string.info_text_km));
                }
                else
                    holder.distanceView.setText(current.getDistance() + " " + context.getString(R.string.info_text_meter));
            }
            else
                holder.distanceView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class DetailedViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView addressView;
        public TextView distanceView;

        public DetailedViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.textview_name);
            addressView = (TextView) itemView.findViewById(R.id.textview_address);
            distanceView = (TextView) itemView.findViewById(R.id.textview_distance);
        }
    }
}
