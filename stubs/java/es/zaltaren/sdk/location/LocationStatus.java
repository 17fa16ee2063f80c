// Stands in for the indoor positioning SDK's positioning status.
package es.zaltaren.sdk.location;

public enum LocationStatus {STARTING, CALCULATING, STOPPED}
