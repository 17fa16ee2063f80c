// Stands in for the indoor positioning SDK's service registry (one instance of each service).
package es.zaltaren.sdk.internal;

public final class SdkServices {
    public static final DataSourceProvider dataSource = new DataSourceProvider();
    public static final BuildingInfoService buildingInfoService = new BuildingInfoService();
    public static final ServiceContainer container = new ServiceContainer(buildingInfoService);

    private SdkServices() {
    }
}
