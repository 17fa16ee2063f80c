// Stands in for the indoor positioning SDK's service container.
package es.zaltaren.sdk.internal;

public class ServiceContainer {
    public final BuildingInfoService buildingInfoService;

    public ServiceContainer(BuildingInfoService buildingInfoService) {
        this.buildingInfoService = buildingInfoService;
    }
}
