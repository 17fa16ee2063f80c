// Stands in for the indoor positioning SDK's outdoor positioning state.
package es.zaltaren.sdk.internal;

public class OutdoorPositionState extends PositionContext {
    public OutdoorLocationSettings settings;
    public double snr;
}
