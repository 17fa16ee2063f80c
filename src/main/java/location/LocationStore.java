package location;

/**
 * Store of locations made by StoreFactory.
 */
public class LocationStore {
}
