// Stands in for the indoor positioning SDK's loader of several buildings' info, one after the other.
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

import java.util.ArrayList;
import java.util.List;

public class BuildingsLoader {
    public final List<Error> errors = new ArrayList<>();
    private int next;

    public static void reportError(BuildingsLoader loader, Error error) {
        loader.errors.add(error);
    }

    /**
     * Fetches the next building's info; after the last one, answers "loaded/total".
     */
    public static void loadNext(BuildingsLoader loader, List<Building> buildings, List<String> identifiers,
                                RequestContext context, Handler<String> handler) {
        if (loader.next >= identifiers.size()) {
            handler.onSuccess((identifiers.size() - loader.errors.size()) + "/" + identifiers.size());
            return;
        }
        BuildingInfoService service = SdkServices.buildingInfoService;
        service.fetchBuildingInfo(identifiers.get(loader.next++),
                new RequestOptions(new RequestOptions.RequestOptionsBuilder()),
                new HandlerWrapper(service, new RetryingBuildingsHandler(loader, buildings, identifiers, context, handler)));
    }
}
