/*
 * Binds a list of simple items into one-line rows showing each item's name, with views looked up
 * once per holder in the simple list layout.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import models.SimpleItem;
import tr.gov.dalrolix.manisasehirhastanesi.R;

public class SimpleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<SimpleItem> items;

    public SimpleAdapter(List<SimpleItem> items) {
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_simple, viewGroup, false);

        return new SimpleViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only creates SimpleViewHolder instances.
        SimpleViewHolder holder = (SimpleViewHolder) viewHolder;
        SimpleItem current = items.get(position);
        // A null item is skipped, leaving the recycled row's earlier name.
        if (current != null) {
            holder.nameView.setText(current.getName());
        }
    }

    @Override
    public int getItemCount() {
        // One row per entry in the list given to the constructor.
        return items.size();
    }

    public class SimpleViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;

        public SimpleViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.textview_name);
        }
    }
}
