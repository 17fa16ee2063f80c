/*
 * Shows one button per floor, labeled with the floor string and level, and keeps a single selected
 * index whose row is drawn with a dark tint and white text while the other rows are white with
 * dark text. Selection changes either through setSelectedIndex or a tap on a row, and both rebind
 * the previously selected row so only one row stays highlighted. A tap also reports the floor to
 * the optional listener, along with whether the selection moved.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import es.zaltaren.sdk.model.cartography.Floor;

import java.util.List;

import tr.gov.dalrolix.manisasehirhastanesi.R;

public class FloorSelectAdapter extends RecyclerView.Adapter<FloorSelectAdapter.FloorViewHolder> {
    private Context context;
    private List<Floor> floors;
    private int selectedIndex;
    private OnFloorSelectedListener listener = null;

    public FloorSelectAdapter(Context context, List<Floor> floors, int selectedIndex) {
        this.context = context;
        this.floors = floors;
        this.selectedIndex = selectedIndex;
    }

    /**
     * The previous row is rebound to drop its highlight, and the new row to take it.
     */
    public void setSelectedIndex(int index) {
        int previousIndex = this.selectedIndex;
        this.selectedIndex = index;
        notifyItemChanged(previousIndex);
        notifyItemChanged(index);
    }

    @Override
    public FloorSelectAdapter.FloorViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_floor_select, viewGroup, false);

        return new FloorViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final FloorSelectAdapter.FloorViewHolder holder, final int position) {
        holder.button.setText(this.context.getString(R.string.floor) + " : " + String.valueOf(floors.get(position).getLevel()));
        // Both branches set the tint and the text color, because a recycled holder may still carry
        // the other style.
        if (position == selectedIndex) {
            holder.button.setBackgroundTintList(context.getResources().getColorStateList(R.color.colorprimarydark));
            holder.button.setTextColor(ContextCompat.getColor(this.context,android.R.color.white));
        }
        else
        {
            holder.button.setBackgroundTintList(context.getResources().getColorStateList(android.R.color.white));
            holder.button.setTextColor(ContextCompat.getColor(this.context,R.color.colorprimarydark));
        }

        // A new click listener replaces the old one on every bind, and position is the value
        // captured at that bind.
        holder.parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean same = false;

                if (position != selectedIndex) {
                    int previousIndex = selectedIndex;
                    selectedIndex = position;
                    // Only the old row goes through a rebind; this row is restyled directly to
                    // match what onBindViewHolder draws for the selected index. Example: with
                    // index 2 selected, tapping row 0 repaints row 2 white and reports floor 0
                    // with changed true, and tapping row 0 again reports it with changed false.
                    notifyItemChanged(previousIndex);
                    holder.button.setBackgroundTintList(context.getResources().getColorStateList(R.color.colorprimarydark));
                    holder.button.setTextColor(ContextCompat.getColor(context,android.R.color.white));
                } else
                    same = true;

                if(listener != null)
                    listener.onFloorSelected(floors.get(position), !same);
            }
        });
    }

    @Override
    public int getItemCount() {
        return floors.size();
    }

    /**
     * Passing null stops selection reports, while taps still move the highlight.
     */
    public void setOnFloorSelectedListener(OnFloorSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnFloorSelectedListener {
        void onFloorSelected(Floor selected, boolean changed);
    }

    public static class FloorViewHolder extends RecyclerView.ViewHolder {

        public Button button;
        public View parentView;

        public FloorViewHolder(View itemView) {
            super(itemView);
            button = (Button) itemView.findViewById(R.id.button_floor);
            parentView = itemView.findViewById(R.id.parent_view);
        }

    }
}
