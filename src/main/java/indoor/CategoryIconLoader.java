/*
 * Downloads a selected and a normal icon for every category, one request at a time, by chaining
 * each SDK callback into the next request. A shared iterator and a map keyed by category carry
 * progress through the chain. When the iterator runs out, the filled map is delivered to the
 * callback. Any failure, or a cancel that clears the listener, stops the chain: each step checks
 * isActive before continuing.
 */
package indoor;

import android.graphics.Bitmap;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.model.cartography.PoiCategory;
import es.zaltaren.sdk.utils.Handler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CategoryIconLoader {
    /**
     * Non-null while a chain is running; it is also the target of the final onLoaded or onError.
     */
    protected IconCallback listener;

    public CategoryIconLoader() {
    }


    /**
     * Precondition: categories must be non-empty, because next() is called without hasNext(). The
     * caller in this package only calls it when at least one category exists. availableSpace
     * becomes the side length of the scaled normal icons.
     */
    public void loadIcons(List<PoiCategory> categories, final int availableSpace, final IconCallback listener) {
        if (isActive()) {
            return;
        }
        this.listener = listener;

        final Map<PoiCategory, CategoryIconPair> categoryIconsMap = new HashMap<>();

        Iterator<PoiCategory> categoriesIterator = categories.iterator();
        loadCategoryIcon(false, availableSpace, categoriesIterator.next(), categoriesIterator, categoryIconsMap);
    }

    // Fetches the selected icon first, then the normal one, then moves on to the next category
    private void loadCategoryIcon(final boolean selectedIconLoaded, final int width, final PoiCategory currentCategory, final Iterator<PoiCategory> categoriesIterator, final Map<PoiCategory, CategoryIconPair> categoryIconsMap) {
        if (selectedIconLoaded) {
            ZaltarenSdk.communicationManager().fetchPoiCategoryIconNormal(currentCategory, new Handler<Bitmap>() {

                @Override
                public void onSuccess(Bitmap bitmap) {
                    if (isActive()) {
                        // The pair is always present here, because the selected-icon step for the
                        // same category put it in the map before calling this branch.
                        CategoryIconPair pair = categoryIconsMap.get(currentCategory);
                        // Only the normal icon is scaled, to a width by width square; the selected
                        // icon stays at its fetched size.
                        pair.setNormalIcon(Bitmap.createScaledBitmap(bitmap, width, width, false));
                        if (categoriesIterator.hasNext()) {
                            // Recursion happens inside the SDK callback, so each category's
                            // requests start only after the previous category's normal icon has
                            // arrived.
                            loadCategoryIcon(false, width, categoriesIterator.next(), categoriesIterator, categoryIconsMap);
                        } else {
                            IconCallback tmpListener = CategoryIconLoader.this.listener;
                            release();
                            tmpListener.onLoaded(categoryIconsMap);
                        }
                    }
                }

                @Override
                public void onFailure(es.zaltaren.sdk.error.Error er) {
                    // Any failure aborts the whole chain, and the partly filled map is never
                    // delivered.
                    if (isActive()) {
                        IconCallback tmpListener = CategoryIconLoader.this.listener;
                        release();
                        tmpListener.onError(er.getMessage());
                    }
                }

            });
        } else {
            ZaltarenSdk.communicationManager().fetchPoiCategoryIconSelected(currentCategory, new Handler<Bitmap>() {

                @Override
                public void onSuccess(Bitmap bitmap) {
                    if (isActive()) {
                        CategoryIconPair pair = new CategoryIconPair();
                        pair.setSelectedIcon(bitmap);
                        categoryIconsMap.put(currentCategory, pair);
                        // Moves to the normal-icon step for the same category without advancing
                        // the iterator.
                        loadCategoryIcon(true, width, currentCategory, categoriesIterator, categoryIconsMap);
                    }
                }

                @Override
                public void onFailure(es.zaltaren.sdk.error.Error er) {
                    if (isActive()) {
                        IconCallback tmpListener = CategoryIconLoader.this.listener;
                        release();
                        tmpListener.onError(er.getMessage());
                    }
                }

            });
        }
    }

    public void cancel() {
        this.listener = null;
    }

    public void release() {
        this.listener = null;
    }

    public boolean isActive() {
        return this.listener != null;
    }


    public interface IconCallback {

        void onLoaded(Map<PoiCategory, CategoryIconPair> result);

        void onError(String error);

    }

    /**
     * Inner class, so instances carry a reference to their loader. Both icons stay null until
     * their fetch succeeds.
     */
    public class CategoryIconPair {

        private Bitmap selectedIcon;
        private Bitmap normalIcon;

        public Bitmap getSelectedIcon() {
            return selectedIcon;
        }

        public Bitmap getNormalIcon() {
            return normalIcon;
        }

        public void setSelectedIcon(Bitmap selectedIcon) {
            this.selectedIcon = selectedIcon;
        }

        public void setNormalIcon(Bitmap normalIcon) {
            this.normalIcon = normalIcon;
        }

    }

}
