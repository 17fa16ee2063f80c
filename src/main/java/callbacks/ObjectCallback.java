/*
 * Contract for a list page that reports a picked item or back.
 */
package callbacks;

/**
 * A selection from a list page (its items, in the order the page hands them on), or back.
 */
public interface ObjectCallback {

    void onResult(Object... o);

    void onAction();
}
