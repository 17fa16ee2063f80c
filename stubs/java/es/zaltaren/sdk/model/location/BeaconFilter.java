// Stands in for the indoor positioning SDK's beacon filter (the beacon UUID a location request listens to).
package es.zaltaren.sdk.model.location;

public class BeaconFilter {
    private final String uuid;

    private BeaconFilter(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }

    public static class Builder {
        private String uuid;

        public Builder uuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public BeaconFilter build() {
            return new BeaconFilter(uuid);
        }
    }
}
