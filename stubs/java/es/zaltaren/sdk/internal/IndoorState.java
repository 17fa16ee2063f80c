// Stands in for the indoor positioning SDK's indoor positioning state.
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.location.Location;

public class IndoorState {
    public enum IndoorStatus {STARTING, RUNNING, STOPPED}

    public int attempts;
    public IndoorStatus status = IndoorStatus.STOPPED;
    public Location location;

    public boolean isActive() {
        return status != IndoorStatus.STOPPED;
    }
}
