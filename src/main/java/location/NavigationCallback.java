package location;

/**
 * Callback NavigationService keeps; it has no members.
 */
public interface NavigationCallback {
}
