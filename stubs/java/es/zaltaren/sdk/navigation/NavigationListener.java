// Stands in for the indoor positioning SDK's navigation listener.
package es.zaltaren.sdk.navigation;

import es.zaltaren.sdk.model.navigation.NavigationProgress;

public interface NavigationListener {
    void onDestinationReached();

    void onProgress(NavigationProgress progress);

    void onUserOutsideRoute();
}
