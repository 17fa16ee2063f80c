// Stands in for the indoor positioning SDK's check that must pass before positioning starts.
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.location.LocationRequest;

public interface PositioningRequirement {
    boolean isSatisfied(LocationRequest locationRequest);

    es.zaltaren.sdk.error.Error getError();
}
