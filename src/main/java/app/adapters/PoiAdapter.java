/*
 * Lists POIs as single-line rows, taking each name from the POI's custom fields under the stored
 * language rather than from a plain name property. Rows use the simple list layout and read the
 * list kept from the constructor.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import es.zaltaren.sdk.model.cartography.Poi;

import java.util.List;

import tr.gov.dalrolix.manisasehirhastanesi.R;
import tr.gov.dalrolix.manisasehirhastanesi.models.enums.ELanguage;

public class PoiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ELanguage language;
    private List<Poi> pois;

    public PoiAdapter(ELanguage language, List<Poi> pois) {
        this.language = language;
        this.pois = pois;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_simple, viewGroup, false);

        return new PoiViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only ever returns PoiViewHolder.
        PoiViewHolder holder = (PoiViewHolder) viewHolder;
        Poi current = pois.get(position);
        // A null POI leaves the recycled row's previous text in place.
        if (current != null) {
            // The name is looked up under language.toString().
            holder.nameView.setText(current.getCustomFields().get(language.toString()));
        }
    }

    @Override
    public int getItemCount() {
        // Counts every entry, so null entries still get a row.
        return pois.size();
    }

    public class PoiViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;

        public PoiViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.textview_name);
        }
    }
}
