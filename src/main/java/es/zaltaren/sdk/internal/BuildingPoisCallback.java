/*
 * Handles success of an earlier request by taking its result as a collection of points of interest
 * and chaining a second request for the building's exterior points of interest. The second request
 * targets "data/exterior_pois.json" under the building id and maps the JSON list item by item with
 * ExteriorPoiMapper. It runs through the building info service's executor, with the building id
 * and the service cache passed alongside it. The PoiResultHandler is given this callback, the
 * result handler and the first collection, so the later result reaches it together with the
 * earlier points.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.utils.Handler;

import java.util.Collection;

public class BuildingPoisCallback extends BaseCallback {
    public final ServiceContainer fetcher;
    public final String buildingId;
    public final DataSourceProvider sourceProvider;
    public final Handler resultHandler;

    public BuildingPoisCallback(ServiceContainer fetcher,
                         Handler wrappedListener,
                         String buildingId,
                         DataSourceProvider sourceProvider,
                         Handler resultHandler) {
        super(wrappedListener);
        this.fetcher = fetcher;
        this.buildingId = buildingId;
        this.sourceProvider = sourceProvider;
        this.resultHandler = resultHandler;
    }

    @Override public void onSuccess(Object data) {
        Collection pois = (Collection) data;

        BuildingInfoService buildingInfoService = fetcher.buildingInfoService;
        String buildingId = this.buildingId;
        RequestContext requestContext = sourceProvider.createContext();
        PoiResultHandler poiResultHandler = new PoiResultHandler(this, resultHandler, pois);
        String url = SdkUtils.buildPath(buildingId, "data/exterior_pois.json");
        NetworkClient networkClient = buildingInfoService.networkClient;
        RequestPolicy.Type policyType = RequestPolicy.DEFAULT;
        SessionManager sessionManager = (SessionManager) buildingInfoService.sessionProvider;
        // ensureSession is called before the session field is read, so the request is built with
        // whatever session it has just set up rather than a possibly unset one.
        sessionManager.ensureSession();
        Session session = sessionManager.session;
        ResponseConverter responseConverter = new ResponseConverter();
        ExteriorPoiMapper poiMapper = new ExteriorPoiMapper();
        ListMapper listMapper = new ListMapper<>(poiMapper);
        ApiRequest request = new ApiRequest<>(networkClient, policyType, url, session, null,
                responseConverter, listMapper, "fetchBuildingOutdoorPois");
        buildingInfoService.requestExecutor.execute(requestContext,
                new HandlerWrapper(buildingInfoService, poiResultHandler), request,
                new String[]{buildingId}, buildingInfoService.cache);
    }
}
