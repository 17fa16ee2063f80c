/*
 * Binds a list of circle items into RecyclerView rows that each show a code and a name, with every
 * row inflated from the circle list layout. Items are read straight from the list passed to the
 * constructor, which the adapter keeps as is.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import models.CircleItem;
import tr.gov.dalrolix.manisasehirhastanesi.R;

public class CircleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<CircleItem> circles;

    public CircleAdapter(List<CircleItem> circles) {
        this.circles = circles;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_circle, viewGroup, false);

        return new CircleViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        CircleViewHolder holder = (CircleViewHolder) viewHolder;
        CircleItem current = circles.get(position);
        // A null entry is skipped, so a recycled row keeps whatever text it showed before.
        if (current != null) {
            holder.codeView.setText(current.getCode());
            holder.nameView.setText(current.getName());
        }
    }

    @Override
    public int getItemCount() {
        // One row per list entry, null entries included.
        return circles.size();
    }

    public class CircleViewHolder extends RecyclerView.ViewHolder {
        public TextView codeView;
        public TextView nameView;

        public CircleViewHolder(View itemView) {
            super(itemView);
            // Views are looked up once here and reused on each bind.
            codeView = (TextView) itemView.findViewById(R.id.textview_code);
            nameView = (TextView) itemView.findViewById(R.id.textview_name);
        }
    }
}
