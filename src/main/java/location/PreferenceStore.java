package location;

/**
 * Store of preferences made by StoreFactory.
 */
public class PreferenceStore {
}
