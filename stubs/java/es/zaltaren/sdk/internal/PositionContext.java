// Stands in for the indoor positioning SDK's positioning context.
package es.zaltaren.sdk.internal;

public class PositionContext {
    public enum PositionMode {INDOOR, OUTDOOR}
}
