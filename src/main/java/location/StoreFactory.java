/*
 * Static factory for the location and preference stores. Each call returns a new, separate empty
 * instance.
 */
package location;

import android.content.Context;

/**
 * Makes the stores NavigationService holds.
 */
public class StoreFactory {

    public static LocationStore locationStore(Context context) {
        return new LocationStore();
    }

    public static PreferenceStore preferenceStore(Context context) {
        return new PreferenceStore();
    }
}
