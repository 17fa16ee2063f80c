/*
 * Contract for a user action that carries no value, answered through onAction.
 */
package callbacks;

/**
 * A user action without a value, such as back or refresh.
 */
public interface ActionCallback {

    void onAction();
}
