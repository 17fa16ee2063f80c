/*
 * Shows a list of POI categories in RecyclerView rows, each with a localized name and an icon.
 * Rows are inflated from the image list layout with its detail text hidden. Binding reads the
 * category at the row's position, picks the name for the stored language from the category's JSON
 * name, and asks the IndoorMapManager singleton for the icon. The adapter keeps the list it was
 * given, so the caller must notify the adapter when that list changes.
 */
package app.adapters;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import es.zaltaren.sdk.model.cartography.PoiCategory;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import indoor.IndoorMapManager;
import tr.gov.dalrolix.manisasehirhastanesi.R;
import tr.gov.dalrolix.manisasehirhastanesi.models.enums.ELanguage;

public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "a";
    private ELanguage language;
    /**
     * Read on every bind and for the item count; a null element leaves its row showing whatever it
     * was bound with before.
     */
    private List<PoiCategory> categories;

    public CategoryAdapter(ELanguage language, List<PoiCategory> categories) {
        this.language = language;
        this.categories = categories;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_image, viewGroup, false);

        return new CategoryViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        CategoryViewHolder holder = (CategoryViewHolder) viewHolder;
        PoiCategory current = categories.get(position);
        if (current != null) {
            // The category name is a JSON object keyed by language; fall back to the Spanish name
            try {
                JSONObject jObject = new JSONObject(current.getName());
                // getString also throws JSONException when the parsed object lacks the language
                // key, so a valid name without that language takes the fallback too.
                holder.nameView.setText(jObject.getString(language.toString()));
            } catch (JSONException e) {
                holder.nameView.setText(current.getNameAsI18n().get("spa"));
                Log.d(TAG, e.getMessage());
            }
            // Without an icon from the manager the row's image is cleared, so a recycled row does
            // not keep the previous category's icon.
            Bitmap icon = IndoorMapManager.getInstance().getCategoryIcon(current, false);
            if (icon != null)
                holder.iconView.setImageBitmap(icon);
            else
                holder.iconView.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public ImageView iconView;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.textview_name);
            iconView = (ImageView) itemView.findViewById(R.id.imageView_icon);
            // The shared layout has a detail line that this list never uses, so it is hidden once
            // per holder.
            itemView.findViewById(R.id.textview_detail).setVisibility(View.GONE);
        }
    }
}
