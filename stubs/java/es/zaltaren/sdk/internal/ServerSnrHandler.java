// Stands in for the indoor positioning SDK's handler of a building's server-side SNR (custom field "snr").
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.utils.Handler;

public class ServerSnrHandler implements Handler<Object> {
    private final OutdoorPositioner positioner;
    public final RequestOptions options;

    public ServerSnrHandler(OutdoorPositioner positioner, RequestOptions options) {
        this.positioner = positioner;
        this.options = options;
    }

    @Override
    public void onSuccess(Object result) {
        String snr = ((BuildingInfo) result).getBuilding().getCustomFields().get("snr");
        if (snr != null) ((OutdoorPositionState) positioner.positionContext).snr = Double.parseDouble(snr);
    }

    @Override
    public void onFailure(Error error) {
        positioner.logger.log("server snr: " + error);
    }
}
