// Stands in for the indoor positioning SDK's request policy (whether a cached answer may be reused).
package es.zaltaren.sdk.internal;

public class RequestPolicy {
    public enum Type {CACHE_FIRST, NETWORK_ONLY}

    public static final Type DEFAULT = Type.CACHE_FIRST;
}
